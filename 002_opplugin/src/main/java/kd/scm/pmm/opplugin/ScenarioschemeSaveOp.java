/*
 * Save operation for scenario schemes that keeps the tag rows in step with the goods rows. It
 * registers ScenarionSchemeSaveValidator to check the schemes. Inside the transaction, deleteTag
 * first drops goods rows with no goods, and tag rows whose tag no remaining goods row uses. The
 * plugin then stores the remaining goods row count in malgoodscount. Finally it writes each tag
 * row's goodscount from a per-tag tally of the goods rows.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pmm.opplugin.validator.ScenarionSchemeSaveValidator;

/**
 * @discription 保存插件
 */
public final class ScenarioschemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the goods and tag row fields so both collections are loaded when the
        // transaction event reads and edits them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("malgoodscount");// 分录物料数量
        fieldKeys.add("goods_entryentity.scenariotag");
        fieldKeys.add("tag_entryentity.tag");
        fieldKeys.add("tag_entryentity.goodscount");
        fieldKeys.add("tag_entryentity.tag.id");
        fieldKeys.add("tag_entryentity.tag.name");
        fieldKeys.add("entryentity.goods");
        fieldKeys.add("entryentity.scenariotag");
        fieldKeys.add("tag_entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ScenarionSchemeSaveValidator());
    }

    /**
     * 统计各标签的物料数量，并移除无用的标签分录
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // For each scheme, prunes rows, then counts goods per tag and writes the counts to the
        // tag rows.
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject info : dynamicObjects) {
            // 当无标签物料分录时，移除对应的标签分录
            deleteTag(info);
            // Both collections are read after deleteTag, so the counts below see only the pruned
            // rows.
            DynamicObjectCollection goodsEntry = info.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection tagEntry = info.getDynamicObjectCollection("tag_entryentity");
            // Counts every remaining goods row, including rows that have goods but no tag.
            info.set("malgoodscount", goodsEntry.size());
            // Maps tag id to the number of goods rows carrying it; goods rows tagged A, A, B give
            // A=2 and B=1.
            Map<Long, Integer> map = new HashMap<>();
            for (DynamicObject entry : goodsEntry) {
                Long tagid = entry.getLong("scenariotag.id");
                if (map.containsKey(tagid)) {
                    map.put(tagid, map.get(tagid) + 1);
                } else {
                    map.put(tagid, 1);
                }
            }
            for (DynamicObject entry : tagEntry) {
                Long tagid = entry.getLong("tag.id");
                if (map.containsKey(tagid)) {
                    entry.set("goodscount", map.get(tagid));
                } else {
                    // A tag row whose tag is absent from the tally is set to 0 rather than keeping
                    // an earlier count.
                    entry.set("goodscount", 0);
                }
            }
        }
    }

    /**
     * 标签去除
     *
     * @param info
     */
    private void deleteTag(DynamicObject info) {
        // Tag ids are taken only from goods rows that have both goods and a tag, so a tag
        // referenced only by rows without goods is not kept.
        DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
        DynamicObjectCollection goodsentrys = info.getDynamicObjectCollection("entryentity");
        Set<Long> tagids = new HashSet<>();
        Iterator<DynamicObject> goodsit = goodsentrys.iterator();
        while (goodsit.hasNext()) {
            DynamicObject goodsentry = goodsit.next();
            if (goodsentry.getDynamicObject("goods") != null && goodsentry.getDynamicObject("scenariotag") != null) {
                tagids.add(goodsentry.getLong("scenariotag.id"));
            }
            if (goodsentry.getDynamicObject("goods") == null) {
                // Removing through the iterator lets rows be dropped while the collection is being
                // walked.
                goodsit.remove();
            }
        }
        for (DynamicObject goodsentry : goodsentrys) {
            if (goodsentry.getDynamicObject("goods") != null && goodsentry.getDynamicObject("scenariotag") != null) {
                tagids.add(goodsentry.getLong("scenariotag.id"));
            }
        }
        Iterator<DynamicObject> it = tagentrys.iterator();
        while (it.hasNext()) {
            DynamicObject tagentry = it.next();
            DynamicObject tag = tagentry.getDynamicObject("tag");
            Long tagid = tag.getLong("id");
            // Example: goods rows tagged A and B, with tag rows A, B and C, leave tag rows A and
            // B; the C row is removed.
            if (!tagids.contains(tagid)) {
                it.remove();
            }
        }
    }
}

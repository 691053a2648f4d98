/*
 * Validates and enriches imported package bills before they are saved, with batch importing forced
 * on. For each bill, beforeSave first requires a package name and a creating organization, then
 * checks the entries. Every entry needs goods and a source of pmm_prodmanage or pbd_mallgoods, the
 * organization must be a purchasing one, and at most one entry may be primary. The goods numbers
 * are then loaded in bulk, each entry's goods and unit are rewritten to carry ids, and its
 * supplier name is filled in. Any failure logs a message against the bill's row number and drops
 * the whole bill.
 */
package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;

public class PmmPackageSelectionImportOp extends BatchImportPlugin {

    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // An explicit iterator is used so rejected bills can be removed from billdatas during the
        // walk.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            // Bills without data are left in the list untouched.
            if (Objects.isNull(data)) {
                continue;
            }
            // A non-empty message means the name or the creating organization is missing; when
            // both are missing, both messages are joined into one log line.
            StringBuilder msg = checkImportValid(billdata);
            if (msg.toString().length() > 0) {
                logger.log(data.getObject("rowNum", Integer.class), msg.toString());
                logger.fail();
                iterator.remove();
                continue;
            }
            // createorg is non-null here, since checkImportValid rejects bills without it.
            JSONObject createorg = data.getObject("createorg", JSONObject.class);
            boolean validEntryResult = validEntrys(data, logger, createorg);
            if (!validEntryResult) {
                logger.fail();
                iterator.remove();
            }
        }
    }

    private boolean validEntrys(JSONObject data, ImportLogger logger, JSONObject org) {
        // Entries arrive as a list of JSON objects; the query below looks, once per bill, for an
        // organization with the createorg number and fispurchase true.
        List<JSONObject> entryentity = data.getObject("entryentity", List.class);
        //查询创建组织是否为采购组织
        DynamicObjectCollection purOrgCol = QueryServiceHelper.query("bos_org", "id",
            new QFilter[] { new QFilter("number", "=", org.getString("number")),
                new QFilter("fispurchase", "=", Boolean.TRUE) });

        // The first pass rejects the bill at its first bad entry and sorts goods numbers by source
        // into two lists used for one bulk lookup.
        if (!CollectionUtils.isEmpty(entryentity)) {
            JSONObject goods = null;
            String source = null;
            boolean isprimary = false;
            Iterator<JSONObject> entryIts = entryentity.iterator();
            List<String> mallgoodsList = new ArrayList<>(entryentity.size());
            List<String> prodmanageList = new ArrayList<>(entryentity.size());
            while (entryIts.hasNext()) {
                JSONObject entry = entryIts.next();
                goods = entry.getJSONObject("goods");
                if (goods == null) {
                    logger.log(data.getObject("rowNum", Integer.class), ResManager
                        .loadKDString("“商品编码”为空，该行不引入。", "PmmPackageSelectionImportOp_2", "scm-pmm-opplugin"));
                    return false;
                }
                source = entry.getString("source");
                if (source == null) {
                    logger.log(data.getObject("rowNum", Integer.class),
                        ResManager.loadKDString("“商品来源”为空，该行不引入。", "PmmPackageSelectionImportOp_8", "scm-pmm-opplugin"));
                    return false;
                }
                if ("pmm_prodmanage".equals(source)) {
                    prodmanageList.add(goods.getString("number"));
                } else if ("pbd_mallgoods".equals(source)) {
                    mallgoodsList.add(goods.getString("number"));
                } else {
                    logger.log(data.getObject("rowNum", Integer.class), ResManager
                        .loadKDString("“商品来源”的值不正确，请检查后引入。", "PmmPackageSelectionImportOp_4", "scm-pmm-opplugin"));
                    return false;
                }
                // This check sits inside the loop, so it is only reached when the bill has an
                // entry with goods and a valid source.
                if (CollectionUtils.isEmpty(purOrgCol)) {
                    logger.log(data.getObject("rowNum", Integer.class), ResManager
                        .loadKDString("“创建组织”输入值不合法，请检查后引入。", "PmmPackageSelectionImportOp_3", "scm-pmm-opplugin"));
                    return false;
                }
                // Quantities are rounded to whole numbers half-down: 2.5 gives 2, 2.6 gives 3. A
                // null quantity, or one that rounds to zero or less (0.4 gives 0), becomes 1.
                BigDecimal qty = entry.getBigDecimal("qty");
                if (qty != null) {
                    qty = qty.setScale(0, RoundingMode.HALF_DOWN);
                }
                if (qty != null && BigDecimal.ZERO.compareTo(qty) < 0) {
                    entry.put("qty", qty);
                } else {
                    entry.put("qty", BigDecimal.ONE);
                }
                // isprimary records whether an earlier entry was primary, so a second entry
                // flagged primary rejects the bill.
                if (isprimary && entry.getBooleanValue("isprimary")) {
                    logger.log(data.getObject("rowNum", Integer.class), ResManager.loadKDString(
                        "一个采购套餐只能有一个主商品，请检查后引入。", "PmmPackageSelectionImportOp_5", "scm-pmm-opplugin"));
                    return false;
                }
                if (entry.getBooleanValue("isprimary")) {
                    isprimary = true;
                }
            }
            // The second pass requires every number to be found in goodsMap and to match the
            // source it was listed under.
            Map<String, DynamicObject> goodsMap = getGoodsMap(prodmanageList, mallgoodsList);
            Iterator<JSONObject> entryIt = entryentity.iterator();
            while (entryIt.hasNext()) {
                JSONObject entry = entryIt.next();
                source = entry.getString("source");
                goods = entry.getJSONObject("goods");
                if (goods == null) {
                    entryIts.remove();
                    continue;
                }
                String goodsnumber = goods.getString("number");
                if (!goodsMap.containsKey(goodsnumber)) {
                    logger.log(data.getObject("rowNum", Integer.class), ResManager
                        .loadKDString("“商品编码”不正确，“商品来源”和“商品编码”不匹配或者在当前组织不可用，请检查后引入。",
                            "PmmPackageSelectionImportOp_6", "scm-pmm-opplugin"));
                    return false;
                }
                DynamicObject goodsdata = goodsMap.get(goodsnumber);
                // Only rows from the pmm_prodmanage query carry source "1". If the same number was
                // also listed for pbd_mallgoods, its plain map entry is the mall row, whose source
                // is null, and the bill is rejected.
                if (prodmanageList.contains(goodsnumber) && goodsdata != null) {
                    if (goodsdata.getString("source") != null && "1".equals(goodsdata.getString("source"))) {
                        // Unit and goods become maps with importprop id and the ids found in the
                        // lookup, and goodssupplier takes the supplier name from that row.
                        Map unitMap = new HashMap();
                        unitMap.put("importprop", "id");
                        unitMap.put("id", goodsdata.getLong("unitid"));
                        entry.put("unit", unitMap);
                        Map goodsmap = entry.getJSONObject("goods");
                        goodsmap.put("importprop", "id");
                        goodsmap.put("id", goodsdata.getLong("id"));
                        entry.put("goods", goodsmap);
                        entry.put("goodssupplier", goodsdata.getString("suppliername"));
                    } else {
                        logger.log(data.getObject("rowNum", Integer.class), ResManager
                            .loadKDString("“商品来源”,“商品编码”和“商家”不匹配，请检查后引入。",
                                "PmmPackageSelectionImportOp_7", "scm-pmm-opplugin"));
                        return false;
                    }
                }
                if (mallgoodsList.contains(goodsnumber)) {
                    // Mall goods are first looked up by number plus the entered goodssupplier,
                    // matching the keys built in getGoodsMap; for G1 entered with S, the key is
                    // G1S.
                    goodsdata = goodsMap.get(goodsnumber + entry.getString("goodssupplier"));
                    //未填写商家时按商品编码获取商品信息
                    if (goodsdata == null && StringUtils.isEmpty(entry.getString("goodssupplier"))) {
                        goodsdata = goodsMap.get(goodsnumber);
                    }
                    // A row with source "1" came from the pmm_prodmanage query, so it cannot stand
                    // for mall goods. A filled but unmatched goodssupplier also lands here as
                    // null.
                    if (goodsdata == null || goodsdata.getString("source") != null && "1".equals(goodsdata.getString("source"))) {
                        logger.log(data.getObject("rowNum", Integer.class), ResManager
                            .loadKDString("“商品来源”,“商品编码”和“商家”不匹配，请检查后引入。",
                                "PmmPackageSelectionImportOp_7", "scm-pmm-opplugin"));
                        return false;
                    } else {
                        Map unitMap = new HashMap();
                        unitMap.put("importprop", "id");
                        unitMap.put("id", goodsdata.getLong("unitid"));
                        entry.put("unit", unitMap);
                        Map goodsmap = entry.getJSONObject("goods");
                        goodsmap.put("importprop", "id");
                        goodsmap.put("id", goodsdata.getLong("id"));
                        entry.put("goods", goodsmap);
                        String supplierName = null;
                        // goodssupplier is replaced by the name EcApiUtil.getMalName gives for the
                        // row's supplier value, or cleared when that value is blank.
                        if (StringUtils.isNotBlank(goodsdata.getString("supplier"))) {
                            supplierName = EcApiUtil.getMalName(goodsdata.getString("supplier"));
                        }
                        entry.put("goodssupplier", supplierName);
                    }
                }

            }
        }
        // A bill whose entry list is null or empty is rejected here.
        if (CollectionUtils.isEmpty(entryentity)) {
            logger.log(data.getObject("rowNum", Integer.class),
                ResManager.loadKDString("所有的分录数据都不合法，不能引入", "PmmPackageSelectionImportOp_9", "scm-pmm-opplugin"));
            return false;
        }
        return true;
    }

    /**
     * Builds one lookup keyed by number for pmm_prodmanage goods, and by both number and number
     * plus supplier for pbd_mallgoods goods; an empty list skips its query.
     */
    private Map<String, DynamicObject> getGoodsMap(List<String> selfGoodsNumbers, List<String> ecGoodsNumbers) {
        Map<String, DynamicObject> goodsMap = new HashMap<>();
        if (!selfGoodsNumbers.isEmpty()) {
            List<QFilter> qFilters = new ArrayList<>();
            // Only pmm_prodmanage records with source "1" and status "C" are returned, so other
            // numbers stay out of the map and fail the containsKey check.
            qFilters.add(new QFilter("number", "in", selfGoodsNumbers));
            qFilters.add(new QFilter("source", "=", "1"));
            qFilters.add(new QFilter("status", "=", "C"));
            DynamicObjectCollection selfGoodsEntryCol =  QueryServiceHelper.query("pmm_prodmanage", "id,name,unit.id unitid ,unit.name,supplier.name suppliername,thumbnail,shopprice,number ,source", qFilters.toArray(new QFilter[]{}));
            for (DynamicObject selfGoodsEntry : selfGoodsEntryCol) {
                goodsMap.put(selfGoodsEntry.getString("number"), selfGoodsEntry);
            }
        }
        if (!ecGoodsNumbers.isEmpty()) {
            // The mall query selects a null source and returns the record's own source column as
            // supplier; the null source is how validation tells these rows apart from
            // pmm_prodmanage ones.
            DynamicObjectCollection ecGoodsPriceEntryCol = QueryServiceHelper.query("pbd_mallgoods",
                    "unitid.id unitid,id, number, null source ,source supplier,null as suppliername",
                    new QFilter[] { new QFilter("number", "in", ecGoodsNumbers) });
            for (DynamicObject malGoodsEntry : ecGoodsPriceEntryCol) {
                // Each mall row is stored twice; for example, number G1 with supplier S goes under
                // both G1S and G1. When several rows share a number, the plain key keeps the last
                // one returned, and it also replaces a pmm_prodmanage row with that number.
                goodsMap.put(malGoodsEntry.getString("number") + malGoodsEntry.getString("supplier"), malGoodsEntry);
                goodsMap.put(malGoodsEntry.getString("number"), malGoodsEntry);
            }
        }
        return goodsMap;
    }

    /**
     * Returns the joined messages for a missing name and a missing creating organization; an empty
     * builder means both are present.
     */
    private StringBuilder checkImportValid(ImportBillData data) {
        Map<String, Object> createOrgData = (Map<String, Object>)data.getData().get("createorg");
        Map<String, Object> nameData = (Map<String, Object>)data.getData().get("name");
        StringBuilder msg = new StringBuilder();
        if (nameData == null) {
            msg.append(ResManager.loadKDString("请填写“套餐名称”。", "PmmPackageSelectionImportOp_0", "scm-pmm-opplugin"));
        }
        if (createOrgData == null) {
            msg.append(ResManager.loadKDString("请填写“创建组织”。", "PmmPackageSelectionImportOp_1", "scm-pmm-opplugin"));
        }
        return msg;
    }
}

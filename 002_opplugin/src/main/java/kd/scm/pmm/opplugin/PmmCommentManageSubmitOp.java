/*
 * Marks order goods rows when product comments are submitted: for each submitted record's order
 * and goods pair, the matching mal_order_comment row gets its first or follow-up comment status
 * set to B, chosen by the record's comment type.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PmmCommentManageSubmitOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("order");
        fieldKeys.add("goods");
        fieldKeys.add("commenttype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Maps orderId_goodsId to one comment type; if two records share a pair, the later
        // record's type replaces the earlier, so only one status field of that row is set.
        Map<String,String> keys = new HashMap<>(dataEntities.length);
        List<Long> orderIds = new ArrayList<>(dataEntities.length);
        List<Long> goodsIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            orderIds.add(dynamicObject.getLong("order_id"));
            goodsIds.add(dynamicObject.getLong("goods_id"));
            keys.put(dynamicObject.getString("order_id") + "_" + dynamicObject.getString("goods_id"), dynamicObject.getString("commenttype"));
        }

        // The order and goods lists are filtered separately, so loaded orders may hold rows for
        // other pairs; the key lookup returns null for them and neither branch matches.
        QFilter qFilter = new QFilter("id","in",orderIds);
        qFilter.and("entryentity.goods","in",goodsIds);
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order_comment",
                "id,entryentity.goods,entryentity.commentfirststatus,entryentity.commentfollowstatus", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            DynamicObjectCollection entryentity = malOrder.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                String type = keys.get(malOrder.getString("id") + "_" + entry.getString("goods_id"));
                if ("0".equals(type)){
                    entry.set("commentfirststatus","B");
                }else if ("1".equals(type)){
                    entry.set("commentfollowstatus","B");
                }
            }
        }
        // Only the orders are saved here; this method does not write the submitted records
        // themselves.
        SaveServiceHelper.save(malOrders);
    }
}

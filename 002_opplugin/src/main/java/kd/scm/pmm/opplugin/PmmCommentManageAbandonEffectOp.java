/*
 * Abandons product comments: each comment record is marked with the reason from the operation
 * option, the current user and time, and status D. The matching goods rows of the
 * mal_order_comment orders get their first or follow-up comment status set to C. Comment records
 * and orders are saved in the same transaction.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public final class PmmCommentManageAbandonEffectOp extends  AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("abandonreason");
        fieldKeys.add("abandonuser");
        fieldKeys.add("abandondate");
        fieldKeys.add("billstatus");
        fieldKeys.add("order");
        fieldKeys.add("goods");
        fieldKeys.add("commenttype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The key is orderId_goodsId. When one order and goods pair shows up twice, every
        // comment type of the pair is kept.
        Map<String,Set<String>> keys = new HashMap<>(dataEntities.length);
        List<Long> orderIds = new ArrayList<>(dataEntities.length);
        List<Long> goodsIds = new ArrayList<>(dataEntities.length);
        // One reason, taken from the operation option, is applied to every record in the batch.
        String abandonReason = this.operateOption.getVariableValue("abandonReason");
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("abandonreason",abandonReason);
            dynamicObject.set("abandonuser", UserServiceHelper.getCurrentUserId());
            dynamicObject.set("abandondate", TimeServiceHelper.now());
            dynamicObject.set("billstatus", "D");
            orderIds.add(dynamicObject.getLong("order_id"));
            goodsIds.add(dynamicObject.getLong("goods_id"));
            keys.computeIfAbsent(dynamicObject.getString("order_id") + "_" + dynamicObject.getString("goods_id"), k -> new HashSet<>()).add(dynamicObject.getString("commenttype"));
        }

        // The filter matches any listed order with any listed goods, so orders can come back with
        // rows for pairs that were not abandoned; the keys lookup limits changes to the exact
        // pairs, and a row with no key gets the empty set and stays as it is.
        QFilter qFilter = new QFilter("id","in",orderIds);
        qFilter.and("entryentity.goods.id","in",goodsIds);
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order_comment",
                "id,entryentity.goods,entryentity.commentfirststatus,entryentity.commentfollowstatus", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            DynamicObjectCollection entryentity = malOrder.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                Set<String> types = keys.getOrDefault(malOrder.getString("id") + "_" + entry.getString("goods_id"), Collections.emptySet());
                // Type 0 sets commentfirststatus and type 1 sets commentfollowstatus; a pair
                // holding both types gets both fields set.
                if (types.contains("0")){
                    entry.set("commentfirststatus","C");
                }
                if (types.contains("1")){
                    entry.set("commentfollowstatus","C");
                }
            }
        }
        // The comment records are saved here with the abandon fields set above, together with the
        // updated orders.
        SaveServiceHelper.save(dataEntities);
        SaveServiceHelper.save(malOrders);
    }
}

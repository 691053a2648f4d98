/*
 * Groups the processed records' numbers by their source value after the operation's transaction,
 * then calls PmmMallGoodsUtil.updateMallGoods once for each distinct source with that source's
 * numbers.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.pmm.common.util.PmmMallGoodsUtil;

public class PmmMallGoodsUpdateGoodsOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests source and number, the only two fields read after the transaction.
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("number");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, List<Object>> platform2goodsNumbersMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            // getOrDefault yields a new list the first time a source appears, and the put below
            // stores it; records with sources A, A, B end as A with two numbers and B with one.
            List<Object> goodsNumberList = platform2goodsNumbersMap.getOrDefault(dataEntity.getString("source"),
                    new ArrayList<>(dataEntities.length));
            goodsNumberList.add(dataEntity.get("number"));
            platform2goodsNumbersMap.put(dataEntity.getString("source"), goodsNumberList);
        }
        for (Map.Entry<String, List<Object>> entry : platform2goodsNumbersMap.entrySet()) {
            PmmMallGoodsUtil.updateMallGoods(entry.getKey(), entry.getValue());
        }
    }
}

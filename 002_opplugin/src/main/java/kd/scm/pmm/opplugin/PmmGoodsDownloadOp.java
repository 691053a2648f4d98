/*
 * Goods download operation. Inside the transaction, it sets a goods record's mall status to sold
 * out when any of its protocol rows has no protocol. Records whose rows all have a protocol keep
 * their status.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品下载操作插件
 */
public class PmmGoodsDownloadOp extends AbstractOperationServicePlugIn {

    /**
     * Key of the protocol entry; its rows are read in beginOperationTransaction.
     */
    public static final String PROTOCOLENTRY = "protocolentry";
    public static final String PROTOCOL = "protocol";
    /**
     * Header field that is overwritten with the sold-out value.
     */
    public static final String MALLSTATUS = "mallstatus";
    /**
     * 准备字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The protocol of each protocol row must be loaded before the empty-protocol check can
        // run.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(MALLSTATUS);
        fieldKeys.add(PROTOCOLENTRY);
        fieldKeys.add(PROTOCOLENTRY + "."+ PROTOCOL);
    }

    /**
     * 事务开始前，判断商品分录是否有关联协议，如果没有，设置为下架。
     *
     * @param e 参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PROTOCOLENTRY);
            for (DynamicObject entry : dynamicObjectCollection) {
                DynamicObject protocol = entry.getDynamicObject(PROTOCOL);
                // One empty row is enough. With three rows, one of them empty, the status becomes
                // sold out. A record with no rows is left unchanged, and rows that do have a
                // protocol never reset the status.
                if (protocol == null) {
                    dynamicObject.set(MALLSTATUS, MallStatusEnum.SOLDOUT.getVal());
                }
            }
        }
    }

}

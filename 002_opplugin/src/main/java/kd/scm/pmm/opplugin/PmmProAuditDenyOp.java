/*
 * After the reject operation's transaction, reloads the selected product audit bills and marks
 * every entry as not approved (entryresult 0). Each bill gets status D, with the current user and
 * one shared timestamp as confirmer and date. The bills are saved before the audit bill ids are
 * handed to the product pool service's prodAuditCfm; product records are not updated.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

public class PmmProAuditDenyOp extends AbstractOperationServicePlugIn {
    private static final String ENTRYENTITY="entryentity";
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Date currDate = TimeServiceHelper.now();
        List<Long> allBillid = new ArrayList<>(16);
        for (DynamicObject item : e.getDataEntities()) {
            allBillid.add(item.getLong("id"));
        }
        //	数据库查询
        QFilter billidFilter = new QFilter("id", QCP.in, allBillid);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit",
                "id,billno,billstatus,cfmstatus,cfm,cfmdate,suggestion,entryentity.goods,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.entryresult,entryentity.note",
                new QFilter[] { billidFilter });
        //循环商品审核单
        for (DynamicObject bill:bills){
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
            for(DynamicObject entry: entries){
                // Every entry is overwritten whatever its earlier result was, so no entry meets
                // the accept rule of entryresult being "1".
                entry.set("entryresult",0);
            }
            bill.set("cfm", RequestContext.get().getUserId());
            bill.set("cfmdate", currDate);
            bill.set("cfmstatus","D");
        }
        SaveServiceHelper.save(bills);
        //	驳回审核不更新自建商品池
        //更新订单寻源商品池 批量确认拒绝
        ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
        // Same call as on acceptance; it runs only after the rejected statuses have been saved.
        prodPoolCommandService.prodAuditCfm(allBillid);
    }
}

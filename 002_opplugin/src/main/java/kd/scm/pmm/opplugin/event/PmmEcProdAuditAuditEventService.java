/*
 * Handles entity events on shelf-audit bills (pmm_ecprodaudit): it reads their entry rows, updates
 * the matching pending monitor logs in pmm_goodsrulelog, then reruns price monitoring for goods
 * put on shelf. An entry whose source bill is a rule log marks that log as handled. Any other
 * entry with a goods id voids that goods' pending logs, with a remark chosen by the bill's
 * biztype. The loop fills all sets before dealGoodsRulelog uses them, and dealPriceMonitor then
 * runs on goods from biztype "1" rows. Events that are not EntityEvent return their id untouched.
 */
package kd.scm.pmm.opplugin.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImpl;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * 上下架审核-处理平台监控日志 消息服务插件
 */
public class PmmEcProdAuditAuditEventService implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent e) {
        if (e instanceof EntityEvent) {
            EntityEvent event = (EntityEvent) e;
            List<String> businesskeys = event.getBusinesskeys();
            if (businesskeys.size() == 0) {
               return e.getEventId();
            }
            Set<Long> idSet = new HashSet<>(16);
            for (String id : businesskeys) {
                // Long.parseLong throws NumberFormatException on an empty or non-numeric key, so
                // such a key aborts the whole event.
                idSet.add(Long.parseLong(id));
            }
            // 上下架日志(pmm_ecprodaudit)-上下架处理清单(entryentity)
            QFilter qFilter = new QFilter("id", "in", idSet);
            // Querying entry fields flattens the bill into one row per entry, with the header
            // biztype repeated on each row.
            DynamicObjectCollection pmmEcProdAudits = QueryServiceHelper.query("pmm_ecprodaudit",
                    "entryentity.goods,entryentity.srcbillid,entryentity.srcbilltype,biztype", qFilter.toArray());
            Set<Long> goodsIds = new HashSet<>(16);
            Set<Long> upGoodsIds = new HashSet<>(16);
            Set<Long> goodsRuleLogIds = new HashSet<>(16);
            Map<Long,String> goodsStatusMap = new HashMap<>(16);
            Set<Long> goodsRuleLogDownIds = new HashSet<>(16);
            for (DynamicObject row : pmmEcProdAudits) {
                String srcBillId = row.getString("entryentity.srcbillid");
                long goodsId = row.getLong("entryentity.goods");
                String srcBillType = row.getString("entryentity.srcbilltype");
                String biztype = row.getString("biztype");
                // A rule-log-sourced entry records the log id; with biztype "2" the id is also
                // kept so the log's result is set to "2" later.
                if ("pmm_goodsrulelog".equals(srcBillType) && !StringUtils.isEmpty(srcBillId)) {
                    goodsRuleLogIds.add(Long.parseLong(srcBillId));
                    if ("2".equals(biztype)) {
                        goodsRuleLogDownIds.add(Long.parseLong(srcBillId));
                    }
                } else if (0 != goodsId) {
                    goodsIds.add(goodsId);
                    goodsStatusMap.put(goodsId, biztype);
                }
                // This check is outside the branch above, so rule-log-sourced entries with biztype
                // "1" also trigger price monitoring for their goods.
                if ("1".equals(biztype)) {
                    upGoodsIds.add(goodsId);
                }
            }

            // 处理平台监控日志
            dealGoodsRulelog(goodsIds, goodsRuleLogIds, goodsRuleLogDownIds, goodsStatusMap);

            // 触发价格监控
            dealPriceMonitor(upGoodsIds);
            
            return e.getEventId();
        }
        return e.getEventId();
    }

    /**
     * Loads the current mall price rows of the given goods and runs the monitor rule check once
     * per row, returning early when no rows are found.
     */
    private void dealPriceMonitor(Set<Long> goodsIds) {
        QFilter qFilter = new QFilter("mallgoods.id", "in", goodsIds);
        DynamicObjectCollection goodsPrices = QueryServiceHelper.query("pbd_mallgoods_price",
                "mallgoods.source,mallgoods.id,price,mallprice", qFilter.toArray());
        if (goodsPrices.size() == 0) {
            return;
        }

        PmmGoodsMonitorServiceImpl impl = new PmmGoodsMonitorServiceImpl();
        for (DynamicObject row : goodsPrices) {
            MonitorRuleServiceParam param = new MonitorRuleServiceParam();
            param.setGoodsId(row.getLong("mallgoods.id"));
            param.setPlatform(row.getString("mallgoods.source"));
            param.setTaxPrice(row.getBigDecimal("price"));
            param.setShopPirce(row.getBigDecimal("mallprice"));
            impl.isMatchMonitorRule(param);
        }
    }

    /**
     * Loads pmm_goodsrulelog records selected by goods id or by log id, combined with a dealstatus
     * "A" condition, then changes their status and saves them.
     */
    private void dealGoodsRulelog(Set<Long> goodsIds, Set<Long> goodsRuleLogIds, Set<Long> goodsRuleLogDownIds,
                                  Map<Long, String> goodsStatusMap) {

        QFilter qFilter = new QFilter("goodsid", "in", goodsIds);
        qFilter.or(new QFilter("id", "in", goodsRuleLogIds));
        QFilter dealStatusQFilter = new QFilter("dealstatus", "=", "A");
        qFilter.and(dealStatusQFilter);

        // load is used instead of query because the returned objects are changed and saved below.
        DynamicObject[] goodsRuleLogs = BusinessDataServiceHelper.load("pmm_goodsrulelog", "remark,result,goodsid,dealstatus,id", qFilter.toArray());
        for (DynamicObject info : goodsRuleLogs) {
            long id = info.getLong("id");
            long goodsId = info.getLong("goodsid");
            // A log named directly as a source bill is handled before the goods match, so it ends
            // up "B" and not voided; for example, log 501 from a biztype "2" entry gets dealstatus
            // "B" and result "2".
            if (goodsRuleLogIds.contains(id)) {
                info.set("dealstatus", "B");
                if (goodsRuleLogDownIds.contains(id)) {
                    info.set("result", "2");
                }
            } else if (goodsIds.contains(goodsId)) {
                // A matched log whose id was not named directly is voided as "C"; its remark says
                // the mall took the goods off shelf, unless the goods' biztype is "1", which gives
                // the adjustment message instead.
                info.set("dealstatus", "C");
                String bizType = goodsStatusMap.get(goodsId);
                String msg = ResManager.loadKDString("因商城端发起商品下架，作废监控日志",
                        "PmmEcProdAuditAuditEventService_0", "scm-pmm-opplugin");
                if ("1".equals(bizType)) {
                    msg = ResManager.loadKDString("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志",
                            "PmmEcProdAuditAuditEventService_1", "scm-pmm-opplugin");
                }
                info.set("remark", msg);
            }
        }
        // Every loaded log is saved, including any that matched neither set and so kept its
        // values; nothing is saved when none were loaded.
        if (goodsRuleLogs.length > 0)
            SaveServiceHelper.save(goodsRuleLogs);
    }
}

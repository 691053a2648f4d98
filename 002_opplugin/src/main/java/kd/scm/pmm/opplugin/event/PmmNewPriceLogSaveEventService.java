/*
 * Handles save events of new price log records (pmm_newpricelog) by running the goods monitor rule
 * check once for each record. Business keys are parsed into ids, and empty keys are skipped. Each
 * loaded row supplies the goods, goods pool and tax and shop prices, while the platform is always
 * the self-operated value from EcPlatformEnum. Every path returns the event id.
 */
package kd.scm.pmm.opplugin.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImpl;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * 新价格日志-生成监控日志 消息服务插件
 */
public class PmmNewPriceLogSaveEventService implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent e) {
        if (e instanceof EntityEvent) {
            EntityEvent event = (EntityEvent) e;
            List<String> businesskeys = event.getBusinesskeys();
            if (businesskeys.size() == 0) {
               return e.getEventId();
            }
            Set<Long> idSet = new HashSet<>(16);
            for (String key : businesskeys) {
                // Empty keys are skipped, but a non-numeric key still makes Long.parseLong throw.
                if (!StringUtils.isEmpty(key)) {
                    idSet.add(Long.parseLong(key));
                }
            }
            // This also covers the case where every key was empty, so no query runs with an empty
            // id set.
            if (idSet.size() == 0) {
                return e.getEventId();
            }
            // 新价格日志(pmm_newpricelog)
            QFilter qFilter = new QFilter("id", "in", idSet);
            DynamicObjectCollection logInfos = QueryServiceHelper.query("pmm_newpricelog", "srcentitybilltype,lastprice,goodspool.goods.id,goodspool.id,goodspool.protocol,goodspool.protocolentry,goods,shopprice,taxprice", qFilter.toArray());
            if (logInfos.size() == 0) {
                return e.getEventId();
            }
            // 添加触发新价格的监控日志任务
            PmmGoodsMonitorServiceImpl impl = new PmmGoodsMonitorServiceImpl();
            for (DynamicObject row : logInfos) {
                MonitorRuleServiceParam param = new MonitorRuleServiceParam();
                param.setGoodsId(row.getLong("goods"));
                // The platform comes from the enum, not from the row, so every check here counts
                // as self-operated.
                param.setPlatform(EcPlatformEnum.ECPLATFORM_SELF.getVal());
                // Only this handler sets the goods pool id on the parameter, taking it from the
                // row's goodspool reference.
                param.setGoodsPoolId(row.getLong("goodspool.id"));
                param.setTaxPrice(row.getBigDecimal("taxprice"));
                param.setShopPirce(row.getBigDecimal("shopprice"));
                impl.isMatchMonitorRule(param);
            }
            return e.getEventId();
        }
        return e.getEventId();
    }
}

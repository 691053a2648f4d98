package kd.scm.pmm.business.service;

import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * 商品价格监控服务
 */
public interface IPmmGoodsMonitorService {

    /**
     * 判断商品价格是否触发商品信息变动监控规则，触发时生成一条待处理的监控日志。
     *
     * @return 是否触发
     */
    boolean isMatchMonitorRule(MonitorRuleServiceParam param);
}

/*
 * Checks one goods price against monitoring rule rows and stops at the first row that fires.
 * isMatchMonitorRule loads rules with monitoring on, screens rows by price range through inRange,
 * tests the threshold through exceeds, and on a hit calls addRuleLog to save one log through the
 * save operation before returning true.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.pmm.business.service.IPmmGoodsMonitorService;
import kd.scm.pmm.common.util.PmmServiceUtil;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * 商品价格监控：用同款商品处理规则（pmm_samegoodsrule）中开启商品监控的规则的“商品信息变动监控规则”分录，
 * 比较商品的含税价与商城价。价格规则的阈值类型为 1 时含税价高于商城价即触发；为 2 时阈值是百分比，
 * 高出的比例超过阈值触发；其他类型阈值是金额，高出的金额超过阈值触发。勾选了监控价格范围时，
 * 只有含税价落在分录的价格范围 [下限, 上限) 内（上限为0表示不限）的分录才参与比较。
 * 触发时通过保存操作生成一条待处理的监控日志（pmm_goodsrulelog），该商品之前待处理的日志随之作废。
 */
public class PmmGoodsMonitorServiceImpl implements IPmmGoodsMonitorService {

    private static final String PMM_GOODSRULELOG = "pmm_goodsrulelog";

    @Override
    public boolean isMatchMonitorRule(MonitorRuleServiceParam param) {
        BigDecimal taxPrice = param.getTaxPrice();
        BigDecimal shopPrice = param.getShopPirce();
        // Missing prices, or a shop price of zero or below, return false before any rule is
        // loaded; this also keeps the percentage branch from dividing by zero.
        if (taxPrice == null || shopPrice == null || shopPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load("pmm_samegoodsrule",
                "id,isgoodsmonitor,ispricesameprice,pricemonitorentry.monitorpricerule,pricemonitorentry.monitorstartprice,"
                        + "pricemonitorentry.monitorendprice,pricemonitorentry.monitorsamethreshold,pricemonitorentry.monitorcontroltype",
                new QFilter("isgoodsmonitor", "=", Boolean.TRUE).toArray());
        // Rules and rows are tried in load order and the first hit returns, so one call writes at
        // most one log.
        for (DynamicObject rule : rules) {
            boolean isPriceRange = rule.getBoolean("ispricesameprice");
            for (DynamicObject row : rule.getDynamicObjectCollection("pricemonitorentry")) {
                DynamicObject priceRule = row.getDynamicObject("monitorpricerule");
                // Rows without a price rule are skipped, and when the rule's range flag is on, so
                // are rows whose range excludes the tax price.
                if (priceRule == null || (isPriceRange && !inRange(taxPrice, row))) {
                    continue;
                }
                if (exceeds(taxPrice, shopPrice, priceRule.getString("thresholdtype"),
                        row.getString("monitorsamethreshold"))) {
                    addRuleLog(param, priceRule, row.getString("monitorcontroltype"));
                    return true;
                }
            }
        }
        return false;
    }

    private boolean inRange(BigDecimal price, DynamicObject row) {
        BigDecimal startPrice = row.getBigDecimal("monitorstartprice");
        BigDecimal endPrice = row.getBigDecimal("monitorendprice");
        // Null start means no lower bound; null or zero end means no upper bound. With start 100
        // and end 200, a price of 100 is inside and 200 is outside.
        boolean aboveStart = startPrice == null || price.compareTo(startPrice) >= 0;
        boolean belowEnd = endPrice == null || endPrice.compareTo(BigDecimal.ZERO) == 0 || price.compareTo(endPrice) < 0;
        return aboveStart && belowEnd;
    }

    private boolean exceeds(BigDecimal taxPrice, BigDecimal shopPrice, String thresholdType, String threshold) {
        // Worked cases with tax 120 and shop 100, so over is 20: type 1 fires since 20 > 0; type 2
        // with threshold "10%" strips the sign to 10 and compares 20 * 100 / 100 = 20.0000, which
        // fires; any other type with threshold "25" compares 20 > 25 and does not fire.
        BigDecimal over = taxPrice.subtract(shopPrice);
        if ("1".equals(thresholdType)) {
            return over.compareTo(BigDecimal.ZERO) > 0;
        }
        // A blank threshold never fires for any type other than 1.
        if (StringUtils.isBlank(threshold)) {
            return false;
        }
        BigDecimal limit = new BigDecimal(threshold.replace("%", "").trim());
        if ("2".equals(thresholdType)) {
            over = over.multiply(BigDecimal.valueOf(100)).divide(shopPrice, 4, RoundingMode.HALF_UP);
        }
        return over.compareTo(limit) > 0;
    }

    private void addRuleLog(MonitorRuleServiceParam param, DynamicObject priceRule, String controlType) {
        // Self platform goods are loaded from pmm_prodmanage and also supply the supplier; other
        // platforms load pbd_mallgoods. A goods that is not found leaves the number blank.
        boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform());
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(param.getGoodsId(),
                self ? "pmm_prodmanage" : "pbd_mallgoods");
        DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject(PMM_GOODSRULELOG);
        ruleLog.set("goodsid", param.getGoodsId());
        ruleLog.set("goodsnum", goods == null ? "" : goods.getString("number"));
        ruleLog.set("platform", param.getPlatform());
        if (self && goods != null) {
            ruleLog.set("supplier", goods.getDynamicObject("supplier"));
        }
        Long goodsPoolId = param.getGoodsPoolId();
        // The pool is linked only for a non-null, non-zero pool id.
        if (goodsPoolId != null && goodsPoolId != 0L) {
            ruleLog.set("goodspool", BusinessDataServiceHelper.loadSingle(goodsPoolId, "pmm_prodpool"));
        }
        ruleLog.set("pricerule", priceRule);
        ruleLog.set("controltype", controlType);
        ruleLog.set("taxprice", param.getTaxPrice());
        ruleLog.set("shopprice", param.getShopPirce());
        ruleLog.set("dealstatus", "A");
        ruleLog.set("remark", ResManager.loadKDString("商品含税价超出商城价，触发商品信息变动监控规则。",
                "PmmGoodsMonitorServiceImpl_0", "scm-pmm-business"));
        CommonUtil.check(OperationServiceHelper.executeOperate("save", PMM_GOODSRULELOG, new DynamicObject[] {ruleLog},
                PmmServiceUtil.option()));
    }
}

/*
 * Checks a same-goods rule record on save. For each entity it runs the same-style checks, then the
 * goods-change monitor checks, then a check that a record with goods monitoring on has at least
 * one price rule in either price entry. None of the three stops the others, so one record can
 * collect several errors. In both price entries, rules whose thresholdtype is not "1" need a
 * threshold and a control type. Each row's lower bound must sit below its upper bound, and rows
 * using the same price rule must not have overlapping price ranges, where an empty or zero upper
 * bound means no upper limit.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 同款商品处理规则后台校验
 */
public class PmmSameGoodsRuleSaveValidator extends AbstractValidator {

    /**
     * Errors from each check are only added, never returned, so all three checks always run for
     * every entity, in this order.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {

            // 验证同款比价处理规则
            validateSameRuleEntry(extendedDataEntity);

            // 验证商品信息变动监控
            validateMonitorRuleEntry(extendedDataEntity);

            // 同款比价处理规则 或 商品信息变动监控 至少一条
            validateRulesEntry(extendedDataEntity);

        }
    }

    /**
     *  同款比价处理规则 或 商品信息变动监控 至少一条
     */
    private void validateRulesEntry(ExtendedDataEntity extendedDataEntity) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isGoodsMonitor = dataEntity.getBoolean("isgoodsmonitor");// 是否开启商品监控

        // With goods monitoring off, neither price entry needs any rule.
        if (!isGoodsMonitor) { return; }

        DynamicObjectCollection samecompareEntry = dataEntity.getDynamicObjectCollection("samecompareentry");
        // Stays true unless some row has a price rule, so an empty entry and an entry whose rows
        // all lack a rule count the same.
        boolean isAllEmpty = true;
        for (DynamicObject row : samecompareEntry) {
            if (null != row.get("pricerule")) {
                isAllEmpty = false;
                break;
            }
        }

        DynamicObjectCollection monitorEntry = dataEntity.getDynamicObjectCollection("pricemonitorentry");
        boolean isAllMonitorEmpty = true;
        for (DynamicObject row : monitorEntry) {
            if (null != row.get("monitorpricerule")) {
                isAllMonitorEmpty = false;
                break;
            }
        }

        // Fails only when both entries lack a rule; one rule in either entry is enough.
        if ((samecompareEntry.size() == 0 || isAllEmpty) && (monitorEntry.size() == 0 || isAllMonitorEmpty)) {
            String msg = ResManager.loadKDString("启用开启商品监控参数时，至少配置一条监控规则。","PmmSameGoodsRuleSaveValidator_1", "scm-pmm-opplugin", new Object[0]);
            addErrorMessage(extendedDataEntity, msg);
        }

    }

    /**
     *  商品信息变动监控规则校验
     */
    private void validateMonitorRuleEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection pricemonitorentry = dataEntity.getDynamicObjectCollection("pricemonitorentry");// 商品信息变更监控分录
        for (DynamicObject row : pricemonitorentry) {

            // Rows with no monitor price rule get no checks at all, not even the price range
            // checks.
            if (null != row.get("monitorpricerule")) {

                // A header-level flag, read again for each row; it turns on the range and conflict
                // checks for every ruled row.
                boolean ispricesameprice = dataEntity.getBoolean("ispricesameprice");// 监控价格一致
                DynamicObject priceRuleDyn = row.getDynamicObject("monitorpricerule");// 监控价格规则
                String thresholdtype = priceRuleDyn.getString("thresholdtype");

                // Threshold, control type and the whole price range block below run only when the
                // linked rule's thresholdtype is not "1".
                if(!("1").equals(thresholdtype)){

                    String samethreshold = row.getString("monitorsamethreshold");// 阈值
                    String controltype = row.getString("monitorcontroltype");// 控制方式

                    if (StringUtils.isEmpty(samethreshold)) {
                        String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行阈值不能为空。","PmmSameGoodsRuleSaveValidator_4", "scm-pmm-opplugin", new Object[]{row.getInt("seq")});
                        addErrorMessage(extendedDataEntity, msg);
                    }
                    if (StringUtils.isEmpty(controltype)) {
                        String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行控制方式不能为空。","PmmSameGoodsRuleSaveValidator_5", "scm-pmm-opplugin", new Object[]{row.getInt("seq")});
                        addErrorMessage(extendedDataEntity, msg);
                    }

                    if (ispricesameprice) {

                        // 价格范围校验
                        BigDecimal startprice = BigDecimal.ZERO;// 价格下限（>=）
                        if (null != row.getBigDecimal("monitorstartprice")) {
                            startprice = row.getBigDecimal("monitorstartprice");
                        }
                        BigDecimal endprice = null != row.getBigDecimal("monitorendprice") ? row.getBigDecimal("monitorendprice") : BigDecimal.ZERO;// 价格上限（<
                        // Example: lower 100 and upper 80 fails, and so does upper 100; an upper
                        // bound of 0 or empty means no limit and always passes. Unlike the
                        // same-style entry, this error does not skip the conflict check for the
                        // row.
                        if (null != endprice && endprice.compareTo(BigDecimal.ZERO) != 0 && endprice.compareTo(startprice) <= 0 ) {
                            String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行价格上限（<）小于等于价格下限（>=）。","PmmSameGoodsRuleSaveValidator_7", "scm-pmm-opplugin", new Object[]{row.getInt("seq")});
                            addErrorMessage(extendedDataEntity, msg);
                        }

                        // 价格冲突（仅在监控价格规则相同时）
                        StringBuilder stringBuilder = new StringBuilder();
                        // Compares the row with every other row in the same entry; rows are told
                        // apart by seq, so two rows with the same seq are never compared.
                        for (DynamicObject tarRow : pricemonitorentry) {

                            if (null != row.get("monitorpricerule") && null != tarRow.get("monitorpricerule") && row.getInt("seq") != tarRow.getInt("seq")) {

                                if ((null != row.get("monitorpricerule") && null != tarRow.get("monitorpricerule"))) {

                                    long srcRuleId = row.getLong("monitorpricerule.id");
                                    long tarRuleId = tarRow.getLong("monitorpricerule.id");

                                    // Ranges only clash when both rows use the same monitor price
                                    // rule id.
                                    if (srcRuleId != tarRuleId) { continue; }

                                    // The two branches below test the current row's range against
                                    // the target's. When the current upper bound is open, any
                                    // target starting at or above the current start clashes, as
                                    // does a target that is still open, or whose upper bound lies
                                    // above the current start. When the current upper bound is
                                    // set, it must not fall inside the target's range.
                                    BigDecimal tarStartPrice = BigDecimal.ZERO;
                                    if (null != tarRow.getBigDecimal("monitorstartprice")) {
                                        tarStartPrice = tarRow.getBigDecimal("monitorstartprice");
                                    }
                                    // An empty upper bound counts as 0 (open-ended) on both rows.
                                    BigDecimal tarEndPrice = null != tarRow.getBigDecimal("monitorendprice") ? tarRow.getBigDecimal("monitorendprice") : BigDecimal.ZERO;
                                    // 当前上限为空，上限下限比较
                                    if (endprice.compareTo(BigDecimal.ZERO) == 0 &&
                                        (
                                            startprice.compareTo(tarStartPrice) <= 0 ||
                                                    (startprice.compareTo(tarStartPrice) > 0 &&
                                                     (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 || startprice.compareTo(tarEndPrice) < 0))
                                        )
                                    ) {
                                        // Example: current [100, open) against target [50, 200)
                                        // clashes because 100 < 200, and against [300, 400)
                                        // because 100 <= 300; against [50, 80) it does not.
                                        stringBuilder.append(tarRow.getInt("seq")).append(",");
                                    } else if (endprice.compareTo(BigDecimal.ZERO) != 0 &&
                                            (
                                                    (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 && endprice.compareTo(tarStartPrice) > 0) ||
                                                            (endprice.compareTo(tarStartPrice) > 0 && endprice.compareTo(tarEndPrice) <= 0)
                                            )
                                    ) {
                                        // Example: current [0, 100) against [50, 150) clashes,
                                        // while [0, 100) against [100, 200) does not, so touching
                                        // ranges are allowed. Current [0, 200) against [50, 100)
                                        // is not caught here, but it is caught when the outer loop
                                        // reaches the [50, 100) row, so a pair can be reported
                                        // from one side or from both.
                                        stringBuilder.append(tarRow.getInt("seq")).append(",");
                                    }

                                }
                            }
                        }
                        if (stringBuilder.length() > 1) {
                            // Drops the trailing comma, so clashing seqs 2 and 5 give "2,5" in the
                            // message.
                            String substring = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                            String msg = ResManager.loadKDString("商品信息变动监控规则分录第{0}行与第{1}行存在价格范围冲突。","PmmSameGoodsRuleSaveValidator_9", "scm-pmm-opplugin", new Object[]{row.getInt("seq"), substring});
                            addErrorMessage(extendedDataEntity, msg);
                        }

                    } // end 监控价格一致
                }

            } // end 监控价格规则不为空
        }
    }


    /**
     * 同款比价处理规则校验
     */
    private void validateSameRuleEntry(ExtendedDataEntity extendedDataEntity) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // The same-style check depends only on issamekind; the goods monitoring block below is
        // independent of it.
        boolean isSameKind = dataEntity.getBoolean("issamekind");// 是否开启同款规则
        boolean isGoodsMonitor = dataEntity.getBoolean("isgoodsmonitor");// 是否开启商品监控

        // 验证 同款规则
        if (isSameKind) {

            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");// 同款规则分录
            boolean isAllEmpty = true;
            for (DynamicObject row : entryentity) {
                // A row counts only if its samerule collection holds at least one item; a null or
                // empty selection is skipped.
                if (null == row.get("samerule")) { continue; }
                DynamicObjectCollection samerules = row.getDynamicObjectCollection("samerule");
                if (samerules.size() > 0) {
                    isAllEmpty = false;
                    break;
                }
            }
            if (entryentity.size() == 0 || isAllEmpty) {
                String msg = ResManager.loadKDString("启用同款规则参数时，至少配置一条同款规则。", "PmmSameGoodsRuleSaveValidator_0", "scm-pmm-opplugin", new Object[0]);
                addErrorMessage(extendedDataEntity, msg);
            }

        }

        // 验证 同款比价处理规则
        if (isGoodsMonitor) {

            // A header flag; when set, every row of the entry gets the range checks, whether or
            // not it has a price rule.
            boolean iscomparesameprice = dataEntity.getBoolean("iscomparesameprice");// 比价价格一致
            DynamicObjectCollection samecompareentry = dataEntity.getDynamicObjectCollection("samecompareentry");// 同款比价处理规则分录对象
            boolean isAllEmpty = true;

            for (DynamicObject row : samecompareentry) {
                if (null != row.get("pricerule")) {
                    isAllEmpty = false;
                    break;
                }
            }

            // Leaves the whole method: a missing price rule is reported by validateRulesEntry, and
            // the same-style check above has already run.
            if (samecompareentry.size() == 0 || isAllEmpty) { return; }
            for (DynamicObject row : samecompareentry) {

                if (null != row.get("pricerule")) {

                    DynamicObject priceRuleDyn = row.getDynamicObject("pricerule");// 价格规则
                    String thresholdtype = priceRuleDyn.getString("thresholdtype");

                    // Threshold and control type are required only when the linked rule's
                    // thresholdtype is not "1".
                    if(!("1").equals(thresholdtype)){

                        String threshold = row.getString("samethreshold");// 阈值
                        String controltype = row.getString("controltype");// 控制方式
                        if (StringUtils.isEmpty(threshold)) {
                            String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行阈值不能为空。","PmmSameGoodsRuleSaveValidator_2", "scm-pmm-opplugin", new Object[]{row.getInt("seq")});
                            addErrorMessage(extendedDataEntity, msg);
                        }
                        if (StringUtils.isEmpty(controltype)) {
                            String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行控制方式不能为空。","PmmSameGoodsRuleSaveValidator_3", "scm-pmm-opplugin", new Object[]{row.getInt("seq")});
                            addErrorMessage(extendedDataEntity, msg);
                        }

                    }

                } // end 价格规则不为空

                // 比价价格一致
                if (iscomparesameprice) {

                    // 价格范围校验
                    BigDecimal startprice = BigDecimal.ZERO;// 价格下限（>=）
                    // A missing lower bound counts as 0, and a missing upper bound counts as 0,
                    // which means no limit.
                    if (null != row.getBigDecimal("startprice")) {
                        startprice = row.getBigDecimal("startprice");
                    }
                    BigDecimal endprice = null != row.getBigDecimal("endprice") ? row.getBigDecimal("endprice") : BigDecimal.ZERO;// 价格上限（<
                    if (null != endprice && endprice.compareTo(BigDecimal.ZERO) != 0 && endprice.compareTo(startprice) <= 0 ) {
                        String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行价格上限（<）小于等于价格下限（>=）。","PmmSameGoodsRuleSaveValidator_6", "scm-pmm-opplugin", new Object[]{row.getInt("seq")});
                        addErrorMessage(extendedDataEntity, msg);
                        // A row whose own range is invalid skips the conflict check, so it gets
                        // only this one error.
                        continue;
                    }

                    // 价格冲突（仅在价格规则相同时）
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject tarRow : samecompareentry) {

                        // A row without a price rule never collects conflicts, and other rows
                        // without a rule are ignored as targets.
                        if (null != row.get("pricerule") && null != tarRow.get("pricerule") && row.getInt("seq") != tarRow.getInt("seq")) {
                            if ((null != row.get("pricerule") && null != tarRow.get("pricerule"))) {

                                long srcRuleId = row.getLong("pricerule.id");
                                long tarRuleId = tarRow.getLong("pricerule.id");
                                if (srcRuleId != tarRuleId) { continue; }
                                BigDecimal tarStartPrice = BigDecimal.ZERO;
                                if (null != tarRow.getBigDecimal("startprice")) {
                                    tarStartPrice = tarRow.getBigDecimal("startprice");
                                }
                                BigDecimal tarEndPrice = null != tarRow.getBigDecimal("endprice") ? tarRow.getBigDecimal("endprice") : BigDecimal.ZERO;
                                // 当前上限为空，上限下限比较
                                if (endprice.compareTo(BigDecimal.ZERO) == 0 &&
                                    (
                                        startprice.compareTo(tarStartPrice) <= 0 ||
                                                (startprice.compareTo(tarStartPrice) > 0 &&
                                                 (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 || startprice.compareTo(tarEndPrice) < 0))
                                    )
                                ) {
                                    stringBuilder.append(tarRow.getInt("seq")).append(",");
                                } else if (endprice.compareTo(BigDecimal.ZERO) != 0 &&
                                        (
                                                (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 && endprice.compareTo(tarStartPrice) > 0) ||
                                                        (endprice.compareTo(tarStartPrice) > 0 && endprice.compareTo(tarEndPrice) <= 0)
                                        )
                                ) {
                                    stringBuilder.append(tarRow.getInt("seq")).append(",");
                                }
                            }
                        }
                    }
                    // At least one seq plus its comma was appended, so some conflict was found.
                    if (stringBuilder.length() > 1) {
                        String substring = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                        String msg = ResManager.loadKDString("同款商品比价处理规则分录第{0}行与第{1}行存在价格范围冲突。","PmmSameGoodsRuleSaveValidator_8", "scm-pmm-opplugin", new Object[]{row.getInt("seq"), substring});
                        addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }

        }
    }

}

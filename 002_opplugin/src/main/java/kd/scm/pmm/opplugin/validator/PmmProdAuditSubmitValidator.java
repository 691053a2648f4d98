/*
 * Checks product listing bills before submit and adds an error message for each problem found,
 * without stopping at the first one. A first pass collects the goods of bills in status A, keyed
 * by number and by id. Two batch queries then flag numbers that occur more than once in
 * pmm_prodmanage, and goods that already have an open pmm_prodchange_manage bill. A second pass
 * checks each bill on its own: protocol status, that some row has goods, ladder prices, required
 * fields, settlement price, price dates and the goods thumbnail.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmProdAuditSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Both maps keep the last bill seen for a key. So when two submitted bills share goods,
        // errors from the batch queries land on the later bill only.
        Map<String, ExtendedDataEntity> prodNumbers = new HashMap<>();
        Map<Long, ExtendedDataEntity> prodIdAndDynMap = new HashMap<>();

        // 处理自建商品：在自建商品池中存在相同编码的，不允许提交
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // Only bills still in status A add goods to the batch checks; rows without goods
                // are ignored here.
                if (goods != null &&
                        dataEntity.getString("billstatus").equals("A")) {
                    prodNumbers.put(goods.getString("number"), extendedDataEntity);
                    prodIdAndDynMap.put(goods.getLong("id"), extendedDataEntity);
                }
            }
        }

        // 存在重复的处理
        QFilter prodQFilter = new QFilter("number", "in", prodNumbers.keySet());
        // The query reads only the number field, so each result row is one matching record, and a
        // number returned twice means the pool holds duplicates.
        DynamicObjectCollection prods = QueryServiceHelper.query(
                "pmm_prodmanage", "number", prodQFilter.toArray());

        Set<String> numberCheck = new HashSet<>(prods.size());
        for (DynamicObject prod : prods) {
            String number = prod.getString("number");
            // The first occurrence is recorded and each later one adds an error. A number present
            // three times therefore gives two messages on the same bill.
            if (numberCheck.contains(number)) {
                String message = ResManager.loadKDString("商品编码“%s”在自建商品池存在重复，请联系管理员处理。",
                        "PmmProdAuditSubmitValidator_12", "scm-pmm-opplugin");
                this.addErrorMessage(prodNumbers.get(number), String.format(message, number));
            } else {
                numberCheck.add(number);
            }
        }

        // 存在进行中的商品变更单，不允许提交
        QFilter qFilterProdChg = new QFilter("prod", "in", prodIdAndDynMap.keySet());
        // The billstatus B and cfmstatus A conditions are joined by or first, and the pair is then
        // and-ed with the product filter.
        qFilterProdChg.and(new QFilter("billstatus", "=", "B").or("cfmstatus", "=", "A"));
        DynamicObjectCollection prodChgs = QueryServiceHelper.query(
                "pmm_prodchange_manage", "prod.id prod,prod.number prodnumber", qFilterProdChg.toArray());
        for (DynamicObject prodChg : prodChgs) {
            String message = ResManager.loadKDString("商品%s存在进行中的变更单，不允许提交。"
                    , "PmmProdAuditSubmitValidator_11", "scm-pmm-opplugin");
            // The alias prod holds the goods id, which maps back to the bill that last listed
            // those goods.
            this.addErrorMessage(prodIdAndDynMap.get(prodChg.getLong("prod")),
                    String.format(message, prodChg.getString("prodnumber")));
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // 1.协议失效时，不允许提交
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObject protocol = dynamicObject.getDynamicObject("protocolid");
            if (null != protocol) {
                String protocolStatus = protocol.getString("protocolstatus");
                // Status C or D ends checking of this bill: the continue skips all row checks, so
                // the bill gets this one message instead of many.
                if ("C".equals(protocolStatus) || "D".equals(protocolStatus)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协议已失效/终止，上架申请单不能提交。", "PmmProdAuditSubmitValidator_8", "scm-pmm-opplugin"));
                    continue;
                }
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            // Stays true when the collection is empty or every row lacks goods. The bill then gets
            // a single message and none of its rows are checked.
            boolean isEmptyGoods = true;
            for (DynamicObject row : entryCol) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (null != goods) {
                    isEmptyGoods = false;
                }
            }
            if (isEmptyGoods) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("至少录入一条商品信息", "PmmProdAuditSubmitValidator_4", "scm-pmm-opplugin"));
            } else {
                for (DynamicObject row : entryCol) {
                    DynamicObject goods = row.getDynamicObject("goods");
                    int seq = row.getInt("seq");
                    String pricetype = row.getString("pricetype");
                    // 9.价格类型是阶梯价，要有可用的阶梯价记录
                    if ("B".equals(pricetype)) {
                        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentryentity");
                        // Becomes false on the first ladder row whose ladprice equals zero, so a
                        // single zero-priced step fails the whole row.
                        boolean isExistLad = true;
                        for (DynamicObject subrow : subEntry) {
                            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) == 0) {
                                isExistLad = false;
                                break;
                            }
                        }
                        // A ladder-priced row with no ladder rows, or with a zero step, gets this
                        // message. The continue then skips the row's remaining checks.
                        if (subEntry.size() == 0 || !isExistLad) {
                            this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行没有设置阶梯价", "PmmProdAuditSubmitValidator_9", "scm-pmm-opplugin"), seq));
                            continue;
                        }
                    }

                    DynamicObject goodClass = row.getDynamicObject("class");
                    DynamicObject protocolentry = row.getDynamicObject("protocolentry");
                    Date priceEffectDate = row.getDate("priceeffectdate");
                    Date priceInvalidDate = row.getDate("priceinvaliddate");
                    // Goods and class are required only on rows not linked to a protocol entry;
                    // linked rows skip both checks.
                    if (null == protocolentry) {
                        if (null == goods) {
                            // The row's seq is passed as the value for the {0} placeholder in the
                            // loaded message.
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行：“商品编码”",
                                    "PmmProdAuditSubmitValidator_1", "scm-pmm-opplugin", row.getInt("seq")));
                        }
                        if (null == goodClass) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行：“商品分类”",
                                    "PmmProdAuditSubmitValidator_2", "scm-pmm-opplugin", row.getInt("seq")));
                        }
                    }

                    // 3.存在商品字段，含税价字段必录
                    if (goods != null) {
                        // compareTo treats 0 and 0.00 alike, so any zero settlement price is
                        // reported.
                        if (row.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) == 0) {
                            String message = ResManager.loadKDString("请填写“商品明细”第{0}行：“结算价”",
                                    "PmmProdAuditSubmitValidator_3", "scm-pmm-opplugin", row.getInt("seq"));
                            this.addErrorMessage(extendedDataEntity, message);
                        }
                    }

                    // 6.存在商品字段，价格生效日期为必录项(如果存在协议)
                    if (null != goods) {
                        // Both price dates are required only when the bill header has a protocol;
                        // without one, empty dates pass.
                        if (null == priceEffectDate && protocol != null) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行：“价格生效日期”",
                                    "PmmProdAuditSubmitValidator_6", "scm-pmm-opplugin", row.getInt("seq")));
                        }
                    }

                    // 7.存在商品字段，价格失效日期为必录项（如果存在协议）
                    if (null != goods) {
                        if (null == priceInvalidDate && protocol != null) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行：“价格失效日期”",
                                    "PmmProdAuditSubmitValidator_7", "scm-pmm-opplugin", row.getInt("seq")));
                        }
                    }

                    // 8.存在商品，商品主图必定存在
                    if (null != goods) {
                        // A missing thumbnail and an empty thumbnail string are treated the same.
                        if (null == goods.get("thumbnail") || StringUtils.isEmpty(goods.getString("thumbnail"))) {
                            String name = goods.getString("name");
                            String number = goods.getString("number");
                            StringBuilder stringBuilder = new StringBuilder();
                            // Builds the goods label as name(number); for example, name Pen and
                            // number P001 give Pen(P001).
                            stringBuilder.append(name).append('(').append(number).append(')');
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品：{0}需完善商品主图信息，请检查。", "PmmProdAuditSubmitValidator_5", "scm-pmm-opplugin", stringBuilder.toString()));
                        }
                    }

                    if (null == row.getDynamicObject("goods")) {

                    }
                }
            }
        }

    }
}

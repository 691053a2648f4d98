/*
 * Decides whether goods rule log entries may be taken off sale by hand, in stages, and stops
 * validating once a stage adds an error. First, every entity must have dealstatus A. Next, the
 * whole batch must share one platform and one supplier. A platform other than self also needs the
 * ec_product_op system parameter turned on. Finally, the goods are looked up in pbd_mallgoods for
 * other platforms or in pmm_prodpool for the self platform, and entities whose goods are already
 * off sale are rejected.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ParamUtil;

/**
 * 手工下架校验
 *
 */
public class PmmGoodsRuleLogOperateDownValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> goodsIds = new HashSet<>(16);
        Set<Long> supplierIds = new HashSet<>(16);
        List<String> platforms = new ArrayList<>(16);
        Set<Long> goodsPoolIds = new HashSet<>(16);
        // isContinue stays true only while no stage has added an error, and each stage that finds
        // it false ends validation early.
        boolean isContinue = true;
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String dealstatus = dataEntity.getString("dealstatus");
            String goodsnum = dataEntity.getString("goodsnum");
            if (!"A".equals(dealstatus)) {
                String msg = ResManager.loadKDString("商品{0}已处理，无需再发起手工下架。", "PmmGoodsRuleLogOperateDownValidator_3", "scm-pmm-opplugin", new Object[] { goodsnum });
                if ("C".equals(dealstatus)) {
                    msg = ResManager.loadKDString("商品{0}已作废，无需再发起手工下架。", "PmmGoodsRuleLogOperateDownValidator_4", "scm-pmm-opplugin", new Object[] { goodsnum });
                }
                this.addErrorMessage(extendedDataEntity, msg);
                // The loop keeps running after a failure, so every entity with a wrong status gets
                // its own message in this pass.
                isContinue = false;
            }
            String goodsid = dataEntity.getString("goodsid");
            // An empty goodsid is skipped, so that entity is never looked up in pbd_mallgoods.
            if (!StringUtils.isEmpty(goodsid)) {
                goodsIds.add(Long.parseLong(goodsid));
            }
            // platforms is a list, so duplicates are kept. Uniqueness is tested by copying it into
            // a HashSet, and once the values are unique, get(0) stands for the whole batch.
            platforms.add(dataEntity.getString("platform"));
            supplierIds.add(dataEntity.getLong("supplier.id"));
            goodsPoolIds.add(dataEntity.getLong("goodspool.id"));
        }
        // 其他场景错误则退出
        if (!isContinue) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // These checks do not depend on the entity, so the break attaches the error only to
            // the first entity. For example, two different platforms put one message on the first
            // entity and end validation.
            if (new HashSet<>(platforms).size() > 1) {
                String msg = ResManager.loadKDString("不支持多个电商一起下架。", "PmmGoodsRuleLogOperateDownValidator_0", "scm-pmm-opplugin", new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
                isContinue = false;
                break;
            }
            if (supplierIds.size() > 1) {
                String msg = ResManager.loadKDString("不支持多个供应商一起下架。", "PmmGoodsRuleLogOperateDownValidator_1", "scm-pmm-opplugin", new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
                isContinue = false;
                break;
            }
        }
        if (!isContinue) {
            return;
        }
        // 校验平台、供应商唯一
        if (new HashSet<>(platforms).size() == 1 && supplierIds.size() == 1) {
            String platForm = platforms.get(0);
            // 非自营电商需先启用电商商品运营参数
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                // UUPIH+47DAK为电商商品运营参数
                String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
                // Boolean.parseBoolean returns false for null or any text other than true, so an
                // unset parameter blocks the operation.
                boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);
                if (!ecProductOp) {
                    String msg = ResManager.loadKDString("电商商品状态自动从第三方同步，不支持手工下架，如需人工介入，请先启用“电商商品运营”参数。", "PmmGoodsRuleLogOperateDownValidator_5",
                            "scm-pmm-opplugin", new Object[0]);
                    // This error applies to the whole batch, so it is attached to the first entity
                    // only.
                    this.addErrorMessage(dataEntities[0], msg);
                    return;
                }
            }
            QFilter qFilter = null;
            String fromId = "";
            String selector = "";
            // Other platforms match goodsid against pbd_mallgoods, and the self platform matches
            // the goods pool id against pmm_prodpool.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                qFilter = new QFilter("id", QCP.in, goodsIds);
                fromId = "pbd_mallgoods";
                selector = "id,statusinfo.ecstatus ecstatus,statusinfo.mallstatus mallstatus";
            } else {
                qFilter = new QFilter("id", QCP.in, goodsPoolIds);
                fromId = "pmm_prodpool";
                selector = "id,mallstatus,salestatus,protocolentry,protocol";
            }
            Set<Long> noMatchIds = new HashSet<>();
            DynamicObjectCollection goodsInfos = QueryServiceHelper.query(fromId, selector, qFilter.toArray());
            for (DynamicObject info : goodsInfos) {
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                    String mallstatus = info.getString("mallstatus");
                    String ecstatus = info.getString("ecstatus");
                    // For other platforms, an item counts as already off sale when mallstatus is 0
                    // and ecstatus is 1, or when ecstatus is 0 whatever mallstatus is. For the
                    // self platform, only mallstatus C counts.
                    if ("0".equals(mallstatus) && "1".equals(ecstatus)) {
                        noMatchIds.add(info.getLong("id"));
                    } else if ("0".equals(ecstatus)) {
                        noMatchIds.add(info.getLong("id"));
                    }
                } else {
                    String mallstatus = info.getString("mallstatus");
                    if ("C".equals(mallstatus)) {
                        noMatchIds.add(info.getLong("id"));
                    }
                }
            }
            // 查询并判断
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String goodsid = dataEntity.getString("goodsid");
                String goodsnum = dataEntity.getString("goodsnum");
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                    // On the self platform the goods pool id replaces goodsid, so the lookup uses
                    // the same ids as the pmm_prodpool query.
                    goodsid = dataEntity.getString("goodspool.id");
                }
                if (!StringUtils.isEmpty(goodsid) && noMatchIds.contains(Long.parseLong(goodsid))) {
                    String msg = ResManager.loadKDString("商品{0}已下架，无需再发起手工下架。", "PmmGoodsRuleLogOperateDownValidator_2", "scm-pmm-opplugin", new Object[] { goodsnum });
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }
}

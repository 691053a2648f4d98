/*
 * Checks a batch of goods rule log rows before a manual listing (上架). A first pass rejects every
 * row whose dealstatus is not A, and it gathers goods ids, goods pool ids, platforms and
 * suppliers. Any rejection stops validation there. A second gate requires the whole batch to share
 * one platform and one supplier. Only then is the matching record read, from pbd_mallgoods for
 * external platforms or from pmm_prodpool for the self platform, and each row whose record is
 * already listed gets an error.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class PmmGoodsRuleLogOperateUpValidator extends AbstractValidator {
    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        final Set<Long> goodsIds = new HashSet<>(16);
        final Set<Long> supplierIds = new HashSet<>(16);
        // A list rather than a set, kept distinct by the contains check below, so that
        // platforms.get(0) can read the single platform later.
        final List<String> platforms = new ArrayList<>(16);
        final Set<Long> goodsPoolIds = new HashSet<>(16);
        // Any error clears this flag, and it is checked after each pass, so a later pass runs only
        // when the batch has no errors so far.
        boolean isContinue = true;
        for (final ExtendedDataEntity extendedDataEntity : dataEntities) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            final String dealstatus = dataEntity.getString("dealstatus");
            final String goodsnum = dataEntity.getString("goodsnum");
            // Each non-A row gets its own error, and the loop keeps going so that all such rows
            // are reported in one run.
            if (!"A".equals(dealstatus)) {
                // 商品{0}已处理，无需再发起手工上架。
                String msg = ResManager.loadKDString("商品{0}已处理，无需再发起手工上架。",
                        "PmmGoodsRuleLogUoerateUpValidator_3", "scm-pmm-opplugin", new Object[] {goodsnum});
                addErrorMessage(extendedDataEntity, msg);
                isContinue = false;
            }
            // Rows with an empty goodsid are left out of goodsIds, so for external platforms they
            // match nothing in the query below.
            if (!StringUtils.isEmpty(dataEntity.getString("goodsid"))) {
                goodsIds.add(Long.parseLong(dataEntity.getString("goodsid")));
            }
            // 只记录不同的电商平台
            String platform = dataEntity.getString("platform");
            if (!platforms.contains(platform)) {
                platforms.add(platform);
            }
            // Supplier and pool ids are added for every row; two rows from different suppliers
            // make supplierIds size 2 and fail the check below.
            supplierIds.add(dataEntity.getLong("supplier.id"));
            goodsPoolIds.add(dataEntity.getLong("goodspool.id"));
        }
        if (!isContinue) {
            return;
        }
        // Both sizes are the same for every row, so only the first entity gets the error before
        // break. Platforms are checked before suppliers, so a batch that mixes both reports only
        // the platform message.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (platforms.size() > 1) {
                // 不支持多个电商一起上架。
                String msg = ResManager.loadKDString("不支持多个电商一起上架。",
                        "PmmGoodsRuleLogUoerateUpValidator_0", "scm-pmm-opplugin", new Object[] {});
                addErrorMessage(extendedDataEntity, msg);
                isContinue = false;
                break;
            } else if (supplierIds.size() > 1) {
                // 不支持多个供应商一起上架。
                String msg = ResManager.loadKDString("不支持多个供应商一起上架。",
                        "PmmGoodsRuleLogUoerateUpValidator_1", "scm-pmm-opplugin", new Object[] {});
                addErrorMessage(extendedDataEntity, msg);
                isContinue = false;
                break;
            }
        }
        if (!isContinue) {
            return;
        }
        // After the gate above, both sizes are at most 1; an empty batch has size 0 and skips the
        // query.
        if (platforms.size() == 1 && supplierIds.size() == 1) {
            String platForm = platforms.get(0);
            QFilter qFilter = null;
            String fromId = "";
            String selector = "";
            // The self platform is looked up by goods pool id in pmm_prodpool and any other
            // platform by goods id in pbd_mallgoods. The pbd_mallgoods status fields are aliased
            // to ecstatus and mallstatus so the loop below can read them by plain names.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                qFilter = new QFilter("id", "in", goodsIds);
                fromId = "pbd_mallgoods";
                selector = "id,statusinfo.ecstatus ecstatus,statusinfo.mallstatus mallstatus";
            } else {
                qFilter = new QFilter("id", "in", goodsPoolIds);
                fromId = "pmm_prodpool";
                selector = "id,mallstatus,salestatus,protocolentry,protocol";
            }

            final Set<Long> noMatchIds = new HashSet<>();
            final DynamicObjectCollection goodsInfos = QueryServiceHelper.query(fromId, selector, qFilter.toArray());
            for (DynamicObject info : goodsInfos) {
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                    String mallstatus = info.getString("mallstatus");
                    String ecstatus = info.getString("ecstatus");
                    // 找出已经上架的商品。
                    if (("1".equals(mallstatus) && "1".equals(ecstatus)) || ("0".equals(ecstatus))) {
                        noMatchIds.add(info.getLong("id"));
                    }
                } else {
                    String mallstatus = info.getString("mallstatus");
                    // For the self platform, only a pool mallstatus of B is marked.
                    if ("B".equals(mallstatus)) {
                        noMatchIds.add(info.getLong("id"));
                    }
                }
            }
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String goodsid = dataEntity.getString("goodsid");
                // Switches the id read from the row to match the id set queried above, so the
                // lookup key and noMatchIds hold the same kind of id.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platForm)) {
                    goodsid = dataEntity.getString("goodspool.id");
                }

                String goodsnum = dataEntity.getString("goodsnum");
                // A row with an empty id is skipped. The string is parsed to Long because
                // noMatchIds holds the Long ids returned by the query.
                if (!StringUtils.isEmpty(goodsid) && noMatchIds.contains(Long.parseLong(goodsid))) {
                    // 商品{0}已上架，无需再发起手工上架。
                    String msg =
                            ResManager.loadKDString("商品{0}已上架，无需再发起手工上架。",
                            "PmmGoodsRuleLogUoerateUpValidator_2", "scm-pmm-opplugin",
                            new Object[] {goodsnum});
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }
}

/*
 * Blocks un-auditing an agreement that other documents already point to, or whose status fields do
 * not allow it. All agreement ids in the batch are looked up together in pmm_prodaudit (by
 * protocolid) and pmm_prodpool (by protocol); any id found in either table is marked as
 * referenced. Each unreferenced record then goes through ordered status rules, and only the first
 * matching rule can add a message.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 询报价管理协议反审核验证对象
 */
public class PmmProtocolUnAuditValidator extends AbstractValidator {

    public PmmProtocolUnAuditValidator() {

    }

    @Override
    public void validate() {
        // 判断询报价管理协议是否被引用
        Set<Long> idSet = new HashSet<Long>(1024);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Collecting the whole batch first lets each downstream table be searched with a
            // single in-query instead of one query per record.
            idSet.add(dynamicObject.getLong("id"));
        }

        Set<Long> containIdSet = new HashSet<Long>(1024);

        QFilter qFilter = new QFilter("protocolid", "in", idSet);
        DynamicObjectCollection prodaudits = QueryServiceHelper.query("pmm_prodaudit", "protocolid,id",
                qFilter.toArray());
        for (DynamicObject info : prodaudits) {
            // The query may return the reference either as a plain Long or as a nested object;
            // both forms are reduced to the agreement id so they can be matched by contains below.
            if (info.get("protocolid") instanceof Long) {
                containIdSet.add(Long.valueOf(String.valueOf(info.get("protocolid"))));
            } else {
                containIdSet.add(info.getDynamicObject("protocolid").getLong("id"));
            }
        }

        // The same reuse of idSet and the same two-form handling apply to the product pool table,
        // whose reference field is named protocol.
        qFilter = new QFilter("protocol", "in", idSet);
        DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool", "protocol,id",
                qFilter.toArray());
        for (DynamicObject info : prodpools) {
            if (info.get("protocol") instanceof Long) {
                containIdSet.add(Long.valueOf(String.valueOf(info.get("protocol"))));
            } else {
                containIdSet.add(info.getDynamicObject("protocol").getLong("id"));
            }
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A referenced agreement gets only the reference message; the status rules in the else
            // branch are not evaluated for it.
            if (containIdSet.contains(dynamicObject.getLong("id"))) {
                String msg = ResManager.loadKDString("协议已被下游单据引用，不支持反审核操作", "PmmProtocolUnAuditValidator_0",
                        "scm-pmm-opplugin", new Object[0]);
                addErrorMessage(extendedDataEntity, msg);
            } else {
                // 支持对业务状态为已审核或待确认的协议进行反审核操作
                Boolean issrm = dynamicObject.getBoolean("issrm");//询报价协议
                String protocolstatus = dynamicObject.getString("protocolstatus");//协议状态
                String confirmstatus = dynamicObject.getString("confirmstatus");  //确认状态
                String prosource = dynamicObject.getString("prosource"); //协议来源
                // 如果单据状态为已终止，不允许执行反审核操作
                if("D".equals(protocolstatus)) {
                    String msg = ResManager.loadKDString("单据已终止，不允许反审核",
                            "PmmProtocolUnAuditValidator_4", "scm-pmm-opplugin", new Object[0]);
                    addErrorMessage(extendedDataEntity, msg);
                }
                else if (("2".equals(prosource) || "3".equals(prosource)) && "C".equals(protocolstatus)) {
                    // 如果单据来源单据失效，则不允许反审核
                    String msg = ResManager.loadKDString("协议来源单据已失效，不允许反审核",
                            "PmmProtocolUnAuditValidator_3", "scm-pmm-opplugin", new Object[0]);
                    addErrorMessage(extendedDataEntity, msg);
                } else {
                    if (issrm) {// 询报价管理协议
                        // For issrm records exactly two status pairs pass: protocolstatus A with
                        // confirmstatus B, or an empty protocolstatus with confirmstatus D; any
                        // other combination is rejected.
                        if (!("A".equals(protocolstatus) && "B".equals(confirmstatus)) &&
                                !("".equals(protocolstatus) && "D".equals(confirmstatus))) {
                            String msg = ResManager.loadKDString("仅支持对已审核未生效且待确认的协议执行反审核操作",
                                    "PmmProtocolUnAuditValidator_1", "scm-pmm-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                    else {// 询报价协议
                        // For non-issrm records only confirmstatus is tested here; protocolstatus
                        // matters just through the D and source rules above.
                        if (!"A".equals(confirmstatus)) {
                            String msg = ResManager.loadKDString("仅支持对已审核未生效的协议进行反审核",
                                    "PmmProtocolUnAuditValidator_2", "scm-pmm-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }

            }
        }
    }
}

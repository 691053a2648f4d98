package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购协议保存、提交校验：同一供应商（乙方）的同一物料，在价格有效期有交集、采购组织也有交集的情况下，
 * 只能关联一个协议。已失效、已终止的协议不参与比较。
 * 分录有价格生效、失效日期时用分录日期，否则用协议日期，空日期视为不限；
 * 分组织定价（differentarea）的协议用分录的采购组织，否则用协议的采购组织范围，组织为空视为不限；
 * 任一方采购模式为统采（purmode 为 1）时不看组织。
 */
public class PmmProtocolUniqueValidator extends AbstractValidator {

    /** 已失效、已终止等不再生效的协议状态 */
    private static final List<String> INVALID_STATUS = Arrays.asList("C", "D", "E");

    @Override
    public void validate() {
        Set<Long> materialIds = new HashSet<>(16);
        Set<Long> partybIds = new HashSet<>(16);
        Set<Long> selfIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject protocol = extendedDataEntity.getDataEntity();
            selfIds.add(protocol.getLong("id"));
            if (protocol.getDynamicObject("partyb") == null) {
                continue;
            }
            partybIds.add(protocol.getDynamicObject("partyb").getLong("id"));
            for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
                if (row.getDynamicObject("material") != null) {
                    materialIds.add(row.getDynamicObject("material").getLong("id"));
                }
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entryentity1.material.id", "in", materialIds);
        filter.and(new QFilter("partyb.id", "in", partybIds));
        filter.and(new QFilter("id", "not in", selfIds));
        filter.and(new QFilter("protocolstatus", "not in", INVALID_STATUS));
        // 其他协议中同一物料的分录：物料、供应商、有效期、采购组织
        List<DynamicObject> otherRows = new ArrayList<>(16);
        Set<Long> otherIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pmm_protocol",
                "id,billno,partyb.id partyb,purmode,differentarea,effectdate,invaliddate,entryentity1.material.id material,"
                        + "entryentity1.purorg.id purorg,entryentity1.priceeffectdate priceeffectdate,"
                        + "entryentity1.priceinvaliddate priceinvaliddate", filter.toArray())) {
            if (materialIds.contains(row.getLong("material"))) {
                otherRows.add(row);
                otherIds.add(row.getLong("id"));
            }
        }
        Map<Long, Set<Long>> otherOrgsMap = new HashMap<>(otherIds.size());
        for (DynamicObject row : QueryServiceHelper.query("pmm_protocol", "id,entryentity.orgname.id org",
                new QFilter("id", "in", otherIds).toArray())) {
            if (row.getLong("org") != 0L) {
                otherOrgsMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4)).add(row.getLong("org"));
            }
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject protocol = extendedDataEntity.getDataEntity();
            if (protocol.getDynamicObject("partyb") == null) {
                continue;
            }
            long partybId = protocol.getDynamicObject("partyb").getLong("id");
            Set<Long> headOrgs = new HashSet<>(4);
            for (DynamicObject orgRow : protocol.getDynamicObjectCollection("entryentity")) {
                if (orgRow.getDynamicObject("orgname") != null) {
                    headOrgs.add(orgRow.getDynamicObject("orgname").getLong("id"));
                }
            }
            for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
                DynamicObject material = row.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                Date from = row.getDate("priceeffectdate") != null ? row.getDate("priceeffectdate") : protocol.getDate("effectdate");
                Date to = row.getDate("priceinvaliddate") != null ? row.getDate("priceinvaliddate") : protocol.getDate("invaliddate");
                Set<Long> orgs = protocol.getBoolean("differentarea") ? orgOf(row.getDynamicObject("purorg")) : headOrgs;
                for (DynamicObject other : otherRows) {
                    if (other.getLong("material") != material.getLong("id") || other.getLong("partyb") != partybId) {
                        continue;
                    }
                    Date otherFrom = other.getDate("priceeffectdate") != null ? other.getDate("priceeffectdate") : other.getDate("effectdate");
                    Date otherTo = other.getDate("priceinvaliddate") != null ? other.getDate("priceinvaliddate") : other.getDate("invaliddate");
                    if ((to != null && otherFrom != null && to.before(otherFrom)) || (from != null && otherTo != null && from.after(otherTo))) {
                        continue;
                    }
                    Set<Long> otherOrgs = other.getBoolean("differentarea") ? orgOf(other.get("purorg"))
                            : otherOrgsMap.getOrDefault(other.getLong("id"), Collections.emptySet());
                    boolean unified = "1".equals(protocol.getString("purmode")) || "1".equals(other.getString("purmode"));
                    if (unified || orgs.isEmpty() || otherOrgs.isEmpty() || !Collections.disjoint(orgs, otherOrgs)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "协议清单第{0}行物料{1}在该有效期内已关联协议{2}，不支持关联多个。",
                                "PmmProtocolUniqueValidator_0", "scm-pmm-opplugin",
                                new Object[] {row.getInt("seq"), material.getString("number"), other.getString("billno")}));
                        break;
                    }
                }
            }
        }
    }

    private static Set<Long> orgOf(Object org) {
        Set<Long> orgs = new HashSet<>(1);
        long orgId = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id")
                : org instanceof Number ? ((Number) org).longValue() : 0L;
        if (orgId != 0L) {
            orgs.add(orgId);
        }
        return orgs;
    }
}

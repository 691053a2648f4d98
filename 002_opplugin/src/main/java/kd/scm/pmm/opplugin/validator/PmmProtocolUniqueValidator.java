/*
 * Checks, for each protocol being saved or submitted, that none of its lines clashes with another
 * protocol line for the same supplier and material in both validity period and purchase
 * organisations. Every material line of the batch is first turned into a Span. The stored
 * protocols of the same suppliers and materials are then queried, and Spans are built from those
 * rows and their header organisations. Every batch Span is compared with every stored Span and
 * with each batch Span in a valid status; the first overlap found adds one error to that line's
 * protocol.
 */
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
 * 同批保存、提交的协议之间也互相比较。
 */
public class PmmProtocolUniqueValidator extends AbstractValidator {

    /** 已失效、已终止等不再生效的协议状态 */
    private static final List<String> INVALID_STATUS = Arrays.asList("C", "D", "E");

    @Override
    public void validate() {
        // These sets shape the query for other protocols: the materials and suppliers to match,
        // and the batch's own ids to exclude.
        Set<Long> materialIds = new HashSet<>(16);
        Set<Long> partybIds = new HashSet<>(16);
        Set<Long> selfIds = new HashSet<>(16);
        // 本批协议中有物料的分录
        List<Span> ownSpans = new ArrayList<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject protocol = extendedDataEntity.getDataEntity();
            selfIds.add(protocol.getLong("id"));
            // Protocols without party B add no lines, so they are neither checked nor compared.
            if (protocol.getDynamicObject("partyb") == null) {
                continue;
            }
            long partybId = protocol.getDynamicObject("partyb").getLong("id");
            partybIds.add(partybId);
            // Header organisations are computed once per protocol and shared by all its lines when
            // pricing is not per organisation.
            Set<Long> headOrgs = headOrgsOf(protocol);
            for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
                if (row.getDynamicObject("material") != null) {
                    materialIds.add(row.getDynamicObject("material").getLong("id"));
                    // With differentarea set, the line's purorg alone forms the org set, which is
                    // empty when the line has none.
                    ownSpans.add(new Span(extendedDataEntity, protocol, row, partybId, row.getDynamicObject("material").getLong("id"),
                            protocol.getBoolean("differentarea") ? orgOf(row.getDynamicObject("purorg")) : headOrgs));
                }
            }
        }
        // No material lines anywhere in the batch means there is nothing to compare.
        if (materialIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entryentity1.material.id", "in", materialIds);
        filter.and(new QFilter("partyb.id", "in", partybIds));
        // Stored copies of the batch's own protocols are excluded, so an edited protocol is not
        // compared with its saved version.
        filter.and(new QFilter("id", "not in", selfIds));
        filter.and(new QFilter("protocolstatus", "not in", INVALID_STATUS));
        // 其他协议中同一物料的分录：物料、供应商、有效期、采购组织
        List<DynamicObject> otherRows = new ArrayList<>(16);
        Set<Long> otherIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pmm_protocol",
                "id,billno,partyb.id partyb,purmode,differentarea,effectdate,invaliddate,entryentity1.material.id material,"
                        + "entryentity1.purorg.id purorg,entryentity1.priceeffectdate priceeffectdate,"
                        + "entryentity1.priceinvaliddate priceinvaliddate", filter.toArray())) {
            // The filter matches protocols by any of their lines, but each result row is one line,
            // so rows whose own material is outside the batch are dropped here.
            if (materialIds.contains(row.getLong("material"))) {
                otherRows.add(row);
                otherIds.add(row.getLong("id"));
            }
        }
        Map<Long, Set<Long>> otherOrgsMap = new HashMap<>(otherIds.size());
        // Header organisations come from a second query keyed by protocol id, and rows with no
        // organisation are skipped.
        for (DynamicObject row : QueryServiceHelper.query("pmm_protocol", "id,entryentity.orgname.id org",
                new QFilter("id", "in", otherIds).toArray())) {
            if (row.getLong("org") != 0L) {
                otherOrgsMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4)).add(row.getLong("org"));
            }
        }
        // 先比较已保存的协议，再比较同批中仍生效的协议
        List<Span> spans = new ArrayList<>(otherRows.size() + ownSpans.size());
        for (DynamicObject other : otherRows) {
            // A stored row serves as both head and row, since it carries header and line fields
            // together; its entity is null because errors go only to batch protocols.
            spans.add(new Span(null, other, other, other.getLong("partyb"), other.getLong("material"), other.getBoolean("differentarea")
                    ? orgOf(other.get("purorg")) : otherOrgsMap.getOrDefault(other.getLong("id"), Collections.emptySet())));
        }
        for (Span own : ownSpans) {
            // Batch protocols in an invalid status are still checked themselves, but they are not
            // used as the other side of a comparison.
            if (!INVALID_STATUS.contains(own.head.getString("protocolstatus"))) {
                spans.add(own);
            }
        }

        for (Span own : ownSpans) {
            // A Span never clashes with its own protocol, because overlaps rejects the same head.
            for (Span other : spans) {
                if (own.overlaps(other)) {
                    this.addErrorMessage(own.entity, ResManager.loadKDString(
                            "协议清单第{0}行物料{1}在该有效期内已关联协议{2}，不支持关联多个。",
                            "PmmProtocolUniqueValidator_0", "scm-pmm-opplugin",
                            new Object[] {own.row.getInt("seq"), own.row.getDynamicObject("material").getString("number"),
                                    other.head.getString("billno")}));
                    // Only the first conflict per line is reported, but every line is checked, so
                    // one protocol can collect several errors.
                    break;
                }
            }
        }
    }

    /** 协议的一行物料：有效期取分录日期，否则取协议日期 */
    private static final class Span {
        /**
         * The validator entity that receives errors; it is null for stored protocols.
         */
        private final ExtendedDataEntity entity;
        private final DynamicObject head;
        private final DynamicObject row;
        private final long partyb;
        private final long material;
        private final Date from;
        private final Date to;
        private final Set<Long> orgs;

        private Span(ExtendedDataEntity entity, DynamicObject head, DynamicObject row, long partyb, long material, Set<Long> orgs) {
            this.entity = entity;
            this.head = head;
            this.row = row;
            this.partyb = partyb;
            this.material = material;
            // The line date wins over the header date; both may be null, which leaves that side of
            // the period open.
            this.from = row.getDate("priceeffectdate") != null ? row.getDate("priceeffectdate") : head.getDate("effectdate");
            this.to = row.getDate("priceinvaliddate") != null ? row.getDate("priceinvaliddate") : head.getDate("invaliddate");
            this.orgs = orgs;
        }

        private boolean overlaps(Span other) {
            // Periods separate only when one ends strictly before the other starts, so a period
            // ending on day 10 and one starting on day 10 still overlap.
            if (other.head == head || other.partyb != partyb || other.material != material
                    || (to != null && other.from != null && to.before(other.from))
                    || (from != null && other.to != null && from.after(other.to))) {
                return false;
            }
            // Organisations matter only when neither side is unified purchasing. An empty set on
            // either side, or any shared id, then counts as overlap; for example, {1,2} and {2,3}
            // share 2.
            boolean unified = "1".equals(head.getString("purmode")) || "1".equals(other.head.getString("purmode"));
            return unified || orgs.isEmpty() || other.orgs.isEmpty() || !Collections.disjoint(orgs, other.orgs);
        }
    }

    /**
     * Collects the organisations from the header org entries, skipping rows without one; an empty
     * result means no limit.
     */
    private static Set<Long> headOrgsOf(DynamicObject protocol) {
        Set<Long> headOrgs = new HashSet<>(4);
        for (DynamicObject orgRow : protocol.getDynamicObjectCollection("entryentity")) {
            if (orgRow.getDynamicObject("orgname") != null) {
                headOrgs.add(orgRow.getDynamicObject("orgname").getLong("id"));
            }
        }
        return headOrgs;
    }

    /**
     * Accepts either a reference object from a batch line or a raw id from a query row; anything
     * else, or id 0, gives an empty set.
     */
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

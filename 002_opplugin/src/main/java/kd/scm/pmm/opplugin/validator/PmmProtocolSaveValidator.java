/*
 * Checks agreement records before they are saved, adding an error message per failing record
 * rather than stopping at the first one. The first pass compares each entry row of entryentity1
 * against the header window, which runs from effectdate (via getDayStart) to invaliddate (via
 * getEndDate). A second pass gathers the agreements named in continueprobillno. One query then
 * loads those source agreements, and a third pass requires each renewal to start on a later day
 * than its source's invaliddate.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

public class PmmProtocolSaveValidator extends AbstractValidator {

    public PmmProtocolSaveValidator() {
    }

    @Override
    public void validate() {
        // Holds the ids referenced through continueprobillno; it is filled only after every entry
        // row check has run, and a set keeps one query per batch even when several records name
        // the same source.
        Set<Long> proIDSet = new HashSet<Long>(1024);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            // 校验分录价格生效日期不能早于协议生效日期，不能晚于协议失效日期
            if(null == info.getDate("effectdate") || null == info.getDate("invaliddate")) {
                // Without both header dates there is no window to compare against, so no row is
                // checked; the record can still fail the renewal check below.
                continue;
            }
            Date effectdate = DateUtil.getDayStart(info.getDate("effectdate"));
            Date invaliddate = DateUtil.getEndDate(info.getDate("invaliddate"));
            DynamicObjectCollection entryentity1 = info.getDynamicObjectCollection("entryentity1");
            for(DynamicObject row: entryentity1) {
                if(null == row.getDate("priceeffectdate") && null == row.getDate("priceinvaliddate")) {
                    // A row with both price dates empty is accepted, while a row with only one of
                    // them set gets an empty-date error for the other.
                    continue;
                }
                if(null != row.getDate("priceeffectdate")) {
                    Date priceeffectdate = DateUtil.getDayStart(row.getDate("priceeffectdate"));
                    if(priceeffectdate.after(invaliddate)) {
                        String msg = ResManager.loadKDString("第{0}行分录价格生效日期不能晚于协议失效日期。", "PmmProtocolSaveValidator_2", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
                        addErrorMessage(extendedDataEntity, msg);
                        // Skipping the rest of the row means one out-of-window effective date
                        // yields a single message, e.g. a price effective date after the
                        // agreement's invaliddate reports only _2, never _1 or _6.
                        continue;
                    }
                    if(priceeffectdate.before(effectdate)) {
                        String msg = ResManager.loadKDString("第{0}行分录价格生效日期不能早于协议生效日期。", "PmmProtocolSaveValidator_5", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
                        addErrorMessage(extendedDataEntity, msg);
                        continue;
                    }
                } else {
                    // A missing effective date does not end the row; control falls through to the
                    // invalid-date checks, so one row can collect two messages.
                    String msg = ResManager.loadKDString("第{0}行分录价格生效日期不能为空。", "PmmProtocolSaveValidator_3", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
                    addErrorMessage(extendedDataEntity, msg);
                }
                if(null != row.getDate("priceinvaliddate")) {
                    // The row's invalid date is normalised with getEndDate, the same helper used
                    // for the header invaliddate, before being compared with both ends of the
                    // window.
                    Date priceinvaliddate = DateUtil.getEndDate(row.getDate("priceinvaliddate"));
                    if(priceinvaliddate.after(invaliddate)) {
                        String msg = ResManager.loadKDString("第{0}行分录价格失效日期不能晚于协议失效日期。", "PmmProtocolSaveValidator_1", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
                        addErrorMessage(extendedDataEntity, msg);
                        continue;
                    }
                    if(priceinvaliddate.before(effectdate)) {
                        String msg = ResManager.loadKDString("第{0}行分录价格失效日期不能早于协议生效日期。", "PmmProtocolSaveValidator_6", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
                        addErrorMessage(extendedDataEntity, msg);
                    }
                } else {
                    String msg = ResManager.loadKDString("第{0}行分录价格失效日期不能为空。", "PmmProtocolSaveValidator_4", "scm-pmm-opplugin", new Object[] { row.getInt("seq") });
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Only records that name a source agreement contribute an id; the rest skip the
            // renewal query entirely.
            if (null != dynamicObject && null != dynamicObject.getDynamicObject("continueprobillno")) {
                proIDSet.add(dynamicObject.getDynamicObject("continueprobillno").getLong("id"));
            }
        }

        // 续签协议的生效日期应在原协议失效日期之后
        if (proIDSet.size() > 0) {
            Map<String, DynamicObject> srcProtocolMap = new HashMap<String, DynamicObject>(1024);
            QFilter qFilter = new QFilter("id", "in", proIDSet);
            // Only source agreements whose billstatus is C are loaded; a referenced agreement in
            // any other status is absent from the map, so the renewal check is skipped for it.
            qFilter.and(new QFilter("billstatus", "=", "C"));
            DynamicObjectCollection priceprotocols = QueryServiceHelper.query("pmm_protocol",
                    "id,billno,effectdate,invaliddate", qFilter.toArray());
            for (DynamicObject dyn : priceprotocols) {
                // Keyed by the string form of the id, which is why the lookup below reads the
                // reference with getString("id").
                srcProtocolMap.put(dyn.getString("id"), dyn);
            }

            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                if (null != dynamicObject.getDynamicObject("continueprobillno")) {
                    DynamicObject srcPro = srcProtocolMap.get(dynamicObject.getDynamicObject("continueprobillno").getString("id"));
                    if (null != srcPro) {
                        Date effectdate = DateUtil.getDayStart(dynamicObject.getDate("effectdate"));
                        if (null != srcPro.getDate("invaliddate")) {
                            Date invaliddate = DateUtil.getDayStart(srcPro.getDate("invaliddate"));
                            // Both sides go through getDayStart, so a renewal effective on the
                            // same day the source becomes invalid gives 0 and fails; one effective
                            // the next day gives a positive result and passes.
                            if (effectdate.compareTo(invaliddate) <= 0) {
                                String msg = ResManager.loadKDString("续签协议生效日期必须在原协议之后，请修改后重试",
                                        "PmmProtocolSaveValidator_0", "scm-pmm-opplugin", new Object[0]);
                                addErrorMessage(extendedDataEntity, msg);
                            }
                        } else {
                            // 原协议无失效日期
                            String msg = ResManager.loadKDString("续签协议生效日期必须在原协议之后，请修改后重试",
                                    "PmmProtocolSaveValidator_0", "scm-pmm-opplugin", new Object[0]);
                            // A source with no invaliddate rejects every renewal that points at
                            // it, using the same message.
                            addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }
        }
    }
}

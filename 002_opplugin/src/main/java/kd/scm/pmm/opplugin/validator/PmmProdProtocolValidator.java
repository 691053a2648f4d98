/*
 * Validates saves that link products to a protocol. Records are split by biztype "1" (upload) or
 * "2" (download), and their protocol ids and goods ids go into separate sets. check runs once for
 * each group that has goods. It counts matches from existing pool rows and pending request bills
 * under a goods-protocol-protocolentry key, then reports each entry of an unconfirmed record whose
 * key was counted more than once. Records with any other biztype add nothing to the sets.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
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
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品与协议关联关系保存操作校验器
 *
 */
public class PmmProdProtocolValidator extends AbstractValidator {

    /**
     * Compared with each record's biztype, and also used in check as the biztype filter on
     * ent_prodrequest.
     */
    private static String BIZTYPE_UPLOAD = "1";
    private static String BIZTYPE_DOWNLOAD = "2";

    @Override
    public void validate() {
        // Sets merge ids repeated across records, so each id goes into the query filters once.
        Set<Long> uploadProdIds = new HashSet<>(1024);
        Set<Long> downloadProdIds = new HashSet<>(1024);
        Set<Long> uploadProtocolIds = new HashSet<>(1024);
        Set<Long> downloadProtocolIds = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String biztype = dynamicObject.getString("biztype");
            Long protocolid = dynamicObject.getLong("protocolid_id");
            if (BIZTYPE_UPLOAD.equals(biztype)) {
                uploadProtocolIds.add(protocolid);
            } else if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                downloadProtocolIds.add(protocolid);
            }

            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            Long goods;
            for (DynamicObject row : entryCol) {
                // Entry rows without goods are left out of both the sets and the later lookup.
                if (null != row.getDynamicObject("goods")) {
                    goods = row.getDynamicObject("goods").getLong("id");
                    if (BIZTYPE_UPLOAD.equals(biztype)) {
                        uploadProdIds.add(goods);
                    } else if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                        downloadProdIds.add(goods);
                    }
                }
            }
        }
        // A group whose records name protocols but no goods makes no queries at all.
        if (!uploadProdIds.isEmpty()) {
            check(uploadProdIds, uploadProtocolIds, BIZTYPE_UPLOAD);
        }
        if (!downloadProdIds.isEmpty()) {
            check(downloadProdIds, downloadProtocolIds, BIZTYPE_DOWNLOAD);
        }

    }


    /**
     * 1. 校验当前商品是否已关联多个审核通过协议
     * 2. 校验当前商品是否已上架商城或已在上/下架中
     */
    private void check(Set<Long> prodIds, Set<Long> protocolIds, String biztype) {

        // Maps a "goods-protocol-protocolentry" key to how many pool rows and pending requests
        // carry it.
        Map<String, Integer> progoodCountMap = new HashMap<>(1024);
        QFilter qFilter = new QFilter("goods", "in", prodIds);
        qFilter.and(new QFilter("protocol", "in", protocolIds));
        if (BIZTYPE_UPLOAD.equals(biztype)) {
            // Upload looks at pool rows whose mallstatus is SOLD or UNSOLD; the two are ORed as
            // one group and then ANDed with the filters above. Download takes every other
            // mallstatus.
            qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()).or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        } else {
            qFilter.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        }
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "goods,protocol,protocolentry", qFilter.toArray());

        QFilter qfilter = new QFilter("entryentity.goods", "in", prodIds);
        qfilter.and(new QFilter("protocolid", "in", protocolIds));
        qfilter.and(new QFilter("cfmstatus", "=", "A"));
        if (BIZTYPE_UPLOAD.equals(biztype)) {
            qfilter.and("biztype", "=", BIZTYPE_UPLOAD);// 上架申请
        } else {
            qfilter.and("biztype", "=", BIZTYPE_DOWNLOAD);// 下架申请
        }
        // The aliases give these rows the same goods, protocol and protocolentry names as the pool
        // rows, so addAll can merge them and one loop can build keys from both.
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "entryentity.goods goods,protocolid protocol,entryentity.protocolentry protocolentry", qfilter.toArray());
        prodPools.addAll(prodRequests);

        StringBuilder strBuffer = new StringBuilder();
        int count = 0;
        for (DynamicObject info : prodPools) {
            strBuffer.setLength(0);
            // Example: goods 101, protocol 7 and entry 55 give "101-7-55"; one pool row plus one
            // pending request with that key leaves a count of 2.
            strBuffer.append(info.getLong("goods")).append('-').append(info.getLong("protocol")).append('-').append(info.getLong("protocolentry"));
            count = 0;
            if (progoodCountMap.containsKey(strBuffer.toString())) {
                count = progoodCountMap.get(strBuffer.toString());
            }
            count++;
            progoodCountMap.put(strBuffer.toString(), count);
        }

        Long protocolid;
        Long goods;
        Long protocolentryId;
        // Walks every record in the operation, whichever biztype group it was collected into.
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 仅校验确认状态为空或为E的单据
            if (StringUtils.isNotBlank(dynamicObject.getString("cfmstatus")) && !dynamicObject.getString("cfmstatus").equals("E")) {
                continue;
            }
            String protocolName = "";
            if (dynamicObject.getDynamicObject("protocolid") != null) {
                protocolName = dynamicObject.getDynamicObject("protocolid").getString("billno");
            }
            protocolid = dynamicObject.getLong("protocolid_id");
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");

            for (DynamicObject row : entryCol) {
                strBuffer.setLength(0);
                if (null != row.getDynamicObject("goods")) {
                    goods = row.getDynamicObject("goods").getLong("id");
                    String goodName = row.getDynamicObject("goods").getString("name");
                    protocolentryId = row.getLong("protocolentry_id");
                    strBuffer.append(goods).append('-').append(protocolid).append('-').append(protocolentryId);
                    if (progoodCountMap.containsKey(strBuffer.toString())) {
                        count = progoodCountMap.get(strBuffer.toString());
                        // A single match does not raise an error; at least two matching pool rows
                        // or requests are needed.
                        if (count > 1) {
                            // The message follows the biztype passed to check: upload names the
                            // protocol when its billno is present, and download always uses the
                            // generic message.
                            if (StringUtils.isNotBlank(protocolName) && BIZTYPE_UPLOAD.equals(biztype)) {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已关联商城协议{1}或正在上架申请中", "PmmProdProtocolValidator_0", "scm-pmm-opplugin", new Object[]{goodName, protocolName}));
                            } else if (StringUtils.isBlank(protocolName) && BIZTYPE_UPLOAD.equals(biztype)){
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已上架或正在上架申请中", "PmmProdProtocolValidator_1", "scm-pmm-opplugin", new Object[]{goodName}));
                            } else {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已下架或正在下架申请中", "PmmProdProtocolValidator_2", "scm-pmm-opplugin", new Object[]{goodName}));
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Turns price history records into new price log rows with batch lookups: goods and pools for all
 * record goods ids are loaded once, each record finds its pool by id or by the goods, protocol and
 * entry key, copies prices from whatever pool and goods it finds, and all logs go to a single save
 * operation.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.pmm.business.service.PmmGoodsPriceService;
import kd.scm.pmm.common.util.PmmServiceUtil;

/**
 * 商品价格更改记录写入新价格日志（pmm_newpricelog）：一条记录一条日志，记下商品、商品池、原价格、
 * 商品池当前的含税价和价格类型、商品的商城价，以及来源单据、调价日期和审核信息。
 * 记录没有商品池id时，按商品、协议、协议分录找商品池。
 */
public class PmmGoodsPriceServiceImpl implements PmmGoodsPriceService {

    private static final String PMM_NEWPRICELOG = "pmm_newpricelog";

    @Override
    public void addGoodsPriceHistoryRecords(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords) {
        // Null or empty input returns before any query is run.
        if (goodsPriceHistoryRecords == null || goodsPriceHistoryRecords.isEmpty()) {
            return;
        }
        Set<Long> goodsIds = new HashSet<>(goodsPriceHistoryRecords.size());
        for (GoodsPriceHistoryRecord record : goodsPriceHistoryRecords) {
            goodsIds.add(record.getGoodsId());
        }
        QFilter goodsFilter = new QFilter("id", "in", goodsIds);
        Map<Long, DynamicObject> goodsMap = new HashMap<>(goodsIds.size());
        for (DynamicObject goods : BusinessDataServiceHelper.load("pmm_prodmanage", "id,number,shopprice", goodsFilter.toArray())) {
            goodsMap.put(goods.getLong("id"), goods);
        }
        // 商品池按id和按“商品+协议+协议分录”两种方式查找
        Map<Long, DynamicObject> poolMap = new HashMap<>(16);
        Map<String, DynamicObject> poolKeyMap = new HashMap<>(16);
        // Pools are loaded for the record goods only; if two pools share a key, the later one
        // replaces the earlier in poolKeyMap.
        for (DynamicObject pool : BusinessDataServiceHelper.load("pmm_prodpool",
                "id,goods,protocol,protocolentry,taxprice,price,pricetype",
                new QFilter("goods.id", "in", goodsIds).toArray())) {
            poolMap.put(pool.getLong("id"), pool);
            poolKeyMap.put(poolKey(pool.getLong("goods.id"), pool.getLong("protocol.id"), pool.getLong("protocolentry.id")), pool);
        }
        List<DynamicObject> priceLogs = new ArrayList<>(goodsPriceHistoryRecords.size());
        for (GoodsPriceHistoryRecord record : goodsPriceHistoryRecords) {
            // The pool id wins when it matches a loaded pool; otherwise the key is tried, e.g.
            // goods 11, protocol 22, entry 33 gives "11_22_33". A record whose pool is found
            // neither way leaves the log's pool and pool prices unset.
            DynamicObject pool = poolMap.get(record.getGoodsPoolId());
            if (pool == null) {
                pool = poolKeyMap.get(poolKey(record.getGoodsId(), record.getProtocolId(), record.getProtocolEntryId()));
            }
            DynamicObject goods = goodsMap.get(record.getGoodsId());
            DynamicObject priceLog = BusinessDataServiceHelper.newDynamicObject(PMM_NEWPRICELOG);
            priceLog.set("goods", goods);
            priceLog.set("goodspool", pool);
            priceLog.set("lastprice", record.getLastPrice());
            if (pool != null) {
                priceLog.set("taxprice", pool.getBigDecimal("taxprice"));
                priceLog.set("price", pool.getBigDecimal("price"));
                priceLog.set("pricetype", pool.getString("pricetype"));
            }
            // A goods id not among the loaded goods leaves the log's goods and shop price unset.
            if (goods != null) {
                priceLog.set("shopprice", goods.getBigDecimal("shopprice"));
            }
            priceLog.set("srcentitybilltype", record.getSrcBillType());
            priceLog.set("srcbillid", record.getSrcBillId());
            priceLog.set("srcbillno", record.getSrcBillNo());
            priceLog.set("origin", record.getOrigin());
            priceLog.set("note", record.getNote());
            priceLog.set("org", PmmServiceUtil.ref("bos_org", record.getAuditorg()));
            priceLog.set("adjustdate", record.getAdjustdate());
            priceLog.set("srcbillcreator", PmmServiceUtil.ref("bos_user", record.getCreatorId()));
            priceLog.set("srcbillcreatetime", record.getCreateDate());
            priceLog.set("auditor", PmmServiceUtil.ref("bos_user", record.getAuditorId()));
            priceLog.set("auditdate", record.getAuditDate());
            priceLogs.add(priceLog);
        }
        // One save operation covers every log, and its result goes to CommonUtil.check.
        CommonUtil.check(OperationServiceHelper.executeOperate("save", PMM_NEWPRICELOG,
                priceLogs.toArray(new DynamicObject[0]), PmmServiceUtil.option()));
    }

    /**
     * Null protocol or entry ids become 0, so a record without them matches a pool whose empty
     * references read back as 0, e.g. "11_0_0".
     */
    private static String poolKey(Long goodsId, Long protocolId, Long protocolEntryId) {
        return goodsId + "_" + (protocolId == null ? 0L : protocolId) + "_" + (protocolEntryId == null ? 0L : protocolEntryId);
    }
}

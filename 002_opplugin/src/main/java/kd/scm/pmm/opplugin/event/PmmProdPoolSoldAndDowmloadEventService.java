/*
 * Reacts to an entity event that carries product-pool ids. For each pool row that is sold, it
 * writes a price-history record. It also voids the pending monitoring logs of pools that are sold
 * or sold out. handleEvent parses the event's business keys into one id set and passes it first to
 * dealSoldGoods, then to dealGoodsRulelog. dealSoldGoods matches pool rows, product-audit bills
 * and confirmed price audits on one string key and sorts each key's rows by confirmation date.
 * From that order it takes the previous price and the source-bill details.
 */
package kd.scm.pmm.opplugin.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.PmmGoodsPriceService;
import kd.scm.pmm.business.service.impl.PmmGoodsPriceServiceImpl;

/**
 * description: 商品池商品上下架处理
 *
 */
public class PmmProdPoolSoldAndDowmloadEventService implements IEventServicePlugin {

    private static Log log = LogFactory.getLog(PmmProdPoolSoldAndDowmloadEventService.class);
    /**
     * Returns the event id on every path, including non-entity events and events with no business
     * keys.
     */
    @Override
    public Object handleEvent(KDBizEvent e) {
        log.info("PmmProdPoolSoldAndDowmloadEventService_start");
        if (e instanceof EntityEvent) {
            EntityEvent event = (EntityEvent) e;
            List<String> businesskeys = event.getBusinesskeys();
            // With no keys there is nothing to process, so neither query runs.
            if (businesskeys.size() == 0) {
                return e.getEventId();
            }
            Set<Long> idSet = new HashSet<>(16);
            for (String id : businesskeys) {
                // A non-numeric key makes Long.parseLong throw, which stops the handler before
                // either step; repeated keys collapse into one id in the set.
                idSet.add(Long.parseLong(id));
            }
            // 处理价格记录和监控日志
            dealSoldGoods(idSet);

            log.info("PmmProdPoolSoldAndDowmloadEventService_idSet="+SerializationUtils.toJsonString(idSet));
            dealGoodsRulelog(idSet);
            log.info("PmmProdPoolSoldAndDowmloadEventService_end");
            return e.getEventId();
        }
        return e.getEventId();
    }

    /**
     *  为已上架的商品池商品记录价格历史
     * @param idSet 商品池id
     */
    private void dealSoldGoods(Set<Long> idSet) {
        // Builds the match keys from the pool rows, gathers the product-audit and price-audit rows
        // under those keys, and fills one GoodsPriceHistoryRecord per pool row.
        log.info("dealSoldGoods_idSet" + SerializationUtils.toJsonString(idSet));
        QFilter qFilter = new QFilter("id", QCP.in,idSet);
        // Only pool rows whose mallstatus is SOLD get a price record; other ids in the event are
        // ignored here.
        qFilter.and(new QFilter("mallstatus",QCP.equals,MallStatusEnum.SOLD.getVal()));
        String selectors = "goods.id,id,taxprice,protocol,protocolentry";
        DynamicObjectCollection pmmProdpools = QueryServiceHelper.query("pmm_prodpool",selectors,qFilter.toArray());
        Set<String> keys = new HashSet<>(16);
        Set<Long> goodsIds = new HashSet<>(16);
        for(DynamicObject row : pmmProdpools) {
            // The match key is goods id, protocol and protocol entry joined with no separator. The
            // key builders below must produce exactly the same string, or rows stop
            // matching.
            keys.add(row.getString("goods.id") +row.getString("protocol")+row.getString("protocolentry"));
            // The goods ids only narrow both audit queries; rows are still matched on the full
            // key.
            goodsIds.add(row.getLong("goods.id"));
        }
        // When no sold rows were found, no audit queries run and no history is written.
        if (pmmProdpools.size() == 0) {
            return;
        }
        log.info("dealSoldGoods_goodsIds" +SerializationUtils.toJsonString(goodsIds));
        QFilter reqQFilter = new QFilter("entryentity.goods.id",QCP.in,goodsIds);
        reqQFilter.and(new QFilter("biztype",QCP.equals,"1"));
        // Only audit entries whose biztype and entryresult are both "1" are read.
        reqQFilter.and(new QFilter("entryentity.entryresult",QCP.equals,"1"));
        String reqSelectors = "entryentity.goods.id,entryentity.protocolentry.id protocolentry,protocolid protocol,cfm,"
                + "cfmdate,creator,createtime,entryentity.note note,origin,billno,id,org,entryentity.taxprice taxprice";
        DynamicObjectCollection pmmProdaudits
                = QueryServiceHelper.query("pmm_prodaudit",reqSelectors,reqQFilter.toArray(),"cfmdate asc");
        Map<String, List<DynamicObject>> prodReqMap = new HashMap<>(16);
        Map<String, DynamicObject> latestProdReqMap = new HashMap<>(16);
        for (DynamicObject row : pmmProdaudits) {
            // For example, goods id 11, protocol 22 and protocol entry 3 give the key "11223".
            // Audit rows whose key is not among the sold pool rows are dropped.
            String key = row.getString("entryentity.goods.id") + row.getString("protocol")+row.getString("protocolentry");
            if (keys.contains(key)) {
                // A new list is created only when the key has none yet; otherwise the row is
                // appended to the existing list.
                List<DynamicObject> list = new ArrayList<>(16);
                if (null != prodReqMap.get(key)) {
                    list = prodReqMap.get(key);
                }
                list.add(row);
                prodReqMap.put(key,list);
                latestProdReqMap.put(key,row);
            }
        }
        // Confirmed price audits (cfmstatus B) go into the same per-key lists, but not into
        // latestProdReqMap. They can only supply the previous price, never the source bill details.
        QFilter priceReqQFilter  = new QFilter("entryentity.goods.id",QCP.in,goodsIds);
        priceReqQFilter.and(new QFilter("cfmstatus",QCP.equals,"B"));
        String priceReqSelectors = "entryentity.goods.id,entryentity.prodpool.protocol protocol,entryentity.prodpool.protocolentry protocolentry,"
                + "entryentity.taxprice taxprice,cfmdate";
        DynamicObjectCollection pmmPriceaudits
                = QueryServiceHelper.query("pmm_priceaudit",priceReqSelectors,priceReqQFilter.toArray(),"cfmdate asc");
        for (DynamicObject row : pmmPriceaudits) {
            String key = row.getString("entryentity.goods.id") + row.getString("protocol")+row.getString("protocolentry");
            if (keys.contains(key)) {
                List<DynamicObject> list = new ArrayList<>(16);
                if (null != prodReqMap.get(key)) {
                    list = prodReqMap.get(key);
                }
                list.add(row);
                prodReqMap.put(key,list);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> entry : prodReqMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            // Each list holds product audits followed by price audits, each group in date order,
            // so merged lists must be re-sorted as a whole. Single-element lists need no sort.
            if (values.size() > 1) {
                Collections.sort(values, new Comparator<DynamicObject>() {
                    @Override
                    public int compare (DynamicObject d1, DynamicObject d2) {
                        // Sorts in ascending cfmdate order. When either row has a null cfmdate,
                        // the comparator returns 0, so that pair is treated as equal.
                        if(null != d2.getDate("cfmdate") && null != d1.getDate("cfmdate")
                                && d2.getDate("cfmdate").before(d1.getDate("cfmdate"))) {
                            return 1;
                        }
                        if(null != d2.getDate("cfmdate") && null != d1.getDate("cfmdate")
                                && d2.getDate("cfmdate").after(d1.getDate("cfmdate"))) {
                            return -1;
                        }
                        return 0;
                    }
                });
            }
        }
        List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<>(16);
        for(DynamicObject row : pmmProdpools) {
            String key = row.getString("goods.id") + row.getString("protocol")+row.getString("protocolentry");
            GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
            // The pool's current taxprice is the default last price; it stays when the key has no
            // product audit or only one dated row.
            goodsPriceHistoryRecord.setLastPrice(row.getBigDecimal("taxprice"));
            goodsPriceHistoryRecord.setGoodsId(row.getLong("goods.id"));
            goodsPriceHistoryRecord.setProtocolId(row.getLong("protocol"));
            goodsPriceHistoryRecord.setProtocolEntryId(row.getLong("protocolentry"));
            // Adjust date, org, source bill and audit fields are filled only when at least one
            // product audit matched this key.
            if (null != latestProdReqMap.get(key)) {
                if (null != prodReqMap.get(key) && prodReqMap.get(key).size() > 1) {
                    // Takes the second-to-last row of the date-sorted list as the previous price.
                    // For example, with rows dated d1 < d2 < d3, the index is 3-2=1, which is the
                    // d2 row's taxprice.
                    DynamicObject lastInfo = prodReqMap.get(key).get(prodReqMap.get(key).size()-2);
                    goodsPriceHistoryRecord.setLastPrice(lastInfo.getBigDecimal("taxprice"));
                }
                DynamicObject prodReq = latestProdReqMap.get(key);
                goodsPriceHistoryRecord.setAdjustdate(prodReq.getDate("cfmdate"));
                goodsPriceHistoryRecord.setAuditorg(prodReq.getLong("org"));
                goodsPriceHistoryRecord.setSrcBillId(prodReq.getString("id"));
                goodsPriceHistoryRecord.setSrcBillNo(prodReq.getString("billno"));
                goodsPriceHistoryRecord.setOrigin(prodReq.getString("origin"));
                // An origin of "1" marks the source bill type as ent_prodrequest; any other origin
                // marks it pmm_prodaudit.
                if (prodReq.getString("origin").equals("1")) {
                    goodsPriceHistoryRecord.setSrcBillType("ent_prodrequest");
                } else {
                    goodsPriceHistoryRecord.setSrcBillType("pmm_prodaudit");
                }
                goodsPriceHistoryRecord.setNote(prodReq.getString("note"));
                goodsPriceHistoryRecord.setCreateDate(prodReq.getDate("createtime"));
                goodsPriceHistoryRecord.setCreatorId(prodReq.getLong("creator"));
                goodsPriceHistoryRecord.setAuditDate(prodReq.getDate("cfmdate"));
                goodsPriceHistoryRecord.setAuditorId(prodReq.getLong("cfm"));
            }
            goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);
        }
        // All records are handed to the price service in one call.
        if (goodsPriceHistoryRecords.size() > 0) {
            PmmGoodsPriceService pmmGoodsPriceService = new PmmGoodsPriceServiceImpl();
            pmmGoodsPriceService.addGoodsPriceHistoryRecords(goodsPriceHistoryRecords);
        }
        log.info("dealSoldGoods_goodsIds_end");
    }

    /**
     * 作废已上架或已下架商品的待处理监控日志
     * @param prodPoolIds 商品池id
     */
    private void dealGoodsRulelog(Set<Long> prodPoolIds) {
        // Picks logs whose pool is in the set, whose pool status is SOLD or SOLDOUT, and whose
        // dealstatus is "A".
        QFilter qFilter = new QFilter("goodspool.id",QCP.in,prodPoolIds);
        QFilter prodPoolStatusQFilter = new QFilter("goodspool.mallstatus",QCP.equals,MallStatusEnum.SOLD.getVal());
        prodPoolStatusQFilter.or(new QFilter("goodspool.mallstatus",QCP.equals,MallStatusEnum.SOLDOUT.getVal()));
        qFilter.and(prodPoolStatusQFilter);
        QFilter dealStatusQFilter = new QFilter("dealstatus",QCP.equals,"A");
        qFilter.and(dealStatusQFilter);
        // The logs are loaded as full objects rather than queried, so that they can be changed and
        // passed to SaveServiceHelper.save.
        DynamicObject[] goodsRuleLogs = BusinessDataServiceHelper.load("pmm_goodsrulelog", "goodspool.id,goodspool.mallstatus,remark,dealstatus", qFilter.toArray());
        for (DynamicObject info : goodsRuleLogs) {
            info.set("dealstatus", "C");
            String msg = ResManager.loadKDString("因商品失效自动下架，作废监控日志","PmmProdPoolSoldAndDowmloadEventService_0",
                    "scm-pmm-opplugin");
            // The first remark covers sold-out pools. A pool that is still sold replaces it with
            // the second remark.
            if (MallStatusEnum.SOLD.getVal().equals(info.getString("goodspool.mallstatus"))) {
                msg = ResManager.loadKDString("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志","PmmProdPoolSoldAndDowmloadEventService_1",
                        "scm-pmm-opplugin");
            }
            info.set("remark", msg);
        }
        // Nothing is saved when no pending log matched.
        if (goodsRuleLogs.length > 0) {
            SaveServiceHelper.save(goodsRuleLogs);
        }
    }
}

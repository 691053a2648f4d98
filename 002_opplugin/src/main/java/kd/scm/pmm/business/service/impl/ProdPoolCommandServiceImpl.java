/*
 * Keeps product pool records (pmm_prodpool) in step with goods and with confirmed goods-listing
 * applications. Goods with no protocol entries get a pool built from their own price and tax
 * fields, and unlinking clears the goods reference on every pool registered in the goods' protocol
 * entries. Confirming applications (pmm_prodaudit) looks up existing pools by a
 * goods_protocol_entry key. For each approved line it then either marks the pool sold out, or
 * creates or reprices it and marks it sold. All touched pools are saved together, after which new
 * pools go through the audit operation and existing ones through the sold operation.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.common.util.PmmServiceUtil;

/**
 * 商品池（pmm_prodpool）维护：一个商品在每个协议分录下有一个商品池，没有协议时有一个无协议商品池；
 * 商品的协议分录（protocolentry）登记它的商品池。
 */
public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    private static final String PMM_PRODPOOL = "pmm_prodpool";

    private static final String PMM_PRODMANAGE = "pmm_prodmanage";

    @Override
    public List<DynamicObject> addNoProtocolProdPool(Set<Long> productIds) {
        // The list is sized before the empty check, so productIds must not be null.
        List<DynamicObject> prodPools = new ArrayList<>(productIds.size());
        if (productIds.isEmpty()) {
            return prodPools;
        }
        // 商品的协议分录登记了它的商品池，分录为空的商品还没有商品池
        for (DynamicObject goods : BusinessDataServiceHelper.load(PMM_PRODMANAGE,
                "id,supplier,taxprice,price,taxrate,taxrateid,unit,protocolentry.prodpool",
                new QFilter("id", "in", productIds).toArray())) {
            // Any protocol entry, even one without a pool, makes the goods be skipped.
            if (!goods.getDynamicObjectCollection("protocolentry").isEmpty()) {
                continue;
            }
            DynamicObject prodPool = BusinessDataServiceHelper.newDynamicObject(PMM_PRODPOOL);
            prodPool.set("goods", goods);
            prodPool.set("supplier", goods.getDynamicObject("supplier"));
            prodPool.set("taxprice", goods.getBigDecimal("taxprice"));
            prodPool.set("price", goods.getBigDecimal("price"));
            prodPool.set("taxrate", goods.getBigDecimal("taxrate"));
            prodPool.set("taxrateid", goods.get("taxrateid"));
            prodPool.set("unit", goods.get("unit"));
            // New pools start with pricetype A, the same value setPrice uses when there is no
            // ladder pricing.
            prodPool.set("pricetype", "A");
            prodPools.add(prodPool);
        }
        // Pools are saved here without audit; the caller decides whether to pass the returned list
        // to auditProdPool.
        SaveServiceHelper.save(prodPools.toArray(new DynamicObject[0]));
        return prodPools;
    }

    @Override
    public void auditProdPool(List<DynamicObject> prodPools) {
        if (prodPools == null || prodPools.isEmpty()) {
            return;
        }
        CommonUtil.check(OperationServiceHelper.executeOperate("audit", PMM_PRODPOOL,
                prodPools.toArray(new DynamicObject[0]), PmmServiceUtil.option()));
    }

    @Override
    public void deleteProdPoolRelation(Set<Long> productIds) {
        // productIds must not be null; an empty set does nothing.
        if (productIds.isEmpty()) {
            return;
        }
        // 商品未审核时商品池不指向商品，商品审核时再按协议分录关联回来
        Set<Long> prodPoolIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PMM_PRODMANAGE, "protocolentry.prodpool.id prodpoolid",
                new QFilter("id", "in", productIds).toArray())) {
            // A zero id means the row carries no pool, so it is skipped.
            if (row.getLong("prodpoolid") != 0L) {
                prodPoolIds.add(row.getLong("prodpoolid"));
            }
        }
        if (prodPoolIds.isEmpty()) {
            return;
        }
        DynamicObject[] prodPools = BusinessDataServiceHelper.load(PMM_PRODPOOL, "id,goods",
                new QFilter("id", "in", prodPoolIds).toArray());
        for (DynamicObject prodPool : prodPools) {
            // Only the goods link is cleared; the pools themselves remain and keep their other
            // fields.
            prodPool.set("goods", null);
        }
        SaveServiceHelper.save(prodPools);
    }

    @Override
    public void prodAuditCfm(List<Long> billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit",
                "id,biztype,cfmstatus,supplier,protocolid,entryentity.goods,entryentity.entryresult,entryentity.taxprice,"
                        + "entryentity.price,entryentity.pricetype,entryentity.protocolentry,entryentity.subentryentity",
                new QFilter("id", "in", billIds).toArray());
        // Goods ids come from every line of every bill, approved or not, and bound the pool lookup
        // below.
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("goods") != null) {
                    goodsIds.add(entry.getDynamicObject("goods").getLong("id"));
                }
            }
        }
        // 商品池按“商品_协议_协议分录”查找，无协议时协议和分录记为0
        Map<String, DynamicObject> poolMap = new HashMap<>(16);
        for (DynamicObject pool : BusinessDataServiceHelper.load(PMM_PRODPOOL,
                "id,goods,supplier,protocol,protocolentry,taxprice,price,pricetype,priceentry,mallstatus",
                new QFilter("goods.id", "in", goodsIds).toArray())) {
            // Key example: goods 5 with protocol 7 and entry 9 gives "5_7_9", and a pool without a
            // protocol gives "5_0_0".
            poolMap.put(pool.getLong("goods.id") + "_" + pool.getLong("protocol.id") + "_" + pool.getLong("protocolentry.id"), pool);
        }
        List<DynamicObject> newPools = new ArrayList<>(16);
        List<DynamicObject> soldPools = new ArrayList<>(16);
        List<DynamicObject> soldOutPools = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            DynamicObject protocol = bill.getDynamicObject("protocolid");
            // biztype 2 takes goods off sale; any other value puts them on sale.
            boolean soldOut = "2".equals(bill.getString("biztype"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // 只处理同意的分录
                if (goods == null || !"1".equals(entry.getString("entryresult"))) {
                    continue;
                }
                DynamicObject protocolEntry = entry.getDynamicObject("protocolentry");
                // The key is built the same way as the stored keys, so lines match the pools found
                // above.
                String key = goods.getLong("id") + "_" + (protocol == null ? 0L : protocol.getLong("id")) + "_"
                        + (protocolEntry == null ? 0L : protocolEntry.getLong("id"));
                DynamicObject pool = poolMap.get(key);
                // Sold out only touches pools that exist; a line with no pool is ignored.
                if (soldOut) {
                    if (pool != null) {
                        pool.set("mallstatus", MallStatusEnum.SOLDOUT.getVal());
                        soldOutPools.add(pool);
                    }
                    continue;
                }
                if (pool == null) {
                    pool = BusinessDataServiceHelper.newDynamicObject(PMM_PRODPOOL);
                    pool.set("goods", goods);
                    pool.set("supplier", bill.getDynamicObject("supplier"));
                    pool.set("protocol", protocol);
                    pool.set("protocolentry", protocolEntry);
                    // Registering the new pool in poolMap lets a later line with the same key
                    // update it instead of creating a second pool.
                    poolMap.put(key, pool);
                    newPools.add(pool);
                } else if (!newPools.contains(pool) && !soldPools.contains(pool)) {
                    soldPools.add(pool);
                }
                // When several lines hit one pool, the last line processed sets its final price
                // and ladder.
                setPrice(pool, entry);
                pool.set("mallstatus", MallStatusEnum.SOLD.getVal());
            }
        }
        // New, resold and sold-out pools are saved in that order in one call.
        List<DynamicObject> allPools = new ArrayList<>(newPools);
        allPools.addAll(soldPools);
        allPools.addAll(soldOutPools);
        if (allPools.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(allPools.toArray(new DynamicObject[0]));
        // 新商品池审核时登记到商品并执行上架；已有的商品池直接上架
        auditProdPool(newPools);
        if (!soldPools.isEmpty()) {
            List<Object> soldPoolIds = new ArrayList<>(soldPools.size());
            for (DynamicObject pool : soldPools) {
                // The sold operation is given primary keys rather than the objects themselves.
                soldPoolIds.add(pool.getPkValue());
            }
            CommonUtil.check(OperationServiceHelper.executeOperate("sold", PMM_PRODPOOL, soldPoolIds.toArray(),
                    PmmServiceUtil.option()));
        }
    }

    /**
     * 商品池价格取申请分录的价格；分录有多档阶梯价时为阶梯价，否则为一口价
     */
    private void setPrice(DynamicObject pool, DynamicObject entry) {
        // Both prices are overwritten, then the ladder is rebuilt from scratch so no rows from an
        // earlier price survive.
        pool.set("taxprice", entry.getBigDecimal("taxprice"));
        pool.set("price", entry.getBigDecimal("price"));
        DynamicObjectCollection priceEntry = pool.getDynamicObjectCollection("priceentry");
        priceEntry.clear();
        DynamicObjectCollection ladderEntry = entry.getDynamicObjectCollection("subentryentity");
        // A single ladder row counts as a fixed price. For example, one row gives pricetype A with
        // an empty ladder, and three rows give type B with all three rows copied.
        if (ladderEntry.size() > 1) {
            for (DynamicObject ladder : ladderEntry) {
                DynamicObject poolLadder = priceEntry.addNew();
                poolLadder.set("qtyfrom", ladder.getBigDecimal("qtyfrom"));
                poolLadder.set("qtyto", ladder.getBigDecimal("qtyto"));
                poolLadder.set("ladprice", ladder.getBigDecimal("ladprice"));
            }
            pool.set("pricetype", "B");
        } else {
            pool.set("pricetype", "A");
        }
    }
}

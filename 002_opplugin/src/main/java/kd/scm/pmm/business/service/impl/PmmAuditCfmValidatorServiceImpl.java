/*
 * Works in two passes over the bills: first it gathers every referenced goods id and queries their
 * current pools, recording whether each pool has a protocol and which goods own a protocol pool;
 * then it checks each entry's pool against that snapshot and collects the numbers of goods whose
 * data has changed.
 */
package kd.scm.pmm.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;

/**
 * 调价单确认校验：商品池审核有协议的商品池时，会删除该商品原来的无协议商品池。调价单分录引用的商品池
 * 已不存在，或引用的是无协议商品池而该商品现在已有协议商品池，都说明商品在申请后已关联协议，
 * 调价单的数据已改变。
 */
public class PmmAuditCfmValidatorServiceImpl implements PmmAuditCfmValidatorService {

    @Override
    public StringBuilder checkGoodsProtocol(DynamicObject[] bills) {
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("goods") != null) {
                    goodsIds.add(entry.getDynamicObject("goods").getLong("id"));
                }
            }
        }
        // 这些商品现有的商品池：商品池id -> 是否有协议；以及已有协议商品池的商品
        Map<Long, Boolean> poolIdAndHasProtocolMap = new HashMap<>(16);
        Set<Long> protocolGoodsIds = new HashSet<>(16);
        for (DynamicObject pool : QueryServiceHelper.query("pmm_prodpool", "id,goods.id goodsid,protocol.id protocolid",
                new QFilter("goods.id", "in", goodsIds).toArray())) {
            boolean hasProtocol = pool.getLong("protocolid") != 0L;
            poolIdAndHasProtocolMap.put(pool.getLong("id"), hasProtocol);
            if (hasProtocol) {
                protocolGoodsIds.add(pool.getLong("goodsid"));
            }
        }
        StringBuilder msg = new StringBuilder();
        Set<String> goodsNumbers = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                DynamicObject prodPool = entry.getDynamicObject("prodpool");
                // Three cases: an entry without a pool, or whose pool id is no longer found, gives
                // null and counts as changed; a pool without protocol counts as changed only when
                // the goods now has a protocol pool; a pool with a protocol never counts.
                Boolean poolHasProtocol = prodPool == null ? null : poolIdAndHasProtocolMap.get(prodPool.getLong("id"));
                boolean changed = poolHasProtocol == null
                        || (!poolHasProtocol && protocolGoodsIds.contains(goods.getLong("id")));
                // Set.add returns false for a repeated number, so each goods number appears once;
                // the result reads like G1,G2 and stays empty when nothing changed.
                if (changed && goodsNumbers.add(goods.getString("number"))) {
                    msg.append(msg.length() > 0 ? "," : "").append(goods.getString("number"));
                }
            }
        }
        return msg;
    }
}

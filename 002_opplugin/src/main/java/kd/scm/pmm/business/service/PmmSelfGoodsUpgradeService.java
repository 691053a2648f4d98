/*
 * Builds one price history record per sold pool that has a protocol and no existing new price log,
 * then hands the whole list to PmmGoodsPriceServiceImpl, which writes all logs in one save.
 */
package kd.scm.pmm.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.impl.PmmGoodsPriceServiceImpl;

/**
 * 历史协议商品价格日志升级：为已上架、关联了协议但还没有新价格日志的商品池补一条价格日志，
 * 原价格取商品池当前含税价，来源单据为其协议，调价日期为升级时间。再次执行不会重复生成。
 */
public class PmmSelfGoodsUpgradeService {

    public void selfGoodsUpgradeExecuteService(Date upgradeDate) {
        QFilter poolFilter = new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        poolFilter.and(QFilter.isNotNull("protocol"));
        Set<Long> loggedPoolIds = new HashSet<>(16);
        // Pool ids of all price logs are loaded with no filter; a pool with any log at all is
        // skipped below, which is what keeps a second run from adding logs again.
        for (DynamicObject log : QueryServiceHelper.query("pmm_newpricelog", "goodspool.id poolid", null)) {
            loggedPoolIds.add(log.getLong("poolid"));
        }
        List<GoodsPriceHistoryRecord> records = new ArrayList<>(16);
        for (DynamicObject pool : QueryServiceHelper.query("pmm_prodpool",
                "id,goods.id goodsid,taxprice,protocol.id protocolid,protocol.billno protocolno,protocolentry.id protocolentryid",
                poolFilter.toArray())) {
            // A protocol reference that reads back as id 0 counts as no protocol, even though the
            // query already asked for a non-null protocol.
            if (pool.getLong("protocolid") == 0L || loggedPoolIds.contains(pool.getLong("id"))) {
                continue;
            }
            GoodsPriceHistoryRecord record = new GoodsPriceHistoryRecord();
            record.setGoodsId(pool.getLong("goodsid"));
            record.setGoodsPoolId(pool.getLong("id"));
            record.setProtocolId(pool.getLong("protocolid"));
            record.setProtocolEntryId(pool.getLong("protocolentryid"));
            record.setLastPrice(pool.getBigDecimal("taxprice"));
            record.setSrcBillType("pmm_protocol");
            // The source bill id is the protocol id read as a string, paired with the protocol
            // bill number.
            record.setSrcBillId(pool.getString("protocolid"));
            record.setSrcBillNo(pool.getString("protocolno"));
            record.setAdjustdate(upgradeDate);
            records.add(record);
        }
        // An empty list is passed as is; addGoodsPriceHistoryRecords returns at once when the list
        // is empty.
        new PmmGoodsPriceServiceImpl().addGoodsPriceHistoryRecords(records);
    }
}

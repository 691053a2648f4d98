/*
 * Feeds price monitor events through Events.publish and checks the rule logs written to
 * pmm_goodsrulelog, using the PmmPriceMonitor.json fixture. The price log event carries entity ids
 * as strings, and saving a price log through the save service reaches the same handling. The mall
 * goods event carries a JSON array of goodsIds with an optional type.
 */
package kd.scm.pmm.opplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Events;
import kd.bos.stub.Store;

/** The new price log's and the mall goods price's monitor services: a price above the mall price logs a rule hit. */
class PmmPriceMonitorEventServiceTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmPriceMonitor.json"));
    }

    @Test
    void savedNewPriceLogAboveTheMallPriceGivesAPendingRuleLog() {
        // The list holds ids 201 and 202 plus an empty string; one log results, for goods G1 in
        // pool 101 on platform 1.
        Events.publish("pmm_newpricelog_save", new EntityEvent("pmm_newpricelog", Arrays.asList("201", "202", "")));

        List<DynamicObject> logs = Store.rows("pmm_goodsrulelog");
        assertEquals(1, logs.size());
        assertEquals("G1", logs.get(0).getString("goodsnum"));
        assertEquals(101L, logs.get(0).getLong("goodspool_id"));
        assertEquals("1", logs.get(0).getString("platform"));
        // Status A marks the new log as pending.
        assertEquals("A", logs.get(0).getString("dealstatus"));
    }

    @Test
    void savingANewPriceLogRaisesTheEvent() {
        // Saving price log 201 through the save service publishes the event and gives the same
        // single rule log.
        SaveServiceHelper.saveOperate("pmm_newpricelog", new DynamicObject[] {Store.row("pmm_newpricelog", 201L)}, OperateOption.create());

        assertEquals(1, Store.rows("pmm_goodsrulelog").size());
    }

    private static List<DynamicObject> publishMallGoods(String json) {
        // Store.rows returns every rule log, including any a test saved itself.
        Events.publish("pmm_ecgoodsprice_monitor", new JsonEvent(json));
        return Store.rows("pmm_goodsrulelog");
    }

    @Test
    void mallGoodsPriceLogsGoodsWithoutAPriceLog() {
        List<DynamicObject> logs = publishMallGoods("[{\"goodsIds\":[5,6]}]");

        assertEquals(1, logs.size());
        assertEquals("M5", logs.get(0).getString("goodsnum"));
        // Goods 5 is logged as M5 on platform 2, and goods 6 adds no log.
        assertEquals("2", logs.get(0).getString("platform"));
    }

    @Test
    void mallGoodsWithARuleLogStopTheBatchUnlessTypeOne() {
        DynamicObject ruleLog = new DynamicObject("pmm_goodsrulelog");
        ruleLog.set("goodsid", 6L);
        Store.save(ruleLog);

        // The counts include the log saved above for goods 6: without a type no log is added, and
        // with type 1 two are added.
        assertEquals(1, publishMallGoods("[{\"goodsIds\":[5,6]}]").size());
        assertEquals(3, publishMallGoods("[{\"goodsIds\":[5,6],\"type\":1}]").size());
    }
}

/*
 * Publishes the pool sold-and-download event for pools 100 and 101 and checks the price log and
 * rule log changes it makes, using the PmmProdPoolSoldAndDowmload.json fixture. A download
 * operation on a pool also raises this event.
 */
package kd.scm.pmm.opplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Events;
import kd.bos.stub.Store;

class PmmProdPoolSoldAndDowmloadEventServiceTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdPoolSoldAndDowmload.json"));
    }

    @Test
    void soldPoolGetsAPriceLogAndPendingRuleLogsAreVoided() {
        // The ids are passed as strings.
        Events.publish("pmm_prodpool_soldanddownload", new EntityEvent("pmm_prodpool", Arrays.asList("100", "101")));

        List<DynamicObject> logs = Store.rows("pmm_newpricelog");
        // One price log is written, for pool 100.
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(100L, log.getLong("goodspool_id"));
        // compareTo ignores scale, so 10 and 10.00 both match.
        assertEquals(0, new BigDecimal("10").compareTo(log.getBigDecimal("lastprice")));
        assertEquals("PA-2", log.getString("srcbillno"));
        assertEquals("pmm_prodaudit", log.getString("srcentitybilltype"));
        DynamicObject soldLog = Store.row("pmm_goodsrulelog", 300L);
        assertEquals("C", soldLog.getString("dealstatus"));
        // Rule log 300 is voided with the remark about adjusted goods information, and 301 with
        // the remark about automatic take-down on expiry.
        assertEquals("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", soldLog.getString("remark"));
        assertEquals("因商品失效自动下架，作废监控日志", Store.row("pmm_goodsrulelog", 301L).getString("remark"));
    }

    @Test
    void downloadRaisesTheEvent() {
        assertTrue(OperationServiceHelper.executeOperate("download", "pmm_prodpool", new Object[] {101L}).isSuccess());

        // Downloading pool 101 voids rule log 301, which shows the operation raises the event.
        assertEquals("C", Store.row("pmm_goodsrulelog", 301L).getString("dealstatus"));
    }
}

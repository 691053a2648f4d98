/*
 * Tests the pmm_ecprodaudit bills that list or delist goods, with data from PmmEcProdAudit.json
 * reloaded before each test. Submit refuses a bill whose goods need no change, and audit writes
 * mallstatus onto pbd_mallgoods_status rows and settles pmm_goodsrulelog monitor logs. The
 * pmm_ecprodaudit_audit event, published through the Events stub, settles or voids logs and adds a
 * new one. As the messages and statuses show, bill 1 lists goods, bill 2 delists goods G8, and
 * bill 3 lists G8 again.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Events;
import kd.bos.stub.Store;

class PmmEcProdAuditOpTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmEcProdAudit.json"));
    }

    /**
     * Reads one field of a stored row, found by entity and id.
     */
    private static String status(String entity, long id, String field) {
        return Store.row(entity, id).getString(field);
    }

    @Test
    void submitRefusesListingGoodsAlreadyListed() {
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pmm_ecprodaudit", new Object[] {1L, 2L, 3L});

        assertFalse(result.isSuccess());
        assertEquals("商品G8企业上架状态为上架，无需再上架。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Bills 1 and 2 are submitted while bill 3 stays at A, and that one failure makes
        // isSuccess false.
        assertEquals(Arrays.asList(1L, 2L), result.getSuccessPkIds());
        assertEquals("A", status("pmm_ecprodaudit", 3L, "billstatus"));
    }

    @Test
    void submitRefusesDelistingGoodsOffTheEcPlatform() {
        // Status row 80 is the one bill 2's audit sets to mallstatus 0. Setting its ecstatus to
        // "0" makes the enterprise-side delisting of G8 needless.
        DynamicObject goodsStatus = Store.row("pbd_mallgoods_status", 80L);
        goodsStatus.set("ecstatus", "0");
        Store.save(goodsStatus);
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pmm_ecprodaudit", new Object[] {2L});

        assertEquals("商品G8电商上架状态为下架，无需再进行企业端下架。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void auditListsAndDelistsTheGoods() {
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pmm_ecprodaudit", new Object[] {1L, 2L});

        assertEquals(Arrays.asList(1L, 2L), result.getSuccessPkIds());
        assertEquals("C", status("pmm_ecprodaudit", 1L, "billstatus"));
        assertEquals("1", status("pbd_mallgoods_status", 70L, "mallstatus"));
        assertEquals("0", status("pbd_mallgoods_status", 80L, "mallstatus"));
        // The same audit also settles monitor log 500 to dealstatus B.
        assertEquals("B", status("pmm_goodsrulelog", 500L, "dealstatus"));
    }

    @Test
    void auditEventSettlesMonitorLogsAndMonitorsListedPrices() {
        // The event carries the bill ids as strings.
        List<Object> answers = Events.publish("pmm_ecprodaudit_audit",
                new EntityEvent("pmm_ecprodaudit", Arrays.asList("1", "2")));

        assertEquals(1, answers.size());
        assertEquals("B", status("pmm_goodsrulelog", 500L, "dealstatus"));
        assertEquals("2", status("pmm_goodsrulelog", 500L, "result"));
        assertEquals("C", status("pmm_goodsrulelog", 501L, "dealstatus"));
        assertEquals("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", status("pmm_goodsrulelog", 501L, "remark"));
        // The log created for goods 7 is the third row the store returns, after logs 500 and 501.
        DynamicObject newLog = Store.rows("pmm_goodsrulelog").get(2);
        assertEquals(7L, newLog.getLong("goodsid"));
        assertEquals("A", newLog.getString("dealstatus"));
    }
}

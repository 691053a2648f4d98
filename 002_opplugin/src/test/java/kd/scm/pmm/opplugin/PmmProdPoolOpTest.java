/*
 * Runs goods pool operations through OperationServiceHelper against the PmmProdPool.json fixture
 * and reads the effects back from the store. Audit, sold and download change the pool row, and
 * audit and download also write to its goods in pmm_prodmanage. In one test goods 2 is audited
 * before pool 103 is downloaded. soldpublish is handed in-memory objects instead of ids, and
 * delete reports the entities it checked for references through the option it is given.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmProdPoolOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdPool.json"));
    }

    /**
     * Runs the named operation on pmm_prodpool for the given ids; the result only tells success,
     * so effects are read from the store.
     */
    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_prodpool", ids);
    }

    /**
     * Sale status letter of one pool; the tests expect values A through D.
     */
    private static String saleStatus(long id) {
        return Store.row("pmm_prodpool", id).getString("salestatus");
    }

    @Test
    void auditPutsThePoolOnItsGoodsDropsTheOldPoolAndSellsIt() {
        assertTrue(run("audit", 101L).isSuccess());

        assertEquals("C", Store.row("pmm_prodpool", 101L).getString("status"));
        // Auditing 101 deletes pool 100.
        assertNull(Store.row("pmm_prodpool", 100L));
        DynamicObject goods = Store.row("pmm_prodmanage", 1L);
        DynamicObjectCollection entries = goods.getDynamicObjectCollection("protocolentry");
        // Exactly one protocol entry remains on goods 1, pointing at pool 101 and protocol 5.
        assertEquals(1, entries.size());
        assertEquals(101L, entries.get(0).getLong("prodpool_id"));
        assertEquals(5L, entries.get(0).getLong("protocol_id"));
        assertTrue(goods.getBoolean("isprotocolprod"));
        // sold: the scope's two orgs are the protocol's two orgs
        assertEquals("A", saleStatus(101L));
        assertNotNull(goods.getDate("uploaddate"));
    }

    @Test
    void soldSetsTheSaleStatusFromTheScope() {
        // Five pools in one call, each judged by its own scope, so one batch covers A to D plus
        // the area protocol case.
        assertTrue(run("sold", 102L, 103L, 104L, 105L, 106L).isSuccess());

        assertEquals("A", saleStatus(102L));
        assertEquals("B", saleStatus(103L));
        assertEquals("C", saleStatus(104L));
        assertEquals("D", saleStatus(105L));
        // an area protocol: the scope's orgs counted against its entry's purchase plan orgs
        assertEquals("A", saleStatus(106L));
    }

    @Test
    void downloadHidesThePoolAndDatesItsGoods() {
        assertTrue(run("download", 101L).isSuccess());

        assertEquals("D", saleStatus(101L));
        // Download also sets effect status B alongside sale status D.
        assertEquals("B", Store.row("pmm_prodpool", 101L).getString("effectstatus"));
        assertNotNull(Store.row("pmm_prodmanage", 1L).getDate("downloaddate"));
    }

    @Test
    void goodsAuditRelinksAPoolWhoseDownloadDatesTheGoods() {
        assertTrue(OperationServiceHelper.executeOperate("audit", "pmm_prodmanage", new Object[] {2L}).isSuccess());
        // Goods 2 is audited first; the download of pool 103 then dates that goods.
        assertTrue(run("download", 103L).isSuccess());

        assertNotNull(Store.row("pmm_prodmanage", 2L).getDate("downloaddate"));
    }

    @Test
    void soldPublishSavesThePoolsItIsGiven() {
        DynamicObject pool = Store.row("pmm_prodpool", 101L);
        // The price is changed only on the loaded object; no save runs before soldpublish.
        pool.set("taxprice", new BigDecimal("9.5"));

        OperationResult result = OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool",
                new DynamicObject[] {pool}, OperateOption.create());

        assertTrue(result.isSuccess());
        // The stored price equals 9.5, so the operation saved the object it was handed.
        assertEquals(new BigDecimal("9.5"), Store.row("pmm_prodpool", 101L).getBigDecimal("taxprice"));
    }

    @Test
    void deleteRemovesThePoolCheckingReferencesToPools() {
        OperateOption option = OperateOption.create();
        assertTrue(OperationServiceHelper.executeOperate("delete", "pmm_prodpool", new Object[] {100L}, option).isSuccess());

        assertNull(Store.row("pmm_prodpool", 100L));
        // After the delete, the option holds the checked entity list as a string, here only
        // pmm_prodpool.
        assertEquals("pmm_prodpool", option.getVariableValue("checkrefentityids"));
    }
}

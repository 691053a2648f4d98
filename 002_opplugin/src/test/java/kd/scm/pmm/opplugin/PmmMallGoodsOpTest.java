/*
 * Tests save, updategoods and upload of pmm_mallgoods against a Store reloaded from
 * PmmMallGoods.json, checking which pmm_prodmanage goods each operation writes.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmMallGoodsOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmMallGoods.json"));
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_mallgoods", ids);
    }

    @Test
    void saveSyncsTheGoodsToGoodsManagement() {
        assertTrue(run("save", 1L).isSuccess());

        // Saving mall goods 1 writes goods 1 with number JD-1 and creates no goods 2.
        assertEquals("JD-1", Store.row("pmm_prodmanage", 1L).getString("number"));
        assertNull(Store.row("pmm_prodmanage", 2L));
    }

    @Test
    void updateGoodsSyncsTheGoodsOfThatPlatformAndNumber() {
        // updategoods on mall goods 2 writes goods 2 only.
        assertTrue(run("updategoods", 2L).isSuccess());

        assertEquals("Ink", Store.row("pmm_prodmanage", 2L).getString("name"));
        assertNull(Store.row("pmm_prodmanage", 1L));
    }

    @Test
    void uploadRefusedForGoodsOnAnOpenUploadBill() {
        OperationResult result = run("upload", 1L, 2L);

        // The result is partial: mall goods 2 is refused for open upload bill EC-1, while mall
        // goods 1 still succeeds.
        assertFalse(result.isSuccess());
        assertEquals("商品已关联上架申请单EC-1，不允许重复申请。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
    }
}

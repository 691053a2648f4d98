/*
 * Checks that pmm_prodattributevalue delete and pmm_prodattribute unaudit refuse records that are
 * still in use, with the Store reloaded from PmmProdAttribute.json before each test.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmProdAttributeOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdAttribute.json"));
    }

    @Test
    void deletesUnusedValueAndKeepsValueOfSpu() {
        // Delete works row by row: value 11 is removed, while value 12, linked to an SPU, stays
        // and produces the first error message.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "pmm_prodattributevalue",
                new Object[] {11L, 12L});

        assertEquals("商品属性内容已关联商品SPU，不允许删除。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(Store.row("pmm_prodattributevalue", 11L));
        assertNotNull(Store.row("pmm_prodattributevalue", 12L));
    }

    @Test
    void unauditRefusesWholeBatchWhenOneAttributeIsOnGoods() {
        // Unaudit of ids 1 and 2 fails as a whole. Both get a message, and attribute 1 keeps
        // billstatus C even though it can be unaudited on its own.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "pmm_prodattribute",
                new Object[] {1L, 2L});

        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertEquals("该数据已被下游单据引用，不支持反审核。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("C", Store.row("pmm_prodattribute", 1L).getString("billstatus"));

        // Run alone, attribute 1 succeeds and returns to billstatus A, which shows the batch
        // refusal came from attribute 2.
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "pmm_prodattribute", new Object[] {1L}).isSuccess());
        assertEquals("A", Store.row("pmm_prodattribute", 1L).getString("billstatus"));
    }
}

/*
 * Runs pmm_priceaudit submit, accept and deny through OperationServiceHelper against a Store
 * rebuilt from PmmPriceAudit.json before every test. After each operation it reads back the bill,
 * product pool, goods, price log and workflow rows. The helpers keep each test to one call: run
 * acts on a single bill id, and errors takes the first error or validation message. assertPrice
 * compares decimals with compareTo, so a scale difference such as 11 against 11.00 does not fail.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmPriceAuditOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmPriceAudit.json"));
    }

    private static OperationResult run(String op, long id) {
        return OperationServiceHelper.executeOperate(op, "pmm_priceaudit", new Object[] {id});
    }

    private static String errors(OperationResult result) {
        // Throws when the result holds no messages, so it is only called on an operation that
        // failed.
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    private static void assertPrice(String expected, DynamicObject row, String key) {
        // compareTo returning 0 ignores scale, and the key is passed as the assertion message so a
        // failure names the field.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(key)), key);
    }

    @Test
    void submitRefreshesOldPricesAwaitsConfirmationAndStartsTheWorkflow() {
        // Submitting bill 1 is expected to set billstatus B and cfmstatus A, copy the current
        // prices into the entry's _old fields, and start a workflow instance whose business key is
        // the bill id.
        assertTrue(run("submit", 1L).isSuccess());

        DynamicObject bill = Store.row("pmm_priceaudit", 1L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("A", bill.getString("cfmstatus"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertPrice("20", entry, "taxprice_old");
        assertPrice("25", entry, "shopprice_old");
        assertEquals("1", Store.rows("wf_processinstance").get(0).getString("businesskey"));
    }

    @Test
    void submitStartsTheWorkflowOfEachRequest() {
        // With ids 1 and 4 the second workflow instance carries key 4, so instances are expected
        // in the order the ids are passed.
        assertTrue(OperationServiceHelper.executeOperate("submit", "pmm_priceaudit", new Object[] {1L, 4L}).isSuccess());
        assertEquals("4", Store.rows("wf_processinstance").get(1).getString("businesskey"));
    }

    @Test
    void submitKeepsTheOldPricesOfGoodsNoLongerInProductManagement() {
        assertTrue(run("submit", 5L).isSuccess());
        assertPrice("7", Store.row("pmm_priceaudit", 5L).getDynamicObjectCollection("entryentity").get(0), "taxprice_old");
    }

    @Test
    void submitRefusesGoodsThatAwaitAnotherRequest() {
        // Bill 3 holds goods G1, which another pending request already covers; the refusal leaves
        // the bill's billstatus at A.
        OperationResult result = run("submit", 3L);

        assertFalse(result.isSuccess());
        assertEquals("商品G1有待审批的调价申请，不能再次提起调价申请", errors(result));
        assertEquals("A", Store.row("pmm_priceaudit", 3L).getString("billstatus"));
    }

    @Test
    void submitRefusesASubmittedBill() {
        assertEquals("此单据已提交，不允许再次提交", errors(run("submit", 2L)));
    }

    @Test
    void acceptPutsTheNewPricesOnPoolAndGoodsAndLogsThem() {
        // Accepting bill 2 is expected to write tax price 11 and pricetype B onto pool 101 along
        // with a two-step price ladder, and to update goods 1. It also adds exactly one
        // pmm_newpricelog row, which keeps the previous price 10 and source bill number P2.
        assertTrue(run("accept", 2L).isSuccess());

        assertEquals("B", Store.row("pmm_priceaudit", 2L).getString("cfmstatus"));
        DynamicObject pool = Store.row("pmm_prodpool", 101L);
        assertPrice("11", pool, "taxprice");
        assertEquals("B", pool.getString("pricetype"));
        DynamicObjectCollection ladder = pool.getDynamicObjectCollection("priceentry");
        assertPrice("1", ladder.get(0), "qtyfrom");
        assertPrice("10.5", ladder.get(1), "ladprice");
        DynamicObject goods = Store.row("pmm_prodmanage", 1L);
        assertPrice("11", goods, "shopprice");
        // The goods' shopprice takes the full 11 while price is expected at 9.73.
        assertPrice("9.73", goods, "price");
        List<DynamicObject> logs = Store.rows("pmm_newpricelog");
        assertEquals(1, logs.size());
        assertPrice("10", logs.get(0), "lastprice");
        assertEquals("P2", logs.get(0).getString("srcbillno"));
    }

    @Test
    void acceptRefusesARequestWhosePoolIsGone() {
        // Pool 101 is deleted before accept, so the request points at a missing pool. Accept then
        // fails with the data-changed message and cfmstatus stays A.
        Store.delete("pmm_prodpool", 101L);

        OperationResult result = run("accept", 2L);

        assertFalse(result.isSuccess());
        assertEquals("部分商品已关联协议，数据已改变，请重新发起调价申请。", result.getMessage());
        assertEquals("A", Store.row("pmm_priceaudit", 2L).getString("cfmstatus"));
    }

    @Test
    void denyMarksTheRequestDisagreedAndKeepsThePrices() {
        // Deny sets cfmstatus D, leaves goods 1's taxprice at 10 and writes no price log row.
        assertTrue(run("deny", 2L).isSuccess());

        assertEquals("D", Store.row("pmm_priceaudit", 2L).getString("cfmstatus"));
        assertPrice("10", Store.row("pmm_prodmanage", 1L), "taxprice");
        assertTrue(Store.rows("pmm_newpricelog").isEmpty());
    }

    @Test
    void denyMarksARequestWithoutGoodsDisagreed() {
        // Bill 4 has no goods entries, yet deny still succeeds and marks it D.
        assertTrue(run("deny", 4L).isSuccess());
        assertEquals("D", Store.row("pmm_priceaudit", 4L).getString("cfmstatus"));
    }

    @Test
    void denyReportsAGoodsSaveThatFails() {
        // Storing this scm_sysparam row, with appid mal and defaultmalversion true, makes deny of
        // bill 2 fail. The failure is the duplicate-barcode message for G3, which the result
        // reports through getMessage.
        DynamicObject malVersion = new DynamicObject("scm_sysparam");
        malVersion.set("appid", "mal");
        malVersion.set("defaultmalversion", "true");
        Store.save(malVersion);

        OperationResult result = run("deny", 2L);

        assertFalse(result.isSuccess());
        assertEquals("已存在相同条形码的商品（G3），请联系供应商查询处理。", result.getMessage());
    }
}

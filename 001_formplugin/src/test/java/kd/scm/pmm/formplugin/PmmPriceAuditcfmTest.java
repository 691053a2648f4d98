/*
 * Drives the pmm_priceauditcfm confirm dialog in batch mode over price change requests loaded from
 * PmmPriceAuditcfm.json. It checks what confirming does to the request bill, the product pool,
 * goods management and the new price log. Each test reloads the fixture and then calls confirm,
 * which opens the dialog with a comma-separated bill id list, sets a result code and an opinion,
 * and invokes the confirm operation. Result B is the agreeing case and D the disagreeing one; the
 * bills start at cfmstatus A.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmPriceAuditcfmTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmPriceAuditcfm.json"));
    }

    /** The request list opens the confirm dialog on the selected bills; the user gives a result and confirms. */
    private static FormView confirm(String billIds, String result) {
        // billidlist is text, such as "2,3" for two bills. The opinion is always "ok", and the
        // first test expects it to land in the bill's suggestion field.
        Map<String, Object> params = new HashMap<>();
        params.put("billidlist", billIds);
        params.put("mode", "batch");
        FormView view = FormView.open("pmm_priceauditcfm", params);
        view.getModel().setValue("result", result);
        view.getModel().setValue("opinion", "ok");
        view.invokeOperation("confirm");
        return view;
    }

    @Test
    void agreeingPutsTheNewPricesOnPoolAndGoodsAndLogsThem() {
        // Bill 2 (number P2) is agreed: pool row 101 and goods row 1 are expected to go from 10 to
        // 11, and the pool pricetype becomes A.
        FormView view = confirm("2", "B");

        assertEquals(Collections.singletonList("操作成功，已更新商品价格"), view.getMessages("message"));
        assertTrue(view.isClosed());
        DynamicObject bill = Store.row("pmm_priceaudit", 2L);
        assertEquals("B", bill.getString("cfmstatus"));
        assertEquals("ok", bill.getString("suggestion"));
        DynamicObject pool = Store.row("pmm_prodpool", 101L);
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 11 and
        // 11.00 would differ.
        assertEquals(0, new BigDecimal("11").compareTo(pool.getBigDecimal("taxprice")));
        assertEquals("A", pool.getString("pricetype"));
        assertEquals(0, new BigDecimal("11").compareTo(Store.row("pmm_prodmanage", 1L).getBigDecimal("shopprice")));
        assertEquals("P2", Store.rows("pmm_newpricelog").get(0).getString("srcbillno"));
    }

    @Test
    void disagreeingRecordsTheResultAndLogsTheUnchangedPrice() {
        // With D, the bill records the result but the pool keeps price 10. A log row is still
        // written and carries that unchanged price.
        FormView view = confirm("2", "D");

        assertEquals(Collections.singletonList("操作成功"), view.getMessages("message"));
        assertEquals("D", Store.row("pmm_priceaudit", 2L).getString("cfmstatus"));
        assertEquals(0, new BigDecimal("10").compareTo(Store.row("pmm_prodpool", 101L).getBigDecimal("taxprice")));
        DynamicObject log = Store.rows("pmm_newpricelog").get(0);
        assertEquals("P2", log.getString("srcbillno"));
        assertEquals(0, new BigDecimal("10").compareTo(log.getBigDecimal("taxprice")));
    }

    @Test
    void aBillNotAwaitingConfirmationStopsTheBatch() {
        // Bill 3 (P3) is not awaiting confirmation, so the whole batch is refused. Bill 2 keeps
        // status A even though it would pass on its own.
        FormView view = confirm("2,3", "B");

        assertEquals(Collections.singletonList("申请单号等于P3的调价申请单不是待审批的状态，不能审批。\n"),
                view.getMessages("message"));
        assertEquals("A", Store.row("pmm_priceaudit", 2L).getString("cfmstatus"));
    }

    @Test
    void aGoodsNumberTwiceInGoodsManagementFailsTheApproval() {
        // A second pmm_prodmanage row numbered G1 makes the goods number ambiguous. Approval is
        // expected to fail with a message naming G1, leave the bill at A, and keep the dialog
        // open.
        DynamicObject twin = new DynamicObject("pmm_prodmanage");
        twin.set("number", "G1");
        Store.save(twin);

        FormView view = confirm("2", "B");

        assertEquals("审批失败\n商品编码“G1”在商品管理存在重复，请联系管理员处理。", view.getMessages("message").get(0));
        assertEquals("A", Store.row("pmm_priceaudit", 2L).getString("cfmstatus"));
        assertFalse(view.isClosed());
    }
}

/*
 * Tests the pmm_goodsrulelog list: manual cancel through a reason dialog, and manual delisting
 * that opens a listing-request form. Setup loads the fixture, sets the request context to ids 9
 * and 100 and opens the list. Switching the first id to 5 makes the same confirm fail the rights
 * check. cancelForm is the shared path: select the first row, click cancel, open the dialog the
 * list showed, optionally type a reason and confirm.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmGoodsRuleLogListTest {

    private ListView view;

    @BeforeEach
    void open() throws Exception {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmGoodsRuleLogList.json"));
        RequestContext.create(9L, 100L);
        view = ListView.open("pmm_goodsrulelog", "goodsnum,dealstatus");
    }

    /**
     * Returns the dialog even when confirm fails, so callers can inspect its messages and whether
     * it closed. A null reason skips setValue and leaves the field as the form set it up.
     */
    private FormView cancelForm(String reason) {
        view.selectRows(0);
        view.itemClick("bar_cancel", "cancel");
        FormView form = view.openShown(0);
        if (reason != null) {
            form.getModel().setValue("cancelreason", reason);
        }
        form.invokeOperation("confirm");
        return form;
    }

    @Test
    void cancelFormCancelsTheSelectedLogs() {
        FormView form = cancelForm("dup");

        // The selected log ids reach the dialog as an array string, here the single id 500.
        assertEquals("[500]", form.getFormShowParameter().getCustomParam("ids"));
        DynamicObject log = Store.row("pmm_goodsrulelog", 500L);
        assertEquals("C", log.getString("dealstatus"));
        // A confirmed cancel sets dealstatus C and result 3, and builds the remark from the reason
        // and the operator name. The list's first row then shows status C as well.
        assertEquals("3", log.getString("result"));
        assertEquals("作废原因：dup;作废人：administrator", log.getString("remark"));
        assertTrue(form.isClosed());
        assertEquals("C", view.getData().get(0).getString("dealstatus"));
    }

    @Test
    void cancelFormRefusesAnEmptyReasonAndUsersWithoutTheRight() {
        // An empty string counts as no reason. The second confirm runs under ids 5 and 100, which
        // lack the manual-handling right, so its error is added as the second message and log 500
        // stays in status A.
        FormView form = cancelForm("");
        assertEquals(Collections.singletonList("作废原因不能为空。"), form.getMessages("error"));
        RequestContext.create(5L, 100L);
        form.invokeOperation("confirm");
        assertEquals("无“商品监控日志”的“人工处理”权限，请联系管理员。", form.getMessages("error").get(1));
        assertFalse(form.isClosed());
        assertEquals("A", Store.row("pmm_goodsrulelog", 500L).getString("dealstatus"));
    }

    @Test
    void cancelFormRefusesAReasonNeverTyped() {
        FormView form = cancelForm(null);
        // Setting null explicitly gives the same error as never typing, so two identical errors
        // build up on the one dialog.
        form.getModel().setValue("cancelreason", null);
        form.invokeOperation("confirm");
        assertEquals(Arrays.asList("作废原因不能为空。", "作废原因不能为空。"), form.getMessages("error"));
        assertFalse(form.isClosed());
        assertEquals("A", Store.row("pmm_goodsrulelog", 500L).getString("dealstatus"));
    }

    @Test
    void cancelRefusesProcessedLogs() {
        // Row 1 is already processed. Selecting it along with row 0 refuses the whole cancel, and
        // no dialog opens.
        view.selectRows(0, 1);
        view.itemClick("bar_cancel", "cancel");
        assertEquals(Collections.singletonList("只允许选择未处理的数据进行手工作废。"), view.getMessages("error"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void operateDownOpensTheDelistingRequestOfOneLog() {
        // Two selected rows are refused with a tip, because delisting takes exactly one log.
        view.selectRows(0, 2);
        view.itemClick("bar_operatedown", "operatedown");
        assertEquals(Collections.singletonList("只允许选择一条数据进行手工下架。"), view.getMessages("tip"));

        view.selectRows(0);
        view.itemClick("bar_operatedown", "operatedown");
        view.selectRows(2);
        view.itemClick("bar_operatedown", "operatedown");
        // Each valid click shows one form, in click order: row 0 opens pmm_ecprodaudit and row 2
        // opens pmm_prodaudit.
        FormShowParameter ec = view.getShownForms().get(0);
        FormShowParameter self = view.getShownForms().get(1);
        assertEquals("pmm_ecprodaudit", ec.getFormId());
        // srcbillidMap ties each goods id to the log it came from, so goods 7 maps to log 500 and
        // goods 14041 maps to log 502. The second form also gets biztype download, allProd 30 and
        // supplier 9.
        assertEquals(Arrays.asList("2", Collections.singletonList(7L), "{\"7\":\"500\"}"),
                Arrays.asList(ec.getCustomParam("biztype"), ec.getCustomParam("goodsids"), ec.getCustomParam("srcbillidMap")));
        assertEquals("pmm_prodaudit", self.getFormId());
        assertEquals(Arrays.asList("download", "30", 9L, "{\"14041\":\"502\"}"), Arrays.asList(self.getCustomParam("biztype"),
                self.getCustomParam("allProd"), self.getCustomParam("supplier"), self.getCustomParam("srcbillidMap")));
    }
}

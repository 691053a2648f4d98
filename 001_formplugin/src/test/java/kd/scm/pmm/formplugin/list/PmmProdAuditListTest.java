/*
 * Tests the pmm_prodaudit listing request list: which bills it shows, the confirm button, resubmit
 * and the goods name link. Setup loads the fixture, sets the request context to ids 9 and 100 and
 * opens the list. confirm() selects rows, clicks confirm and returns the first shown form. It
 * returns null when the list showed none, which happens when the list asks a question or refuses.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmProdAuditListTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdAuditList.json"));
        RequestContext.create(9L, 100L);
        view = ListView.open("pmm_prodaudit", "id,billno,protocolid.billno");
    }

    private FormShowParameter confirm(int... rows) {
        view.selectRows(rows);
        view.itemClick("bar_confirm", "confirm");
        return view.getShownForms().isEmpty() ? null : view.getShownForms().get(0);
    }

    @Test
    void showsPurchaserBillsAndSupplierBillsOnceAudited() {
        // Only R1, R2 and R4 survive the list filter, and the caption is set by the list.
        assertEquals(Arrays.asList("R1", "R2", "R4"),
                view.getData().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        assertEquals("上架管理", view.getFormShowParameter().getCaption());
        // getVisible returns 0 for the third field, protocolid.billno, so that column is hidden.
        assertEquals(0, view.getColumns().get(2).getVisible());
    }

    @Test
    void confirmOpensTheAuditResultOfBillsAwaitingApproval() {
        FormShowParameter result = confirm(0);

        assertEquals("pmm_prodauditcfm", result.getFormId());
        // Bill 1 awaits approval, so the result form opens at once with billidlist 1 and biztype
        // 1.
        assertEquals("1", result.getCustomParam("billidlist"));
        assertEquals("1", result.getCustomParam("biztype"));
    }

    @Test
    void confirmLeavesOutBillsNotAwaitingApprovalOnceTheUserAgrees() {
        // Bill R2 is not awaiting approval, so the list asks first and shows nothing. On Yes it
        // goes on with bill 1 alone.
        assertNull(confirm(0, 1));
        assertTrue(view.getMessages("confirm").get(0).contains("R2"));
        view.answer(MessageBoxResult.Yes);

        assertEquals("1", view.getShownForms().get(0).getCustomParam("billidlist"));
    }

    @Test
    void confirmRefusesListingAndDelistingTogetherAndBillsInWorkflow() {
        // Rows 0 and 2 mix a listing and a delisting request, and the list refuses them with a
        // tip.
        assertNull(confirm(0, 2));
        assertEquals(Collections.singletonList("上架/下架申请请分开审核。"), view.getMessages("tip"));

        // Saving a workflow instance whose businesskey is bill 1's id makes that bill count as in
        // workflow. Confirm then refuses with a message instead of a tip.
        DynamicObject process = new DynamicObject("wf_processinstance");
        process.set("businesskey", "1");
        Store.save(process);
        assertNull(confirm(0));
        assertTrue(view.getMessages("message").get(0).startsWith("审批失败，存在单据已在流程中流转。"));
    }

    @Test
    void resubmitCopiesOneRejectedBillOnly() {
        // Two rows are refused. With one row, resubmit succeeds and leaves a resubmit flag in the
        // AppCache entry keyed by the list's page id.
        view.selectRows(0, 2);
        view.itemClick("bar_resubmit", "resubmit");
        assertEquals(Collections.singletonList("有且只能选择一张单据操作。"), view.getMessages("tip"));

        view.selectRows(2);
        assertTrue(view.itemClick("bar_resubmit", "resubmit").isSuccess());
        assertEquals("true", AppCache.get(view.getPageId()).get("resubmit", String.class));
    }

    @Test
    void goodsNameLinkOpensTheGoods() {
        view.selectRows(0);
        // The link is cancelled, and the goods opens in pmm_prodmanage by its primary key 101.
        assertTrue(view.hyperLinkClick("goods_name", 0).isCancel());

        BillShowParameter goods = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pmm_prodmanage", goods.getFormId());
        assertEquals(101L, goods.getPkId());
    }
}

package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmPurPlanListTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        RequestContext.create(33L, 100L);
        Store.loadJson(getClass().getResourceAsStream("PmmPurPlanList.json"));
        view = ListView.open("pmm_purchaseplan", "id");
    }

    @Test
    void listIsRefusedWithoutLicence() {
        assertTrue(view.isClosed());
        assertEquals("No licence for the function group PRO_PMAL.", view.getCancelMessage());
    }

    /** The handlers the refused list would serve: its filter, then the quick org change on one plan. */
    @Test
    void behindLicenceFilterKeepsPermittedOrgsAndQuickChangeNeedsAuditedProtocol() {
        assertEquals(2, view.refresh().size());

        view.selectRows(1);
        assertFalse(view.invokeOperation("quickchangeorg").isSuccess());
        assertEquals(Collections.singletonList("仅支持已审核的协议快速变更采购组织。"), view.getMessages("error"));
        assertTrue(view.getShownForms().isEmpty());

        view.selectRows(0);
        assertTrue(view.invokeOperation("quickchangeorg").isSuccess());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pmm_purplanorgchange", shown.getFormId());
        assertEquals(30L, shown.getCustomParams().get("purplanid"));
        DynamicObject plan = new DynamicObject("pmm_purchaseplan");
        plan.set("protocol", Store.row("pmm_protocol", 1L));
        Store.save(plan);
        view.openShown(0).close();
        assertEquals(3, view.getData().size());
    }
}

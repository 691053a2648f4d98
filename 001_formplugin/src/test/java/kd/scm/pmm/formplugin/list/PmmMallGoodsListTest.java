/*
 * Tests the pmm_mallgoods list. Setup loads the fixture, sets the request context to ids 9 and
 * 100, opens the list and sets cmbstandardlst to 77 before any test acts. The tests cover button
 * visibility after binding, deleting downloaded goods, the external search round trip, and adding
 * goods to a package behind a confirm and a permission check.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmMallGoodsListTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmMallGoodsList.json"));
        RequestContext.create(9L, 100L);
        view = ListView.open("pmm_mallgoods", "id,number");
        view.getModel().setValue("cmbstandardlst", "77");
    }

    @Test
    void externalSearchButtonFollowsThePlatformsAdmission() {
        // Fires afterBindData through the view. With the setup's combo value the external search
        // button must end up visible.
        view.fire(p -> p.afterBindData(new EventObject(view)));

        assertTrue(view.isVisible("bar_external_search"));
    }

    @Test
    void delDownloadDeletesTheSelectedGoodsOfThePlatform() {
        view.selectRows(0, 2);
        view.itemClick("bar_del_download", "del_download");

        // After the delete the list holds two rows, and goods 1 is gone from the Store itself, not
        // only from the grid.
        assertEquals(2, view.getData().size());
        assertNull(Store.row("pmm_mallgoods", 1L));
    }

    @Test
    void externalSearchOpensTheResultsWithTheChosenParameters() {
        view.itemClick("bar_external_search", "external_search");
        FormView search = view.openShown(0);
        // The search dialog hands its chosen parameters back before it closes. The list then opens
        // mal_ecsearch_v1 as its second shown form, with the parameters serialized to JSON and
        // search source 2.
        search.returnDataToParent(Collections.singletonMap("keyword", "pen"));
        search.close();

        FormShowParameter results = view.getShownForms().get(1);
        assertEquals("mal_ecsearch_v1", results.getFormId());
        assertEquals("{\"keyword\":\"pen\"}", results.getCustomParam("param_search"));
        assertEquals("2", results.getCustomParam("ec_search_source"));
    }

    @Test
    void onlyAuditedGoodsGoIntoAPackageAfterConfirm() {
        view.selectRows(0, 1);
        view.itemClick("bar_addtopackege", "addtopackege");
        // The confirm text names the goods of row 1. Answering Yes goes on with the remaining
        // goods only, so allprodids is just 1.
        assertTrue(view.getMessages("confirm").get(0).contains("JD-2Ink"));
        view.answer(MessageBoxResult.Yes);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pmm_packageselection", shown.getFormId());
        Map<String, Object> params = shown.getCustomParams();
        assertEquals("1", params.get("allprodids"));
        // cur_org carries the second request-context id, 100, as a string.
        assertEquals("100", params.get("cur_org"));
    }

    @Test
    void packageRefusedWithoutItsAddPermission() {
        // Under ids 8 and 100 the add right on purchase packages is missing, so the click only
        // raises a tip.
        RequestContext.create(8L, 100L);
        view.selectRows(0);
        view.itemClick("bar_addtopackege", "addtopackege");

        assertEquals(Collections.singletonList("无“采购套餐”的“新增”权限，请联系管理员。"), view.getMessages("tip"));
    }
}

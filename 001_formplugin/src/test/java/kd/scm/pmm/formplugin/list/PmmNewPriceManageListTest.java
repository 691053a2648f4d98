/*
 * Tests the pmm_newpricelog price log list over its JSON fixture. It covers viewing a source
 * bill's ladder prices, refusing a source without tiers, opening a listing-request source from the
 * bill number link, and showing the ladder action per row. Row 0 holds a ladder-priced source and
 * row 1 a listing-request source without tiers, and every test relies on that order.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmNewPriceManageListTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmNewPriceManageList.json"));
        view = ListView.open("pmm_newpricelog", "id, srcbillno, pricetype");
    }

    @Test
    void viewLadderPriceShowsTheSourceBillsTiersInOrder() {
        view.rowClick(0);
        view.invokeOperation("viewladdderprice");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pbd_ladderprice", shown.getFormId());
        // The tiers reach pbd_ladderprice as one JSON array string, in ascending qtyfrom order: 1,
        // then 10.
        JSONArray tiers = JSON.parseArray((String) shown.getCustomParam("ladderPrices"));
        assertEquals(1, tiers.getJSONObject(0).getIntValue("qtyfrom"));
        assertEquals(10, tiers.getJSONObject(1).getIntValue("qtyfrom"));
        // The ladderprice field stays hidden in the list, so tiers are seen only through the
        // dialog.
        assertFalse(view.isVisible("ladderprice"));
    }

    @Test
    void aSourceWithoutTiersIsRefused() {
        view.rowClick(1);

        // Row 1 has no tiers, so the operation fails with an error and no form opens.
        assertFalse(view.invokeOperation("viewladdderprice").isSuccess());
        assertEquals(Collections.singletonList("商品未录阶梯价。"), view.getMessages("error"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void aListingRequestSourceOpensInTheListingRequestForm() {
        view.rowClick(1);

        // The link click is cancelled so that the default open does not run. Instead pmm_prodaudit
        // opens with the source bill's id 9, passed as a string.
        assertTrue(view.hyperLinkClick("srcbillno", 1).isCancel());
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pmm_prodaudit", shown.getFormId());
        assertEquals("9", shown.getPkId());
    }

    @Test
    void onlyLadderPricedRowsShowTheLadderAction() {
        List<OperationColItem> items = Arrays.asList(new OperationColItem("viewladdderprice"), new OperationColItem("x"));
        // packageData runs once per row for the operation column and changes the items in place.
        // For row 0 the ladder item is visible and item x is hidden. The same list is then reused
        // for row 1, where the ladder item turns hidden.
        view.packageData(new ListOperationColumnDesc("op"), 0, items);
        assertTrue(items.get(0).isVisible());
        assertFalse(items.get(1).isVisible());

        view.packageData(new ListOperationColumnDesc("op"), 1, items);
        assertFalse(items.get(0).isVisible());
    }
}

/*
 * Tests the subentry grid of stored pmm_categorygoods bill 1, loaded from PmmCategoryGoods.json.
 * It covers how goods rows show unit, picture, shop price and supplier on load and when goods are
 * picked, how clearing goods removes rows, and how the goods F7 is filtered. rowIds and row read
 * subentryentity rows back as plain lists so the assertions compare lists.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmCategoryGoodsEditTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCategoryGoods.json"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmm_categorygoods");
        parameter.setPkId(1L);
        view = FormView.open(parameter, null);
    }

    private List<Long> rowIds() {
        return view.getModel().getEntryEntity("subentryentity").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private List<Object> row(int index) {
        DynamicObject row = view.getModel().getEntryRowEntity("subentryentity", index);
        // The order is unit, picture, shopprice, supplier; the price is held as text such as
        // "2.5".
        return Arrays.asList(row.get("unit"), row.get("picture"), row.get("shopprice"), row.get("supplier"));
    }

    @Test
    void goodsShowTheirDetailsAsLoadedAndAsPicked() {
        assertEquals(Arrays.asList("pcs", "pen.png", "2.5", "Acme"), row(0));
        assertEquals(Arrays.asList("m", "cable.png", "9.9", "京东"), row(1));
        // Showing these details on load must not flag the model as changed.
        assertFalse(view.getModel().isDataChanged());

        view.selectEntryRows("subentryentity", 2);
        view.getModel().setValue("goods", 202L, 2);
        // Goods 202 has no picture or supplier, so those show as empty strings, and its price
        // shows as "4".
        assertEquals(Arrays.asList("box", "", "4", ""), row(2));

        // A row other than the focused one; then two rows at once, as a multi-select F7 fills them.
        view.getModel().setValue("goods", 302L, 1);
        assertEquals(Arrays.asList("each", "plug.png", "3.3", "京东"), row(1));
        // Between beginInit and endInit these sets raise no change events, so the single fire
        // below is what fills rows 3 and 4.
        view.getModel().beginInit();
        view.getModel().setValue("source", "pmm_prodmanage", 3);
        view.getModel().setValue("goods", 201L, 3);
        view.getModel().setValue("source", "pbd_mallgoods", 4);
        view.getModel().setValue("goods", 301L, 4);
        view.getModel().endInit();
        // The ChangeData entries carry only row indexes 3 and 4 with null old and new values, so
        // the details are expected to be read from the rows' own goods.
        view.fire(p -> p.propertyChanged(new PropertyChangedArgs(new DynamicSimpleProperty("goods", Object.class, null),
                new ChangeData[] {new ChangeData(3, null, null), new ChangeData(4, null, null)})));
        assertEquals(Arrays.asList("pcs", "pen.png", "2.5", "Acme"), row(3));
        assertEquals(Arrays.asList("m", "cable.png", "9.9", "京东"), row(4));

        // Mall goods whose price row is gone show without a price, on load and when picked.
        Store.delete("pbd_mallgoods_price", 2L);
        // Price row 2 is gone, so picking goods 302 shows a null price, while unit, picture and
        // supplier still show.
        view.getModel().setValue("goods", 302L, 4);
        assertEquals(Arrays.asList("each", "plug.png", null, "京东"), row(4));
        // After price row 1 is deleted and the bill is reopened, row 1's goods also load without a
        // price.
        Store.delete("pbd_mallgoods_price", 1L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmm_categorygoods");
        parameter.setPkId(1L);
        view = FormView.open(parameter, null);
        assertEquals(Arrays.asList("m", "cable.png", null, "京东"), row(1));
    }

    @Test
    void clearingTheGoodsRemovesThatRow() {
        // Clearing the goods removes the row rather than leaving it blank; ids 21 and 23 remain.
        view.getModel().setValue("goods", null, 1);
        assertEquals(Arrays.asList(21L, 23L), rowIds());

        view.selectEntryRows("subentryentity", 1);
        // With row 1 selected, clearing goods on row 0 still removes row 0, the row that was
        // changed.
        view.getModel().setValue("goods", null, 0);
        assertEquals(Collections.singletonList(23L), rowIds());
    }

    @Test
    void goodsListLeavesOutPickedGoodsAndWaitsForACategory() {
        List<QFilter> filters = view.f7("goods", 0).getListFilterParameter().getQFilters();
        // The first filter keeps goods whose pool mall status is B; the second leaves out goods
        // 201 and 301, which are already in the grid.
        assertTrue(filters.get(0).toString().startsWith("protocolentry.prodpool.mallstatus = B"));
        assertEquals("id not in [201, 301]", filters.get(1).toString());

        view.getModel().setValue("category", null, 0);
        assertEquals(4, view.getModel().getEntryRowCount("subentryentity"));
        // Once the category is cleared the rows stay (count 4), but the F7 is refused with a
        // confirm asking for the category first.
        assertNull(view.f7("goods", 0));
        assertEquals(Collections.singletonList("请先录入“商品分类”，再录入商品"), view.getMessages("confirm"));
    }
}

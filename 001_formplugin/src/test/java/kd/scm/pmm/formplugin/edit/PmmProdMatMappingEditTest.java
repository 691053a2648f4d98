/*
 * Tests the pmm_prodmatmapping form over PmmProdMatMappingEdit.json: a goods mapping saved for
 * goods 2, a save with no material, and a category mapping opened for a tree node. goodsMapping
 * opens a new mapping, chooses radio option "1" and goods 2; the first two tests start from that
 * state.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmProdMatMappingEditTest {

    private static final String FORM = "pmm_prodmatmapping";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdMatMappingEdit.json"));
    }

    private static FormView goodsMapping() {
        FormView view = FormView.open(FORM, null);
        view.getModel().setValue("radiogroupfield", "1");
        // The radio value is set before the goods; after both are set, material is expected to be
        // editable.
        view.getModel().setValue("goods", 2L);
        return view;
    }

    @Test
    void savedGoodsMappingMapsTheGoods() {
        FormView view = goodsMapping();
        assertTrue(view.isEnabled("material"));
        view.getModel().setValue("material", 22L);

        assertTrue(view.itemClick("bar_save", "save").isSuccess());

        DynamicObject goods = Store.row("pmm_prodmanage", 2L);
        assertEquals("prod", goods.getString("prodmatmappingtype"));
        // Saving marks goods 2 with mapping type prod and links it, through prodmatmapping, to a
        // new mapping row whose material_id is 22.
        assertEquals(22L, Store.row(FORM, goods.getLong("prodmatmapping")).getLong("material_id"));
        assertTrue(view.isVisible("bar_new"));
    }

    @Test
    void saveWithoutMaterialIsStopped() {
        // itemClick returns null when the save is stopped before the operation runs, and the Store
        // keeps only the one fixture mapping.
        assertNull(goodsMapping().itemClick("bar_save", "save"));

        assertEquals(1, Store.rows(FORM).size());
    }

    @Test
    void categoryMappingOpenedFromGoodsOffersItsMaterialsAndUpdatesGoodsMappingsOnYes() {
        Map<String, Object> params = new HashMap<>();
        // These parameters open the form for tree node 10. The category is locked, and the
        // material F7 is limited to material 21.
        params.put("openStyle", "setmaterialmapping");
        params.put("selectType", "treeNode");
        params.put("id", "10");
        FormView view = FormView.open(FORM, params);
        assertFalse(view.isEnabled("category"));
        assertEquals("id in [21]", view.f7("material", 0).getListFilterParameter().getQFilters().get(0).toString());
        view.getModel().setValue("material", 22L);

        assertTrue(view.itemClick("bar_save", "save").isSuccess());
        // The save succeeds and then asks whether to update goods that already have a material
        // mapping. Answering Yes sets mapping 101 to material 22 and closes the form.
        assertEquals(Collections.singletonList("已有商品存在其物料对应关系，确认要更新吗？"), view.getMessages("confirm"));
        view.answer(MessageBoxResult.Yes);

        assertEquals(22L, Store.row(FORM, 101L).getLong("material_id"));
        assertTrue(view.isClosed());
    }
}

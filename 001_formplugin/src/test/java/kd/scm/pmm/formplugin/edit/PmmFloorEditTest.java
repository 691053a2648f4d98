/*
 * Covers the pmm_floor form over PmmFloor.json. Choosing a scenario scheme is expected to fill the
 * goods entry, the obtain scheme, the date range limit, the background image and the image tags.
 * Saving is checked against the chosen layout: a picture layout needs a picture, and a goods
 * layout needs an obtain scheme. Each test opens a new floor, held in the view field.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmFloorEditTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmFloor.json"));
        view = FormView.open("pmm_floor", null);
    }

    @Test
    void aScenarioSchemeBringsItsGoodsTagsAndObtainScheme() {
        view.getModel().setValue("scenarioscheme", 1L);

        DynamicObject goods = view.getModel().getEntryRowEntity("goodsentry", 0);
        // Goods row 0 carries name, unit, supplier, category name and shop price taken from the
        // scheme's goods.
        assertEquals(Arrays.asList("Pen", "pcs", "Acme", "Office", new BigDecimal("2.5")), Arrays.asList(
                goods.getString("goods.name"), goods.get("unit"), goods.get("goodssupplier"), goods.get("categoryname"),
                goods.get("shopprice")));
        assertEquals(41L, ((DynamicObject) view.getModel().getValue("product_obtain")).getPkValue());
        // The date range control's maximum is the scheme's validityperiodto.
        assertEquals(Store.row("pmm_scenarioscheme", 1L).getDate("validityperiodto"),
                ((DateRangeEdit) view.getControl("valid_date_range")).getMaxDate());
        // The scenario_image container receives the scheme image as a full URL.
        assertEquals("http://localhost/image/room.png", ((Container) view.getControl("scenario_image")).getBackgroundImg());
        // The custom tag control receives a map whose tagdata list holds the scheme's tags; the
        // first is named Desk.
        List<?> tags = (List<?>) ((Map<?, ?>) ((CustomControl) view.getControl("imageaddtag")).getData()).get("tagdata");
        assertEquals("Desk", ((Map<?, ?>) tags.get(0)).get("tagname"));
    }

    @Test
    void aPictureLayoutSavesOnlyWithAPicture() {
        view.getModel().setValue("name", "Offices");
        view.getModel().setValue("scenarioscheme", 1L);
        // Clicking GoodsListOne picks that layout and stores its key in show_way.
        view.click("GoodsListOne");
        assertEquals("GoodsListOne", view.getModel().getValue("show_way"));

        // The save fails until a picture is set on entry row 0. After it succeeds, a second tip
        // suggests at least 10 goods, and the entry title takes the floor name.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("请上传图片。"), view.getMessages("tip"));

        view.getModel().setValue("picture", "banner.png", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("为达到较好的视觉效果，建议商品数量大于等于10。", view.getMessages("tip").get(1));
        assertEquals("Offices", Store.rows("pmm_floor").get(0).getString("entryentity.pic_title"));
    }

    @Test
    void withoutObtainSchemeAGoodsLayoutIsRefused() {
        // Both saves fail with the obtain scheme message: first on the default layout, then after
        // switching to GoodsListTwo. Nothing is stored.
        assertFalse(view.invokeOperation("save").isSuccess());
        view.click("GoodsListTwo");

        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.nCopies(2, "请按要求填写“商品获取方案”。"), view.getMessages("tip"));
        assertTrue(Store.rows("pmm_floor").isEmpty());
    }
}

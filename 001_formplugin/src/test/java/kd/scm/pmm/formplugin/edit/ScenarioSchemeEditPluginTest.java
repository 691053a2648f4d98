/*
 * Tests the pmm_scenarioscheme form over ScenarioScheme.json. It covers building a scheme from an
 * image, a tag and goods; deleting goods that are a tag's last; the goods F7 needing a tag first;
 * and the list showing only type 2 schemes. The image tag control is driven through addtag custom
 * events whose argument is a JSON position. The forms these events open are reached through
 * openShown in the order they were shown. tagControl reads the data map the form sent to that
 * control.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class ScenarioSchemeEditPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("ScenarioScheme.json"));
    }

    private static Map<?, ?> tagControl(FormView view) {
        return (Map<?, ?>) ((CustomControl) view.getControl("imageaddtag")).getData();
    }

    @Test
    void imageTagAndGoodsMakeASavedScheme() {
        FormView view = FormView.open("pmm_scenarioscheme", null);
        // The first addtag opens shown form 0; setting its picturefield gives flexpanelap the
        // image as its background.
        view.customEvent("imageaddtag", "addtag", "{\"left\":60,\"top\":70}");
        view.openShown(0).getModel().setValue("picturefield", "hall.png");
        assertEquals("http://localhost/image/hall.png", ((Container) view.getControl("flexpanelap")).getBackgroundImg());

        // A second addtag at the same position opens form 1, where tag Shelf is entered and then
        // added with tagadd.
        view.customEvent("imageaddtag", "addtag", "{\"left\":60,\"top\":70}");
        FormView tagAdd = view.openShown(1);
        tagAdd.getModel().setValue("tag", "Shelf");
        tagAdd.invokeOperation("tagadd");
        // Picking goods 201 on row 0 fills its supplier.
        view.getModel().setValue("goods", 201L, 0);
        assertEquals("Acme", view.getModel().getValue("supplier", 0));
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = Store.row("pmm_scenarioscheme", view.getModel().getDataEntity().getPkValue());
        assertEquals("hall.png", saved.getString("scenarioimg"));
        assertEquals("Shelf", saved.getString("tag_entryentity.tag.name"));
        // The stored tag row keeps left as the text "60" from the event JSON and counts one goods.
        assertEquals("60", saved.getString("tag_entryentity.left"));
        assertEquals(1, saved.getInt("tag_entryentity.goodscount"));
        assertEquals("Pen", saved.getString("entryentity.goods.name"));
        List<?> drawn = (List<?>) tagControl(view).get("tagdata");
        assertEquals("Shelf", ((Map<?, ?>) drawn.get(0)).get("tagname"));
    }

    @Test
    void deletingATagsLastGoodsAsksAndRemovesTheTag() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmm_scenarioscheme");
        parameter.setPkId(1L);
        FormView view = FormView.open(parameter, null);
        // goodsneme is the field name as the form spells it; row 0 shows Pen.
        assertEquals("Pen", view.getModel().getValue("goodsneme", 0));

        // Rows 1 and 2 are deleted together; because they hold a tag's last goods, a confirm asks
        // whether to drop the tag as well.
        view.selectEntryRows("entryentity", 1, 2);
        view.invokeOperation("deletegoodsentry");
        assertEquals(Collections.singletonList("删除商品时，是否将标签一并删除？"), view.getMessages("confirm"));
        view.answer(MessageBoxResult.Yes);

        // After Yes, one goods row and one tag row remain.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, view.getModel().getEntryRowCount("tag_entryentity"));
        assertEquals(Arrays.asList("102"), tagControl(view).get("tagids"));
        assertNull(Store.row("pmm_scenariotag", 102L));
    }

    @Test
    void goodsAreChosenAfterTheTag() {
        FormView view = FormView.open("pmm_scenarioscheme", null);

        // With no tag entered, the goods F7 is refused with a tip.
        assertNull(view.f7("goods", 0));
        assertEquals(Collections.singletonList("请先录入标签字段。"), view.getMessages("tip"));
    }

    @Test
    void listShowsSchemesOfTypeTwo() {
        // A saved scheme of type 2 is added. The list opened with the number field shows only that
        // one, so the fixture's schemes are expected to be filtered out.
        DynamicObject other = new DynamicObject("pmm_scenarioscheme");
        other.set("type", "2");
        Store.save(other);

        ListView list = ListView.open("pmm_scenarioscheme", "number");
        assertEquals(1, list.getData().size());
        assertEquals(other.getPkValue(), list.getData().get(0).get("id"));
    }
}

/*
 * Tests the pmm_product_obtain list of goods-obtain schemes. It covers the list filter on schemes
 * whose search or guide is not enabled, the obtain operation, and a copy that is allowed only for
 * floor-display schemes. Obtain shows the obtained goods as JSON in a large-text viewer.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmProdObtainListPlugInTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdObtainList.json"));
        view = ListView.open("pmm_product_obtain", "number,type");
    }

    @Test
    void listHidesSchemesOfSearchOrGuideNotEnabledAndShowsTheObtainedGoods() {
        // Only F1 and C1 remain after the list filter, in fixture order.
        assertEquals(Arrays.asList("F1", "C1"),
                view.getData().stream().map(r -> r.getString("number")).collect(Collectors.toList()));

        view.selectRows(0);
        assertTrue(view.invokeOperation("obtain").isSuccess());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("ide_largertextedit", shown.getFormId());
        // The goods arrive as one JSON text, so the check only looks for the goods name Pen inside
        // it.
        assertTrue(((String) shown.getCustomParam("largeTextValue")).contains("\"name\":\"Pen\""));
    }

    @Test
    void copyIsRefusedForASchemeNotOfFloorDisplay() {
        // Row 1, scheme C1, is not a floor-display scheme, so copy fails with a tip. Row 0 then
        // passes.
        view.selectRows(1);
        assertFalse(view.invokeOperation("copy").isSuccess());
        assertEquals(Collections.singletonList("方案类型非楼层展示的方案不能进行复制。"), view.getMessages("tip"));

        view.selectRows(0);
        assertTrue(view.invokeOperation("copy").isSuccess());
    }
}

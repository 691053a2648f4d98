/*
 * Checks the pmm_address form: how the division and detail address feed the map control's search
 * text, how a picked map point is stored, how a foreign division hides the map, and what saving
 * does. Each test opens a fresh form over PmmAddressEdit.json, held in the view field.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.MapControl;
import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmAddressEditTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmAddressEdit.json"));
        view = FormView.open("pmm_address", null);
    }

    @Test
    void divisionAndDetailAreSoughtOnTheMapAndThePickedPointKept() {
        MapControl map = view.getControl("mapcontrolap");
        view.getModel().setValue("mapaddress", "Road 1");
        // The detail alone is searched as typed. Once division 20 is set, the search text becomes
        // the division names joined by underscores, followed directly by the detail with no
        // separator.
        assertEquals("Road 1", map.getSelectedAddress());
        view.getModel().setValue("address", 20L);
        assertEquals("Guangdong_Shenzhen_NanshanRoad 1", map.getSelectedAddress());
        assertTrue(view.isVisible("mapcontrolap"));

        Map<String, Object> point = new HashMap<>();
        point.put("longitude", new BigDecimal("116.4"));
        point.put("latitude", new BigDecimal("39.9"));
        // Each select listener is called with a point, as a click on the map would produce. The
        // area field keeps longitude and latitude joined by "&".
        map.getSelectListeners().forEach(l -> l.select(new MapSelectEvent(map, point)));
        assertEquals("116.4&39.9", view.getModel().getValue("area"));
    }

    @Test
    void divisionChosenBeforeAnyDetailIsSoughtOnTheMap() {
        view.getModel().setValue("address", 20L);
        assertEquals("Guangdong_Shenzhen_Nanshan", view.<MapControl>getControl("mapcontrolap").getSelectedAddress());
    }

    @Test
    void foreignDivisionHidesTheMapAndSaveWarnsOfUnmatchedPlatforms() {
        view.getModel().setValue("mapaddress", "Main St");
        // Division 30 hides the map even though a detail address is already set.
        view.getModel().setValue("address", 30L);
        assertFalse(view.isVisible("mapcontrolap"));

        // The save still stores the row, but a message reports that the platform address does not
        // match. wholeaddress is stored as the division name, an underscore, and the detail.
        view.itemClick("save", "save");

        assertEquals(Collections.singletonList("京东地址与用户地址不匹配，请联系管理员维护地址对应关系（商城管理-基础设置-电商地址匹配）。"),
                view.getMessages("message"));
        assertEquals("California_Main St", Store.rows("pmm_address").get(0).getString("wholeaddress"));
    }

    @Test
    void failedSaveLeavesBlankPhoneAndEmailEmpty() {
        // With nothing filled in the save fails, and phone and email must come back as empty
        // strings, not null.
        assertFalse(view.itemClick("save", "save").isSuccess());

        assertEquals("", view.getModel().getValue("phone"));
        assertEquals("", view.getModel().getValue("email"));
    }
}

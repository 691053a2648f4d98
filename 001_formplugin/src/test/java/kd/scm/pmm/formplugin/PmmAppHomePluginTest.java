/*
 * Checks how the pmm_apphome form treats its navigation menus, depending on whether a scm_sysparam
 * row with appid "mal" sets defaultmalversion to "true". Each test starts from an emptied Store
 * and opens the form with the same four-menu JSON. It then reads the feature panel's visibility
 * and the client commands the view recorded.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmAppHomePluginTest {

    /**
     * Four menus: one with only formid pmm_mallgoods, one pmm_prodaudit with an English name, one
     * with only a name, and pmm_floor. The first test expects only the second and fourth to
     * remain.
     */
    private static final Map<String, Object> MENUS = Collections.singletonMap("menus", "[{\"formid\": \"pmm_mallgoods\"},"
            + " {\"formid\": \"pmm_prodaudit\", \"name\": \"Listing\"}, {\"name\": \"采购协议\"}, {\"formid\": \"pmm_floor\"}]");

    @BeforeEach
    void clear() {
        // Store is static shared state, so it is cleared before each test; otherwise the parameter
        // row saved by the second test could reach the first.
        Store.clear();
    }

    @Test
    void outsideTheDefaultMallVersionMenusAreHiddenAndRenamed() {
        FormView view = FormView.open("pmm_apphome", MENUS);

        assertFalse(view.isVisible("appfeatureflexpanel"));
        // Index 1 is read because the render command is expected to be the second client command;
        // its element 0 is the command name and element 1 the menu JSONArray.
        Object[] render = view.getClientCommands().get(1);
        assertEquals("renderNavigation", render[0]);
        // Expected: pmm_mallgoods and the name-only menu are dropped, pmm_prodaudit gets a new
        // name, and pmm_floor passes through unchanged.
        assertEquals("[{\"formid\":\"pmm_prodaudit\",\"name\":\"上架管理\"},{\"formid\":\"pmm_floor\"}]",
                ((JSONArray) render[1]).toJSONString());
    }

    @Test
    void theDefaultMallVersionKeepsItsMenus() {
        DynamicObject param = new DynamicObject("scm_sysparam");
        param.set("appid", "mal");
        param.set("defaultmalversion", "true");
        Store.save(param);

        FormView view = FormView.open("pmm_apphome", MENUS);
        assertTrue(view.getClientCommands().isEmpty());
        // assertNull rather than assertFalse: with the default version set, the panel's visibility
        // is expected never to be assigned at all.
        assertNull(view.isVisible("appfeatureflexpanel"));
    }
}

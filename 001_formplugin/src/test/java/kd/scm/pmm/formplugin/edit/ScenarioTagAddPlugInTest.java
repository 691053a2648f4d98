/*
 * Exercises the pmm_tagadd form through the stub FormView and the in-memory Store. Each test opens
 * the form with custom parameters, then sets the tag field or invokes an operation. It then checks
 * the saved pmm_scenariotag rows, the data handed back to the parent, the tip messages and whether
 * the view closed. Store.clear runs before every open, so rows saved by one test never reach the
 * next.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class ScenarioTagAddPlugInTest {

    private FormView view;

    @BeforeEach
    void open() {
        Store.clear();
        // The tagnames parameter lists the names the scenario already uses. Office is among them,
        // and that is what makes the duplicate test fail.
        view = FormView.open("pmm_tagadd", Collections.singletonMap("tagnames", Arrays.asList("Office")));
    }

    @Test
    void newTagIsSubmittedAndHandedBack() {
        view.getModel().setValue("tag", "Kitchen");
        assertTrue(view.invokeOperation("tagadd").isSuccess());

        DynamicObject tag = Store.rows("pmm_scenariotag").get(0);
        assertEquals("Kitchen", tag.getString("name"));
        // The saved tag carries billstatus B.
        assertEquals("B", tag.getString("billstatus"));
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        assertEquals("true", back.get("isaddtag"));
        // The returned tagid must equal the primary key the Store gave the new row, so the parent
        // can find the row it just got.
        assertEquals(tag.getPkValue(), back.get("tagid"));
        assertEquals("Kitchen", back.get("name"));
        assertTrue(view.isClosed());
    }

    @Test
    void duplicateNameIsRefused() {
        view.getModel().setValue("tag", "Office");
        assertFalse(view.invokeOperation("tagadd").isSuccess());

        assertEquals(Collections.singletonList("同一个场景下面标签名称不能重复，请修改标签名称。"), view.getMessages("tip"));
        // A refused add saves nothing, returns no data and leaves the form open, so the user can
        // change the name and try again.
        assertTrue(Store.rows("pmm_scenariotag").isEmpty());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }

    @Test
    void tagWithoutGoodsIsRemovedAtOnce() {
        Map<String, Object> params = new HashMap<>();
        params.put("tagid", "5");
        params.put("tagname", "Office");
        // This reopens the form with tagid and tagname instead of tagnames, and replaces the view
        // from setup. The Store is empty, so tag 5 has no goods, and remove is expected to finish
        // at once and report the deletion.
        view = FormView.open("pmm_tagadd", params);
        view.invokeOperation("remove");

        assertEquals("true", ((Map<?, ?>) view.getReturnData()).get("isdeletetag"));
        assertTrue(view.isClosed());
    }
}

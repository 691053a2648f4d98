/*
 * Checks that the pmm_purchaseplan list is refused at open under request context ids 33 and 100,
 * which hold no licence for function group PRO_PMAL. The view is expected to be closed and to keep
 * the cancel message, and a later refresh must throw IllegalStateException.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmPurPlanListTest {

    private ListView view;

    @BeforeEach
    void open() {
        Store.clear();
        RequestContext.create(33L, 100L);
        view = ListView.open("pmm_purchaseplan", "id");
    }

    /** Refused, the list never opens: it serves no events. */
    @Test
    void listIsRefusedWithoutLicence() {
        assertTrue(view.isClosed());
        assertEquals("No licence for the function group PRO_PMAL.", view.getCancelMessage());
        assertThrows(IllegalStateException.class, view::refresh);
    }
}

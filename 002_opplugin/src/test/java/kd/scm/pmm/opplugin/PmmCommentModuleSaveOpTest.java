/*
 * Saves pmm_commentmodule rows of different kinds and checks the dimensionparam summary each save
 * writes from the module's own settings.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentModuleSaveOpTest {

    @Test
    void saveSummarisesEachModuleKind() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCommentModule.json"));

        // The result of this first save is not asserted; only the stored summaries are.
        OperationServiceHelper.executeOperate("save", "pmm_commentmodule", new Object[] {21L, 22L, 23L, 24L});

        // The expected summaries line up with ids 21 to 24, so expected[i] is compared with row 21
        // + i.
        String[] expected = {"50分制", "Good,Fast", "好评,差评", "3张数量"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Store.row("pmm_commentmodule", 21L + i).getString("dimensionparam"));
        }

        // A label module with no labels and a level module with no level save with an empty summary.
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_commentmodule", new Object[] {25L, 26L}).isSuccess());
        assertEquals("", Store.row("pmm_commentmodule", 25L).getString("dimensionparam"));
        assertEquals("", Store.row("pmm_commentmodule", 26L).getString("dimensionparam"));
    }
}

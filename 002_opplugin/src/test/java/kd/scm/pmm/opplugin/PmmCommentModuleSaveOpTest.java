package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentModuleSaveOpTest {

    @Test
    void saveSummarisesEachModuleKind() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCommentModule.json"));

        OperationServiceHelper.executeOperate("save", "pmm_commentmodule", new Object[] {21L, 22L, 23L, 24L});

        String[] expected = {"50分制", "Good,Fast", "好评,差评", "3张数量"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Store.row("pmm_commentmodule", 21L + i).getString("dimensionparam"));
        }
    }
}

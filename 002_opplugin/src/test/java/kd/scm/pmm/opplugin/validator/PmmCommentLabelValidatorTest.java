/*
 * Runs save and delete of pmm_commentlabel on the four labels in PmmCommentLabel.json. Both
 * operations must refuse labels 1 and 2 with the same message each and let 3 and 4 through.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentLabelValidatorTest {

    private static final Object[] IDS = {1L, 2L, 3L, 4L};

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCommentLabel.json"));
    }

    private static void assertRefused(OperationResult result, String message) {
        // The refusal list must hold exactly two equal messages, one per refused label. The
        // success list must be exactly 3 then 4, so order counts as well.
        assertEquals(Arrays.asList(message, message),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(3L, 4L), result.getSuccessPkIds());
    }

    @Test
    void saveRefusesAuditedLabelsInUse() {
        assertRefused(OperationServiceHelper.executeOperate("save", "pmm_commentlabel", IDS), "已被下游单据引用，不允许修改。");
    }

    @Test
    void deleteRefusesAuditedLabelsInUse() {
        assertRefused(OperationServiceHelper.executeOperate("delete", "pmm_commentlabel", IDS), "已被下游单据引用，不允许删除。");
        // Label 2, refused, must still be stored, while label 3, which passed, is gone after the
        // delete.
        assertNotNull(Store.row("pmm_commentlabel", 2L));
        assertNull(Store.row("pmm_commentlabel", 3L));
    }
}

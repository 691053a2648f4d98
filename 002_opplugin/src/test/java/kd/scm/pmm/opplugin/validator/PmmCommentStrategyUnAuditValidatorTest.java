/*
 * Unaudits the four comment strategies in PmmCommentStrategy.json and expects three different
 * refusals with only strategy 4 passing.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentStrategyUnAuditValidatorTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCommentStrategy.json"));
    }

    @Test
    void unauditsOnlyAuditedUnusedStrategies() {
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "pmm_commentstrategy",
                new Object[] {1L, 2L, 3L, 4L});

        // The list comparison checks order, so the three messages must come back in exactly this
        // sequence.
        assertEquals(Arrays.asList("仅支持对已审核且可用的评价策略进行反审核操作。", "预置策略不允许反审核。", "评价策略已被使用，无法反审核。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(4L), result.getSuccessPkIds());
    }
}

/*
 * Saves same-goods rule fixtures from PmmSameGoodsRule.json and compares the validation messages,
 * which name the entry and its 1-based rows. A price range runs from its lower bound (>=) to its
 * upper bound (<). So two ranges that meet at one bound, such as 0–10 and 10–20, share no price,
 * and rule 1 with adjacent ranges saves.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmSameGoodsRuleSaveOpTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmSameGoodsRule.json"));
    }

    private static OperationResult save(long id) {
        return OperationServiceHelper.executeOperate("save", "pmm_samegoodsrule", new Object[] {id});
    }

    /**
     * Unlike the protocol helper this doesn't assert failure; it returns whatever messages the
     * save produced.
     */
    private static List<String> errors(long id) {
        return save(id).getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void ruleWithAdjacentPriceRangesIsSaved() {
        assertTrue(save(1L).isSuccess());
    }

    @Test
    void switchedOnRulesNeedRows() {
        assertEquals(Arrays.asList("启用同款规则参数时，至少配置一条同款规则。", "启用开启商品监控参数时，至少配置一条监控规则。"), errors(2L));
    }

    @Test
    void compareRowsNeedThresholdControlAndSeparateRanges() {
        // Rows 1 and 2 overlap in range and row 3's upper bound is not above its lower bound; the
        // monitor entry gets the same four checks.
        assertEquals(Arrays.asList("同款商品比价处理规则分录第1行阈值不能为空。", "同款商品比价处理规则分录第1行控制方式不能为空。",
                "同款商品比价处理规则分录第1行与第2行存在价格范围冲突。", "同款商品比价处理规则分录第3行价格上限（<）小于等于价格下限（>=）。"),
                errors(3L));
    }

    @Test
    void monitorRowsNeedThresholdControlAndSeparateRanges() {
        assertEquals(Arrays.asList("商品信息变动监控规则分录第1行阈值不能为空。", "商品信息变动监控规则分录第1行控制方式不能为空。",
                "商品信息变动监控规则分录第1行与第2行存在价格范围冲突。", "商品信息变动监控规则分录第3行价格上限（<）小于等于价格下限（>=）。"),
                errors(4L));
    }
}

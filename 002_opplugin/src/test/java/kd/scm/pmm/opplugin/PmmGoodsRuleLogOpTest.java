/*
 * Tests the pmm_goodsrulelog monitoring-log operations save, operateup, operatedown and
 * operatecancel against a Store reloaded from PmmGoodsRuleLog.json for each test. run takes an
 * explicit OperateOption so the cancel test can pass its reason text, and errors returns the
 * refusal messages in order. newLog builds a pending log, dealstatus A, for a goods id, a platform
 * and a pool row. The tests check which logs each operation closes or refuses, reading back
 * dealstatus, result and remark.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmGoodsRuleLogOpTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmGoodsRuleLog.json"));
    }

    private static OperationResult run(String op, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_goodsrulelog", ids, option);
    }

    private static List<String> errors(String op, Object... ids) {
        return run(op, OperateOption.create(), ids).getAllErrorOrValidateInfo().stream()
                .map(i -> i.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject log(long id) {
        return Store.row("pmm_goodsrulelog", id);
    }

    private static DynamicObject newLog(String goodsId, String platform, long poolId) {
        DynamicObject log = new DynamicObject("pmm_goodsrulelog");
        log.set("goodsid", goodsId);
        log.set("platform", platform);
        log.set("goodspool", Store.row("pmm_prodpool", poolId));
        log.set("dealstatus", "A");
        return log;
    }

    @Test
    void saveClosesTheGoodsOtherPendingLogs() {
        DynamicObject[] logs = {newLog("1", "1", 30L), newLog("7", "2", 0L)};
        // Saving the two new logs must close the older pending logs 500 and 502 with the fixed
        // remark. Log 503 stays pending, and the new log itself stays at A.
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_goodsrulelog", logs, OperateOption.create()).isSuccess());

        assertEquals("C", log(500L).getString("dealstatus"));
        assertEquals("C", log(502L).getString("dealstatus"));
        assertEquals("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", log(502L).getString("remark"));
        assertEquals("A", log(503L).getString("dealstatus"));
        assertEquals("A", log(logs[0].getLong("id")).getString("dealstatus"));
    }

    @Test
    void operateUpChecksStatusPlatformAndListing() {
        // Logs 503 and 505 may go up. Log 501 is refused as already handled, and 500 with 502 in
        // one call is refused for spanning two platforms before either is checked alone.
        assertTrue(run("operateup", OperateOption.create(), 503L).isSuccess());
        assertTrue(run("operateup", OperateOption.create(), 505L).isSuccess());
        assertEquals(Arrays.asList("商品G8已处理，无需再发起手工上架。"), errors("operateup", 501L));
        assertEquals(Arrays.asList("不支持多个电商一起上架。"), errors("operateup", 500L, 502L));
        assertEquals(Arrays.asList("商品G7已上架，无需再发起手工上架。"), errors("operateup", 500L));
        assertEquals(Arrays.asList("商品P1已上架，无需再发起手工上架。"), errors("operateup", 502L));
    }

    @Test
    void operateDownNeedsTheEcParameterAndListedGoods() {
        // Manual take-down is refused until a scm_sysparam row enables ec_product_op. The test
        // saves such a row, and log 500 can then go down.
        assertEquals(Arrays.asList("电商商品状态自动从第三方同步，不支持手工下架，如需人工介入，请先启用“电商商品运营”参数。"),
                errors("operatedown", 500L));
        DynamicObject param = new DynamicObject("scm_sysparam");
        param.set("appid", "UUPIH+47DAK");
        param.set("ec_product_op", "true");
        Store.save(param);
        assertTrue(run("operatedown", OperateOption.create(), 500L).isSuccess());
        // With the parameter on, log 503 is refused as already down and log 501 as already
        // cancelled.
        assertEquals(Arrays.asList("商品P1已下架，无需再发起手工下架。"), errors("operatedown", 503L));
        assertEquals(Arrays.asList("商品G8已作废，无需再发起手工下架。"), errors("operatedown", 501L));
    }

    @Test
    void operateCancelCancelsPendingLogsOnly() {
        OperateOption option = OperateOption.create();
        // The cancel reason goes in through the msg option and must be copied unchanged into the
        // remark.
        option.setVariableValue("msg", "作废原因：dup;作废人：tom");
        OperationResult result = run("operatecancel", option, 500L, 501L, 504L);

        // Only the pending log 500 succeeds, with dealstatus C and result 3. Logs 501 and 504 are
        // refused, and log 504 keeps an empty result.
        assertEquals(Arrays.asList(500L), result.getSuccessPkIds());
        assertEquals("C", log(500L).getString("dealstatus"));
        assertEquals("3", log(500L).getString("result"));
        assertEquals("作废原因：dup;作废人：tom", log(500L).getString("remark"));
        assertEquals(Arrays.asList("商品G8已作废，无需再发起手工作废。", "商品G8已处理，无需再发起手工作废。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        assertEquals("", log(504L).getString("result"));
    }
}

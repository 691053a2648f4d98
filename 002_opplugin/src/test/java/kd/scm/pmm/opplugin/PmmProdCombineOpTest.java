/*
 * Runs audit and unaudit on pmm_prodcombineapprove, and obtain and save on pmm_product_obtain,
 * against PmmProdCombine.json reloaded before each test. It checks the pmm_product_obtain rows an
 * audited combination produces, the JSON that obtain returns, and the refusals for invalid
 * schemes. The errors helper gathers every message in result order.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** Goods combination approvals and the product obtain schemes they make. */
class PmmProdCombineOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdCombine.json"));
    }

    private static OperationResult run(String op, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids);
    }

    private static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void auditMakesAnAuditedObtainSchemeOfTheCombinationAndUnauditTakesItBack() {
        // Auditing approval 50 adds a second pmm_product_obtain row, at index 1, of type "3" and
        // status C. That row carries number CA1, name Combo and goods 1, 2 and 3 in order.
        assertTrue(run("audit", "pmm_prodcombineapprove", 50L).isSuccess());

        DynamicObject obtain = Store.rows("pmm_product_obtain").get(1);
        assertEquals("CA1", obtain.getString("number"));
        assertEquals("Combo", obtain.getString("name"));
        assertEquals("3", obtain.getString("type"));
        assertEquals("C", obtain.getString("status"));
        assertEquals(Arrays.asList(1L, 2L, 3L), obtain.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getLong("goods_id")).collect(Collectors.toList()));

        // Unaudit removes that obtain row, leaving the fixture's single row, and returns approval
        // 50 to billstatus A.
        assertTrue(run("unaudit", "pmm_prodcombineapprove", 50L).isSuccess());
        assertEquals(1, Store.rows("pmm_product_obtain").size());
        assertEquals("A", Store.row("pmm_prodcombineapprove", 50L).getString("billstatus"));
    }

    @Test
    void unauditRefusesAnApprovalNotAuditedOrDisabled() {
        // Approval 50 has not been audited in this fixture, and 53 is also refused. Both get the
        // same message, and 53 keeps billstatus C.
        OperationResult result = run("unaudit", "pmm_prodcombineapprove", 50L, 53L);

        assertEquals(Arrays.asList("仅支持对已审核且可用的组合商品进行反审核。", "仅支持对已审核且可用的组合商品进行反审核。"), errors(result));
        assertEquals("C", Store.row("pmm_prodcombineapprove", 53L).getString("billstatus"));
    }

    @Test
    void obtainAnswersTheSchemesGoodsAsJson() {
        // obtain returns its data as JSON text in the result message. Feature.OrderedField keeps
        // key order, so goodsObjMap's keys are checked as "3" then "2".
        OperationResult result = run("obtain", "pmm_product_obtain", 60L);

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("3", "2"), JSON.parseObject(result.getMessage(), Feature.OrderedField)
                .getJSONObject("goodsObjMap").keySet().stream().collect(Collectors.toList()));
    }

    @Test
    void saveRefusesASchemeWithoutGoodsOrFilterRows() {
        // Mode "1" needs at least one goods row and mode "2" a non-empty filterRow. Each scheme
        // gets its own message, neither is stored, and the count stays at the fixture's one row.
        DynamicObject select = new DynamicObject("pmm_product_obtain");
        select.set("acquisition_mode", "1");
        DynamicObject filter = new DynamicObject("pmm_product_obtain");
        filter.set("acquisition_mode", "2");
        filter.set("filtercondition", "{\"filterRow\":[]}");
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmm_product_obtain",
                new DynamicObject[] {select, filter}, null);

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("请维护一行商品信息。", "请维护一行过滤条件。"), errors(result));
        assertEquals(1, Store.rows("pmm_product_obtain").size());
    }
}

/*
 * Covers saving pmm_goods_use purposes and pmm_goods_expense mappings through SaveServiceHelper,
 * and importing purposes through Imports, against a Store reloaded from PmmGoodsUseExpense.json.
 * row builds a numbered record with a group reference. expense extends that record into a mapping
 * for use 81 with control type 0 and two price tiers. Checks look at the defaults filled on save,
 * the automatic numbering on import, and the exact ordered list of refusals.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmGoodsUseExpenseSaveOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmGoodsUseExpense.json"));
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    private static DynamicObject row(String entity, String number, String groupEntity, long group) {
        DynamicObject row = new DynamicObject(entity);
        row.set("number", number);
        row.set("group", ref(groupEntity, group));
        return row;
    }

    /**
     * Tiers are added in the order itemA, itemB. A tier takes lastPriceTo when its item equals
     * itemB and 10 otherwise. With itemA equal to itemB, as for E3 with 91 and 91, both tiers take
     * lastPriceTo, here 0.
     */
    private static DynamicObject expense(String number, long group, long itemA, long itemB, int lastPriceTo) {
        DynamicObject row = row("pmm_goods_expense", number, "mdr_goodsclass", group);
        row.set("gooduse", ref("pmm_goods_use", 81));
        row.set("controltype", "0");
        for (long item : new long[] {itemA, itemB}) {
            DynamicObject entry = row.getDynamicObjectCollection("entryentity").addNew();
            entry.set("expenseitem_id", item);
            entry.set("priceto", BigDecimal.valueOf(item == itemB ? lastPriceTo : 10));
        }
        return row;
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void useSaveEnablesNewUse() {
        OperationResult result = SaveServiceHelper.saveOperate("pmm_goods_use",
                new DynamicObject[] {row("pmm_goods_use", "U1", "pmm_use_type", 71)}, OperateOption.create());

        DynamicObject saved = Store.row("pmm_goods_use", result.getSuccessPkIds().get(0));
        assertEquals("1", saved.getString("enable"));
        assertNotNull(saved.getDate("enabletime"));
    }

    @Test
    void useImportRefusesRepeatedNumberAndGroupNotOfThirdLevel() {
        OperateOption option = OperateOption.create();
        // With batchimport set, the two U1 rows clash and group 72 is refused as not third level.
        // The stored number is then YT000001 rather than U1.
        option.setVariableValue("batchimport", "true");
        OperationResult result = SaveServiceHelper.saveOperate("pmm_goods_use", new DynamicObject[] {
            row("pmm_goods_use", "U1", "pmm_use_type", 71), row("pmm_goods_use", "U1", "pmm_use_type", 71),
            row("pmm_goods_use", "U2", "pmm_use_type", 72)}, option);

        assertEquals(Arrays.asList("“用途编码” 值 “U1” 已重复，请输入其他值。", "请选择全部分类或三级分类维护商品用途。"), messages(result));
        assertEquals("YT000001", Store.rows("pmm_goods_use").get(0).getString("number"));
    }

    @Test
    void useImportNumbersEachRowOfTheBatch() {
        // Each imported row is given the next YT number in sequence, whatever number it carried.
        Imports.run("pmm_goods_use", "new", JSON.parseArray("[{'number':'U1'},{'number':'U2'}]"));

        assertEquals(Arrays.asList("YT000001", "YT000002"),
                Store.rows("pmm_goods_use").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void expenseSaveFillsNewExpense() {
        OperationResult result = SaveServiceHelper.saveOperate("pmm_goods_expense",
                new DynamicObject[] {expense("E1", 9, 91, 92, 0)}, OperateOption.create());

        // The message supplier prints the refusals if the save fails.
        assertTrue(result.isSuccess(), messages(result)::toString);
        DynamicObject saved = Store.row("pmm_goods_expense", result.getSuccessPkIds().get(0));
        assertEquals("1", saved.getString("enable"));
        assertEquals("E1", saved.getString("name"));
        // Save sets enable to 1, copies the number into name, sets the currency to CNY, and gives
        // the last tier control type 0.
        assertEquals("CNY", saved.getString("curr.number"));
        assertEquals("0", saved.getDynamicObjectCollection("entryentity").get(1).getString("entryctrltype"));
    }

    @Test
    void expenseSaveRefusesWrongLevelOpenLastTierRepeatedItemAndTakenUse() {
        // E1 uses group 8, which is not third level. E2 has a last-tier price of 100 instead of 0,
        // and E3 repeats item 91. E4 repeats a mapping of use 81 under group 7. Exactly one
        // message is expected for each row, in row order.
        OperationResult result = SaveServiceHelper.saveOperate("pmm_goods_expense", new DynamicObject[] {
            expense("E1", 8, 91, 92, 0), expense("E2", 7, 91, 92, 100), expense("E3", 7, 91, 91, 0),
            expense("E4", 7, 91, 92, 0)}, OperateOption.create());

        assertEquals(Arrays.asList("仅支持在商品三级分类下维护用途的映射关系。", "最后一行单价至需为空，否则部分情况下无法获取费用项目。",
                "不同的控制条件，费用项目不允许相同，请重新选择。", "该商品分类下已存在该商品用途，请重新选择。"), messages(result));

        // An expense without tiers gets its other errors, not a crash.
        DynamicObject noTiers = expense("E5", 8, 91, 92, 0);
        noTiers.getDynamicObjectCollection("entryentity").clear();
        assertEquals(Arrays.asList("仅支持在商品三级分类下维护用途的映射关系。"), messages(SaveServiceHelper.saveOperate("pmm_goods_expense",
                new DynamicObject[] {noTiers}, OperateOption.create())));
    }
}

/*
 * Tests submit and audit of pmm_instock stock adjustment bills against a Store reloaded from
 * PmmInstock.json. submitErrors submits bills by key, asserts that the result failed and returns
 * its messages in order. This lets a test show that a refused bill does not stop the checks on the
 * next bill. Audit is expected to write each adjusted quantity onto the pmm_inventory row of its
 * goods, adding a row where the goods has none.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmInstockTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmInstock.json"));
    }

    private static List<String> submitErrors(Object... ids) {
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pmm_instock", ids);
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void submitAcceptsAdjustmentAboveLockedStock() {
        assertTrue(OperationServiceHelper.executeOperate("submit", "pmm_instock", new Object[] {200L}).isSuccess());
        assertEquals("B", Store.row("pmm_instock", 200L).getString("billstatus"));
    }

    @Test
    void submitRefusesNewQtyBelowLockedOrSubmittedOrderQty() {
        // Each goods line below its locked quantity gets its own message, and the bill stays at
        // status A.
        assertEquals(Arrays.asList("商品G7调整后数量须>=锁定库存量。", "商品G8调整后数量须>=锁定库存量。"), submitErrors(201L));
        assertEquals("A", Store.row("pmm_instock", 201L).getString("billstatus"));
    }

    @Test
    void submitRefusesChangedStockAndGoodsNotAudited() {
        assertEquals(Arrays.asList("商品G9数据状态不是已审核，不能进行库存调整。", "商品G7现有库存量发生变化，请重新调整。"),
                submitErrors(202L, 203L));
    }

    @Test
    void submitChecksTheOtherBillsAfterOneWithDeletedGoods() {
        // The deleted-goods refusal on bill 204 comes first, and bill 201 is still checked after
        // it.
        assertEquals(Arrays.asList("部分商品已被删除，请重新选择。", "商品G7调整后数量须>=锁定库存量。", "商品G8调整后数量须>=锁定库存量。"),
                submitErrors(204L, 201L));
    }

    @Test
    void auditSetsStockOfEachGoodsToNewQty() {
        assertTrue(OperationServiceHelper.executeOperate("audit", "pmm_instock", new Object[] {200L}).isSuccess());

        DynamicObject inventory = Store.row("pmm_inventory", 50L);
        // compareTo ignores BigDecimal scale where equals would not, so 12 and 12.00 match.
        // Inventory 50 moves to qty 12 with availableqty 8.
        assertEquals(0, new BigDecimal(12).compareTo(inventory.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(8).compareTo(inventory.getBigDecimal("availableqty")));
        // Goods 8 is found by a goods filter, showing that audit created its inventory row with
        // qty 5 and supplier 5.
        DynamicObject added = BusinessDataServiceHelper.loadSingle("pmm_inventory", "qty", new QFilter("goods", "=", 8L).toArray());
        assertEquals(0, new BigDecimal(5).compareTo(added.getBigDecimal("qty")));
        assertEquals(5L, added.getLong("supplier_id"));
    }
}

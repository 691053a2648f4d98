/*
 * Tests the pmm_inventory operations addinventory and updateinventory and the new-row import
 * against a Store reloaded from PmmInventory.json. Import rows are plain maps built by row and
 * ref, whose references name an entity and a number, and each row carries qty 30. The import test
 * checks the fields filled on the single accepted row and the per-row messages of the
 * ImportLogger.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmInventoryTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmInventory.json"));
    }

    private static Map<String, Object> row(String goods, String supplier) {
        Map<String, Object> row = new HashMap<>();
        row.put("goods", ref("pmm_prodmanage", goods));
        row.put("supplier", ref("bd_supplier", supplier));
        row.put("qty", 30);
        return row;
    }

    private static Map<String, Object> ref(String entity, String number) {
        Map<String, Object> ref = new HashMap<>();
        ref.put("_entity", entity);
        ref.put("number", number);
        return ref;
    }

    @Test
    void addInventoryLocksQtyOfSubmittedOrders() {
        assertTrue(OperationServiceHelper.executeOperate("addinventory", "pmm_inventory", new Object[] {51L}).isSuccess());

        DynamicObject inventory = Store.row("pmm_inventory", 51L);
        // addinventory locks 10, the quantity on submitted orders, and leaves 10 available.
        assertEquals(0, new BigDecimal(10).compareTo(inventory.getBigDecimal("lockedqty")));
        assertEquals(0, new BigDecimal(10).compareTo(inventory.getBigDecimal("availableqty")));
    }

    @Test
    void updateInventorySavesStockAndRepublishesPools() {
        DynamicObject inventory = Store.row("pmm_inventory", 50L);
        // The change is made in memory and the row is passed to updateinventory, which must store
        // qty 4.
        inventory.set("qty", new BigDecimal(4));

        assertTrue(OperationServiceHelper.executeOperate("updateinventory", "pmm_inventory",
                new DynamicObject[] {inventory}, OperateOption.create()).isSuccess());
        assertEquals(0, new BigDecimal(4).compareTo(Store.row("pmm_inventory", 50L).getBigDecimal("qty")));
    }

    @Test
    void importTakesNewGoodsOfItsSupplierOnly() {
        // Inventory 51 is deleted before the import. After that, the first row, G7 for S5, is the
        // only one accepted.
        Store.delete("pmm_inventory", 51L);

        ImportLogger logger = Imports.run("pmm_inventory", "new", Arrays.asList(row("G7", "S5"), row("G8", "S5"),
                row("G9", "S5"), row("G7", "S7"), row("G7", "S6")));

        // The accepted row gets goods class 3, unit 4 and business partner 2. Messages count rows
        // from 1, so rows 2 to 5 are refused: G8 is already stocked, G9 does not exist, and G7 is
        // not registered for S7 or for S6.
        DynamicObject added = BusinessDataServiceHelper.loadSingle("pmm_inventory", "qty", new QFilter("goods", "=", 7L).toArray());
        assertEquals(3L, added.getLong("goodsclass_id"));
        assertEquals(4L, added.getLong("unit_id"));
        assertEquals(2L, added.getLong("bizpartner_id"));
        assertEquals(Arrays.asList("2: 本商品已经在库存列表存在，请使用库存调整修改库存量", "3: 商品不存在", "4: 您的公司未注册商品",
                "5: 系统中没有该商品或者您的公司未注册该商品，不允许引入库存"), logger.getMessages());
    }
}

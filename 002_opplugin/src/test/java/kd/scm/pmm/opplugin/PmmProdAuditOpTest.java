/*
 * Drives pmm_prodaudit operations on bill 301 from PmmProdAudit.json and checks the bill, its
 * goods, mappings and product pool afterwards. run saves the given, possibly edited, bill to the
 * Store before executing the operation by id, so edits made on the object from bill() reach the
 * operation. Assertions call bill() again to read row 301 from the Store after the operation.
 * RequestContext.create(7L, 10L) sets the context whose first id is later checked as the
 * confirmer.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmProdAuditOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdAudit.json"));
        RequestContext.create(7L, 10L);
    }

    static DynamicObject bill() {
        return Store.row("pmm_prodaudit", 301L);
    }

    static OperationResult run(String op, DynamicObject bill) {
        Store.save(bill);
        return OperationServiceHelper.executeOperate(op, "pmm_prodaudit", new Object[] {301L}, OperateOption.create());
    }

    @Test
    void saveFillsConfirmStatusAndDropsLadderOfFixedPrice() {
        DynamicObject bill = bill();
        // A ladder row added under the first entry is expected to be dropped by save, and
        // cfmstatus is set to E.
        bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").addNew()
                .set("qtyfrom", 1L);
        OperationResult result = run("save", bill);

        assertTrue(result.isSuccess());
        assertEquals("E", bill().getString("cfmstatus"));
        assertTrue(bill().getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").isEmpty());
    }

    @Test
    void submitMovesBillToSubmitted() {
        assertTrue(run("submit", bill()).isSuccess());
        assertEquals("B", bill().getString("billstatus"));
    }

    @Test
    void unsubmitAndUnauditResetConfirmStatus() {
        DynamicObject bill = bill();
        // Statuses are set by hand to put the bill in the state each reverse operation starts
        // from. Both unsubmit and unaudit end with cfmstatus E, and unaudit also returns
        // billstatus to A.
        bill.set("billstatus", "B");
        bill.set("cfmstatus", "A");
        assertTrue(run("unsubmit", bill).isSuccess());
        assertEquals("E", bill().getString("cfmstatus"));

        bill = bill();
        bill.set("billstatus", "C");
        bill.set("cfmstatus", "B");
        assertTrue(run("unaudit", bill).isSuccess());
        assertEquals("A", bill().getString("billstatus"));
        assertEquals("E", bill().getString("cfmstatus"));
    }

    @Test
    void deleteRemovesTheBillsTemporaryGoods() {
        DynamicObject bill = bill();
        // Goods 102 is added to the bill so that delete removes it along with the bill, while
        // goods 101 is expected to remain.
        bill.getDynamicObjectCollection("entryentity").addNew().set("goods", Store.row("pmm_prodmanage", 102L));
        assertTrue(run("delete", bill).isSuccess());

        assertNull(bill());
        assertNull(Store.row("pmm_prodmanage", 102L));
        assertNotNull(Store.row("pmm_prodmanage", 101L));
    }

    @Test
    void acceptConfirmsBillUpdatesGoodsAndListsThem() {
        // Accept records user 7 as cfm and gives goods 101 category 401 and materiel 601. It
        // writes 601 into the first mapping row and lists the goods in a new pool row with
        // mallstatus B.
        assertTrue(run("accept", bill()).isSuccess());

        assertEquals("B", bill().getString("cfmstatus"));
        assertEquals(7L, bill().getLong("cfm"));
        DynamicObject goods = Store.row("pmm_prodmanage", 101L);
        assertEquals(401L, goods.getLong("category"));
        assertEquals(601L, goods.getLong("materiel"));
        assertEquals(601L, Store.rows("pmm_prodmatmapping").get(0).getLong("material_id"));
        DynamicObject pool = Store.rows("pmm_prodpool").get(0);
        assertEquals(101L, pool.getLong("goods_id"));
        assertEquals("B", pool.getString("mallstatus"));
    }

    @Test
    void acceptRefusesGoodsNumberHeldTwice() {
        // Renaming goods 102 to G1 leaves two goods with that number, so accept fails and
        // cfmstatus stays empty.
        DynamicObject twin = Store.row("pmm_prodmanage", 102L);
        twin.set("number", "G1");
        Store.save(twin);
        OperationResult result = run("accept", bill());

        assertEquals("商品编码“G1”在商品管理存在重复，请联系管理员处理。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("", bill().getString("cfmstatus"));
    }

    @Test
    void denyRejectsEveryEntry() {
        // Deny sets cfmstatus D and entryresult "0" on the entry and creates no pool row.
        assertTrue(run("deny", bill()).isSuccess());

        assertEquals("D", bill().getString("cfmstatus"));
        assertEquals("0", bill().getString("entryentity.entryresult"));
        assertTrue(Store.rows("pmm_prodpool").isEmpty());
    }
}

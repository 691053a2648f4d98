/*
 * Runs save, accept and deny on supplier audit bills with user 33 and org 1 in the request
 * context, against the PmmSupplierAudit.json fixture. Save fills the bill number, group and
 * contact fields. Accept and deny move the confirm and bill statuses, and of the two only accept
 * changes the supplier's mall status.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmSupplierAuditTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        RequestContext.create(33L, 1L);
        Store.loadJson(getClass().getResourceAsStream("PmmSupplierAudit.json"));
    }

    @Test
    void saveCopiesContactAndBasicGroupFromSupplier() {
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_supplieraudit", new Object[] {100L, 101L}).isSuccess());

        DynamicObject bill = Store.row("pmm_supplieraudit", 100L);
        // The bill number comes out as the text of the id, 100.
        assertEquals("100", bill.getString("billno"));
        assertEquals(9L, bill.getLong("group"));
        assertEquals("Li", bill.getString("linkman"));
        assertEquals("138", bill.getString("phone"));
        DynamicObject other = Store.row("pmm_supplieraudit", 101L);
        // Bill 101 gets group 7 and phone 139, so the values are filled per bill.
        assertEquals(7L, other.getLong("group"));
        assertEquals("139", other.getString("phone"));
    }

    @Test
    void acceptConfirmsBillAndPutsSupplierOnSale() {
        assertTrue(OperationServiceHelper.executeOperate("accept", "pmm_supplieraudit", new Object[] {100L}).isSuccess());

        DynamicObject bill = Store.row("pmm_supplieraudit", 100L);
        assertEquals("B", bill.getString("cfmstatus"));
        assertEquals("C", bill.getString("billstatus"));
        // cfm holds the context user, 33.
        assertEquals(33L, bill.getLong("cfm"));
        assertEquals("B", Store.row("bd_malsupplier", 5L).getString("mallstatus"));
    }

    @Test
    void denyReturnsBillToSavedAndLeavesSupplier() {
        assertTrue(OperationServiceHelper.executeOperate("deny", "pmm_supplieraudit", new Object[] {100L}).isSuccess());

        DynamicObject bill = Store.row("pmm_supplieraudit", 100L);
        assertEquals("D", bill.getString("cfmstatus"));
        assertEquals("A", bill.getString("billstatus"));
        // Deny leaves supplier 5 at mall status A.
        assertEquals("A", Store.row("bd_malsupplier", 5L).getString("mallstatus"));
    }
}

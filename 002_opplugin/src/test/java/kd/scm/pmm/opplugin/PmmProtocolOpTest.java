/*
 * Exercises the protocol lifecycle (save, submit, audit, unaudit, delete, effect, invalid, end)
 * against the PmmProtocol.json fixture, with user 33 and org 100 in the request context.
 * Successful operations are checked by their effects on linked rows. These include the renewal
 * link continueprobillno on the earlier protocol, rows in pmm_purchaseplan, supplier mall status,
 * the supplier audit bill and the pools' sale status. In a refused batch each failing protocol
 * adds one message, while the others in the same call still go through.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmProtocolOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        // The first argument is the user id and the second the org id; audit copies org 100 onto
        // the supplier audit bill.
        RequestContext.create(33L, 100L);
        Store.loadJson(getClass().getResourceAsStream("PmmProtocol.json"));
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_protocol", ids);
    }

    /**
     * Asserts failure before collecting the messages, so each test using it also proves the batch
     * as a whole did not succeed.
     */
    private static List<String> errors(OperationResult result) {
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject protocol(long id) {
        return Store.row("pmm_protocol", id);
    }

    @Test
    void saveRelinksRenewedProtocolAndPointsPlanAtIt() {
        assertTrue(run("save", 2L).isSuccess());

        // Protocol 1 is renewed by 2: saving 2 writes 2 into 1's link, while 2's own link stays
        // null.
        assertEquals(2L, protocol(1).getLong("continueprobillno"));
        assertNull(protocol(2).get("continueprobillno"));
        assertEquals(2L, Store.row("pmm_purchaseplan", 30L).getLong("protocol_id"));
    }

    @Test
    void saveRefusesPriceDateAfterProtocolAndDuplicateGoods() {
        // The last message has an empty goods list after the colon.
        assertEquals(Arrays.asList("第1行分录价格生效日期不能晚于协议失效日期。", "这些商品重复录入，请修改：Pen", "这些商品重复录入，请修改："),
                errors(run("save", 3L, 4L, 18L)));
    }

    @Test
    void saveRefusesOverlappingDraftsOfOneBatch() {
        String msg = "协议清单第1行物料M8在该有效期内已关联协议%s，不支持关联多个。";
        // Drafts 16 and 17 both list M8 in row 1 for overlapping dates, so each is refused naming
        // the other: 16's message names P17 and 17's names P16.
        assertEquals(Arrays.asList(String.format(msg, "P17"), String.format(msg, "P16")), errors(run("save", 16L, 17L)));
    }

    @Test
    void submitClearsLadderOfFixedPriceAndLinksPlan() {
        assertTrue(run("submit", 2L).isSuccess());

        DynamicObject submitted = protocol(2);
        assertEquals("B", submitted.getString("billstatus"));
        // Submit empties the ladder sub-entries of protocol 2's first list row.
        assertTrue(submitted.getDynamicObjectCollection("entryentity1").get(0).getDynamicObjectCollection("subentryentity").isEmpty());
        assertEquals(2L, protocol(1).getLong("continueprobillno"));
        assertEquals(2L, Store.row("pmm_purchaseplan", 30L).getLong("protocol_id"));
    }

    @Test
    void submitRefusesMissingOrgsEmptyListAndMissingLadder() {
        assertEquals(Arrays.asList("采购组织范围不能为空", "已开启分组织定价参数，协议清单不允许为空。", "第1行没有设置阶梯价。"),
                errors(run("submit", 5L, 6L, 7L)));
        // A refused submit leaves the bill status empty.
        assertEquals("", protocol(5).getString("billstatus"));
    }

    @Test
    void auditPutsSupplierOnSaleAndReplacesPurchasePlan() {
        assertTrue(run("audit", 8L).isSuccess());

        DynamicObject audited = protocol(8);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals("B", audited.getString("protocolstatus"));
        assertEquals("A", audited.getString("confirmstatus"));
        assertEquals("B", Store.row("bd_malsupplier", 5L).getString("mallstatus"));
        // The new supplier audit bill gets the context org 100 and contact name Li.
        DynamicObject supAudit = Store.rows("pmm_supplieraudit").get(0);
        assertEquals(100L, supAudit.getLong("org.id"));
        assertEquals("Li", supAudit.getString("linkman"));
        // Plan 31 is deleted, and the third stored plan now links protocol 8 with org 101 in its
        // entry.
        assertNull(Store.row("pmm_purchaseplan", 31L));
        DynamicObject plan = Store.rows("pmm_purchaseplan").get(2);
        assertEquals(8L, plan.getLong("protocol.id"));
        assertEquals("区域集采方案", plan.getString("name"));
        assertEquals(101L, plan.getLong("entryentity.org_id"));
    }

    @Test
    void unauditClearsStatusesUnlessPoolUsesProtocol() {
        // Only protocol 10 is refused; 9 is still unaudited in the same call.
        assertEquals(Arrays.asList("协议已被下游单据引用，不支持反审核操作"), errors(run("unaudit", 9L, 10L)));

        assertEquals("A", protocol(9).getString("billstatus"));
        // Unaudit returns 9 to status A and clears its protocol status.
        assertNull(protocol(9).get("protocolstatus"));
        assertEquals("C", protocol(10).getString("billstatus"));
    }

    @Test
    void deleteUnlinksRenewalAndDropsPlan() {
        assertTrue(run("delete", 12L).isSuccess());

        assertNull(protocol(12));
        // Deleting 12 clears the renewal link held by 11 and deletes plan 32.
        assertNull(protocol(11).get("continueprobillno"));
        assertNull(Store.row("pmm_purchaseplan", 32L));
    }

    @Test
    void effectSetsStartedProtocolEffective() {
        assertTrue(run("effect", 13L, 14L).isSuccess());

        assertEquals("B", protocol(13).getString("protocolstatus"));
        // Protocol 14 keeps its empty status while 13 becomes B.
        assertEquals("", protocol(14).getString("protocolstatus"));
    }

    @Test
    void invalidSetsExpiredProtocolInvalidAndTakesItsPoolDown() {
        assertTrue(run("invalid", 15L, 13L).isSuccess());

        assertEquals("C", protocol(15).getString("protocolstatus"));
        assertEquals("", protocol(13).getString("protocolstatus"));
        // Invalidating 15 also sets pool 41's sale status to D; 13 is left unchanged.
        assertEquals("D", Store.row("pmm_prodpool", 41L).getString("salestatus"));
    }

    @Test
    void endSetsProtocolEndedAndTakesItsPoolDown() {
        assertTrue(run("end", 10L).isSuccess());

        assertEquals("E", protocol(10).getString("protocolstatus"));
        // Ending 10 sets it to E and takes pool 40 down to sale status D.
        assertEquals("D", Store.row("pmm_prodpool", 40L).getString("salestatus"));
    }
}

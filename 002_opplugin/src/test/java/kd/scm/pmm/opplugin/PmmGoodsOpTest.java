/*
 * Drives the pmm_prodmanage goods operations save, submit, audit, unaudit, delete and download
 * through OperationServiceHelper against a Store reloaded from PmmGoods.json before each test.
 * Operations on existing goods go through run by key. Save tests build unsaved goods with goods(),
 * which borrows the supplier of stored goods 1 and uses a category reference that carries only an
 * id. Checks read back the stored goods, their material mappings and their pmm_prodpool rows, and
 * compare the ordered list of messages, so a refusal on one row must not hide the refusal on
 * another.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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

class PmmGoodsOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmGoods.json"));
    }

    private static OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "pmm_prodmanage", ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // The message order is kept, so each test also pins which row each refusal belongs to.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject goods(String barcode, long category) {
        DynamicObject goods = new DynamicObject("pmm_prodmanage");
        goods.set("barcode", barcode);
        // Copying the supplier of goods 1 gives the new goods a supplier that the fixture knows.
        goods.set("supplier", Store.row("pmm_prodmanage", 1L).get("supplier"));
        DynamicObject ref = new DynamicObject("mdr_goodsclass");
        ref.set("id", category);
        goods.set("category", ref);
        return goods;
    }

    @Test
    void saveMapsGoodsByCategoryAndGivesThemAPool() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",
                new DynamicObject[] {goods("", 7), goods("", 8)}, OperateOption.create());

        // Success keys are read in input order. The first goods, category 7, is mapped to mapping
        // 51 by category, and the second, category 8, is left with mapping status 0.
        DynamicObject mapped = Store.row("pmm_prodmanage", result.getSuccessPkIds().get(0));
        assertEquals(51L, mapped.getLong("prodmatmapping"));
        assertEquals("category", mapped.getString("prodmatmappingtype"));
        assertEquals("0", Store.row("pmm_prodmanage", result.getSuccessPkIds().get(1)).getString("prodmatmappingstatus"));
        // After both saves there must be six pool rows in total, counting any rows already in the
        // fixture.
        assertEquals(6, Store.rows("pmm_prodpool").size());
    }

    @Test
    void saveRefusesBarcodeOfOtherGoodsOrOfOpenChangeBill() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",
                new DynamicObject[] {goods("690", 7), goods("691", 7)}, OperateOption.create());

        // Barcode 690 clashes with the existing goods G1 and barcode 691 clashes with the open
        // change bill BG1, so each row fails with its own message.
        assertEquals(Arrays.asList("已存在相同条形码的商品（G1），不允许重复。", "商品条形码691与商品变更单BG1维护的条形码重复，请修改。"),
                messages(result));
    }

    @Test
    void submitMovesContentToTagAndMapsByCategory() {
        assertTrue(run("submit", 1L).isSuccess());

        DynamicObject goods = Store.row("pmm_prodmanage", 1L);
        assertEquals("B", goods.getString("status"));
        // Submit moves the content text into content_tag, empties content, and maps the goods by
        // category as save does.
        assertEquals("c1", goods.getString("content_tag"));
        assertEquals("", goods.getString("content"));
        assertEquals(51L, goods.getLong("prodmatmapping"));
    }

    @Test
    void auditMapsGoodsToMaterialAndLinksPools() {
        assertTrue(run("audit", 1L).isSuccess());

        assertEquals("C", Store.row("pmm_prodmanage", 1L).getString("status"));
        // The mapping row at index 1 must point at material 9, and pool 31 must now reference
        // goods 1.
        assertEquals(9L, Store.rows("pmm_prodmatmapping").get(1).getLong("material.id"));
        assertEquals(1L, Store.row("pmm_prodpool", 31L).getLong("goods.id"));
        // A protocol row without a pool links nothing and stops no audit, nor its unaudit.
        assertTrue(run("audit", 7L).isSuccess());
        assertTrue(run("unaudit", 7L).isSuccess());
    }

    @Test
    void unauditClearsAuditorAndUnlinksPool() {
        assertTrue(run("unaudit", 2L).isSuccess());

        DynamicObject goods = Store.row("pmm_prodmanage", 2L);
        assertEquals("A", goods.getString("status"));
        // Unaudit returns the goods to status A, clears the auditor and unlinks pool 32.
        assertNull(goods.get("auditor"));
        assertNull(Store.row("pmm_prodpool", 32L).get("goods"));
    }

    @Test
    void unauditRefusesSupplierGoodsGoodsOnProtocolOrSaleAndGoodsInListingRequest() {
        // Goods 3 to 6 each break a different rule, and one message is expected for each goods in
        // the order shown. Goods 6 is refused and keeps status C.
        OperationResult result = run("unaudit", 3L, 4L, 5L, 6L);

        assertEquals(Arrays.asList("不能反审核供应商维护的商品。", "商品已关联协议，不允许反审核。", "商品待上架/已上架，不允许反审核。",
                "商品已发起上架申请，不允许反审核，请走商品信息变更流程。"), messages(result));
        assertEquals("C", Store.row("pmm_prodmanage", 6L).getString("status"));
    }

    @Test
    void deleteRemovesGoodsAndItsPools() {
        assertTrue(run("delete", 2L).isSuccess());

        assertNull(Store.row("pmm_prodmanage", 2L));
        // Deleting the goods also deletes its pool row 32.
        assertNull(Store.row("pmm_prodpool", 32L));
        // A protocol row without a pool stops no delete.
        assertTrue(run("delete", 7L).isSuccess());
        assertNull(Store.row("pmm_prodmanage", 7L));
    }

    @Test
    void deleteRefusedForGoodsOnMallOrder() {
        OperationResult result = run("delete", 4L);

        // The summary message gives the goods number, then a line break, then the reason. Neither
        // the goods nor its pool 33 is removed.
        assertEquals("商品G4\n有关联商城订单，不允许删除", result.getMessage());
        assertNotNull(Store.row("pmm_prodmanage", 4L));
        assertNotNull(Store.row("pmm_prodpool", 33L));
    }

    @Test
    void deleteRefusedForGoodsOnAuditedListingRequestNamesItsNumber() {
        assertEquals("商品G3\n已关联上架申请单，不允许删除。", run("delete", 3L).getMessage());
        assertNotNull(Store.row("pmm_prodmanage", 3L));
    }

    @Test
    void downloadTakesOffGoodsWithoutProtocol() {
        assertTrue(run("download", 1L, 4L).isSuccess());

        // Download sets the mallstatus of goods 1 to C, while goods 4 keeps B.
        assertEquals("C", Store.row("pmm_prodmanage", 1L).getString("mallstatus"));
        assertEquals("B", Store.row("pmm_prodmanage", 4L).getString("mallstatus"));
    }
}

/*
 * Covers goods changes: infochange and createchange on pmm_prodmanage, and submit, agree and
 * disagree on pmm_prodchange_manage bills. Every test runs against PmmProdChange.json, with
 * RequestContext.create(9L, 100L) set before loading. The errors helper lists every error or
 * validation message in result order, and several tests compare those whole lists to pin both the
 * messages and their order. The agree test also reads the index returned by
 * PbdMalElasticSearchUtils.indexed to confirm the changed goods are reindexed.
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;

class PmmProdChangeOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        RequestContext.create(9L, 100L);
        Store.loadJson(getClass().getResourceAsStream("PmmProdChange.json"));
    }

    private static OperationResult run(String op, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
    }

    private static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void infoChangeLetsOnlyAuditedGoodsWithoutOpenRequestOrSpuThrough() {
        // Of goods 1 to 4 only goods 1 succeeds. The other three each get one refusal: not
        // audited, an open listing request PA1, and selection by SPU4.
        OperationResult result = run("infochange", "pmm_prodmanage", 1L, 2L, 3L, 4L);

        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("未审核的数据无需走变更，请直接修改。", "存在未完结的上架申请单:PA1，不允许发起变更。",
                "商品已被SPU【SPU4】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。"), errors(result));
    }

    @Test
    void createChangePushesAChangeBillOfTheEditedGoods() {
        DynamicObject goods = Store.row("pmm_prodmanage", 1L);
        goods.set("name", "Pen 2");
        // createchange takes the edited object and pushes a change bill with srcdata "2", prod_id
        // 1 and the new name as newvalue. The stored goods keep the name Pen.
        OperationResult result = OperationServiceHelper.executeOperate("createchange", "pmm_prodmanage",
                new DynamicObject[] {goods}, OperateOption.create());

        assertTrue(result.isSuccess());
        // Index 11 is read as the new bill, so the fixture is expected to hold eleven change bills
        // before the call.
        DynamicObject bill = Store.rows("pmm_prodchange_manage").get(11);
        assertEquals("2", bill.getString("srcdata"));
        assertEquals(1L, bill.getLong("prod_id"));
        assertEquals("Pen 2", bill.getString("entryentity.newvalue"));
        assertEquals("Pen", Store.row("pmm_prodmanage", 1L).getString("name"));
        // Running createchange again on the unedited stored goods returns the no-change message
        // for G1 as the result message.
        assertEquals("商品G1的信息没有变更。", OperationServiceHelper.executeOperate("createchange", "pmm_prodmanage",
                new DynamicObject[] {Store.row("pmm_prodmanage", 1L)}, OperateOption.create()).getMessage());
    }

    @Test
    void submitPassesAChangeOfGoodsFreeToChange() {
        assertTrue(run("submit", "pmm_prodchange_manage", 10L).isSuccess());
        assertEquals("B", Store.row("pmm_prodchange_manage", 10L).getString("billstatus"));
    }

    /** Bills 11 and 12 share goods; then two open changes, two orders, a request holding the goods twice, an SPU, a goods not listed. */
    @Test
    void submitRefusesEachBlockedChange() {
        // All seven bills fail and none succeeds. Bills 11 and 12 get the same message because
        // they share goods G2, and each of the other five hits one of the remaining blocks.
        OperationResult result = run("submit", "pmm_prodchange_manage", 11L, 12L, 14L, 15L, 16L, 17L, 18L);

        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        String twice = "不允许对商品G2的多个变更单同时进行提交操作。";
        assertEquals(Arrays.asList(twice, twice, "该商品G5存在未完结的变更单，无法发起新的信息变更。",
                "商品已关联订单，部分信息不能修改，无法提交。", "存在未完结的上下架申请，不允许提交。",
                "商品上架状态不是已上架/待上架，不允许提交。",
                "商品已被SPU【SPU4】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。"), errors(result));
    }

    /** Bill 20 changes the same goods as bill 13, in the same batch. */
    @Test
    void agreePutsTheChangeOnTheGoodsAndTakesThemOffTheirSpu() {
        // Bills 13 and 20 are agreed in one batch and both end at cfmstatus B. Goods 5 then
        // carries the new name, category Inks, thumbnail b.png and model M2, and loses its
        // spunumber. SPU 22 keeps only its goods 1 row.
        assertTrue(run("agree", "pmm_prodchange_manage", 13L, 20L).isSuccess());

        DynamicObject goods = Store.row("pmm_prodmanage", 5L);
        assertEquals("New", goods.getString("name"));
        assertEquals("Inks", goods.getString("category.name"));
        assertEquals("b.png", goods.getString("thumbnail"));
        assertEquals("", goods.getString("spunumber"));
        // The index entry for goods 5 shows the new name too, so agree has to update the search
        // index as well as the Store.
        assertEquals("New", PbdMalElasticSearchUtils.indexed("pmm_prodmanage").get(5L).getString("name"));
        assertEquals(1L, Store.row("pmm_spu", 22L).getLong("spuskumapentry.goods_id"));
        assertEquals(1, Store.row("pmm_spu", 22L).getDynamicObjectCollection("spuskumapentry").size());
        DynamicObject bill = Store.row("pmm_prodchange_manage", 13L);
        assertEquals("B", bill.getString("cfmstatus"));
        // cfm holds the context's first id, 9.
        assertEquals(9L, bill.getLong("cfm"));
        assertEquals("M2", goods.getString("model"));
        assertEquals("B", Store.row("pmm_prodchange_manage", 20L).getString("cfmstatus"));
    }

    @Test
    void disagreeMarksTheChangeRejectedWithTheOpinionAndLeavesTheGoods() {
        OperateOption option = OperateOption.create();
        // The opinion passed as an option variable is stored as cfmopinion, cfmstatus becomes C,
        // and goods 5 keeps the name Old.
        option.setVariableValue("opinion", "no");
        assertTrue(OperationServiceHelper.executeOperate("disagree", "pmm_prodchange_manage", new Object[] {13L}, option).isSuccess());

        DynamicObject bill = Store.row("pmm_prodchange_manage", 13L);
        assertEquals("C", bill.getString("cfmstatus"));
        assertEquals("no", bill.getString("cfmopinion"));
        assertEquals("Old", Store.row("pmm_prodmanage", 5L).getString("name"));
    }
}

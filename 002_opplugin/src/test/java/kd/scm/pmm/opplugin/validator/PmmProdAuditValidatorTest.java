/*
 * Drives the save, submit and resubmit operations of pmm_prodaudit on request 301 and checks the
 * refusal text. Each test edits the loaded bill or stores rival rows (pool entries, other
 * requests, protocols, an inspection log). Then errors() saves the bill, runs the operation,
 * asserts failure and joins all messages with '|'. cfmstatus is set to 'E' before every test, so
 * cases needing another status set it themselves.
 */
package kd.scm.pmm.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** The listing request's validators, through the operations that run them (data: opplugin/PmmProdAudit.json). */
class PmmProdAuditValidatorTest {

    private DynamicObject bill;

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("/kd/scm/pmm/opplugin/PmmProdAudit.json"));
        bill = Store.row("pmm_prodaudit", 301L);
        // The resubmit cases hang on this. With 'E' resubmit is refused outright, while with 'D'
        // it reaches the goods check.
        bill.set("cfmstatus", "E");
    }

    private DynamicObject entry() {
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }

    private static void store(String entity, String json) {
        // fastjson accepts the single-quoted JSON the tests write. A reference is given as an
        // object with '_entity' and 'id'.
        Store.save(Store.fromJson(entity, JSONObject.parseObject(json)));
    }

    private String errors(String op) {
        // The operation receives only the id 301, so in-memory edits to bill reach it only through
        // this save.
        Store.save(bill);
        OperationResult result = OperationServiceHelper.executeOperate(op, "pmm_prodaudit", new Object[] {301L},
                OperateOption.create());
        assertFalse(result.isSuccess());
        // Messages are joined by '|', so an expected string without '|' also proves exactly one
        // message came back.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    @Test
    void goodsEnteredTwiceAreRefused() {
        // The new row copies the first row's goods, so G1 appears twice on one request.
        bill.getDynamicObjectCollection("entryentity").addNew().set("goods", entry().get("goods"));
        assertEquals("这些商品重复录入，请修改：G1", errors("save"));
    }

    @Test
    void goodsOnceOnEachOfTwoRequestsAreNoDuplicates() {
        // Saves 301 and 302 in one batch without edits and needs the whole batch to succeed.
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_prodaudit", new Object[] {301L, 302L},
                OperateOption.create()).isSuccess());
    }

    @Test
    void barcodeOfAnotherStoredGoodsIsRefused() {
        entry().set("goods", Store.row("pmm_prodmanage", 102L));
        entry().set("barcode", "B1");
        assertEquals("商品编码：G2与已有商品G1的条形码冲突。", errors("save"));
    }

    @Test
    void goodsListedOrRequestedUnderTheProtocolAreRefused() {
        store("pmm_prodpool", "{'goods':{'_entity':'pmm_prodmanage','id':101},"
                + "'protocol':{'_entity':'pmm_protocol','id':201},'mallstatus':'B'}");
        store("ent_prodrequest", "{'cfmstatus':'A','biztype':'1','protocolid':{'_entity':'pmm_protocol','id':201},"
                + "'entryentity':[{'goods':{'_entity':'pmm_prodmanage','id':101}}]}");
        assertEquals("商品Pen已关联商城协议P1或正在上架申请中", errors("save"));
        // The same refusal is expected with cfmstatus blank instead of 'E', so clearing that
        // status does not get past this check.
        bill.set("cfmstatus", "");
        assertEquals("商品Pen已关联商城协议P1或正在上架申请中", errors("save"));
    }

    @Test
    void goodsOnAnotherProtocolInTheSamePeriodAreRefused() {
        store("pmm_prodpool", "{'goods':{'_entity':'pmm_prodmanage','id':101},'mallstatus':'B','salestatus':'A',"
                + "'protocol':{'_entity':'pmm_protocol','id':202},'entryentity':[{'orgname':{'_entity':'bos_org','id':1}}]}");
        assertEquals("商品编号G1，该生效期间已关联协议P2，不支持关联多个。", errors("save"));
        DynamicObject protocol = Store.row("pmm_protocol", 201L);
        // With protocol 201's effectdate cleared the refusal still comes, so a missing start date
        // does not skip the period check.
        protocol.set("effectdate", null);
        Store.save(protocol);
        assertEquals("商品编号G1，该生效期间已关联协议P2，不支持关联多个。", errors("save"));
    }

    @Test
    void goodsOfAPendingRequestOnAnotherProtocolOfThePeriodAreRefused() {
        // Protocol 203, for org 1, becomes the bill's protocol. PA9 is a request with billstatus
        // 'A' on protocol 202 holding goods 101.
        store("pmm_protocol", "{'id':203,'billno':'P3','protocolstatus':'B','purmode':'2','effectdate':'2024-01-01 00:00:00',"
                + "'invaliddate':'2030-01-01 00:00:00','entryentity':[{'orgname':{'_entity':'bos_org','id':1}}]}");
        bill.set("protocolid", Store.row("pmm_protocol", 203L));
        store("ent_prodrequest", "{'billno':'PA9','billstatus':'A','biztype':'1','protocolid':{'_entity':'pmm_protocol','id':202},"
                + "'entryentity':[{'goods':{'_entity':'pmm_prodmanage','id':101}}]}");
        assertEquals("商品编号G1协议有效期内存在未审批的上架申请PA9，不支持重复申请。", errors("save"));
        DynamicObject protocol = Store.row("pmm_protocol", 202L);
        protocol.set("effectdate", null);
        Store.save(protocol);
        assertEquals("商品编号G1协议有效期内存在未审批的上架申请PA9，不支持重复申请。", errors("save"));
    }

    @Test
    void goodsOfAPendingRequestOnAnAreaOfAnotherProtocolAreRefused() {
        DynamicObject protocol = Store.row("pmm_protocol", 202L);
        // With differentarea set, the rival request names area row 2021 of protocol 202 in its
        // protocolentry.
        protocol.set("differentarea", true);
        Store.save(protocol);
        store("ent_prodrequest", "{'billno':'PA9','billstatus':'A','biztype':'1','protocolid':{'_entity':'pmm_protocol','id':202},"
                + "'entryentity':[{'goods':{'_entity':'pmm_prodmanage','id':101},"
                + "'protocolentry':{'_entity':'pmm_protocolentry','id':2021}}]}");
        assertEquals("商品编号G1协议有效期内存在未审批的上架申请PA9，不支持重复申请。", errors("save"));
        // protocol is the same object saved above, so this save keeps differentarea true too.
        protocol.set("effectdate", null);
        Store.save(protocol);
        assertEquals("商品编号G1协议有效期内存在未审批的上架申请PA9，不支持重复申请。", errors("save"));
    }

    @Test
    void aBlankRowUnderAnAreaProtocolIsPassedOver() {
        DynamicObject protocol = Store.row("pmm_protocol", 202L);
        protocol.set("differentarea", true);
        Store.save(protocol);
        bill.set("protocolid", protocol);
        entry().set("protocolentry", Store.row("pmm_protocolentry", 2021L));
        // The added row has no goods or area, and save must still succeed, so such a row is passed
        // over.
        bill.getDynamicObjectCollection("entryentity").addNew();
        // Needed here because this test calls executeOperate itself instead of going through
        // errors().
        Store.save(bill);
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_prodaudit", new Object[] {301L},
                OperateOption.create()).isSuccess());
    }

    @Test
    void submitIsRefusedOnAnEndedProtocol() {
        DynamicObject protocol = Store.row("pmm_protocol", 201L);
        protocol.set("protocolstatus", "D");
        Store.save(protocol);
        assertEquals("协议已失效/终止，上架申请单不能提交。", errors("submit"));
    }

    @Test
    void submitIsRefusedWhenTheInspectionLogIsClosed() {
        store("pmm_goodsrulelog", "{'id':501,'dealstatus':'B'}");
        entry().set("srcbilltype", "pmm_goodsrulelog");
        entry().set("srcbillid", "501");
        assertEquals("商品G1关联的商品巡检日志已处理或者已作废。", errors("submit"));
    }

    @Test
    void resubmitNeedsARejectedBill() {
        // Nothing is changed, so cfmstatus is still 'E' from load(), and that alone makes resubmit
        // refuse.
        assertEquals("仅支持选择一条需重新修改的申请单重新提交申请。", errors("resubmit"));
    }

    @Test
    void resubmitIsRefusedWhenGoodsAreListedUnderTheProtocol() {
        // 'D' gets resubmit past the status check, so the pool row for goods 101 under protocol
        // 201 is what refuses it.
        bill.set("cfmstatus", "D");
        store("pmm_prodpool", "{'goods':{'_entity':'pmm_prodmanage','id':101},"
                + "'protocol':{'_entity':'pmm_protocol','id':201},'mallstatus':'B'}");
        assertEquals("部分商品已关联协议并上架，无法快速申请。", errors("resubmit"));
    }
}

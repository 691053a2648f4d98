/*
 * Runs the pmm_prodaudit import with the "override" option and checks the goods it creates in
 * pmm_prodmanage. bill builds one bill JSON with supplier S1 and protocol 201 around the given
 * entry strings, and importBill imports a single bill PA1. The goods helper finds created goods by
 * the name Clip, which every entry built from GOODS uses. RequestContext.create(7L, 10L) runs
 * before each test.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmProdAuditImportTest {

    /**
     * One entry for new goods G9 named Clip, with tax price 12 in class C1. Tests pass it twice or
     * swap its number to build duplicates.
     */
    private static final String GOODS = "{'goods':{'_entity':'pmm_prodmanage','number':'G9','name':'Clip'},'taxprice':12,"
            + "'class':{'_entity':'mdr_goodsclass','number':'C1'}}";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdAudit.json"));
        RequestContext.create(7L, 10L);
    }

    private static ImportLogger importBill(String... entries) {
        return Imports.run("pmm_prodaudit", "override", JSON.parseArray("[" + bill("PA1", entries) + "]"));
    }

    private static String bill(String billno, String... entries) {
        return "{'billno':'" + billno + "','biztype':'1','origin':'2',"
                + "'supplier':{'_entity':'bd_supplier','number':'S1'},"
                + "'protocolid':{'_entity':'pmm_protocol','id':201,'billno':'P1'},"
                + "'entryentity':[" + String.join(",", entries) + "]}";
    }

    private static List<DynamicObject> goods() {
        return Store.rows("pmm_prodmanage").stream().filter(g -> "Clip".equals(g.getString("name")))
                .collect(Collectors.toList());
    }

    @Test
    void overrideCreatesTheNewGoodsAndSavesTheBillOnThem() {
        // The created goods is expected with status A, category 401 and tax price 12. The stored
        // bill 301 points its entry at that goods and carries cfmstatus E.
        ImportLogger logger = importBill(GOODS);

        assertEquals(0, logger.getFailed());
        DynamicObject goods = goods().get(0);
        assertEquals("A", goods.getString("status"));
        assertEquals(401L, goods.getLong("category"));
        assertEquals(0, goods.getBigDecimal("taxprice").compareTo(new java.math.BigDecimal(12)));
        DynamicObject bill = Store.row("pmm_prodaudit", 301L);
        assertEquals(goods.getPkValue(), bill.get("entryentity.goods_id"));
        assertEquals("E", bill.getString("cfmstatus"));
    }

    @Test
    void goodsCreatedAreDeletedWhenTheBillIsRefused() {
        // Two entries with number G9 refuse the bill, and the goods made for it are deleted again,
        // so no Clip goods remains.
        ImportLogger logger = importBill(GOODS, GOODS);

        assertEquals(Collections.singletonList("1: 这些商品重复录入，请修改：G9"), logger.getMessages());
        assertTrue(goods().isEmpty());
    }

    @Test
    void goodsOfALaterRefusedBillAreDeletedAndThoseOfTheSavedBillKept() {
        // PA3 already exists in the Store before the import. The second bill in the batch carries
        // PA3's number with two G8 entries, which makes it fail.
        Store.save(Store.fromJson("pmm_prodaudit", JSONObject.parseObject("{'billno':'PA3','billstatus':'A','biztype':'1',"
                + "'supplier':{'_entity':'bd_supplier','id':1},'protocolid':{'_entity':'pmm_protocol','id':201}}")));
        String other = GOODS.replace("G9", "G8");
        Imports.run("pmm_prodaudit", "override", JSON.parseArray("[" + bill("PA1", GOODS) + "," + bill("PA3", other, other) + "]"));

        // Only G9 from the saved PA1 remains; the G8 goods made for the refused PA3 are deleted.
        assertEquals(Collections.singletonList("G9"), goods().stream().map(g -> g.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void temporaryGoodsOfTheSameNumberStopTheImport() {
        // A temporary ent_prodmanage goods with the same number G9 and status A stops the import,
        // and no Clip goods is kept.
        Store.save(Store.fromJson("ent_prodmanage", JSONObject.parseObject("{'number':'G9','status':'A'}")));
        ImportLogger logger = importBill(GOODS);

        assertEquals("1: 引入失败：商品：G9 已存在暂存状态的商品", logger.getMessages().get(0));
        assertTrue(goods().isEmpty());
    }
}

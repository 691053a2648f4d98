/*
 * Exercises pmm_prodmatmapping save and delete and checks how each goods row in pmm_prodmanage
 * ends up linked to a mapping. The Store is reloaded from PmmProMatMapping.json before each test.
 * assertMapped checks three fields together: prodmatmappingstatus must be "1" whenever a mapping
 * id is set and "0" when the id is 0. An unmapped goods is therefore checked as (0, "", "0").
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmProMatMappingOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProMatMapping.json"));
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_prodmatmapping", ids);
    }

    private static void assertMapped(long goodsId, long mappingId, String type) {
        DynamicObject goods = Store.row("pmm_prodmanage", goodsId);
        assertEquals(mappingId, goods.getLong("prodmatmapping"));
        assertEquals(type, goods.getString("prodmatmappingtype"));
        assertEquals(mappingId == 0 ? "0" : "1", goods.getString("prodmatmappingstatus"));
    }

    @Test
    void saveMapsGoodsByOwnMappingOrCategoryAndSyncsEcGoods() {
        // One save covers three cases. Mapping 101 maps goods 1 as type prod and also sets its
        // materiel to 21; 102 reaches goods 2 through its category; and 104 maps goods 5, whose
        // source becomes "2" and whose id is written back as the mapping's goods_id.
        assertTrue(run("save", 101L, 102L, 104L).isSuccess());

        assertMapped(1L, 101L, "prod");
        assertEquals(21L, Store.row("pmm_prodmanage", 1L).getLong("materiel"));
        assertMapped(2L, 102L, "category");
        assertMapped(5L, 104L, "prod");
        assertEquals(5L, Store.row("pmm_prodmatmapping", 104L).getLong("goods_id"));
        assertEquals("2", Store.row("pmm_prodmanage", 5L).getString("source"));
    }

    @Test
    void saveRefusesGoodsOfAnotherPlatformAndEcGoodsNotOnShelf() {
        // The errors come back in this order, with Lamp's shelf status ahead of Ink's platform,
        // and goods 2 is left with a null prodmatmapping.
        OperationResult result = run("save", 106L, 107L);

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("商品Lamp企业状态不是已上架，无法保存。", "商品Ink不属于京东商品，请修改。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        assertNull(Store.row("pmm_prodmanage", 2L).get("prodmatmapping"));
    }

    @Test
    void saveOfGoodsMappingMovedToCategoryUnmapsTheGoods() {
        // Saving the loaded DynamicObject instead of ids sends the edited goods_id through the
        // save, so goods 3 then points at mapping 101 with type prod.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(101L, "pmm_prodmatmapping");
        mapping.set("goods_id", 3L);
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_prodmatmapping", new DynamicObject[] {mapping}, OperateOption.create()).isSuccess());
        assertMapped(3L, 101L, "prod");

        mapping = BusinessDataServiceHelper.loadSingle(101L, "pmm_prodmatmapping");
        // Clearing goods and setting category 10 turns mapping 101 into a category mapping. Goods
        // 3 is then expected to be fully unmapped rather than left on 101.
        mapping.set("goods", null);
        mapping.set("category_id", 10L);
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_prodmatmapping", new DynamicObject[] {mapping}, OperateOption.create()).isSuccess());

        assertMapped(3L, 0L, "");
    }

    @Test
    void deleteOfGoodsMappingFallsBackToCategoryMapping() {
        // Mapping 108 is stored directly as a second category mapping for class 10 on platform 2.
        // After 101 is deleted, goods 1 is expected to fall back to 102, not 108.
        Store.save(Store.fromJson("pmm_prodmatmapping", JSONObject.parseObject("{'id':108,'category':{'_entity':'mdr_goodsclass','id':10},'platform':'2'}")));
        // The result of this save is not checked; it only sets up the links that the delete has to
        // undo.
        run("save", 101L, 102L);

        assertTrue(run("delete", 101L).isSuccess());

        assertNull(Store.row("pmm_prodmatmapping", 101L));
        assertMapped(1L, 102L, "category");
    }
}

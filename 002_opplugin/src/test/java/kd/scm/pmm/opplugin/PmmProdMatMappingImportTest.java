/*
 * Drives the mapping import through Imports.run with rows written as single-quoted JSON, then
 * checks the import log and the stored rows. Each test starts from the PmmProMatMapping.json
 * fixture. Each message is prefixed with the 1-based number of its row. The order of the messages
 * shows the one-kind-per-row check first, then the category duplicate and material group checks,
 * with goods that are already mapped reported last.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmProdMatMappingImportTest {

    /**
     * Template for a goods reference; the %s takes the goods number, as in G2.
     */
    private static final String G = "{'_entity':'pmm_prodmanage','number':'%s'}";
    private static final String C1 = "{'_entity':'mdr_goodsclass','number':'C1'}";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProMatMapping.json"));
    }

    /**
     * Joins the rows with commas inside brackets, so three row strings become one JSON array of
     * three objects; fastjson accepts the single quotes.
     */
    private static ImportLogger importRows(String... rows) {
        return Imports.run("pmm_prodmatmapping", "new", JSON.parseArray("[" + String.join(",", rows) + "]"));
    }

    @Test
    void importedGoodsMappingIsSavedAndMapsTheGoods() {
        ImportLogger logger = importRows("{'goods':" + String.format(G, "G2")
                + ",'material':{'_entity':'bd_material','id':21},'platform':'1'}");

        assertEquals(0, logger.getFailed());
        DynamicObject goods = Store.row("pmm_prodmanage", 2L);
        assertEquals("prod", goods.getString("prodmatmappingtype"));
        // The goods points at its mapping through prodmatmapping, and that mapping points back at
        // goods 2.
        assertEquals(2L, Store.row("pmm_prodmatmapping", goods.getLong("prodmatmapping")).getLong("goods_id"));
    }

    @Test
    void refusesTwoKindsInOneRowRepeatedCategoryAndMappedGoods() {
        ImportLogger logger = importRows("{'goods':" + String.format(G, "G2") + ",'category':" + C1 + "}",
                "{'goods':" + String.format(G, "G1") + ",'platform':'1'}", "{'category':" + C1 + "}", "{'category':" + C1 + "}");

        // Rows 3 and 4 both carry C1, so both are refused, not just the second.
        String repeated = "引入失败：商品分类.分类编码[C1]存在多条数据重复关联，请调整一个商品分类只能关联一个物料。";
        assertEquals(Arrays.asList("1: 引入失败：只能填写“商品”，“商品分类”，“采购类型”中的一个，请重新填写。", "3: " + repeated,
                "4: " + repeated, "2: 引入失败：商品.商品编码[G1]已存在对应表。"), logger.getMessages());
        // All four rows fail, and the mapping table holds five rows after the run.
        assertEquals(5, Store.rows("pmm_prodmatmapping").size());
    }

    @Test
    void refusesGoodsWhoseMaterialIsOutsideTheGroupMappedToItsCategory() {
        String m9 = ",'material':{'_entity':'bd_material','number':'M9'}";
        ImportLogger logger = importRows("{'goods':" + String.format(G, "G3") + m9 + ",'platform':'1'}",
                "{'ecgoods':{'_entity':'pbd_mallgoods','number':'E7'}" + m9 + ",'platform':'2'}",
                "{'category':{'_entity':'mdr_goodsclass','number':'C2'}" + m9 + "}");

        // The mall goods E7 is reported under the goods label, and the category row's message
        // comes first in the list.
        assertEquals(Arrays.asList("3: 商品分类.分类编码[C2]已映射物料分类，ERP物料不属于对应分类，请修改。",
                "1: 商品.商品编码[G3]所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。",
                "2: 商品.商品编码[E7]所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。"), logger.getMessages());
    }
}

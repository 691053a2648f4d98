/*
 * Tests pmm_categorymatmapping rows that link a goods category to a material group. Save fills the
 * category's standard and refuses a category that is already mapped. The batchcreate operation of
 * pmm_batchcategorymapping adds mappings in bulk, and an import checks each row's category,
 * standard and group. Rows come from PmmCategoryMatMapping.json, reloaded before each test, and
 * mappings renders every stored mapping as category id, dash, group id so a whole list compares in
 * one assertion.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmCategoryMatMappingTest {

    private static final String ENTITY = "pmm_categorymatmapping";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCategoryMatMapping.json"));
    }

    private static List<String> mappings() {
        return Store.rows(ENTITY).stream().map(r -> r.getLong("goodscategory") + "-" + r.getLong("materialgroup"))
                .collect(Collectors.toList());
    }

    /**
     * Builds one import row as single-quoted JSON for fastjson to parse. The category and group
     * name their entity with _entity, and they and the standard are all given by number.
     */
    private static String row(String category, String standard, String group) {
        return String.format("{'goodscategory':{'_entity':'mdr_goodsclass','number':'%s'},'standard':{'number':'%s'},"
                + "'materialgroup':{'_entity':'bd_materialgroup','number':'%s'}}", category, standard, group);
    }

    @Test
    void saveTakesTheStandardOfTheCategory() {
        assertTrue(OperationServiceHelper.executeOperate("save", ENTITY, new Object[] {42L}).isSuccess());

        // Mapping 42 had no standard set by the test, yet it is saved with the standard id 801.
        assertEquals(801L, Store.row(ENTITY, 42L).getLong("standard"));
    }

    @Test
    void saveRefusesCategoryMappedAlready() {
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new Object[] {41L});

        assertEquals(Collections.singletonList("商品分类[分类编码:P1.B,分类名称:Ink]已关联物料分类，无法关联其他物料分类。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
    }

    @Test
    void batchCreateMapsEnabledUnmappedThirdLevelChildren() {
        assertTrue(OperationServiceHelper.executeOperate("batchcreate", "pmm_batchcategorymapping", new Object[] {60L}).isSuccess());

        // The list is compared whole, so it also fixes the order in which the store returns the
        // mappings.
        assertEquals(Arrays.asList("32-50", "32-51", "34-50", "31-51"), mappings());
    }

    @Test
    void importSavesValidRowAndRefusesTheOthers() {
        // Besides the valid first row, there is a row naming only a category, one whose category
        // is not third level, one whose category lies outside the standard, one whose group is
        // disabled or absent, and one whose standard is disabled or absent.
        List<String> messages = Imports.run(ENTITY, "new", JSON.parseArray("[" + String.join(",", row("P1.A", "00000801", "MG1"),
                "{'goodscategory':{'number':'P1.A'}}", row("P1", "00000801", "MG1"), row("P9", "00000801", "MG1"),
                row("P2.A", "00000801", "MG2"), row("P1.C", "S9", "MG1")) + "]")).getMessages();

        // Messages are sorted before comparing, so the order of reporting does not matter. Each
        // message starts with its row number, and row 1 has none because it was saved.
        assertEquals(Arrays.asList("2: 请填写“商品分类标准”。请填写“物料分类”。", "3: 引入失败：商品分类.分类编码[P1]非三级分类，请改为三级分类再引入。",
                "4: 引入失败：商品分类.分类编码[P9]在商品分类标准.分类标准编码[00000801]下不存在。",
                "5: 引入失败：物料分类.编码[MG2]在标准分类下已禁用或不存在，请调整。",
                "6: 引入失败：商品分类标准.分类标准编码[S9]已禁用或不存在，不能引入。"), messages.stream().sorted().collect(Collectors.toList()));
        // The imported row is the fourth one the store returns, and its standard number 00000801
        // was stored as the id 801.
        DynamicObject saved = Store.rows(ENTITY).get(3);
        assertEquals("31-50", mappings().get(3));
        assertEquals(801L, saved.getLong("standard"));
    }
}

/*
 * Imports pmm_prodattribute, pmm_prodattributevalue and pmm_prodattributegroup rows through
 * Imports.run and checks what the import fills in or refuses. Each test reloads
 * PmmProdAttribute.json and calls RequestContext.create(1L, 10L), so rows without a createorg
 * receive org 10. The row helper finds a stored row by number and returns null when none matches.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmProdAttributeImportTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmProdAttribute.json"));
        RequestContext.create(1L, 10L);
    }

    private static DynamicObject row(String entity, String number) {
        return Store.rows(entity).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void copiesClassNameAndRefusesClassAlreadyInGoodsClass() {
        // ref closes the prodattributename object and adds group G1. Each row string is built by
        // formatting a class number into it, so both rows share group G1.
        String ref = "{'_entity':'pmm_prodattributeclass','number':'%s'},'group':{'_entity':'mdr_goodsclass','number':'G1'}}";
        ImportLogger logger = Imports.run("pmm_prodattribute", "new", JSON.parseArray(
                "[{'number':'A1','prodattributename':" + String.format(ref, "C1")
                        + ",{'number':'A2','prodattributename':" + String.format(ref, "C2") + "]"));

        // A1 takes its name from class C1 and the current org 10. A2, whose class is already used
        // under G1, is refused and adds no row, leaving three pmm_prodattribute rows in the Store.
        assertEquals("颜色", row("pmm_prodattribute", "A1").getString("name"));
        assertEquals(10L, row("pmm_prodattribute", "A1").getLong("createorg_id"));
        assertEquals(3, Store.rows("pmm_prodattribute").size());
        assertEquals(Collections.singletonList("2: 同一商品分类下属性名称存在重复。"), logger.getMessages());
    }

    @Test
    void importsRowWithUnknownClassOrNoGroupWithoutDuplicateCheck() {
        // C9 matches no class and A4 has no group, so neither row goes through the duplicate
        // check. No message is logged, and A4 still copies its name from C2.
        ImportLogger logger = Imports.run("pmm_prodattribute", "new", JSON.parseArray(
                "[{'number':'A3','prodattributename':{'_entity':'pmm_prodattributeclass','number':'C9'},'group':{'_entity':'mdr_goodsclass','number':'G1'}},"
                        + "{'number':'A4','prodattributename':{'_entity':'pmm_prodattributeclass','number':'C2'}}]"));

        assertEquals(Collections.emptyList(), logger.getMessages());
        assertEquals("尺码", row("pmm_prodattribute", "A4").getString("name"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"pmm_prodattributevalue", "pmm_prodattributegroup"})
    void fillsCurrentOrgOfNewRows(String entity) {
        // V1 has no createorg and receives the context org 10, while V2 keeps its explicit org 11;
        // both entity types are expected to behave the same.
        Imports.run(entity, "new", JSON.parseArray("[{'number':'V1'},{'number':'V2','createorg':{'id':11}}]"));

        assertEquals(10L, row(entity, "V1").getLong("createorg_id"));
        assertEquals(11L, row(entity, "V2").getLong("createorg_id"));
    }
}

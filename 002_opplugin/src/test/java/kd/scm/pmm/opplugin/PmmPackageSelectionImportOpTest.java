/*
 * Checks the package-selection import run through Imports.run with a "new" import. Each test
 * clears the Store, loads PackageSelection.json as base data, imports JSON rows, and then reads
 * back the ImportLogger and the stored pmm_packageselection rows. Logger messages start with the
 * one-based position of the refused row, so a single-row import reports "1: ".
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmPackageSelectionImportOpTest {

    @Test
    void importsPackagesWithTheirGoodsAndRefusesInvalidOnes() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PackageSelection.json"));
        List<Object> rows;
        try (Scanner in = new Scanner(getClass().getResourceAsStream("PmmPackageSelectionImportRows.json"), "UTF-8")) {
            // The \\A delimiter makes next() return the whole stream as one token, so the file is
            // parsed as a single JSON array.
            rows = JSON.parseArray(in.useDelimiter("\\A").next());
        }

        ImportLogger logger = Imports.run("pmm_packageselection", "new", rows);

        assertEquals(Arrays.asList("2: 一个采购套餐只能有一个主商品，请检查后引入。", "3: 请填写“套餐名称”。"), logger.getMessages());
        assertEquals(2, logger.getFailed());
        // Only package P5 is checked field by field; the count of 2 further down covers every
        // pmm_packageselection row in the Store, not just the imported ones.
        DynamicObject imported = Store.rows("pmm_packageselection").stream()
                .filter(p -> "P5".equals(p.getString("number"))).findFirst().get();
        List<String> entries = imported.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getLong("goods.id") + "/" + e.getInt("qty") + "/" + e.getString("goodssupplier"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("1/2/Acme", "3/1/京东"), entries);
        assertEquals("Office", imported.getString("name"));
        assertEquals(2, Store.rows("pmm_packageselection").size());
    }

    @Test
    void repeatedGoodsAreNamedInTheMessage() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PackageSelection.json"));
        // The same goods entry goes into one package twice. This triggers the duplicate-goods
        // message, which names the goods by number and name.
        String g1 = "{'goods':{'number':'G1'},'source':'pmm_prodmanage'}";

        ImportLogger logger = Imports.run("pmm_packageselection", "new", JSON.parseArray(
                "[{'number':'P8','name':{'zh_CN':'Pens'},'createorg':{'number':'ORG1'},'entryentity':[" + g1 + "," + g1 + "]}]"));

        assertEquals(Arrays.asList("1: 套餐P8包含重复商品：G1  Pen，请重新选择。"), logger.getMessages());
    }
}

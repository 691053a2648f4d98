/*
 * Imports the address rows of PmmAddressImportRows.json into pmm_address through the Imports stub,
 * then checks which rows were stored and what the import logger recorded. The request context is
 * created with 1 and 10 before each test, and 10 is the createorg_id that row A1 ends up with,
 * since it gives no org.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.stub.Imports;
import kd.bos.stub.Store;

class PmmAddressImportOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmAddressImport.json"));
        RequestContext.create(1L, 10L);
    }

    private static DynamicObject address(String number) {
        return Store.rows("pmm_address").stream().filter(a -> number.equals(a.getString("number")))
                .findFirst().orElse(null);
    }

    @Test
    void fillsTheCurrentOrgWhereNoneIsGivenAndSavesTheRowsTheSaveAccepts() {
        List<Object> rows;
        try (Scanner in = new Scanner(getClass().getResourceAsStream("PmmAddressImportRows.json"), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole resource as one string, which
            // fastjson parses into a list of rows.
            rows = JSON.parseArray(in.useDelimiter("\\A").next());
        }

        ImportLogger logger = Imports.run("pmm_address", "new", rows);

        assertEquals(10L, address("A1").getLong("createorg_id"));
        assertEquals("Guangdong_Shenzhen_Nanshan_Road 1", address("A1").getString("wholeaddress"));
        assertEquals(11L, address("A2").getLong("createorg_id"));
        // A3 is not stored, and the logger counts one failure whose message carries the row number
        // 3 ahead of the incomplete province-city-district text.
        assertNull(address("A3"));
        assertEquals(1, logger.getFailed());
        assertEquals(Collections.singletonList("3: '省市区'请填写完整。"), logger.getMessages());
    }
}

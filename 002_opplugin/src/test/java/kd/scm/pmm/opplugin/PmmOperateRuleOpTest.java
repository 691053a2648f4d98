/*
 * Tests how saving and deleting pmm_operaterule rows rewrite the entries of pbd_extension row
 * 1918933224306889728, against a Store reloaded from PmmOperateRule.json. extensions reads that
 * row's entries in entry order, so both the content and the position of each rule are checked.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmOperateRuleOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmOperateRule.json"));
    }

    /** key=impl/valid of each row of the SPI extension configuration. */
    private static List<String> extensions() {
        return Store.row("pbd_extension", 1918933224306889728L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("key") + "=" + r.getString("impl") + "/" + r.getString("valid"))
                .collect(Collectors.toList());
    }

    @Test
    void saveUpdatesChangedRulesAndAddsNewOnes() {
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_operaterule", new Object[] {1L, 2L}).isSuccess());

        // Saving rules 1 and 2 updates R1 to new.One, adds R2, and keeps R3 as it was.
        assertEquals(Arrays.asList("R1=new.One/1", "R2=p.Two/1", "R3=p.Three/1"), extensions());
    }

    @Test
    void deleteRemovesTheRuleFromTheConfiguration() {
        assertTrue(OperationServiceHelper.executeOperate("delete", "pmm_operaterule", new Object[] {3L}).isSuccess());

        // Deleting rule 3 removes its entry and its row, and leaves R1 at old.One.
        assertEquals(Collections.singletonList("R1=old.One/1"), extensions());
        assertNull(Store.row("pmm_operaterule", 3L));
    }
}

/*
 * Runs save, disable and enable on scenario schemes from ScenarioScheme.json, with user 7 in the
 * request context. Save counts goods per tag and drops tags with no goods, but first it raises a
 * warning. Setting ignorewarn to "true" lets the save go ahead; without it the scheme row stays as
 * loaded. Disable and enable also set the flag on floor 31 but not on floor 32.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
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

class ScenarioSchemeOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("ScenarioScheme.json"));
        RequestContext.create(7L, 1L);
    }

    /**
     * Each call passes its own OperateOption, so each test decides how warnings are handled.
     */
    private static OperationResult run(String op, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_scenarioscheme", ids, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject scheme(long id) {
        return Store.row("pmm_scenarioscheme", id);
    }

    @Test
    void saveCountsGoodsPerTagAndDropsTagsWithoutGoods() {
        OperateOption option = OperateOption.create();
        // Without this flag the warning about Lamp stops the save, as the next test shows.
        option.setVariableValue("ignorewarn", "true");
        // Only scheme 1 appears in the success list.
        assertEquals(Arrays.asList(1L), run("save", option, 1L).getSuccessPkIds());

        DynamicObject saved = scheme(1L);
        assertEquals(2, saved.getInt("malgoodscount"));
        // The four entry rows drop to two, and only the Desk tag remains, counted at two goods.
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, saved.getDynamicObjectCollection("tag_entryentity").size());
        assertEquals("Desk", saved.getString("tag_entryentity.tag.name"));
        assertEquals(2, saved.getInt("tag_entryentity.goodscount"));
    }

    @Test
    void saveWarnsOfTagsWithoutGoods() {
        OperationResult result = run("save", OperateOption.create(), 1L);

        assertEquals(Collections.singletonList("标签Lamp  没有维护商品，将忽略该标签，"), messages(result));
        // All four rows remain, so a save stopped by the warning writes nothing.
        assertEquals(4, scheme(1L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void saveRefusesASchemeWithoutGoods() {
        assertEquals(Collections.singletonList("请先录入商品编码。"), messages(run("save", OperateOption.create(), 2L)));
    }

    @Test
    void disableStampsTheUserAndEnableClearsIt_bothReachTheFloors() {
        assertEquals(Arrays.asList(1L), run("disable", OperateOption.create(), 1L).getSuccessPkIds());

        assertEquals("0", scheme(1L).getString("enable"));
        // The disabling user is stamped on the scheme and read back by name.
        assertEquals("Ann", scheme(1L).getString("disableuser.name"));
        assertEquals("0", Store.row("pmm_floor", 31L).getString("enable"));
        // Floor 32 keeps "1", so only floor 31 follows the scheme.
        assertEquals("1", Store.row("pmm_floor", 32L).getString("enable"));

        run("enable", OperateOption.create(), 1L);
        assertEquals("1", scheme(1L).getString("enable"));
        // Enable clears both the disabling user and the disable time.
        assertNull(scheme(1L).get("disableuser"));
        assertNull(scheme(1L).get("disabletime"));
        assertEquals("1", Store.row("pmm_floor", 31L).getString("enable"));
    }
}

/*
 * Tests the enable operation on pmm_compconfig channels, which each test builds with the channel
 * helper instead of loading JSON. It checks that enabling a channel switches off the one enabled
 * before, that only one channel can be picked, and that enabling is refused once ten channels are
 * enabled.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCompConfigOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Saves a row holding only an id and an enable flag, "1" for on and "0" for off.
     */
    private static void channel(long id, String enable) {
        DynamicObject row = new DynamicObject("pmm_compconfig");
        row.set("id", id);
        row.set("enable", enable);
        Store.save(row);
    }

    private static OperationResult enable(Object... ids) {
        return OperationServiceHelper.executeOperate("enable", "pmm_compconfig", ids);
    }

    private static String enabled(long id) {
        return Store.row("pmm_compconfig", id).getString("enable");
    }

    @Test
    void enablingAChannelSwitchesOffTheEnabledOne() {
        channel(1L, "1");
        channel(2L, "0");

        // Only channel 2 is reported as a success, so channel 1 being switched off shows only in
        // the store.
        assertEquals(Arrays.asList(2L), enable(2L).getSuccessPkIds());
        assertEquals("0", enabled(1L));
        assertEquals("1", enabled(2L));
    }

    @Test
    void onlyOneChannelIsEnabledAtATime() {
        channel(1L, "0");
        channel(2L, "0");

        // Picking two channels fails with a result-level message, and channel 1 stays off.
        OperationResult result = enable(1L, 2L);
        assertFalse(result.isSuccess());
        assertEquals("请选择一条数据", result.getMessage());
        assertEquals("0", enabled(1L));
    }

    @Test
    void noMoreThanTenChannelsAreEnabled() {
        for (long id = 1; id <= 11; id++) {
            // Ids 1 to 10 start enabled and id 11 starts disabled, so enabling 11 would make
            // eleven.
            channel(id, id <= 10 ? "1" : "0");
        }

        OperationResult result = enable(11L);
        assertEquals("最多只能启用10个频道。", result.getMessage());
        assertEquals("0", enabled(11L));
        // Channel 1 staying on shows that the refused enable switched nothing off.
        assertEquals("1", enabled(1L));
    }
}

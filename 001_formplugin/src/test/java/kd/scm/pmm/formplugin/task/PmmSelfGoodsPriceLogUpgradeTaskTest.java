/*
 * Runs PmmSelfGoodsPriceLogUpgradeTask directly, without a list, over its JSON fixture. It checks
 * that each goods pool of a sold protocol gets exactly one pmm_newpricelog row pointing back to
 * its protocol bill.
 */
package kd.scm.pmm.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

class PmmSelfGoodsPriceLogUpgradeTaskTest {

    @Test
    void soldProtocolPoolsGetOnePriceLogEach() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmSelfGoodsPriceLogUpgradeTask.json"));

        // The schedule runs the task twice: the second run finds the log and adds none.
        new PmmSelfGoodsPriceLogUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        new PmmSelfGoodsPriceLogUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        // Only pool 101 qualifies in the fixture. Its single log names pmm_protocol bill XY5 as
        // its source.
        List<DynamicObject> logs = Store.rows("pmm_newpricelog");
        assertEquals(1, logs.size());
        assertEquals(101L, logs.get(0).getLong("goodspool_id"));
        assertEquals("pmm_protocol", logs.get(0).getString("srcentitybilltype"));
        assertEquals("XY5", logs.get(0).getString("srcbillno"));
    }
}

/*
 * Clicks selfupgrade on the pmm_operaterule list over the upgrade task's own fixture. It expects a
 * progress form captioned as a data upgrade, a price log for goods pool 101 and a success message.
 * That price log matches what the task test asserts.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmOperateruleListTest {

    @Test
    void selfUpgradeRunsThePriceLogUpgradeAndTellsItsSuccess() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("/kd/scm/pmm/formplugin/task/PmmSelfGoodsPriceLogUpgradeTask.json"));
        ListView view = ListView.open("pmm_operaterule", "number");

        // The click passes no operation key, only the item key.
        view.itemClick("selfupgrade", null);

        assertEquals("数据升级中", view.getShownForms().get(0).getCaption());
        assertEquals(101L, Store.rows("pmm_newpricelog").get(0).getLong("goodspool_id"));
        assertEquals(Collections.singletonList("升级成功。"), view.getMessages("success"));
    }
}

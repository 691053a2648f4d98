/*
 * Deletes two surcharge schemes and checks that the one named in a goods record's surchargeid list
 * is refused while the other is deleted. The setup builds the rows directly: schemes 50 and 51
 * with numbers S50 and S51, and one goods whose comma-separated list holds 49 and 51.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmSurChargeDeleteOpTest {

    @BeforeEach
    void load() {
        Store.clear();
        // Both bounds are inclusive, so two schemes are saved.
        for (long id = 50; id <= 51; id++) {
            DynamicObject scheme = new DynamicObject("pmm_surcharge");
            scheme.set("id", id);
            scheme.set("number", "S" + id);
            Store.save(scheme);
        }
        DynamicObject goods = new DynamicObject("pmm_prodmanage");
        // No scheme has id 49; only 51 matches a saved one.
        goods.set("surchargeid", "49,51");
        Store.save(goods);
    }

    @Test
    void deleteRemovesUnusedSchemeAndKeepsOneUsedByGoods() {
        OperationResult result = OperationServiceHelper.executeOperate("delete", "pmm_surcharge", new Object[] {50L, 51L});

        // The result is a failure because of 51, even though 50 was deleted.
        assertFalse(result.isSuccess());
        assertEquals("方案S51在商品上存在引用，不能删除", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(Store.row("pmm_surcharge", 50L));
        assertNotNull(Store.row("pmm_surcharge", 51L));
    }
}

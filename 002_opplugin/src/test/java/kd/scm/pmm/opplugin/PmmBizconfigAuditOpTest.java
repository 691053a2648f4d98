/*
 * Checks audit and enable on pmm_bizconfig rows from PmmBizconfig.json. Each operation takes one
 * configuration at a time, and once configuration 3 is enabled, auditing another configuration is
 * refused.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmBizconfigAuditOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmBizconfig.json"));
    }

    private static OperationResult run(String op, Object... ids) {
        // The ids pass straight through, so run("audit", 1L, 2L) selects two rows.
        return OperationServiceHelper.executeOperate(op, "pmm_bizconfig", ids);
    }

    @Test
    void auditAndEnableOneConfiguration() {
        assertTrue(run("audit", 1L).isSuccess());
        assertTrue(run("enable", 3L).isSuccess());

        assertEquals("C", Store.row("pmm_bizconfig", 1L).getString("status"));
        assertEquals("1", Store.row("pmm_bizconfig", 3L).getString("enable"));
    }

    @Test
    void onlyOneSelectedAndOneEnabled() {
        // Two selected rows are refused with a message on the result itself rather than as per-row
        // validation info.
        assertEquals("只能选择一条商城业务配置操作", run("audit", 1L, 2L).getMessage());
        assertTrue(run("enable", 3L).isSuccess());

        // With 3 enabled, auditing 2 fails with the only-one-enabled message, and 2 stays at
        // status A.
        assertEquals("只能启用一条商城业务配置", run("audit", 2L).getMessage());
        assertEquals("A", Store.row("pmm_bizconfig", 2L).getString("status"));
    }
}

/*
 * Calls the upgrade hook of PmmEcadmitUpgradeOp directly with fixed string arguments and expects
 * success, a completion log and level warning.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class PmmEcadmitUpgradeOpTest {

    @Test
    void upgradeReportsCompletion() {
        UpgradeResult result = new PmmEcadmitUpgradeOp().beforeExecuteSqlWithResult("1.0", "1", "pur", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertEquals("电商授权数据升级完毕", result.getLog());
        assertEquals("warning", result.getEl());
    }
}

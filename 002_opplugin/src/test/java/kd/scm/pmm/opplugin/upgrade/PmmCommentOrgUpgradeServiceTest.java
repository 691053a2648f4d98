/*
 * Runs the comment org upgrade on an in-memory scm database that holds one comment strategy and
 * templates 100 and 101, then reads back their fcreateorgid. The org written comes from a stored
 * bos_org row in one test, and from t_org_structure when no such row is saved.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.Store;

class PmmCommentOrgUpgradeServiceTest {

    private static final DBRoute SCM = DBRoute.of("scm");

    @BeforeEach
    void reset() {
        Store.clear();
        DB.reset();
        // The upgrade is expected to update the strategy row with exactly this id.
        DB.update(SCM, "insert into t_mal_commentstrategy (fid) values (?)", new Object[] {1692788541291215872L});
        DB.update(SCM, "insert into t_mal_commenttemplate (fid) values (?), (?)", new Object[] {100L, 101L});
    }

    /**
     * Reads fcreateorgid for one id; ds.next() assumes the row exists.
     */
    private static long createOrg(String table, long id) {
        try (DataSet ds = DB.queryDataSet("test", SCM, "select fcreateorgid from " + table + " where fid = ?",
                new Object[] {id})) {
            return ds.next().getLong("fcreateorgid");
        }
    }

    private static UpgradeResult upgrade() {
        // The arguments are the versions, the database key scm and a script name.
        return new PmmCommentOrgUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
    }

    @Test
    void fillsTheShippedStrategyAndTemplateWithTheRootOrg() {
        DynamicObject root = new DynamicObject("bos_org");
        root.set("id", 7L);
        Store.save(root);

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        assertEquals(7L, createOrg("t_mal_commentstrategy", 1692788541291215872L));
        assertEquals(7L, createOrg("t_mal_commenttemplate", 100L));
        // Template 101 keeps 0, so only template 100 is filled.
        assertEquals(0L, createOrg("t_mal_commenttemplate", 101L));
    }

    @Test
    void readsTheRootOrgFromTheOrgStructureWhenTheOrgServiceFails() {
        // No bos_org row is saved here; org 9, with parent 0 in view 15, supplies the value.
        DB.update(SCM, "insert into t_org_structure (forgid, fparentid, fviewid) values (?, ?, ?)", new Object[] {9L, 0L, 15L});

        assertTrue(upgrade().isSuccess());
        assertEquals(9L, createOrg("t_mal_commenttemplate", 100L));
    }
}

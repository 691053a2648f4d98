/*
 * Seeds two protocol goods-pool rows and their ladder rows on the scm route, runs
 * PmmProdPoolPricetypeUpgradeService's pre-SQL step and checks each pool's fpricetype afterwards.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class PmmProdPoolPricetypeUpgradeServiceTest {

    private static final DBRoute SCM = DBRoute.of("scm");

    @BeforeEach
    void reset() {
        DB.reset();
        DB.update(SCM, "insert into t_mal_protocolprodpool (fid, fplatform, fpricetype) values (?, ?, ?), (?, ?, ?)",
                new Object[] {1L, "1", "A", 2L, "1", " "});
        // Pool 1 gets two ladder rows and pool 2 gets one, since the ids bound are 1, 1 and 2.
        DB.update(SCM, "insert into t_mal_poolladderentry (fid) values (?), (?), (?)", new Object[] {1L, 1L, 2L});
    }

    private static String priceType(long id) {
        try (DataSet ds = DB.queryDataSet("test", SCM, "select fpricetype from t_mal_protocolprodpool where fid = ?",
                new Object[] {id})) {
            return ds.next().getString("fpricetype");
        }
    }

    @Test
    void poolsWithSeveralLadderRowsBecomeLadderPriced() {
        UpgradeResult result = new PmmProdPoolPricetypeUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");

        assertTrue(result.isSuccess());
        // Pool 1, with two ladder rows, goes from 'A' to 'B'. Pool 2, with a single row, keeps its
        // one-space value, so one ladder row is not enough for the change.
        assertEquals("B", priceType(1L));
        assertEquals(" ", priceType(2L));
    }
}

/*
 * Seeds three tables on the pur route, runs PmmProdOrgUpgradeService's pre-SQL step and reads
 * fcreateorgid back for each goods id through createOrg.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PmmProdOrgUpgradeServiceTest {

    private static final DBRoute PUR = DBRoute.of("pur");

    @BeforeEach
    void reset() {
        DB.reset();
        DB.update(PUR, "insert into t_mal_prod_a (fid, fcreateorgid) values (1, 0), (2, 0), (3, 0), (4, 77)", null);
        DB.update(PUR, "insert into t_mal_prod (fid, fsupplierid, fsource) values (1, 5, '1'), (2, 6, '1'), (3, 5, '2'), (4, 5, '1')", null);
        DB.update(PUR, "insert into t_mal_supenter (forgid, fsupplierid, fcfmstatus) values (100, 5, 'B'), (200, 6, 'A')", null);
    }

    private static long createOrg(long id) {
        try (DataSet ds = DB.queryDataSet("test", PUR, "select fcreateorgid from t_mal_prod_a where fid = ?", new Object[] {id})) {
            return ds.next().getLong("fcreateorgid");
        }
    }

    @Test
    void fillsCreateOrgOfSupplierGoodsFromConfirmedEntryOrg() {
        assertTrue(new PmmProdOrgUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "pur", "upgrade.sql").isSuccess());

        // Only goods 1 changes. Its supplier 5 has an entry with org 100 and status 'B', and the
        // goods has fsource '1' and org 0. Goods 2's supplier 6 has only an 'A' entry, goods 3 has
        // fsource '2', and goods 4 keeps its non-zero 77.
        assertEquals(100L, createOrg(1));
        assertEquals(0L, createOrg(2));
        assertEquals(0L, createOrg(3));
        assertEquals(77L, createOrg(4));
    }
}

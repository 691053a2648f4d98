/*
 * Checks two upgrades on t_mal_prodmatmapping and t_mal_prod in an in-memory scm database. One
 * links each goods to a mapping. The other fills each mapping's platform and mall goods id from
 * its goods. Both start from the same three mappings and four goods.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.scm.pmm.opplugin.PmmProdMatMappingUpgradeOp;

class PmmProdMatMappingUpgradeTest {

    private static final DBRoute SCM = DBRoute.of("scm");

    @BeforeEach
    void reset() {
        DB.reset();
        // Mapping 1 is by category 10; mappings 2 and 3 are for goods 5 and 8.
        DB.update(SCM, "insert into t_mal_prodmatmapping (fid, fgoodsid, fcategory) values (1, 0, 10), (2, 5, 0), (3, 8, 0)", null);
        DB.update(SCM, "insert into t_mal_prod (fid, fclassid, fsource, fprodmatmappingstatus) values"
                + " (5, 10, '1', ' '), (6, 10, '1', ' '), (7, 99, '1', ' '), (8, 99, '2', ' ')", null);
    }

    /**
     * Joins the first four columns with spaces, so a blank value shows as an extra space.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", SCM, sql)) {
            for (Row row : ds) {
                rows.add(row.get(0) + " " + row.get(1) + " " + row.get(2) + " " + row.get(3));
            }
        }
        return rows;
    }

    @Test
    void linksGoodsToTheirOwnOrTheirCategorysMapping() {
        assertTrue(new PmmProdMatMappingUpgradeOp().beforeExecuteSqlWithResult("1.0", "1", "scm", "x.sql").isSuccess());

        // Goods 5 takes its own mapping 2 even though its category 10 has mapping 1. Goods 6 falls
        // back to category mapping 1. Goods 7's category 99 has no mapping, leaving id 0 and a
        // blank type. Goods 8 uses mapping 3.
        assertEquals(Arrays.asList("5 2 1 prod", "6 1 1 category", "7 0 0  ", "8 3 1 prod"), rows("select fid, fprodmatmappingid,"
                + " fprodmatmappingstatus, fprodmatmappingtype from t_mal_prod order by fid"));
    }

    @Test
    void copiesGoodsPlatformAndEcGoodsOfNonSelfGoodsIntoMappings() {
        assertTrue(new PmmProdMatMappingUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "x.sql").isSuccess());

        // Mapping 2's goods has source 1, giving platform 1 and mall goods id 0. Mapping 3's goods
        // has source 2, giving platform 2 and its own id 8 as the mall goods. Mapping 1 has no
        // goods and gets a blank platform.
        assertEquals(Arrays.asList("1 0   0", "2 5 1 0", "3 8 2 8"), rows("select fid, fgoodsid, fplatform, fecgoodsid"
                + " from t_mal_prodmatmapping order by fid"));
    }
}

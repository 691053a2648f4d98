/*
 * Runs the inventory lock upgrade on an in-memory pur database and checks locked and available
 * quantities per goods.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PmmInventoryLockQtyUpgradeServiceTest {

    private static final DBRoute PUR = DBRoute.of("pur");

    @BeforeEach
    void reset() {
        DB.reset();
        // Goods 7 and 8 start with equal quantity and available quantity.
        DB.update(PUR, "insert into t_mal_inventory (fgoodsid, fqty, favailableqty) values (7, 10, 10), (8, 5, 5)", null);
        // Order 60 has status B and order 61 has status A.
        DB.update(PUR, "insert into t_mal_order (fid, fbillstatus) values (60, 'B'), (61, 'A')", null);
        DB.update(PUR, "insert into t_mal_orderentry (fid, fgoodsid, fqty) values (60, 7, 3), (60, 7, 4), (61, 8, 2)", null);
    }

    /**
     * Returns locked/available as integers, such as 7/3.
     */
    private static String qty(long goodsId) {
        try (DataSet ds = DB.queryDataSet("test", PUR, "select flockedqty, favailableqty from t_mal_inventory where fgoodsid = ?",
                new Object[] {goodsId})) {
            Row row = ds.next();
            return row.getBigDecimal("flockedqty").intValue() + "/" + row.getBigDecimal("favailableqty").intValue();
        }
    }

    @Test
    void locksQtyOfSubmittedOrdersOnTheirGoods() {
        assertTrue(new PmmInventoryLockQtyUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "pur", "upgrade.sql").isSuccess());

        // Order 60's two lines for goods 7 add up to 3 + 4 = 7 locked, leaving 10 - 7 = 3
        // available.
        assertEquals("7/3", qty(7));
        // Order 61 has status A, so goods 8 locks nothing and keeps 5.
        assertEquals("0/5", qty(8));
    }
}

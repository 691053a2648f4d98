/*
 * Loads the shared PackageSelection.json fixture and sets the request context to ids 7 and 1. It
 * then opens the pmm_packageselection list with only number and a few entry fields. The test
 * checks that the list fills in price, amount, supplier, platform and package total for each goods
 * row.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PackageSelectionListTest {

    @Test
    void listShowsTheGoodsOfAvailablePackagesWithPricesSuppliersAndTotals() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("/kd/scm/pmm/formplugin/PackageSelection.json"));
        RequestContext.create(7L, 1L);

        ListView view = ListView.open("pmm_packageselection", "number, entryentity.goods, entryentity.source, entryentity.qty");

        List<String> rows = view.getData().stream().map(r -> r.getString("number") + "/"
                + r.getBigDecimal("entryentity.price").stripTrailingZeros().toPlainString() + "/"
                + r.getBigDecimal("entryentity.amount").stripTrailingZeros().toPlainString() + "/"
                + r.getString("entryentity.goodssupplier") + "/" + r.getString("entryentity.platform") + "/"
                + r.getBigDecimal("totalamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        // Each row is one goods entry of package P1. The amounts follow price times quantity, 2.5
        // × 2 = 5 and 8 × 1 = 8, and the total 13 = 5 + 8 repeats on both rows. stripTrailingZeros
        // keeps BigDecimal scale out of the comparison.
        assertEquals(Arrays.asList("P1/2.5/5/Acme/1/13", "P1/8/8/京东/2/13"), rows);
    }
}

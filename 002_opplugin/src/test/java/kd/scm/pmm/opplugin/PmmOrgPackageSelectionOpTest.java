/*
 * Tests addcart and toorder on package selection 100 against a Store reloaded from
 * PackageSelection.json, with a request context created with 7 and 1. Selected goods ids are
 * passed as a comma-separated option.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmOrgPackageSelectionOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PackageSelection.json"));
        // The cart rows are expected to carry user 7, so the context is set up before each test.
        RequestContext.create(7L, 1L);
    }

    private static OperationResult run(String op, String selectedGoodsIds) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("selectedGoodsIds", selectedGoodsIds);
        return OperationServiceHelper.executeOperate(op, "pmm_packageselection", new Object[] {100L}, option);
    }

    @Test
    void addCartPutsTheSelectedGoodsInTheUsersCart() {
        assertTrue(run("addcart", "1,3").isSuccess());

        List<String> cart = Store.rows("mal_shopcart").stream().map(c -> c.getString("goodsnumber") + "/"
                + c.getString("platform") + "/" + c.getInt("qty") + "/" + c.getLong("user")).collect(Collectors.toList());
        // Selecting goods 1 and 3 must give two cart rows for user 7, with the numbers, platforms
        // and quantities in the order shown.
        assertEquals(Arrays.asList("JD3/2/1/7", "G1/1/3/7"), cart);
    }

    @Test
    void toOrderPassesGoodsThatMayBeOrderedAndRefusesDisabledGoods() {
        assertTrue(run("toorder", "1").isSuccess());
        // When a selected goods, here goods 2, is disabled, toorder throws KDBizException instead
        // of returning a failed result.
        KDBizException e = assertThrows(KDBizException.class, () -> run("toorder", "1,2"));
        assertEquals("商品G2已禁用。", e.getMessage());
    }
}

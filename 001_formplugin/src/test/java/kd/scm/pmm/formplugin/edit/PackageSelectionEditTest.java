/*
 * Exercises the pmm_packageselection bill: loading a stored package; filling goods rows, amounts
 * and the total; saving and submitting; adding and deleting grid rows; opening from mall goods;
 * the goods F7 filter; and the single primary row. Each test reloads PackageSelection.json into
 * the cleared Store. The rows helper flattens each entry to goodsname/price/amount/goodssupplier,
 * and total reads totalamount. Both strip trailing zeros, so values compare regardless of scale.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PackageSelectionEditTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        // An absolute resource path, because this test sits in the edit subpackage while the
        // fixture lives beside the formplugin tests.
        Store.loadJson(getClass().getResourceAsStream("/kd/scm/pmm/formplugin/PackageSelection.json"));
    }

    /** Each entry row as "goodsname/price/amount/goodssupplier". */
    private static List<String> rows(IDataModel model) {
        // stripTrailingZeros then toPlainString turns 2.50 into "2.5" and 5.00 into "5".
        // toPlainString also keeps a value such as 10 from printing as 1E+1 after stripping.
        return model.getEntryEntity("entryentity").stream().map(e -> e.getString("goodsname") + "/"
                + e.getBigDecimal("price").stripTrailingZeros().toPlainString() + "/"
                + e.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "/" + e.getString("goodssupplier"))
                .collect(Collectors.toList());
    }

    private static BigDecimal total(IDataModel model) {
        return ((BigDecimal) model.getValue("totalamount")).stripTrailingZeros();
    }

    @Test
    void openingAStoredPackageShowsItsGoodsPricesAndTotal() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmm_packageselection");
        parameter.setPkId(100L);
        IDataModel model = FormView.open(parameter, null).getModel();

        // Stored package 100 has two rows with amounts 5 and 8, so the total is 5 + 8 = 13.
        assertEquals(Arrays.asList("Pen/2.5/5/Acme", "Lamp/8/8/京东"), rows(model));
        assertEquals(new BigDecimal("13"), total(model));
        // Filling the rows on load must leave the model's changed flag unset.
        assertFalse(model.isDataChanged());
    }

    @Test
    void choosingGoodsFillsTheRowAndTheTotalAndSavingStoresThePackage() {
        FormView view = FormView.open("pmm_packageselection", null);
        view.getModel().setValue("number", "P9");
        // Quantity is set before goods. Qty 3 times price 2.5 gives amount 7.5, which is also the
        // total, since there is one row.
        view.getModel().setValue("qty", 3, 0);
        view.getModel().setValue("goods", 1L, 0);
        assertEquals(Collections.singletonList("Pen/2.5/7.5/Acme"), rows(view.getModel()));
        assertEquals(new BigDecimal("7.5"), total(view.getModel()));
        // The first goods row becomes primary without being marked.
        assertTrue((Boolean) view.getModel().getValue("isprimary", 0));
        // goodsname is blanked before saving. After the save the row still reads Pen, so the
        // display name is expected to be filled again from the goods.
        view.getModel().getEntryEntity("entryentity").get(0).set("goodsname", null);

        assertTrue(view.invokeOperation("save").isSuccess());
        Object id = view.getModel().getDataEntity().getPkValue();
        // The stored row keeps the goods reference, read here through the dotted path
        // entryentity.goods.number.
        assertEquals("G1", Store.row("pmm_packageselection", id).getString("entryentity.goods.number"));
        assertEquals(Collections.singletonList("Pen/2.5/7.5/Acme"), rows(view.getModel()));
    }

    @Test
    void aNewPackageIsBaseData() {
        FormView view = FormView.open("pmm_packageselection", null);
        // A new package starts at status A; submitting is expected to store it as B.
        assertEquals("A", view.getModel().getValue("status"));
        view.getModel().setValue("goods", 1L, 0);
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("B", Store.row("pmm_packageselection", view.getModel().getDataEntity().getPkValue()).getString("status"));
    }

    @Test
    void theGridAddsARowAndDeletesTheSelectedOne() {
        FormView view = FormView.open("pmm_packageselection", null);
        view.getModel().setValue("goods", 1L, 0);
        // newentry adds row 1, whose source defaults to pmm_prodmanage, while row 0 already shows
        // Pen from goods 1.
        view.invokeOperation("newentry");
        assertEquals(Arrays.asList("Pen", "pmm_prodmanage"), Arrays.asList(view.getModel().getValue("goodsname", 0),
                view.getModel().getValue("source", 1)));
        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // Deleting the priced row 0 leaves the one empty row and a total of zero; a zero of any
        // scale strips to BigDecimal.ZERO.
        assertEquals(BigDecimal.ZERO, total(view.getModel()));
    }

    @Test
    void aNewPackageFromMallGoodsTakesTheGoodsAndTheOrg() {
        Map<String, Object> params = new HashMap<>();
        // allprodids and cur_org are ids given as text. Goods 3 becomes the only row, with source
        // pbd_mallgoods, and org 1 fills useorg.
        params.put("source", "pbd_mallgoods");
        params.put("allprodids", "3");
        params.put("cur_org", "1");
        IDataModel model = FormView.open("pmm_packageselection", params).getModel();

        assertEquals(Collections.singletonList("Lamp/8/8/京东"), rows(model));
        assertEquals("pbd_mallgoods", model.getValue("source", 0));
        assertEquals("ORG1", model.getDataEntity().getString("useorg.number"));
    }

    @Test
    void goodsF7AsksForTheOrgFirstThenListsAuditedOwnGoods() {
        FormView view = FormView.open("pmm_packageselection", null);
        // With no createorg set, the F7 is not opened (null) and a tip asks for the org first.
        assertNull(view.f7("goods", 0));
        assertEquals(Collections.singletonList("请先选择创建组织。"), view.getMessages("tip"));

        view.getModel().setValue("createorg", 1L);
        ListShowParameter f7 = view.f7("goods", 0);
        // Once org 1 is set, the list is filtered on source equal to that org id and status C, and
        // it allows multiple selection.
        assertEquals("[source = 1, status = C]", f7.getListFilterParameter().getQFilters().toString());
        assertTrue(f7.isMultiSelect());
    }

    @Test
    void onlyOneRowIsPrimary() {
        IDataModel model = FormView.open("pmm_packageselection", null).getModel();
        // Marking row 1 primary is expected to clear row 0, so only one row stays primary.
        model.setValue("isprimary", true, 1);

        assertEquals(false, model.getValue("isprimary", 0));
    }
}

/*
 * Tests stored pmm_samegoodsrule bill 1 from PmmSameGoodsRule.json. It covers the loaded
 * conditions and price columns, the note built from same rules, threshold input checks, keeping
 * price bounds and control type consistent, the confirm before price-range comparison is switched
 * off, and the F7 filters. value reads a field on row 0. f7 opens a field's F7, runs its filters
 * through Query against an entity, and returns the matching ids, so the filters are checked by
 * result rather than by text.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

class PmmSameGoodsRuleEditTest {

    private FormView view;

    @BeforeEach
    void open() throws Exception {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmSameGoodsRule.json"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmm_samegoodsrule");
        parameter.setPkId(1L);
        view = FormView.open(parameter, null);
    }

    private Object value(String key) {
        return view.getModel().getValue(key, 0);
    }

    private List<Object> f7(String field, String entity) {
        List<QFilter> filters = view.f7(field, 0).getListFilterParameter().getQFilters();
        // The F7's own filters are applied to the entity's rows, so a changed filter shows up as a
        // different id list.
        return Query.load(entity, filters.toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    @Test
    void opensWithConditionsAndPriceColumns() {
        assertEquals(Arrays.asList("条件1", "条件2"), Arrays.asList(value("condition"), view.getModel().getValue("condition", 1)));
        assertTrue(view.isVisible("startprice"));
        assertFalse(view.isVisible("monitorstartprice"));
        // Auto compare loads as false and cannot be edited.
        assertFalse(view.isEnabled("isautocompare"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("isautocompare"));
    }

    @Test
    void sameRulesAreDescribedInTheNote() {
        DynamicObjectCollection rules = new DynamicObjectCollection();
        // samerule holds several base data rows; each collection row keeps its base data under
        // fbasedataid, here mappings 31 and 32.
        rules.addNew().set("fbasedataid", Store.row("pbd_esmapping", 31L));
        rules.addNew().set("fbasedataid", Store.row("pbd_esmapping", 32L));
        view.getModel().setValue("samerule", rules, 0);
        // The note names each chosen rule followed by 相同, joins them with the Chinese enumeration
        // comma, and then adds a fixed sentence.
        assertEquals("Brand相同、Model相同，这些规则都满足的情况下，系统自动识别为同款", view.getModel().getValue("note"));
    }

    @Test
    void thresholdTakesPositiveWholeNumbersAndIsClearedWithItsRule() {
        view.getModel().setValue("samethreshold", "8", 0);
        // A valid threshold of 8 is shown with a percent sign, as "8%".
        assertEquals("8%", value("samethreshold"));
        view.getModel().setValue("samethreshold", "-3", 0);
        // -3 and x are each refused with their own error, and the earlier 8% stays.
        view.getModel().setValue("samethreshold", "x", 0);
        assertEquals("8%", value("samethreshold"));
        assertEquals(Arrays.asList("只能输入正数", "只能输入数字"), view.getMessages("error"));
        view.getModel().setValue("pricerule", Store.row("pmm_pricerule", 8L), 0);
        // Setting a price rule on row 0 clears that row's threshold.
        assertNull(value("samethreshold"));
        view.getModel().setValue("samethreshold", "5", 2);
        // On row 2 the threshold is kept exactly as typed, with no percent sign.
        assertEquals("5", view.getModel().getValue("samethreshold", 2));
    }

    @Test
    void priceBoundsAndControlTypeAreKeptConsistent() {
        view.getModel().setValue("startprice", new BigDecimal(100), 0);
        // A start price of 100 is reset to 0: row 0's end price is 100, and 100 >= 100 breaks the
        // start-below-end rule.
        assertEquals("0", String.valueOf(value("startprice")));
        view.getModel().setValue("startprice", new BigDecimal(50), 0);
        view.getModel().setValue("endprice", new BigDecimal(40), 0);
        // Start 50 is kept, but end 40 is not above 50, so the end reverts to 100. Each refusal
        // adds its own error, giving the two below.
        assertEquals("100", String.valueOf(value("endprice")));
        assertEquals(Arrays.asList("价格下限（>=）不能大于等于价格上限（<）", "价格上限（<）不能小于等于价格下限（>=）"), view.getMessages("error"));
        // controltype "1" turns issameautodown off.
        view.getModel().setValue("controltype", "1", 0);
        assertEquals(Boolean.FALSE, value("issameautodown"));
    }

    @Test
    void priceRangeSwitchClearsTheEntryOnlyOnceConfirmed() {
        // Switching price comparison off asks first: No restores true; Yes empties
        // samecompareentry and hides startprice. Two confirms show that it asked each time.
        view.getModel().setValue("iscomparesameprice", false);
        view.answer(MessageBoxResult.No);
        assertEquals(true, view.getModel().getValue("iscomparesameprice"));
        view.getModel().setValue("iscomparesameprice", false);
        view.answer(MessageBoxResult.Yes);
        assertEquals(2, view.getMessages("confirm").size());
        assertEquals(0, view.getModel().getEntryRowCount("samecompareentry"));
        assertFalse(view.isVisible("startprice"));
    }

    @Test
    void f7ListsLeaveOutRulesOfOverlappingRowsAndUnmappedFields() {
        // At first only price rule 7 is offered for both rule fields, and only mapping 31 for
        // samerule.
        assertEquals(Arrays.asList(7L), f7("pricerule", "pmm_pricerule"));
        assertEquals(Arrays.asList(7L), f7("monitorpricerule", "pmm_pricerule"));
        assertEquals(Arrays.asList(31L), f7("samerule", "pbd_esmapping"));
        view.getModel().setValue("endprice", new BigDecimal(60), 1);
        assertEquals(Arrays.asList(7L), f7("pricerule", "pmm_pricerule"));
        view.getModel().setValue("ispricesameprice", true);
        // With monitor row 1 set to 50–60 using rule 7 and row 0's end moved to 100, the rows
        // overlap, so row 0's monitor F7 leaves out rule 7 and offers only 8.
        view.getModel().setValue("monitorendprice", new BigDecimal(100), 0);
        view.getModel().setValue("monitorstartprice", new BigDecimal(50), 1);
        view.getModel().setValue("monitorendprice", new BigDecimal(60), 1);
        view.getModel().setValue("monitorpricerule", Store.row("pmm_pricerule", 7L), 1);
        assertEquals(Arrays.asList(8L), f7("monitorpricerule", "pmm_pricerule"));
    }
}

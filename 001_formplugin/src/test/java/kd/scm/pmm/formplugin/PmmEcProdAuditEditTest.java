/*
 * Opens pmm_ecprodaudit as a new request, with three goods ids, a biz type, a source bill type and
 * a source bill map, over data from PmmEcProdAuditEdit.json. It then checks the header fields and
 * entry rows the form builds. RequestContext is created before the form opens, so the form runs
 * for user 1 and org 1, which the org assertion relies on.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmmEcProdAuditEditTest {

    @Test
    void newRequestLoadsGoodsOfTheFirstGoodsPlatform() throws Exception {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmEcProdAuditEdit.json"));
        RequestContext.create(1L, 1L);
        Map<String, Object> params = new HashMap<>();
        params.put("biztype", "2");
        params.put("goodsids", Arrays.asList(7L, 8L, 9L));
        params.put("srcbilltype", "pmm_goodsrulelog");
        // srcbillidMap is a JSON string keyed by goods id as text. Only goods 7 has a source bill,
        // so its row gets "500" and goods 8's row gets an empty string.
        params.put("srcbillidMap", "{\"7\":\"500\"}");

        FormView view = FormView.open("pmm_ecprodaudit", params);

        IDataModel model = view.getModel();
        assertEquals("2", model.getValue("platform"));
        assertEquals(5L, ((DynamicObject) model.getValue("supplier")).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getPkValue());
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        // Three goods ids go in but only two rows come out: goods 7 and 8. Goods 9 is expected to
        // be left out because it is not on the first goods platform, "2".
        assertEquals(2, rows.size());
        assertEquals("690007", rows.get(0).getString("barcode"));
        assertEquals("500", rows.get(0).getString("srcbillid"));
        assertEquals(new BigDecimal("12.50"), rows.get(0).getBigDecimal("taxprice"));
        assertEquals(8L, rows.get(1).getLong("goods.id"));
        assertEquals("", rows.get(1).getString("srcbillid"));
        // Still three pmm_prodmanage rows, so opening the form must neither add nor remove goods
        // records.
        assertEquals(3, Store.rows("pmm_prodmanage").size());
        assertFalse(view.isEnabled("advconbaritemap1"));
    }
}

/*
 * Tests the actions of the package selection list against the shared PackageSelection.json
 * fixture, with request context ids 7 and 1. Each test selects entry rows and invokes an operation
 * or link. It then checks either the mal_shopcart rows written or the first form the list asked to
 * show.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmOrgPackageSelectionListTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("/kd/scm/pmm/formplugin/PackageSelection.json"));
        RequestContext.create(7L, 1L);
        view = ListView.open("pmm_packageselection", "name, entryentity.goods, entryentity.goods.id goods_Id, entryentity.source, entryentity.qty");
    }

    /**
     * Only the first shown form is inspected, and each test triggers one show at most.
     */
    private FormShowParameter shown() {
        return view.getShownForms().get(0);
    }

    @Test
    void addCartAddsOnlyTheSelectedGoods() {
        view.selectRows(0);
        assertTrue(view.invokeOperation("addcart").isSuccess());

        // Only row 0 is selected, so exactly one cart line is written: goods G1 on platform 1 with
        // the package quantity 2.
        assertEquals(1, Store.rows("mal_shopcart").size());
        DynamicObject line = Store.rows("mal_shopcart").get(0);
        assertEquals("G1/1/2", line.getString("goodsnumber") + "/" + line.getString("platform") + "/" + line.getInt("qty"));
    }

    @Test
    void toOrderOpensThePlaceOrderFormWithTheSelectedGoods() {
        view.selectRows(0);
        view.invokeOperation("toorder");

        assertEquals("mal_placeorder", shown().getFormId());
        // The place-order form takes one JSON string. Its dptOrgId is 1, the second
        // request-context id, and each item carries goods id, number, platform and quantity.
        JSONObject param = JSON.parseObject((String) shown().getCustomParam("MAL_TO_PLACEORDER_PARAM"));
        assertEquals(1L, param.getLongValue("dptOrgId"));
        JSONObject item = param.getJSONArray("malToPlaceOrderItemList").getJSONObject(0);
        assertEquals("1/G1/1/2", item.get("goodsId") + "/" + item.get("goodsNumber") + "/" + item.get("platform") + "/" + item.get("qty"));
    }

    @Test
    void addSchemeOpensANewPurchaseSchemeNamedAfterThePackage() {
        // Two rows of the same package give one scheme named after the package, with both goods in
        // goodsInfos.
        view.selectRows(0, 1);
        view.invokeOperation("addscheme");

        assertEquals("mal_purscheme", shown().getFormId());
        assertEquals("Office", shown().getCustomParam("schemeName"));
        assertEquals(2, ((List<?>) shown().getCustomParam("goodsInfos")).size());
    }

    @Test
    void goodsNumberLinkOpensTheDetailOfTheGoodsOnItsPlatform() {
        view.selectRows(1);
        // The link is cancelled, and the product detail form opens instead. It gets the row's
        // platform product code, source 2, and the goods name Lamp as its caption.
        assertTrue(view.hyperLinkClick("goods_number", 1).isCancel());

        assertEquals("mal_newproductdetail", shown().getFormId());
        assertEquals("JD3/2/Lamp", shown().getCustomParam("productJdSku") + "/" + shown().getCustomParam("productsource")
                + "/" + shown().getCaption());
    }
}

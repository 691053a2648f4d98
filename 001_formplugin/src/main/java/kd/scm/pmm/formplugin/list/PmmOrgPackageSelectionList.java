/*
 * Runs the purchase package list, restricting it to enabled records with status "C" that the
 * current organisation may use as base data. For "addcart", "toorder" and "addscheme",
 * beforeDoOperation passes the selected goods ids to the operation as a comma-separated option
 * variable. After a successful "toorder" or "addscheme", afterDoOperation re-queries the selected
 * rows from "billlistap" and opens the place-order form or a new purchase scheme with each goods
 * id and quantity. A goods-number hyperlink opens a product detail dialog for the clicked row
 * instead of the default action.
 */
package kd.scm.pmm.formplugin.list;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pmm.common.consts.PmmOrgPackageSelectionConstant;

/**
 * 采购套餐列表插件
 **/
public class PmmOrgPackageSelectionList extends AbstractListPlugin {

    private static final String OP_TO_ORDER = "toorder";
    private static final String OP_ADDCART = "addcart";
    private static final String OP_ADD_SCHEME = "addscheme";

    public void createNewData(BizDataEventArgs e) {
        // The caption is changed only when the list is hosted inside a "mal_newshopcenter" parent
        // view.
        if(this.getView().getParentView() != null && "mal_newshopcenter".equals(this.getView().getParentView().getEntityId())){
            this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("采购套餐", "PmmOrgPackageSelectionList_0", "scm-pmm-formplugin")});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Row merging is switched on only when the list is shown as an F7 selection list
        // ("bos_listf7").
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            BillList billList = this.getControl("billlistap");
            billList.getListUserOption().setMergeRow(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Both conditions go into one filter, so a record must be enabled ("1") and have status
        // "C".
        e.getQFilters().add(new QFilter("enable", "=", "1").and("status", "=", "C"));

        e.getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("pmm_packageselection", Long.valueOf(RequestContext.get().getOrgId())));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // For these three keys the selected goods ids are attached; afterDoOperation acts only on
        // "toorder" and "addscheme".
        if (OP_ADDCART.equals(operateKey) || OP_TO_ORDER.equals(operateKey) || OP_ADD_SCHEME.equals(operateKey)) {
            OperateOption option = operate.getOption();
            BillList billList = this.getControl("billlistap");
            QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
            DynamicObjectCollection col = queryResult.getCollection();
            List<String> selectedGoodsIds = new ArrayList<>(col.size());
            for (DynamicObject selectedRowDyn : col) {
                // Ids are joined in query order with duplicates kept, so two rows with goods 101
                // and 102 give "101,102".
                selectedGoodsIds.add(selectedRowDyn.getString("goods_Id"));
            }
            option.setVariableValue(PmmOrgPackageSelectionConstant.SELECTED_GOODSIDS, StringUtils.join(selectedGoodsIds.toArray(), ","));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs only when an operation result exists and reports success, so a failed "toorder"
        // opens nothing.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess() && OP_TO_ORDER.equals(afterDoOperationEventArgs.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
            DynamicObjectCollection col = queryResult.getCollection();
            Map<String, Object> malToPlaceOrderParam = new HashMap<>();
            List<Map<String, Object>> malToPlaceOrderItems = new ArrayList<>();
            for (DynamicObject selectedRowDyn : col) {
                DynamicObject goods = selectedRowDyn.getDynamicObject("entryentity.goods");
                // Written inside the loop, so with no queried rows the parameter map has no
                // "dptOrgId" key.
                malToPlaceOrderParam.put("dptOrgId", RequestContext.get().getOrgId());
                String goodsId = goods.getString("id");
                String goodsNumber = goods.getString("number");
                String platform = selectedRowDyn.getString("entryentity.platform");
                BigDecimal qty = selectedRowDyn.getBigDecimal("entryentity.qty");
                Map<String, Object> malToPlaceOrderItem = new HashMap<>();
                malToPlaceOrderItem.put("goodsId", Long.valueOf(goodsId));
                malToPlaceOrderItem.put("goodsNumber", goodsNumber);
                malToPlaceOrderItem.put("platform", platform);
                malToPlaceOrderItem.put("qty", qty);
                malToPlaceOrderItems.add(malToPlaceOrderItem);
            }
            malToPlaceOrderParam.put("malToPlaceOrderItemList", malToPlaceOrderItems);
            // The items are passed with validateGoodsForPlaceOrder set to false.
            malToPlaceOrderParam.put("validateGoodsForPlaceOrder", false);

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("mal_placeorder");
            // The whole parameter map is serialised to JSON with fastjson and sent as one custom
            // parameter.
            parameter.setCustomParam("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setShowTitle(false);
            this.getView().showForm(parameter);
        }
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess() && OP_ADD_SCHEME.equals(afterDoOperationEventArgs.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
            DynamicObjectCollection col = queryResult.getCollection();
            List<Map<String, Object>> goodsInfoList = new ArrayList<>(col.size());
            String schemeName = "";
            for (DynamicObject selectedRowDyn : col) {
                DynamicObject goods = selectedRowDyn.getDynamicObject("entryentity.goods");
                Map<String, Object> goodsInfo = new HashMap<>();
                goodsInfo.put("goodsId", goods.getLong("id"));
                goodsInfo.put("qty", selectedRowDyn.getBigDecimal("entryentity.qty"));
                goodsInfoList.add(goodsInfo);
                // The scheme takes the first non-empty package name among the rows; later names
                // are ignored.
                if (StringUtils.isEmpty(schemeName)) {
                    schemeName = selectedRowDyn.getString("name");
                }
            }

            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("goodsInfos", goodsInfoList);
            paramMap.put("schemeName", schemeName);
            // Opens "mal_purscheme" as a modal new bill, with the goods list and scheme name as
            // its parameters.
            OpenFormUtil.openBasePage(this.getView(), "mal_purscheme", null, BillOperationStatus.ADDNEW, ShowType.Modal, paramMap, null);
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("goods_number", args.getFieldName())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ListSelectedRowCollection focusRows = new ListSelectedRowCollection();
            for (ListSelectedRow listSelectedRow : selectedRows) {
                // Only selected rows whose row key equals the clicked row index are kept; if none
                // match, the method returns and the default action runs.
                if (listSelectedRow.getRowKey() == args.getRowIndex()) {
                    focusRows.add(listSelectedRow);
                }
            }
            if (focusRows.isEmpty()) {
                return;
            }
            QueryResult queryResult = billList.queryDataBySelectedRows(focusRows);
            DynamicObjectCollection col = queryResult.getCollection();
            if (!col.isEmpty()) {
                // Only the first queried row is used, and nothing opens when it has no goods.
                DynamicObject goods = col.get(0).getDynamicObject("entryentity.goods");
                if (goods != null) {
                    String platform = col.get(0).getString("entryentity.platform");
                    String goodsId = goods.getString("id");
                    String goodsNumber = goods.getString("number");
                    String caption = goods.getString("name");
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("mal_newproductdetail");
                    Map<String, Object> detailParamMap = new HashMap<>();
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // Self-platform goods are identified by their id; other platforms pass the
                    // goods number as productJdSku together with the platform code.
                    if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                        detailParamMap.put("productSelfId", goodsId);
                    } else {
                        detailParamMap.put("productJdSku", goodsNumber);
                        detailParamMap.put("productsource", platform);
                    }
                    showParameter.setCustomParams(detailParamMap);
                    // The caption is cut to its first six characters, so a nine-character name
                    // shows only its first six.
                    if (caption.length() > 6) {
                        caption = caption.substring(0, 6);
                    }
                    showParameter.setCaption(caption);
                    this.getView().showForm(showParameter);
                    // Cancelling prevents the default hyperlink action after the detail dialog is
                    // shown.
                    args.setCancel(true);
                }
            }
        }
    }
}

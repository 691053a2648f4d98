/*
 * Handles the pmm_mallgoods purchase goods pool list, scoping its behaviour to a platform derived
 * from the list's cmbstandardlst value. After data binding, the external search button is shown or
 * hidden from an open pmm_ecadmit record for that platform. After operations, download deletion,
 * schema updates and duplicate cleanup are forwarded to PmmMallGoodsUtil, or an external search
 * dialog is opened, or goods are checked for adding to a purchase package. External search takes
 * two steps: a modal parameter form returns data through the "ec_search" close callback, and that
 * callback then opens the search result form in a new window. Adding to a package keeps only
 * audited goods, picks an organization from the user's package permissions, and parks both in the
 * page cache for either the direct path or the confirm dialog callback.
 */
package kd.scm.pmm.formplugin.list;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pmm.common.util.PmmMallGoodsUtil;

/**
 *pmm_mallgoods 采购商品池列表界面插件
 */
public class PmmMallGoodsList extends AbstractListPlugin {

    /**
     * Close callback id that links the parameter dialog opened by externalSearch to its handling
     * in closedCallBack.
     */
    private static final String EC_SEARCH = "ec_search";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String platform = getPlatform();
        // 是否显示外部搜索-按钮
        DynamicObject ecAdmitDyn = BusinessDataServiceHelper.loadSingleFromCache("pmm_ecadmit",  new QFilter[]{
                new QFilter("platform", QCP.equals, platform)
                .and("openstatus", QCP.equals, "2")
        });
        if (ecAdmitDyn != null) {
            getView().setVisible(ecAdmitDyn.getBoolean("external_search"),
                    new String[]{"bar_external_search"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("del_download".equals(operateKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no rows selected, an empty id list is still passed with the platform, so the
            // utility is called on every del_download.
            if (selectedRows.isEmpty()) {
                PmmMallGoodsUtil.delDownloadGoods(new ArrayList<>(), this.getPlatform());
            } else {
                Object[] pks = selectedRows.getPrimaryKeyValues();
                PmmMallGoodsUtil.delDownloadGoods(Arrays.asList(pks), this.getPlatform());
            }
            // The list is refreshed after deletion so that removed rows disappear from view.
            this.getView().invokeOperation("refresh");
        } else if ("update_ec_isc_schema".equals(operateKey)) {
            PmmMallGoodsUtil.updateEcIscSchema(this.getPlatform());
        } else if ("clean_duplicate_items".equals(operateKey)) {
            PmmMallGoodsUtil.cleanDuplicateItems(this.getPlatform());
        } else if ("external_search".equals(operateKey)) {
            this.externalSearch();
        } else if ("addtopackege".equals(operateKey)) {//加入采购套餐

            OperationResult result = afterDoOperationEventArgs.getOperationResult();

            // The package checks run only after the operation reports success.
            if ((null == result) || (!result.isSuccess())) {
                return;
            }
            checkAddToPackage(afterDoOperationEventArgs);
        }
    }

    private void externalSearch() {
        FormShowParameter fsp = new FormShowParameter();
        // 参数表单
        fsp.setFormId("mal_search_parampage");
        // 应用简称
        fsp.setAppId("mal");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, EC_SEARCH));

        // malSearchParam设置查询参数
        Map<String, Object> params = new HashMap<>();
        // The platform reaches the parameter form under "sources", inside the malSearchParam
        // custom parameter.
        params.put("sources",  this.getPlatform());
        fsp.setCustomParam("malSearchParam", params);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (EC_SEARCH.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Empty return data opens nothing. Otherwise the data is re-serialized to a JSON
            // string with fastjson and passed to the result form as param_search.
            if (!ObjectUtils.isEmpty(returnData)) {
                String malSearchStr =  JSON.toJSONString(returnData);
                FormShowParameter fsp = new FormShowParameter();
                // 搜索结果表单
                fsp.setFormId("mal_ecsearch_v1");
                fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                fsp.setCustomParam("param_search", malSearchStr);
                fsp.setCustomParam("ec_search_source",  this.getPlatform());
                this.getView().showForm(fsp);
            }
        }
    }

    private String getPlatform() {
        // An empty cmbstandardlst yields "", and that empty string then serves as the platform
        // everywhere, including in the pmm_ecadmit filter and the search parameters.
        String cmbstandardlst = this.getModel().getDataEntity().getString("cmbstandardlst");
        if (ObjectUtils.isEmpty(cmbstandardlst)) {
            return "";
        }
        return EcApiUtil.getSource(cmbstandardlst);
    }

    private void checkAddToPackage(AfterDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        // With nothing selected, no query, permission check or message happens.
        if (selectCol.length == 0) {
            return;
        }

        if (null != selectCol) {
            // 查询条件id in (选择id)
            ArrayList<Long> proIds = new ArrayList(selectCol.length);
            for (Object s : selectCol) {
                // Keys are parsed through their string form, so a non-numeric key throws
                // NumberFormatException.
                proIds.add(Long.parseLong(s.toString()));
            }

            QFilter idFilter = new QFilter("id", QCP.in, proIds);
            QFilter[] filters = new QFilter[] { idFilter };

            String selectFields = "id,number,name,source,status";
            // The selected goods are reloaded so their current status decides eligibility, not
            // what the list displayed.
            DynamicObjectCollection col = QueryServiceHelper.query("pmm_mallgoods", selectFields, filters);

            // 状态说明
            StringBuilder msg = new StringBuilder(64);
            // 可加入套餐的商品id
            Set<String> addableProdIds = new HashSet(col.size());

            // 对查询结果进行状态校验
            for (DynamicObject prod: col) {
                // status不是已审核
                if (!"C".equals(prod.getString("status"))) {
                    // Only status "C" is accepted. Every other product adds one line to msg,
                    // naming it by number and name joined without a separator.
                    msg.append(ResManager.loadKDString("商品{0}：只有已审核的商品才允许加入采购套餐。\r\n", "PmmMallGoodsList_0", "scm-pmm-formplugin",
                            new Object[] {prod.getString("number") + prod.getString("name")}));
                    continue;
                }

                // Ids are kept as strings so they can be comma-joined into the page cache later.
                addableProdIds.add(String.valueOf(prod.getLong("id")));
            }

            // 取采购套餐权限
            String appId = AppMetadataCache.getAppInfo("pmm").getId();
            // The permitted organizations are looked up for the current user on
            // pmm_packageselection, using the org view type and permission item id passed here.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), "04", true, appId, "pmm_packageselection", "47156aff000000ac");
            List<Long> orgids = hasPermOrgResult.getHasPermOrgs();

            // 是否有权限
            if(!hasPermOrgResult.hasAllOrgPerm() && orgids.size() == 0){
                // Stopping here when there is neither global permission nor any permitted org also
                // guarantees that orgids is non-empty in the non-global branch below.
                this.getView().showTipNotification(ResManager.loadKDString("无“采购套餐”的“新增”权限，请联系管理员。", "PmmMallGoodsList_2", "scm-pmm-formplugin"));
                return;
            }

            Long org = 0l;
            long curOrg = RequestContext.get().getOrgId();
            // 有全局权限
            if (hasPermOrgResult.hasAllOrgPerm()) {
                // With global permission, the login org is kept only if it exists in bos_org.
                // Otherwise the first org with fispurchase "1" is used, and org stays 0 if there
                // is none.
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[] {new QFilter("id", QCP.equals, curOrg)});
                // 当前组织查不到时取第一个采购组织
                if (orgDyn == null) {
                    DynamicObjectCollection orgDyncol = QueryServiceHelper.query("bos_org", "id,fispurchase", new QFilter[] {new QFilter("fispurchase", QCP.equals, "1")});
                    if (orgDyncol.size() > 0) {
                        org = orgDyncol.get(0).getLong("id");
                    }
                } else {
                    org = curOrg;
                }

            } else {
                // 如果当前登录组织在有权限组织内，取当前登录组织
                if (!orgids.contains(curOrg)) {
                    // 取第一个
                    org = orgids.get(0);
                } else {
                    // Without global permission, the login org is used only if it is among the
                    // permitted orgs; otherwise the first permitted org is used.
                    org = curOrg;
                }
            }

            // 符合条件的数量为0  并且存在不能操作的商品
            if (addableProdIds.size() == 0 && msg.length() > 0) {
                // When no product qualifies, the reasons are shown and the flow ends before
                // anything is cached.
                this.getView().showTipNotification(msg.toString());
                return;
            }

            // The org and product list are parked in the page cache because the confirm dialog
            // returns through confirmCallBack, which carries no arguments; addPackage reads them
            // back and then clears them.
            this.getPageCache().put("pakage_org", String.valueOf(org));
            this.getPageCache().put("pakage_prodlist", String.join(",", addableProdIds));

            // 不是全部符合条件     并且存在不能操作的商品
            if (msg.length() > 0) {
                // 已选记录数据加入采购套餐，符合条件的记录数XXX，是否继续？
                String error = String.format(ResManager.loadKDString("已选 %1$s条数据加入采购套餐，符合条件的%2$s条，是否继续？", "PmmMallGoodsList_3", "scm-pmm-formplugin"), selectCol.length, addableProdIds.size());
                // Mixed selections ask for confirmation with counts, e.g. 5 selected and 3
                // addable. Only a Yes answer reaches addPackage through confirmCallBack.
                this.getView().showConfirm(error, msg.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("addtopackege"));
            } else {
                // When every selected product qualifies, the package form opens without asking.
                this.addPackage();
            }

        }
    }

    /**
     * 跳转采购套餐界面
     */
    private void addPackage() {
        String prodliststr = this.getPageCache().get("pakage_prodlist");
        Map<String, Object> param = new HashMap<>();
        param.put("source", "pbd_mallgoods");
        param.put("allprodids", prodliststr);
        param.put("cur_org", this.getPageCache().get("pakage_org"));
        // The cached keys are removed right after reading, so a later run cannot pick up a stale
        // org or product list.
        this.getPageCache().remove("pakage_org");
        this.getPageCache().remove("pakage_prodlist");
        this.getPageCache().remove("pbd_mallgoods");
        // No close callback is set, so closing the package form does not refresh this list.
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_packageselection",
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("addtopackege".equals(callBackId)) {//加入采购套餐
            // Only Yes continues. On No, the cached org and product list stay in the page cache
            // until the next check overwrites them.
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                this.addPackage();
            }

        }
    }
}

/*
 * Controls the product listing-application audit list: which rows it shows, the checks run before
 * a batch approval, and the resubmit action. Both setFilter and getCustomFilter use getListFilter,
 * so the list and the portal card show the same rows. After a successful "confirm" operation,
 * checkBeforeAudit stores the usable ids under the page-cache key "select" and their shared
 * business type under "biztype". openDealPage reads both keys to open the approval form, either at
 * once or after the user accepts a warning in confirmCallBack. When that form closes, the list
 * refreshes. Resubmit must pass a single-row check in beforeDoOperation, and afterDoOperation then
 * sets an app-cache flag and invokes copy.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.plugin.AbstractMalListPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.common.util.StringConversionUtil;

/**
 * 商品审核页面
 */
public class PmmProdAuditList extends AbstractMalListPlugin implements ICardCustomFilter {

    private static final String KEY_CONFIRM = "confirm";
    private static final String BILLSTATUS = "billstatus";
    private static final String CFMSTATUS = "cfmstatus";
    /**
     * The two values below are compared with the origin field in getListFilter to decide which
     * status rules apply to a row.
     */
    private static final String ORIGIN = "origin";
    private static final String ORIGIN_SUP = "1";
    private static final String ORIGIN_PUR = "2";
    private static final String ORG = "org";
    private static final String MODE = "mode";
    private static final String BILLIDLIST = "billidlist";
    /**
     * Action id given to the approval form's close callback; closedCallBack refreshes the list
     * only when the returned id matches it.
     */
    private static final String RESULTCALLBACKID = "confirmActionId";
    /**
     * Callback id of the warning confirm box; confirmCallBack opens the approval form only for
     * this id.
     */
    private static final String AUDITCFM = "auditCfm";
    private static final String BIZTYPE_UPLOAD = "1";
    /**
     * Compared with the cached business type in openDealPage to choose the dialog caption.
     */
    private static final String BIZTYPE_DOWNLOAD = "2";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is replaced only when getDefaultMalVersion returns false; otherwise the form
        // keeps its configured caption.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("\u4e0a\u67b6\u7ba1\u7406", "PmmProdAuditList_14", "scm-pmm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        malVersionView(args);
    }

    /**
     * 根据商城版本隐藏不需要展示的列表字段
     *
     * @param args
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        boolean isMalNewVersion = MalOrderUtil.getDefaultMalVersion();
        Set<String> hideColumns = malVersionHideColumns(isMalNewVersion);
        List<IListColumn> listColumns = args.getListColumns();
        // Only ListColumn instances are checked, so other column types stay visible even if their
        // key is in the hide set.
        for (IListColumn listColumn : listColumns) {
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();
                if (hideColumns.contains(listFieldKey)) {
                    listColumn.setVisible(0);
                }
            }
        }
    }

    /**
     * 构建版本下需要隐藏的字段
     *
     * @param isMalNewVersion 是否是商城新版本
     */
    private Set<String> malVersionHideColumns(boolean isMalNewVersion) {
        // With the new version the set stays empty and nothing is hidden; otherwise only
        // "protocolid.billno" is hidden.
        Set<String> hideColumns = new HashSet<>(16);
        if (!isMalNewVersion) {
            hideColumns.add("protocolid.billno");
        }
        return hideColumns;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        QFilter listFilter = getListFilter();
        // The permission filter is added next to the filters the base class already put in the
        // list.
        qFilterList.add(listFilter);
    }

    @Override
    public QFilter getCustomFilter() {
        // The portal card uses the same filter as the list, so both show the same set of rows.
        return getListFilter();
    }

    @Override
    public List<QFilter> getCustomFilterList() {
        return null;
    }

    /**
     * Builds the row filter from three sources: origin and status rules, purchase-view permission
     * orgs on the self platform, and the current user's business-partner scopes. Rows with origin
     * "2" pass the origin rule unconditionally. Rows with origin "1" need an audited, closed or
     * canceled billstatus, or cfmstatus "D".
     */
    public QFilter getListFilter() {
        List<Long> orgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodaudit");
        // 商品数据权限
        QFilter orgFilter = new QFilter(ORG, QCP.in, orgIds);
        // Bill statuses that let an origin-"1" row appear in the list.
        List<String> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.AUDIT.getVal());
        billStatusList.add(BillStatusEnum.CLOSED.getVal());
        billStatusList.add(BillStatusEnum.CANCELED.getVal());
        // 根据数据权限、业务员权限、来源进行单据过滤
        QFilter qFilter = new QFilter(ORIGIN, QCP.equals, ORIGIN_PUR)
                .or(new QFilter(ORIGIN, QCP.equals, ORIGIN_SUP).and(new QFilter(BILLSTATUS, QCP.in, billStatusList))
                        .or(new QFilter(ORIGIN, QCP.equals, ORIGIN_SUP).and(new QFilter(CFMSTATUS, QCP.equals, "D"))));
        // The result of and() is not reassigned, here or at the supplier and class steps below.
        // These conditions therefore take effect only by and() extending qFilter itself.
        qFilter.and(orgFilter).and("platform", QCP.equals, EcPlatformEnum.ECPLATFORM_SELF.getVal());
        // Each business-partner row can carry a product class, a supplier scope and a supplier
        // class. An id string of "0" means the field is unset and is skipped; any other value is
        // parsed with Long.valueOf.
        DynamicObjectCollection bizpersons = PurBizPersonUtil.getBizPartners(new String[]{"prodclass", "supscope", "supclass"});
        Set<Long> prodclasses = new HashSet<>();
        Set<Long> supscopes = new HashSet<>();
        Set<Long> supclasses = new HashSet<>();
        for (DynamicObject bizperson : bizpersons) {
            String prodclass = bizperson.getString("prodclass");
            if (!"0".equals(prodclass)) {
                prodclasses.add(Long.valueOf(prodclass));
            }
            String supscope = bizperson.getString("supscope");
            if (!"0".equals(supscope)) {
                supscopes.add(Long.valueOf(supscope));
            }
            String supclass = bizperson.getString("supclass");
            if (!"0".equals(supclass)) {
                supclasses.add(Long.valueOf(supclass));
            }
        }
        // Suppliers whose group is one of the collected supplier classes are added to supscopes.
        // One supplier condition then covers both the explicit scopes and every supplier in those
        // classes.
        DynamicObjectCollection objects = QueryServiceHelper.query("bd_supplier", "id", new QFilter[]{new QFilter("group", QCP.in, supclasses)});
        for (DynamicObject dynamicObject : objects) {
            String id = dynamicObject.getString("id");
            if (!"0".equals(id)) {
                supscopes.add(Long.valueOf(id));
            }
        }
        // 根据供应商范围和供应商类别信息进行过滤
        if (supscopes.size() > 0) {
            // Applied only when at least one scope or class produced an id. For example, if every
            // partner row has supscope and supclass "0", the supplier query finds nothing and no
            // supplier restriction is added.
            qFilter.and(new QFilter("supplier", QCP.in, supscopes));
        }
        // 根据供应商的商品类别进行过滤
        if (prodclasses.size() > 0) {
            // Matches rows having any entry whose class is one of the partner's product classes;
            // skipped when none were collected.
            qFilter.and(new QFilter("entryentity.class", QCP.in, prodclasses));
        }
        return qFilter;
    }

    /**
     * Returns true only if at least one row is selected, none is in a workflow, all share one
     * biztype, and every row has cfmstatus "A". Otherwise it shows a message or a confirm box and
     * returns false. An empty selection returns false silently.
     */
    private boolean checkBeforeAudit() {
        IListView listview = (IListView) getView();
        StringBuilder sb = new StringBuilder();
        ListSelectedRowCollection selectCols = listview.getSelectedRows();
        if (selectCols.size() == 0) {
            return false;
        }

        // 判断单据是否已经在流程中
        List<String> noFlowIdList = new ArrayList<>();
        for (Object id : selectCols.getPrimaryKeyValues()) {
            // Each selected id is checked separately with the workflow service.
            if (!WorkflowServiceHelper.inProcess(String.valueOf(id))) {
                noFlowIdList.add(id.toString());
            }
        }
        IPageCache cache = getPageCache();
        // "select" starts as the comma-joined ids not in a workflow; removeProd later narrows it,
        // and openDealPage reads it.
        cache.put("select", String.join(",", noFlowIdList));

        // 对选中的上架单进行过滤
        QFilter filter = new QFilter("id", QCP.in, selectCols.getPrimaryKeyValues());
        QFilter[] filters = new QFilter[]{filter};
        // 查出CFMSTATUS字段
        DynamicObjectCollection objs = QueryServiceHelper.query("pmm_prodaudit", "id,org,billno,cfmstatus,biztype", filters);
        StringBuilder errorString = new StringBuilder();
        String biztype = null;

        for (DynamicObject obj : objs) {
            // Ids are compared as strings because noFlowIdList holds toString values.
            if (noFlowIdList.contains(obj.getString("id"))) {
                // 选中单据不在流程中
                String cfmstatus = obj.getString(CFMSTATUS);
                // A row outside any workflow is approvable only with cfmstatus "A". Any other
                // status is recorded in sb and its id is removed from "select".
                if (!"A".equals(cfmstatus)) {
                    sb.append(String.format(ResManager.loadKDString("\u7533\u8bf7\u5355\u53f7\u7b49\u4e8e%s\u7684\u4e0a\u67b6\u7533\u8bf7\u5355\u4e0d\u662f\u5f85\u5ba1\u6279\u7684\u72b6\u6001\uff0c\u4e0d\u80fd\u5ba1\u6279\u3002\n", "PmmProdAuditList_0", "scm-pmm-formplugin",
                            new Object[0]), obj.getString("billno")));
                    removeProd(obj.getString("id"));
                }
            } else {
                // Rows already in a workflow are listed in errorString and reported together after
                // the loop.
                errorString.append(String.format(ResManager.loadKDString("%s\uff1a\u5355\u636e\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\uff0c\u4e0d\u80fd\u5ba1\u6279\u3002\n", "PmmProdAuditList_4", "scm-pmm-formplugin", new Object[0]),
                        obj.getString("billno")));
            }

            String objBizType = obj.getString("biztype");
            // The first row sets the baseline type. If a later row differs, the whole check stops;
            // for example, rows with biztype "1" and "2" produce a tip and false.
            if (biztype != null && !objBizType.equals(biztype)) {
                getView().showTipNotification(ResManager.loadKDString("\u4e0a\u67b6/\u4e0b\u67b6\u7533\u8bf7\u8bf7\u5206\u5f00\u5ba1\u6838\u3002", "PmmProdAuditList_12", "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            biztype = objBizType;
        }
        // Cached for openDealPage. It stays null when the query returns no rows.
        cache.put("biztype", biztype);
        // A single row in a workflow blocks the whole batch, even if the other rows are
        // approvable.
        if (selectCols.getPrimaryKeyValues().length != noFlowIdList.size()) {
            getView().showMessage(ResManager.loadKDString("\u5ba1\u6279\u5931\u8d25\uff0c\u5b58\u5728\u5355\u636e\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\u3002", "PmmProdAuditList_5", "scm-pmm-formplugin", new Object[0]),
                    errorString.toString(), MessageTypes.Default);
            return false;
        }

        // Re-read from the cache so the removals made by removeProd are included.
        ArrayList<String> selectList = StringConversionUtil.conversion(getPageCache().get("select"));
        // 所选行均不符合规则
        if (sb.length() > 0 && selectList.size() == 0) {
            // Every row failed the status check, so nothing is left to approve.
            getView().showMessage(ResManager.loadKDString("\u6240\u9009\u5355\u636e\u5747\u4e0d\u7b26\u5408\u89c4\u5219", "PmmProdAuditList_2", "scm-pmm-formplugin", new Object[0]),
                    String.valueOf(sb), MessageTypes.Default);
            return false;
        }
        if (sb.length() > 0) {
            // Some rows failed. Returning false defers the approval to confirmCallBack, which
            // opens the form with the remaining ids in "select".
            getView().showConfirm(ResManager.loadKDString("\u4ee5\u4e0b\u5355\u636e\u4e0d\u7b26\u5408\u89c4\u5219\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\uff1f", "PmmProdAuditList_3", "scm-pmm-formplugin", new Object[0]),
                    String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(AUDITCFM));
            return false;
        }

        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 继续执行操作
        if (AUDITCFM.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // Runs only for the AUDITCFM box with a Yes result; any other answer ends the flow
            // with nothing opened.
            auditResult();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 刷新列表页面
        switch (actionId) {
            case RESULTCALLBACKID:
                // Refreshing after the approval form closes makes the changed statuses visible in
                // the list.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 审批操作
     */
    private void auditResult() {
        // Opens "pmm_prodauditcfm" as a modal. It relies on the "select" and "biztype" cache
        // entries written by checkBeforeAudit.
        openDealPage("pmm_prodauditcfm", RESULTCALLBACKID, ShowType.Modal);
    }

    /**
     * 打开动态表单
     */
    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        // Passes the comma-joined ids, the business type and mode "batch" to the form as custom
        // parameters.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(BILLIDLIST, getPageCache().get("select"));
        paramMap.put("biztype", getPageCache().get("biztype"));
        paramMap.put(MODE, "batch");
        FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
                new CloseCallBack(this, actionId), showType);
        // Only business type "2" gets a different caption; the form otherwise keeps its default.
        if (BIZTYPE_DOWNLOAD.equals(getPageCache().get("biztype"))) {
            formShowParameter.setCaption(ResManager.loadKDString("\u4e0b\u67b6\u5ba1\u6279\u7ed3\u679c", "PmmProdAuditList_15", "scm-pmm-formplugin", new Object[0]));
        }
        getView().showForm(formShowParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 商品列表中物品名称的超链接
        if (StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the default link handling for goods_name and opens the goods view from the
            // entry's goods and entry ids instead.
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(getView(), "pmm_prodaudit", "entryentity.goods", "entryentity.id", "pmm_prodmanage");
        }
    }

    private void removeProd(String prodpk) {
        ArrayList<String> selectCols = StringConversionUtil.conversion(getPageCache().get("select"));
        // 把pageCache里面包含状态校验错误的从select里面移除
        for (int i = selectCols.size() - 1; i >= 0; i--) {
            if (prodpk.equalsIgnoreCase(selectCols.get(i))) {
                selectCols.remove(i);
            }
        }
        IPageCache cache = getPageCache();
        // Writes the narrowed list back so later reads of "select" exclude this id.
        cache.put("select", String.join(",", selectCols));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Follow-up actions run only when the operation result exists and succeeded.
        if (null != result && result.isSuccess()) {
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                case KEY_CONFIRM:
                    if (checkBeforeAudit()) {
                        auditResult();
                    }
                    break;
                case "resubmit":
                    // 缓存标记需要复制重送
                    AppCache.get(getView().getPageId()).put("resubmit", "true");
                    getView().invokeOperation("copy");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "resubmit")) {
            // Resubmit is the only operation checked here.
            checkResubmit(args);
        }
    }

    /**
     * 点击复制重送校验，有且只能选择一张单据
     *
     * @param args
     */
    private void checkResubmit(BeforeDoOperationEventArgs args) {
        BillList list = (BillList) getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // Zero rows or more than one row cancel the operation with a tip; for example, two
        // selected rows give a length of 2.
        if (objects.length != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("\u6709\u4e14\u53ea\u80fd\u9009\u62e9\u4e00\u5f20\u5355\u636e\u64cd\u4f5c\u3002", "PmmProdAuditList_16", "scm-pmm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }
}

/*
 * Guards and drives a purchase-plan list view. Opening the list is cancelled with the license
 * message when the "PRO_PMAL" group check fails, and users who are not super users only see rows
 * whose protocol org is one of their permitted orgs. The "quickchangeorg" operation runs in three
 * steps. beforeDoOperation checks the selected row and may cancel, afterDoOperation opens a modal
 * org-change form for that row, and closedCallBack refreshes the list once that form closes. The
 * first two steps read the selection from the "billlistap" control.
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 采购协议-协议列表插件
 */
public class PmmPurPlanList extends AbstractListPlugin {
		
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {    //判断许可
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());	//若无许可则不显示界面并提示
        }  
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// Super users get no extra filter, so every row the base filter allows stays visible.
		final boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		if (!superUser) {
			final HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
				null, null, "pmm_protocol", "47150e89000000ac");
			final List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
			// The filter is on the org of the linked protocol, not on the plan itself, using the
			// orgs granted for the given permission item on "pmm_protocol".
			final QFilter qFilter = new QFilter("protocol.org.id", "in", permOrgs);
			e.getQFilters().add(qFilter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The cast assumes the operation source is an AbstractOperate, and the key picks which
		// step of the quick org change runs.
		final String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (StringUtils.equals(operateKey, "quickchangeorg")) {
			checkQuickChangeOrg(args);
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		if (StringUtils.equals(operateKey, "quickchangeorg")) {
			openOrgChangeForm();
		}
	}

	/**
	 * 打开快速变更采购组织界面
	 */
	private void openOrgChangeForm() {
		final BillList list = (BillList) getView().getControl("billlistap");
		// Taking pks[0] relies on checkQuickChangeOrg having required exactly one selected row.
		final Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmm_purplanorgchange");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customParams = new HashMap(1024);
		customParams.put("purplanid", pks[0]);
		parameter.setCustomParams(customParams);
		// The action id given here is the one closedCallBack matches, which links closing this
		// form to the list refresh.
		parameter.setCloseCallBack(new CloseCallBack(this, "quickchangeorg"));
		getView().showForm(parameter);
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("quickchangeorg".equals(actionId)) {
			// The refresh runs whenever the org-change form closes, whether or not it saved
			// anything, so the list picks up any org change.
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * 校验单据状态（单据已审核）、协议状态（非失效、已终止）
	 */
	private void checkQuickChangeOrg(BeforeDoOperationEventArgs args) {
		final BillList list = (BillList) getView().getControl("billlistap");
		final Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		// Both an empty selection and a multi-row selection are rejected, and cancelling stops the
		// operation.
		if(pks.length != 1){
			getView().showErrorNotification(ResManager.loadKDString("请选择一条数据进行操作。",
				"PmmPurPlanList_0", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
		} else {
			// The key goes through its string form to a long, so a Long 123 or a String "123" both
			// become 123.
			final QFilter qFilter = new QFilter("id", "=",Long.parseLong(String.valueOf(pks[0])));
			DynamicObjectCollection purPlans = QueryServiceHelper.query("pmm_purchaseplan","protocol.purmode,protocol.billstatus,protocol.protocolstatus",qFilter.toArray());
			// If no plan matches the id, none of the checks run and the operation is not
			// cancelled.
			if(purPlans.size() > 0){
				DynamicObject purPlan = purPlans.get(0);
				// The checks run in order and stop at the first failure, so the user sees only one
				// message. The bill status must be "C".
				if(!"C".equals(purPlan.getString("protocol.billstatus"))){
					getView().showErrorNotification(ResManager.loadKDString("仅支持已审核的协议快速变更采购组织。",
						"PmmPurPlanList_2", "scm-pmm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

				// Protocols whose status is "C" or "D" are rejected.
				if("C".equals(purPlan.getString("protocol.protocolstatus")) || "D".equals(purPlan.getString("protocol.protocolstatus"))){
					getView().showErrorNotification(ResManager.loadKDString("已失效或已终止的协议不支持快速变更采购组织。",
						"PmmPurPlanList_3", "scm-pmm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

				// A purchase mode of "1" is rejected. This is the last check, so no return is
				// needed.
				if("1".equals(purPlan.getString("protocol.purmode"))){
					getView().showErrorNotification(ResManager.loadKDString("仅支持对区域集采或公司自采的协议快速变更采购组织。",
						"PmmPurPlanList_1", "scm-pmm-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}
}

/*
 * Runs a tree list of components. The left tree holds component groups from pmm_compgroup, and the
 * list shows pmm_component records. New, modify and the number hyperlink are intercepted so they
 * open a form of their own. That form's entity comes from the selected leaf group's compobject and
 * defaults to pmm_component. The list refreshes when that form closes. The tree hides groups that
 * are not enabled or not marked isnew, and deleting a preset group from the tree toolbar is
 * refused.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * description: 组件列表插件，按左树选中的组件类型打开对应单据进行新增或修改 <br>
 */
public class PmmComponentListNew extends StandardTreeListPlugin {

	private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

	/**
	 * Shared tip, used when no leaf group other than the root is available for a new or edited
	 * component.
	 */
	private String getInfo() {
		return ResManager.loadKDString("请在左树选择合适的组件类型(叶节点)，再 新增 或 修改 组件", "PmmComponentListNew_0", "scm-srm-formplugin");
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		getTreeModel();

	}

	@Override
	public void treeToolbarClick(EventObject e) {
		final Object currentNodeIdObj = this.getTreeModel().getCurrentNodeId();
		final String rootId = this.getTreeModel().getRoot().getId();
		final Control ctl = (Control) e.getSource();
		// The preset check runs only for btndel on a node other than the root; every other button
		// goes straight to the standard handling.
		if (currentNodeIdObj != null && (!rootId.equals(currentNodeIdObj))
				&& ctl.getKey().equals("btndel")) {
			// The node id is parsed as a long, so a non-numeric node id throws here.
			String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
			QFilter filters = new QFilter("id","=",Long.parseLong(currentNodeId));
			filters.and(new QFilter("ispreset","=",true));
			boolean ispreset = QueryServiceHelper.exists("pmm_compgroup",filters.toArray());
			// Returning before super means the standard tree delete never runs for a preset group.
			if (ispreset) {
				getView().showTipNotification(ResManager.loadKDString("禁止删除预置组件类型。",
						"PmmComponentListNew_2", "scm-srm-formplugin"));
				return;
			}
		}
		super.treeToolbarClick(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		final String opKey = evt.getOperationKey();
		switch (opKey) {
		case "new":
			this.newComponent();
			// Cancelling stops the standard new and modify actions so that only the form chosen by
			// group opens.
			evt.setCancel(true);
			break;
		case "modify":
			final long billId = SrmCommonUtil.getBillSelectedId(this.getView(),
					(BillList) this.getView().getControl("billlistap"));
			// A billId of 0 opens nothing, but the standard modify is still cancelled below.
			if (billId != 0L) {
				this.editComponent(billId);
			}
			evt.setCancel(true);
			break;
		default:
			break;
		}
	}

	public void billListHyperLinkClick(final HyperLinkClickArgs args) {
		// Only the number field's link is taken over; it opens the component editor instead of the
		// default link action.
		if (StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			final BillList list = (BillList) this.getView().getControl("billlistap");
			final long billId = ((Long) list.getCurrentSelectedRowInfo().getPrimaryKeyValue()).longValue();
			this.editComponent(Long.valueOf(billId));
		}
	}

	private void newComponent() {
		IListView listView = (IListView) getView();
		final ITreeListView treeListView = listView.getTreeListView();
		final Object parentId = treeListView.getTreeModel().getRoot().getId();
		final Object groupId = treeListView.getTreeModel().getCurrentNodeId();
		// No selected node, or the root selected, shows the tip instead of opening a form.
		if (groupId != null && (!groupId.equals(parentId))) {
			this.openComponentPage(Long.parseLong(groupId.toString()), null, BillOperationStatus.ADDNEW);
		} else {
			getView().showTipNotification(getInfo());
		}
	}

	private void editComponent(final Object billId) {
		// Loads only the component's group, which is needed to find the form entity for the edit.
		final DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_component", "group", "id", billId, null, null, null, null, null, null, null,
				 "loadOne",null);
		if (obj == null) {
			getView().showTipNotification(ResManager.loadKDString("没有符合条件的记录，不能处理",
					"PmmComponentListNew_1", "scm-srm-formplugin"));
			return;
		}
		final DynamicObject group = obj.getDynamicObject("group");
		// A component without a group keeps groupId 0 for the group lookup in openComponentPage.
		long groupId = 0;
		if (group != null) {
			groupId = (Long) obj.getDynamicObject("group").getPkValue();
		}
		this.openComponentPage(groupId, billId, BillOperationStatus.EDIT);
	}

	private void openComponentPage(final long groupId, final Object billId, final BillOperationStatus openStatus) {
		// The group must exist with isleaf "1"; a group that is not a leaf gets the tip and
		// nothing opens.
		final DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_compgroup", "compobject", "id", groupId, "isleaf", "1", null, null, null, null, null,
				"loadOne", null);
		if (obj == null) {
			getView().showTipNotification(getInfo());
			return;
		}
		String entityName = null;
		final DynamicObject object = obj.getDynamicObject("compobject");
		// A group with no compobject opens the plain pmm_component form; otherwise the
		// compobject's number names the entity to open.
		if (object == null) {
			entityName = "pmm_component";
		} else {
			entityName = object.getString("number");
		}
		final Map<String, Object> paramMap = new HashMap<String, Object>();
		// Passes the group id to the opened form under group_id.
		paramMap.put("group_id", groupId);
		ShowType showType = ShowType.Modal;
		// Floor and carousel components open in a new main tab, and all other entities open as a
		// modal dialog.
		if ("pmm_floor".equals(entityName) || "pmm_carousel".equals(entityName)) {
			showType = ShowType.MainNewTabPage;
		}
		OpenFormUtil.openBasePage(this.getView(), entityName, billId, openStatus, showType, paramMap,
				new CloseCallBack(this, "callbackid"));
	}

	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getActionId().equals("callbackid")) {
			// Refreshes on every close of the component form, whether or not anything was saved.
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// Adds the isnew = true condition to the list's filters, so only those components are
		// listed.
		QFilter qfilter = new QFilter("isnew", "=", true);
		qFilters.add(qfilter);
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		List<QFilter> filter = this.getTreeModel().getTreeFilter();
		// Clearing drops whatever the tree filter held, including anything set by super, so that
		// each refresh leaves exactly one condition: enabled isnew groups.
		filter.clear();
		QFilter enableFilter = new QFilter("isnew", "=", Boolean.TRUE).and("enable","=",true);
		filter.add(enableFilter);
	}

}

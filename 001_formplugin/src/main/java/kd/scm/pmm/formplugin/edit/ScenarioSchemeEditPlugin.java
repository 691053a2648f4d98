/*
 * Backs the edit form of a scenario scheme: a background image on which anchor tags are placed by
 * clicking a custom control ("imageaddtag"). Each tag is stored with its coordinates in
 * "tag_entryentity" and owns goods rows in "entryentity". Events from the control reach
 * customEvent, which opens the "pmm_tagadd" modal. That modal's close callback adds, renames or
 * removes tags and sends drawing instructions back to the control as setData maps. Goods F7 lists
 * are filtered by row source and tag, and picked goods are looked up through PmmGoodsUtil to fill
 * the display columns. The page cache carries state between calls: "left"/"top"/"curtagid" from
 * opening a dialog to its callback, "deletetags" from deleteGoodsEntry to confirmCallBack, and
 * "isfirstLoad" from loadData to afterBindData.
 */
package kd.scm.pmm.formplugin.edit;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.common.util.PmmGoodsUtil;

/** 
 * <p>方案编辑页面插件</p> 
 */
public class ScenarioSchemeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	
	/**
	 * Registers this plugin as the F7 listener for the goods and scenariotag fields and as a click
	 * listener for btn_updateimg; beforeF7Select and beforeClick below depend on this
	 * registration.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit goodsEdit = this.getControl("goods");
		goodsEdit.addBeforeF7SelectListener(this);
		BasedataEdit scenariotag = this.getControl("scenariotag");
		scenariotag.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[]{"btn_updateimg"});
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// Replacing the image when tags already exist needs a confirmation, because the
		// "updateimg" branch of confirmCallBack clears both entries; with no tags the upload
		// window opens directly.
		if(this.getModel().getDataEntity(true).getDynamicObjectCollection("tag_entryentity").size()>0) {
		String msg=ResManager.loadKDString("背景图中已存在锚点标签，替换图片将删除已设置的标签及关联的商品。确认要替换吗？", "ScenarioSchemeEditPlugin_6", "scm-pmm-formplugin", new Object[0]);
		this.getView().showConfirm(msg,MessageBoxOptions.OKCancel,new ConfirmCallBackListener("updateimg"));
		}else {
			this.showUploadWindow();
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Handles two F7 fields: goods, whose list is filtered by the row's source and tag, and
		// scenariotag, whose list is limited to tags already placed on the image.
		String fieldKey = event.getProperty().getName();
		// 商品F7过滤
		if (StringUtils.equals(fieldKey, "goods")) {
			DynamicObjectCollection entryentityCol = this.getModel().getEntryEntity("entryentity");
			Long tagid = null;
			// A goods row must have a tag first, because the exclusion list built below is
			// computed per tag.
			if(this.getModel().getValue("scenariotag",event.getRow())==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入标签字段。", "ScenarioSchemeEditPlugin_5", "scm-pmm-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			tagid=((DynamicObject) this.getModel().getValue("scenariotag",event.getRow())).getLong("id"); 
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters(); 
			showParameter.setMultiSelect(true);
			// Clearing the filter list drops any filters already on the list form, so only the
			// filters added here apply.
			qFilters.clear();
			// The source is read from the grid's current row, not from the row passed in the
			// event.
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
			// Product-management goods must have mall status SOLD, source "1" and sale status SALE
			// or PARTSALE; goods from any other source only need mall status "1".
			if(entryRowEntity.getString("source").equalsIgnoreCase("pmm_prodmanage")) { //产品管理商品过滤
				qFilters.add(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLD.getVal()).and(new QFilter("source", "=", "1")));
				qFilters.add(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.SALE.getVal()).or(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.PARTSALE.getVal())));
			} else { //商品中心商品过滤
				QFilter filter = new QFilter("statusinfo.mallstatus", "=", "1"); 
				qFilters.add(filter);
			} 
			// Collects the goods already linked to the same tag so they cannot be picked twice
			// under that tag. Example: rows (tag 10, goods 1), (tag 10, goods 2), (tag 20, goods
			// 3) and a pick for tag 10 give "id not in [1, 2]", so goods 3 is still offered.
			List<Long> prodList = new ArrayList<>(entryentityCol.size());
			for (DynamicObject dyn : entryentityCol) {
				DynamicObject goods = (DynamicObject) dyn.get("goods");
				if (null != goods&&tagid!=null&&tagid.equals(dyn.getLong("scenariotag.id"))) {
					prodList.add(goods.getLong("id"));
				}
			}
			qFilters.add(new QFilter("id", "not in", prodList));
			setF7OpenStyle(showParameter);
		}else if (StringUtils.equals(fieldKey, "scenariotag")) {
			// The tag F7 offers only tags present in tag_entryentity, i.e. tags already drawn on
			// the image.
			DynamicObjectCollection entryentityCol = this.getModel().getEntryEntity("tag_entryentity");
			List<Long> tagIds = new ArrayList<>(entryentityCol.size());
			for (DynamicObject dyn : entryentityCol) {
				DynamicObject tag = (DynamicObject) dyn.get("tag");
				if (null != tag) {
					tagIds.add(tag.getLong("id"));
				}
			}
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.add(new QFilter("id", "in", tagIds));
		}
	}
	
	/**
	 * Sets the custom params and open style for the goods list: merged rows, a fixed 1152 by 696
	 * pixel window, and the status, mapping-status and protocol date columns hidden. The hidden
	 * field set is passed as a JSON string.
	 */
	private void setF7OpenStyle(ListShowParameter showParameter) {
		showParameter.setCustomParam("ismergerows", true);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("1152px");
		styleCss.setHeight("696px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		Set<String> hideFields = new HashSet<>(8);
		hideFields.add("status");
		hideFields.add("prodmatmappingstatus");
		hideFields.add("protocol.effectdate");
		hideFields.add("protocol.invaliddate");
		showParameter.setCustomParam("hideFields", SerializationUtils.toJsonString(hideFields));
	}
	
	/**
	 * Handles the two confirmations raised by this plugin. "updateimg" wipes all goods rows and
	 * tags, clears the control's drawing, refreshes the view and then opens the upload window.
	 * "deletegoodsentry" finishes a goods deletion that reached the last row of some tags.
	 */
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if ("updateimg".equals(e.getCallBackId())&& MessageBoxResult.Yes.equals(e.getResult())) {
			this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
			this.getModel().getDataEntity(true).getDynamicObjectCollection("tag_entryentity").clear();
			this.deleteAllTag();
			this.getView().updateView();
			this.showUploadWindow();
		}else if ("deletegoodsentry".equals(e.getCallBackId())) {
			String tagstr=getPageCache().get("deletetags");
			// The cache holds ids joined by "@@", e.g. "10@@20@@"; String.split drops the trailing
			// empty piece and the isNotEmpty check skips any empty piece left.
			String[] tags=tagstr.split("@@");
			List<Long> tagids=new ArrayList<Long>();
			for(String id:tags) {
				if(kd.bos.util.StringUtils.isNotEmpty(id)) {
					tagids.add(Long.parseLong(id));
				}
			}
			// Yes removes those tags together with all their goods rows.
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				this.deleteTagAndGoodsEntry(tagids);
			} else {
				// No keeps the tag and its row but blanks the goods and display columns, so each
				// such tag keeps one empty goods row.
				DynamicObjectCollection goodsEntrys = getModel().getEntryEntity("entryentity");
				Iterator<DynamicObject> goodsEntrysit = goodsEntrys.iterator();
				while (goodsEntrysit.hasNext()) {
					DynamicObject goodsEntry = goodsEntrysit.next();
					if (goodsEntry.get("scenariotag") == null) {
						continue;
					}
					Long tagid = goodsEntry.getLong("scenariotag.id");
					if (tagids.contains(tagid)) {
						goodsEntry.set("goods",null);
						goodsEntry.set("goodsneme", null);
						goodsEntry.set("category",null);
						goodsEntry.set("unit",null);
						goodsEntry.set("picture", null);
						goodsEntry.set("taxprice", null);
						goodsEntry.set("supplier", null);
					}
				 }
			}
			// The cached ids are removed after either answer, so a later confirmation cannot reuse
			// them.
			getPageCache().remove("deletetags");
			this.getView().updateView("entryentity");
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
		case "insertentry": {
			Object scenarioimg = this.getModel().getValue("scenarioimg");
			if (StringUtils.isBlank(scenarioimg)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先上传场景背景图，设置标签后再插入商品。","ScenarioSchemeEditPlugin_2", "scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			EntryGrid entryGrid = this.getControl("entryentity");
			 int[] selectRows = entryGrid.getSelectRows();
			 // insertGoodsEntry inserts after the single focused row and copies that row's tag, so
			 // a multi-row selection is refused.
			 if(selectRows!=null&&selectRows.length>1) {
				this.getView().showTipNotification(ResManager.loadKDString("仅支持选中一行，插入同标签下的其他商品。","ScenarioSchemeEditPlugin_7", "scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			 }
			break;
		}
		case "deletegoodsentry":{
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows == null||selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","ScenarioSchemeEditPlugin_9", "scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			break;
		}
		case "delete":
			this.deleteAllTag();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
		case "insertentry":
			this.insertGoodsEntry();
			break;
		case "deletegoodsentry": {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// The deletion itself happens here, after the operation, on the grid's current
			// selection; deleteGoodsEntry may still ask a question before tags are removed.
			this.deleteGoodsEntry(selectRows);
			break;
		}
		case "delete":
			if (args.getOperationResult().isSuccess()) {
				this.deleteAllTag();
			}break;
		case "save": //保存按钮
		case "submit": { //提交
			// A successful save or submit triggers "refresh", so the form shows the data as saved.
			if (args.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
			break;
		}
		default:
			break;
		}
		// After every operation except refresh, save and submit, the custom control's data is set
		// to null once the switch has run.
		if(!"refresh".equals(operateKey)&&!"save".equals(operateKey)&&!"submit".equals(operateKey)) {
			CustomControl customcontrol = this.getView().getControl("imageaddtag");
			customcontrol.setData(null);
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Fills the display columns of the goods rows from current goods data once the bill is
		// loaded.
		this.fillGoodsEntryInfo();
	}
	
	/**
	 * Builds the payload the control uses to redraw tags: one map per tag row with tagid (primary
	 * key as string), tagname, and left and top parsed to int from the strings stored by the
	 * "addtag" callback. A row without a tag still yields a map, with coordinates only.
	 */
	private List getTagList() {
		DynamicObject info = this.getModel().getDataEntity(true);
		DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
		List tagList = new ArrayList();
		for (DynamicObject entry : tagentrys) {
			Map data = new HashMap();
			if (entry.getDynamicObject("tag") != null) {
				data.put("tagid", entry.getDynamicObject("tag").getPkValue().toString());
				data.put("tagname", entry.getDynamicObject("tag").get("name").toString());
			}
			data.put("left", Integer.parseInt(entry.getString("left")));
			data.put("top", Integer.parseInt(entry.getString("top")));
			tagList.add(data);
		}
		return tagList;
	}
	
	/**
	 * Collects the names of all placed tags, skipping rows without a tag; both tag dialogs receive
	 * them as "tagnames".
	 */
	private List getTagNames() {
		DynamicObject info = this.getModel().getDataEntity(true);
		DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
		List<String> tagList = new ArrayList<String>(tagentrys.size());
		for (DynamicObject entry : tagentrys) {
			if (entry.getDynamicObject("tag") != null) {
				tagList.add(entry.getDynamicObject("tag").get("name").toString());
			}
		}
		return tagList;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String url = null;
		if (this.getModel().getValue("scenarioimg") != null) {
			url = getUrl(this.getModel().getValue("scenarioimg").toString());
		}
		Container flexPanel = this.getView().getControl("flexpanelap");
		if (flexPanel != null) {
			flexPanel.setBackgroundImg(url);
		}
		DynamicObject info = this.getModel().getDataEntity(true);
		if (info.getPkValue() != null) {
			if (this.getView().getPageCache().get("isfirstLoad") != null) {
				List datas = getTagList();
				CustomControl customcontrol = this.getView().getControl("imageaddtag");
				Map data = new HashMap();
				data.put("tagdata", datas);
				data.put("isshowtag", "true");
				customcontrol.setData(data);
				this.getView().getPageCache().remove("isfirstLoad");
			}
		}
		// The validity range cannot start before the current day.
		DateRangeEdit  dateRangeEdit= this.getControl("validityperiod");
		dateRangeEdit.setMinDate(new Date());
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model=this.getModel();
		model.setValue("validityperiodfrom", new Date());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.MONTH, 11);
		calendar.set(Calendar.YEAR, 2099);
		calendar.set(Calendar.DATE, 31);
		model.setValue("validityperiodto",calendar.getTime());
	}

	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
		// Lets afterBindData know that tags must be redrawn after this load.
		this.getView().getPageCache().put("isfirstLoad", "true");
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if (this.getModel().getValue("status")!=null) {
			String status="";
			status=this.getModel().getValue("status").toString();
			if( status.equalsIgnoreCase("B")|| status.equalsIgnoreCase("C")) {
				return ;
			}
		}
		Object scenarioimg = this.getModel().getValue("scenarioimg");
		if (StringUtils.isBlank(scenarioimg)) {
			this.showUploadWindow();
		} else if ("addtag".equals(e.getEventName())) {
			doTag(e);
		} else if ("tagclick".equals(e.getEventName())) {
			String eventArgs = e.getEventArgs();
			// The tagclick payload is JSON carrying tagid; a blank id or an id not found in
			// tag_entryentity ends the handling silently.
			Map data = JSON.parseObject(eventArgs, Map.class);
			if(StringUtils.isBlank(data.get("tagid"))) {
				return ;
			}
			String tagid = data.get("tagid").toString();
			DynamicObject tagentry = getTag(tagid);
			if (tagentry == null) {
				return;
			}
			DynamicObject tag = tagentry.getDynamicObject("tag");
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("pmm_tagadd");
			parameter.setShowTitle(false);
			// The dialog opens modal, targeted at the image control, with elementId "tagpanal" as
			// an open-style parameter; its close callback id is "tagnameedit".
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.getOpenStyle().setTargetKey("imageaddtag");
			parameter.setCloseCallBack(new CloseCallBack(this, "tagnameedit"));
			Map<String, Object> customParams = new HashMap();
			if (null != tag) {
				// Caches the tag id because the "tagnameedit" callback deletes by this cached id,
				// not by the returned data.
				this.getPageCache().put("curtagid", tag.getString("id"));
				customParams.put("tagid", tag.getString("id"));
				customParams.put("tagname", tag.getString("name"));
				// The "hasGoods" flag is added only when at least one goods row carries this tag.
				if(this.hasGoods(tag.getLong("id"))) {
				 customParams.put("hasGoods","true");
				}
				customParams.put("tagnames", this.getTagNames());
			}
			parameter.setCustomParams(customParams);
			Map<String, String> panalParams = new HashMap<String, String>();
			panalParams.put("elementId", "tagpanal");
			parameter.getOpenStyle().setCustParam(panalParams);
			this.getView().showForm(parameter);
		}
	}
	
	/**
	 * Scans tag_entryentity linearly, comparing the primary key as a string; returns the first
	 * matching entry row (not the tag itself) or null.
	 */
	private DynamicObject getTag(String tagid) {
		DynamicObject tag = null;
		DynamicObjectCollection tagEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tag_entryentity");
		for (DynamicObject tagEntry : tagEntrys) {
			if (tagEntry.getDynamicObject("tag") != null && tagid.equals(tagEntry.getDynamicObject("tag").getPkValue().toString())) {
				tag = tagEntry;
				break;
			}
		 }
		return tag;
	}
	
	/**
	 * Opens the image upload modal; its "scenarioimg" callback stores the returned value and
	 * resets the background.
	 */
	private void showUploadWindow() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("pmm_uploadimage");
		parameter.setCloseCallBack(new CloseCallBack(this, "scenarioimg"));
		this.getView().showForm(parameter);
	}
	
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	/**
	 * Handles a click on the image that should place a tag. The payload's left and top are parsed
	 * as BigDecimal and truncated by intValue, e.g. "120.7" becomes 120.
	 */
	private void doTag(CustomEventArgs e) {
		String eventArgs = e.getEventArgs();
		Map data = JSON.parseObject(eventArgs, Map.class);
		BigDecimal leftbig = new BigDecimal(data.get("left").toString());
		BigDecimal topbig = new BigDecimal(data.get("top").toString());
		int left = leftbig.intValue();
		int top = topbig.intValue();
		// Only a point beyond both limits is refused: left 1200 with top 100 is accepted, left
		// 1200 with top 400 is not.
		if (left > 1151 && top > 332) {
			this.getView().showTipNotification(ResManager.loadKDString("该区域不能设置标签，请选择其他区域。", "ScenarioSchemeEditPlugin_3", "scm-pmm-formplugin", new Object[0]));
			return;
		}
		List tagNameList = this.getTagNames();
		// The coordinates are cached as strings for the "addtag" branch of closedCallBack, which
		// stores them on the new tag row.
		this.getView().getPageCache().put("left", left + "");
		this.getView().getPageCache().put("top", top + "");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmm_tagadd");
		parameter.setShowTitle(false);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getOpenStyle().setTargetKey("imageaddtag");
		parameter.setCloseCallBack(new CloseCallBack(this, "addtag"));
		Map<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("tagnames", tagNameList);
		parameter.setCustomParams(customParams);
		Map<String, String> panalParams = new HashMap<String, String>();
		panalParams.put("elementId", "tagpanal");
		parameter.getOpenStyle().setCustParam(panalParams);
		this.getView().showForm(parameter);
	}

	/**
	 * Reports whether any goods row carries the tag; a row counts even when its goods is empty.
	 * Each tag added through the "addtag" callback gets such an empty row, so the flag is normally
	 * true.
	 */
	private boolean hasGoods(Long tagid) {
		boolean hasGoods=false;
		DynamicObjectCollection goodsEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (DynamicObject goodsEntry : goodsEntrys) {
			if (goodsEntry.getDynamicObject("scenariotag") != null && tagid.equals(goodsEntry.getLong("scenariotag.id"))) {
				hasGoods=true;
				break;
			}
		 }
		return hasGoods;
	}
	
	/**
	 * Appends a goods row already bound to the given tag and refreshes the goods grid.
	 */
	private void addtagentry(DynamicObject tagvalue) {
		DynamicObject entry=this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").addNew();
		entry.set("scenariotag", tagvalue);
		this.getView().updateView("entryentity");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		ChangeData[] changedData =  e.getChangeSet();
		if ("goods".equals(property)) {
			this.doGoodsChange(changedData);
		}else if ("source".equals(property)) {
			for (ChangeData data:changedData) {
				int rowIndex=data.getRowIndex();
				this.clear(rowIndex);
			}
		} else if ("tag".equals(property)) {
			this.addtagentry((DynamicObject)changedData[0].getNewValue());
		}
	}

	private void doGoodsChange(ChangeData[] changedData) {
		// A multi-select F7 reports several rows in one change set. Null values blank their row;
		// the other ids are looked up in one call, keyed by primary key.
		List<Long> goodsIds = new ArrayList<>(changedData.length);
		int rowIndex = changedData[0].getRowIndex();
		for (ChangeData data : changedData) {
			DynamicObject newValue = (DynamicObject) data.getNewValue();
			if (newValue == null) {
				this.clear(data.getRowIndex());
			} else {
				goodsIds.add(((DynamicObject) data.getNewValue()).getLong("id"));
			}
		}
		
		// 根据第一行的值
		String source = getModel().getValue("source", rowIndex).toString();
		// When the first changed row has a blank source, the row above is used instead; this one
		// source decides the lookup for every id in the change set.
		if (rowIndex > 0 && StringUtils.isBlank(source)) {
			source = (String) getModel().getValue("source", rowIndex - 1);
		}
		Map<Long, DynamicObject> goodsMap = null;
		// Mall goods and product-management goods are read with different selectors, and
		// setGoodsDataValue reads the matching property names.
		if ("pbd_mallgoods".equals(source)) {
			String mallSelector = "id,number,name,group.id,group.name,mainpic,unitid.id,unitid.name,priceinfo.price,source";
			goodsMap = PmmGoodsUtil.getGoodsDynMap(null, goodsIds, null, mallSelector);
		} else {
			String selfSelector = "id,number,name,source,category.id,category.name,thumbnail,unit.id,unit.name,taxprice,supplier.id,supplier.name,curr,curr.name";
			goodsMap = PmmGoodsUtil.getGoodsDynMap(goodsIds, null, selfSelector, null);
		}
		
		for (ChangeData data : changedData) {
			DynamicObject newValue = (DynamicObject) data.getNewValue(); 
			if (newValue != null) {
				DynamicObject goodsData = goodsMap.get(newValue.getPkValue());
				// Each row is filled from its own change entry.
				rowIndex = data.getRowIndex();
				setGoodsDataValue((DynamicObject) data.getNewValue(),goodsData,rowIndex);
			}
		}
		this.getView().updateView("entryentity");
		// malgoodscount becomes the total number of goods rows, including rows without goods.
		getModel().setValue("malgoodscount", this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size());
	}

	private void clear(int rowIndex) {
		// Blanks the display columns of one row; goods, source and tag are left as they are.
		IDataModel model = this.getModel();
		model.setValue("goodsneme", null, rowIndex);
		model.setValue("category", null, rowIndex);
		model.setValue("unit", null, rowIndex);
        model.setValue("picture", null, rowIndex);
        model.setValue("taxprice", null, rowIndex);
        model.setValue("supplier", null, rowIndex);
	}

	/**
	 * 页面初始化时给商品分录赋值
	 */
	private void fillGoodsEntryInfo() {
		// Splits the goods ids by row source: "pmm_prodmanage" to the self list and any other
		// non-blank source to the mall list. Rows with a blank source are not looked up and stay
		// unfilled.
		DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		List<Long> selfGoodsIds = new ArrayList<>(entryCol.size());
		List<Long> ecGoodsIds = new ArrayList<>(entryCol.size());
		for (DynamicObject entry : entryCol) {
			Long goodsId = entry.getLong("goods.id");
			String source = entry.getString("source");
			if (StringUtils.isNotBlank(source)) {
				if ("pmm_prodmanage".equals(source)) {
					selfGoodsIds.add(goodsId);
				} else {
					ecGoodsIds.add(goodsId);
				}
			}
		}
		// The mall selector aliases its fields (unitid.name as unit.name, mainpic as thumbnail,
		// priceinfo.price as shopprice, group.name as categoryname), so both kinds of goods are
		// read with the same names in the loop below.
		String mallSelector = " id, name,unitid.name unit.name,mainpic thumbnail,source,priceinfo.price shopprice, group.name categoryname";
		String selfSelector = "id,name,unit.name,supplier.name,thumbnail,shopprice,category.name categoryname";
		Map<Long, DynamicObject> goodsMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds, ecGoodsIds, selfSelector, mallSelector);
		for (DynamicObject entry : entryCol) {
			String source = entry.getString("source");
			DynamicObject goodsEntry = goodsMap.get(entry.getLong("goods.id"));
			// Goods that the lookup did not return leave their row unchanged.
			if (goodsEntry == null) {
				continue;
			}
			if ("pmm_prodmanage".equals(source)) {
				entry.set("goodsneme", goodsEntry.getString("name"));
				entry.set("unit", goodsEntry.getString("unit.name"));
		        entry.set("picture", goodsEntry.getString("thumbnail"));
		        entry.set("taxprice", goodsEntry.get("shopprice"));
		        entry.set("category", goodsEntry.get("categoryname"));
		        entry.set("supplier", goodsEntry.getString("supplier.name"));
			} else {
				// 供应商名称
				Map<String, String> sourceToSupplierNameMap = new HashMap<>(16);
				entry.set("goodsneme", goodsEntry.getString("name"));
				entry.set("unit", goodsEntry.getString("unit.name"));
		        entry.set("picture", goodsEntry.getString("thumbnail"));
		        entry.set("taxprice", goodsEntry.get("shopprice"));
		        entry.set("category", goodsEntry.get("categoryname"));
		        // For mall goods the supplier column holds the name returned by
		        // EcApiUtil.getMalName for the goods' own source field.
		        String supplierName = sourceToSupplierNameMap.get(goodsEntry.getString("source"));
				if (StringUtils.isBlank(supplierName)) {
					String malsource = goodsEntry.getString("source");
					if (StringUtils.isNotBlank(malsource)) {
						supplierName = EcApiUtil.getMalName(malsource);
						sourceToSupplierNameMap.put(malsource, supplierName);
					}
				}
				entry.set("supplier", supplierName);
			}
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * Fills one row after a goods pick. A blank source is copied from the row above, and the goods
	 * value is set only when the row has none. The columns are then filled per source, and a
	 * missing tag (scenariotag and scenariotag_id) is copied from the row above. Rows are handled
	 * in change-set order, so consecutive new rows inherit from the first filled one.
	 */
	private void setGoodsDataValue(DynamicObject newValue, DynamicObject goodsData, int rowIndex) {
		IDataModel model = getModel();
		if (rowIndex > 0) {
			if (StringUtils.isBlank(model.getValue("source", rowIndex))) {
				model.setValue("source", model.getValue("source", rowIndex - 1), rowIndex);
			}
		}
		if (model.getValue("goods",rowIndex)==null) {
			model.setValue("goods", newValue,rowIndex);
		}
		String source = model.getValue("source", rowIndex).toString();
		if ("pbd_mallgoods".equals(source)) {
			model.setValue("goodsneme", goodsData.getString("name"), rowIndex);
			model.setValue("category", goodsData.getString("group.name"), rowIndex);
			model.setValue("unit", goodsData.getString("unitid.name"), rowIndex);
			model.setValue("picture", goodsData.getString("mainpic"), rowIndex);
			model.setValue("taxprice", goodsData.getBigDecimal("priceinfo.price"),rowIndex);
			String supplierName = null;
			// The variable is reused: from here it holds the goods' own source, which names the
			// supplier, not the row source.
			source = goodsData.getString("source");
			if (StringUtils.isNotBlank(source)) {
				supplierName = EcApiUtil.getMalName(source);
			}
			model.setValue("supplier", supplierName, rowIndex);
			
			if (rowIndex > 0 && model.getValue("scenariotag", rowIndex) == null) {
				model.setValue("scenariotag", model.getValue("scenariotag", rowIndex - 1), rowIndex);
				model.setValue("scenariotag_id", model.getValue("scenariotag_id", rowIndex - 1), rowIndex);
			}
		} else if ("pmm_prodmanage".equals(source)) {
			model.setValue("goodsneme", goodsData.getString("name"), rowIndex);
			model.setValue("category", goodsData.getString("category.name"), rowIndex);
			model.setValue("unit", goodsData.getString("unit.name"), rowIndex);
			model.setValue("picture", goodsData.getString("thumbnail"), rowIndex);
			model.setValue("taxprice", goodsData.getBigDecimal("taxprice"), rowIndex);
			model.setValue("supplier", goodsData.getString("supplier.name"), rowIndex);
			model.setValue("source", source, rowIndex);
			if(rowIndex > 0 && model.getValue("scenariotag", rowIndex) == null) {
				model.setValue("scenariotag", model.getValue("scenariotag", rowIndex - 1), rowIndex);
				model.setValue("scenariotag_id", model.getValue("scenariotag_id", rowIndex - 1), rowIndex);
			}
		}
	}
	
	/**
	 * Removes every goods row bound to one of the tags through the iterator, so rows can be
	 * dropped while looping, then removes the tags themselves.
	 */
	private void deleteTagAndGoodsEntry(List<Long> deleteTagIds) {
		DynamicObjectCollection goodsEntrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> goodsEntrysit = goodsEntrys.iterator();
		while (goodsEntrysit.hasNext()) {
			DynamicObject goodsEntry = goodsEntrysit.next();
			if (goodsEntry.get("scenariotag") == null) {
				continue;
			}
			Long tagid = goodsEntry.getLong("scenariotag.id");
			if (deleteTagIds.contains(tagid)) {
				goodsEntrysit.remove();
			}
		 }
		this.deleteTag(deleteTagIds);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("addtag".equals(e.getActionId())) {
			Object obj = e.getReturnData();
			if (obj != null) {
				Map returnData = (Map) obj;
				String left = this.getView().getPageCache().get("left");
				String top = this.getView().getPageCache().get("top");
				// A tag is added only when the dialog returned isaddtag "true" and the clicked
				// coordinates are still cached.
				if (returnData.get("isaddtag")!=null&&"true".equals(returnData.get("isaddtag").toString())) {
					if (!StringUtils.isBlank(left) && !StringUtils.isBlank(top)) {
						Object name = returnData.get("name");
						Object id = returnData.get("tagid");
						DynamicObject dataEntity =this.getModel().getDataEntity(true);
						DynamicObject tagentry = dataEntity.getDynamicObjectCollection("tag_entryentity").addNew();
						// The tag object is built locally from the returned id and name, not
						// loaded from the database.
						DynamicObject tag=BusinessDataServiceHelper.newDynamicObject("pmm_scenariotag");
						tag.set("name", name);
						tag.set("id", Long.parseLong(id.toString()));
						tagentry.set("tag", tag);
						tagentry.set("left", left);
						tagentry.set("top", top);
						
						// Every new tag gets one empty goods row with source "pmm_prodmanage",
						// ready for the goods F7.
						DynamicObject entryentity=dataEntity.getDynamicObjectCollection("entryentity").addNew();
						entryentity.set("scenariotag", tag);
						entryentity.set("scenariotag.id", Long.parseLong(id.toString()));
						entryentity.set("source", "pmm_prodmanage");
						
						CustomControl customcontrol = this.getView().getControl("imageaddtag");
						Map data = new HashMap();
						data.put("tagid", id.toString());
						data.put("left", Integer.parseInt(left));
						data.put("top", Integer.parseInt(top));
						data.put("tagname",tag.getString("name"));
						data.put("isdrawtag", "true");
						// isdrawtag asks the control to draw only this tag at the cached
						// coordinates.
						customcontrol.setData(data);
					}
				}
				getView().updateView("tag_entryentity");
				getView().updateView("entryentity");
				// The cached coordinates and tag id are removed whenever the dialog returned data,
				// whether or not a tag was added.
				this.getView().getPageCache().remove("left");
				this.getView().getPageCache().remove("top");
				this.getView().getPageCache().remove("curtagid");
			}
		}else if ("scenarioimg".equals(e.getActionId())) {
			Object obj = e.getReturnData();
			if (obj != null) {
				Map<String, Object> imgData=(Map<String, Object>) obj;
				// Stores the uploaded value and shows it as the panel background, converted by
				// getUrl.
				this.getModel().setValue("scenarioimg", imgData.get("value"));
				Container flexPanel = this.getView().getControl("flexpanelap");
				String url = null;
				if (this.getModel().getValue("scenarioimg") != null) {
					url = getUrl(this.getModel().getValue("scenarioimg").toString());
				}
				if (flexPanel != null) {
					flexPanel.setBackgroundImg(url);
				}
			}
		}else if ("tagnameedit".equals(e.getActionId())) {
			Object obj = e.getReturnData();
			if (obj != null) {
				Map returnData = (Map) obj;
				if(returnData.get("isdeletetag")!=null&&"true".equals(returnData.get("isdeletetag").toString())) {
					// Deletion relies on the id cached when the tag was clicked; without it
					// nothing happens.
					if(getPageCache().get("curtagid")==null) {
						return ;
					} 
					List list=new ArrayList();
					list.add(Long.parseLong(getPageCache().get("curtagid")));
					this.deleteTagAndGoodsEntry(list);
					this.getView().updateView("entryentity");
				}else if (returnData.get("isedittag")!=null&&"true".equals(returnData.get("isedittag").toString())) {
					// A rename only sends iseditdrawtag with the new name to the control, which
					// redraws the label.
					CustomControl customcontrol = this.getView().getControl("imageaddtag");
					Map data = new HashMap();
					data.put("tagid", returnData.get("tagid").toString());
					data.put("tagname",returnData.get("tagname").toString());
					data.put("iseditdrawtag", "true");
					customcontrol.setData(data);
					getView().updateView("tag_entryentity");
					getView().updateView("entryentity");
				}
			}
		}
	}
	
	/**
	 * Removes the listed tags from tag_entryentity, and also removes any tag row whose tag is
	 * null. The removed listed ids are sent to the control as strings to be erased. The tags are
	 * then deleted from "pmm_scenariotag" straight away through the delete operation, with
	 * ishasright and ignoreValidation set and isStrict false, not on the next save.
	 */
	private void deleteTag(List tagIds) {
		DynamicObjectCollection tagEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tag_entryentity");
		Iterator<DynamicObject> it =tagEntrys.iterator();
		List tags=new ArrayList<>(tagIds.size());
		while(it.hasNext()) {
			DynamicObject tagEntry=it.next();
			if (tagEntry.get("tag.id")==null) {
				it.remove();
				continue;
			}
			Long tagid=tagEntry.getLong("tag.id");
			if(tagIds.contains(tagid)) {
				tags.add(tagid.toString());
				it.remove();
			}
		}
		if(tagIds.size()>0) {
			this.clearTag(tags);
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ignoreValidation", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		OperationServiceHelper.executeOperate("delete", "pmm_scenariotag", tagIds.toArray(), option);
	}
	
	/**
	 * Goes through each selected row. Rows without a tag are deleted. A row whose tag still has
	 * other rows is deleted, and its index is dropped from the map so later selected rows of that
	 * tag see the smaller count. A tag's last remaining row is kept and its tag id is queued for
	 * the question.
	 */
	private void deleteGoodsEntry(int[] selectRows) {
		StringBuilder tags=new StringBuilder(64);
		List<Integer> deleteRows=new ArrayList<>(64);
		Map<Long,List<Integer>> tagIndexMap=this.getTagIndexMap();
		DynamicObjectCollection  goodsEntrys= this.getModel().getEntryEntity("entryentity");
		DynamicObject goodsEntry=null;
		for(int index:selectRows) {
			goodsEntry=goodsEntrys.get(index);
			if (goodsEntry.get("scenariotag") == null) {
				deleteRows.add(index);
				continue;
			}
			Long tagid = goodsEntry.getLong("scenariotag.id");
			if(tagIndexMap.containsKey(tagid)) {
				List<Integer> indexList=tagIndexMap.get(tagid);
				// Example: tag 10 on rows 0 and 1, both selected: row 0 sees [0, 1] and is
				// deleted, leaving [1]; row 1 then sees one index, so tag 10 is queued instead.
				if(indexList.size()>1) {
					deleteRows.add(index);
					indexList.removeIf(item -> item == index);
				}else{
					tags.append(tagid).append("@@");
				}
			}
		}
		if(deleteRows.size()>0) {
			// All indexes refer to the grid before deletion and are removed in one call, so no
			// index shifts part way through.
			this.getView().getModel().deleteEntryRows("entryentity",deleteRows.stream().mapToInt(Integer::intValue).toArray());
		}
		if (tags.length() > 0) {
			// The queued ids reach confirmCallBack through the page cache, and the answer there
			// decides whether those tags go too.
			getPageCache().put("deletetags", tags.toString());
			String msg = ResManager.loadKDString("删除商品时，是否将标签一并删除？","ScenarioSchemeEditPlugin_8", "scm-pmm-formplugin", new Object[0]);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo,new ConfirmCallBackListener("deletegoodsentry"));
		}
	}

	/**
	 * 获取标签和序号对应关系
	 */
	private Map<Long,List<Integer>> getTagIndexMap(){
		// Maps each tag id to the zero-based indexes of its goods rows. Untagged rows advance the
		// index but are not mapped, e.g. rows [tag 10, none, tag 10, tag 20] give {10: [0, 2], 20:
		// [3]}.
		Map<Long,List<Integer>> tagGoodsMap=new HashMap<>();
		DynamicObjectCollection goodsEntrys = this.getModel().getEntryEntity("entryentity");
		List<Integer> indexList=new ArrayList<>();
		int index=0;
		for (DynamicObject goodsEntry:goodsEntrys) {
			if (goodsEntry.get("scenariotag") == null) {
				index++;
				continue;
			}
			Long tagid = goodsEntry.getLong("scenariotag.id");
			if (tagGoodsMap.containsKey(tagid)) {
				indexList =tagGoodsMap.get(tagid);
				indexList.add(index);
			} else {
				indexList = new ArrayList<>();
				indexList.add(index);
				tagGoodsMap.put(tagid, indexList);
			}
			index++;
		}
		return tagGoodsMap;
	}
	
	private void deleteAllTag() {
		// Asks the control to erase every drawn tag; the entries are not touched.
		CustomControl customcontrol = this.getView().getControl("imageaddtag");
		Map data = new HashMap(1);
		data.put("isclearall", "true");
		customcontrol.setData(data);
	}
	
	private void clearTag(List tagids) {
		// Asks the control to erase only the given tag ids.
		CustomControl customcontrol = this.getView().getControl("imageaddtag");
		Map data = new HashMap(2);
		data.put("tagids", tagids);
		data.put("isclear", "true");
		customcontrol.setData(data);
	}
	
	private String getUrl(String url) {
		// A non-empty value without "http" is turned into a full image URL by UrlService; a value
		// containing "http", or an empty or null value, is returned unchanged.
		if (!StringUtils.isEmpty(url)) {
			if (!url.contains("http")&&!url.contains("https")){
				return UrlService.getImageFullUrl(url);
			}
		}
		return url;
	}

	/**
	 * 插入一行
	 */
	private void insertGoodsEntry() {
		// Inserts a row below the focused row, copies that row's tag, sets source "pmm_prodmanage"
		// and selects the new row. With no focused row (index below 0) only a notice is shown.
		AbstractGrid grid = this.getView().getControl("entryentity");
		int rowKey = (grid.getEntryState().getFocusRow());
		if (rowKey >= 0) {
			IDataModel model = this.getView().getService(IDataModel.class);
			int newRowKey = model.insertEntryRow("entryentity", rowKey + 1);
			model.setValue("scenariotag",model.getValue("scenariotag", rowKey), rowKey + 1);
			model.setValue("source", "pmm_prodmanage", rowKey + 1);
			grid.selectRows(newRowKey);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InsertEntry_0", "bos-form-business", new Object[0]), 3000);
		}
	}
	
}

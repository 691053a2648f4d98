/*
 * Drives an edit form that maps an ERP material to one of three keys: a goods record (own-platform
 * goods or external-platform ecgoods), a product category, or a purchase type. The radio group
 * field picks which key is used. afterBindData derives the radio value from whichever key fields
 * are filled. propertyChanged resets material and platform when the user switches the radio, and
 * materialEnableControl enables or clears the material field to match. F7 lists are narrowed to
 * entries not used by any pmm_prodmatmapping record, and material to those mapped for the goods
 * category; saving a category mapping can, after confirmation, push its material onto existing
 * goods mappings of that category.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.MutexUtil;
import kd.scm.malcore.util.MalFuzzySearchUtil;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

public class PmmProdMatMappingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {

	/**
	 * Field keys on the bill model, also used as control keys when registering F7 listeners.
	 */
	private static final String KEY_GOODS = "goods";
	private static final String KEY_ECGOODS = "ecgoods";
	private static final String KEY_MATERIAL = "material";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_PURCHASETYPE = "purchasetype";

	/**
	 * Values of the radio group field: "1" keys the mapping by goods or ecgoods, "2" by category,
	 * "3" by purchase type.
	 */
	private static final String RADIO_GOODS = "1";
	private static final String RADIO_CATEGORY = "2";
	private static final String RADIO_PURCHASETYPE = "3";

	private static final String BAR_SAVE = "bar_save";
	private static final String RADIOGROUPFIELD = "radiogroupfield";
	private static final String PLATFORM = "platform";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// bar_new starts hidden on a new record; itemClick shows it again once bar_save is
		// clicked.
		this.getView().setVisible(Boolean.FALSE, "bar_new");
		this.fromProdMapping();
		this.materialEnableControl();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		// Flag read by propertyChanged so the radio value set below is not treated as a user
		// switch, which would clear material and reset platform.
		this.getPageCache().put("open_afterBindData", "1");
		this.fromProdMapping();
		// Goods or ecgoods takes priority over category, and category over purchase type; if none
		// is filled the bound radio value is left unchanged.
		if (null == model.getValue(KEY_GOODS) && null == model.getValue(KEY_ECGOODS)) {
			if (null != model.getValue(KEY_CATEGORY)) {
				model.setValue(RADIOGROUPFIELD, RADIO_CATEGORY);
			} else if (null != model.getValue(KEY_PURCHASETYPE)) {
				model.setValue(RADIOGROUPFIELD, RADIO_PURCHASETYPE);
			}
		} else {
			model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
		}
		this.getPageCache().remove("open_afterBindData");
		// Setting the radio group marks the model dirty, so this reset keeps merely opening a
		// record from counting as an unsaved change.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case "save":
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			Object openStyle = params.get("openStyle");
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			// On save of a category mapping, checks whether any mapping's goods belongs to that
			// category; if so the user must confirm before confirmCallBack overwrites their
			// material, otherwise the view closes at once when opened for setmaterialmapping.
			DynamicObject categoryDyn = dynamicObject.getDynamicObject(KEY_CATEGORY);
			if (null != categoryDyn) {
				// The path goods.category.id reaches through each mapping's goods reference to its
				// category.
				QFilter qFilter = new QFilter("goods.category.id", "=", categoryDyn.getLong("id"));
				boolean exists = QueryServiceHelper.exists("pmm_prodmatmapping", qFilter.toArray());
				if (exists) {
					String confirmTip = ResManager.loadKDString("已有商品存在其物料对应关系，确认要更新吗？",
							"PmmProdMatMappingEdit_2", "scm-pmm-formplugin");
					this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("updateMaterialMappingConfirm", this));
				} else {
					if ("setmaterialmapping".equals(openStyle)) {
						this.getView().close();
					}
				}
			} else {
				if ("setmaterialmapping".equals(openStyle)) {
					this.getView().close();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The update runs only for this callback id and a Yes answer; any other answer skips it
		// but still reaches the close below.
		if ("updateMaterialMappingConfirm".equals(callBackId)
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			DynamicObject categoryDyn = dynamicObject.getDynamicObject(KEY_CATEGORY);
			// The confirm is raised only when a category was set at save time, so the category is
			// read again here from the same entity.
			QFilter qFilter = new QFilter("goods.category.id", "=", categoryDyn.getLong("id"));
			String properties = "id,goods,material";
			DynamicObject[] prodMatMappings = BusinessDataServiceHelper.load("pmm_prodmatmapping", properties,
					qFilter.toArray());
			for (DynamicObject prodMatMapping : prodMatMappings) {
				// Each loaded mapping gets this form's material id, e.g. category 7 with material
				// 42 sets material 42 on every goods mapping under category 7.
				prodMatMapping.set(KEY_MATERIAL, this.getModel().getDataEntity().getLong(KEY_MATERIAL + "_id"));
			}
			SRMStoreDataTraceHelper.saveStoreData(prodMatMappings);
		}
		// Runs after any confirm result, so the setmaterialmapping view always closes once the
		// question is answered.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object openStyle = params.get("openStyle");
		if ("setmaterialmapping".equals(openStyle)) {
			this.getView().close();
		}
	}

	/**
	 * Presets and locks the mapping key when the form is opened with openStyle setmaterialmapping;
	 * called from both afterCreateNewData and afterBindData.
	 */
	private void fromProdMapping() {
		IDataModel model = this.getModel();
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object openStyle = params.get("openStyle");

		if ("setmaterialmapping".equals(openStyle)) {// 设置物料分组对应关系进来的
			this.getView().setVisible(Boolean.FALSE, "radio_purchasetype");
			Object selectType = params.get("selectType");
			// The id custom param must be a numeric String here, otherwise Long.valueOf or the
			// cast throws.
			Long id = Long.valueOf((String) params.get("id"));
			// "dynamicObject" presets a single goods record and "treeNode" a category; any other
			// selectType sets neither field but still locks the radios and platform below.
			if ("dynamicObject".equals(selectType)) {
				model.setValue(KEY_GOODS, id);
				model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
				this.getView().setEnable(Boolean.FALSE, KEY_GOODS);
			} else if ("treeNode".equals(selectType)) {
				model.setValue(KEY_CATEGORY, id);
				model.setValue(RADIOGROUPFIELD, RADIO_CATEGORY);
				this.getView().setEnable(Boolean.FALSE, KEY_CATEGORY);
			}
			this.getView().setEnable(Boolean.FALSE, "radio_prod");
			this.getView().setEnable(Boolean.FALSE, "radio_sort");
			this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_del");
			this.getView().setEnable(Boolean.FALSE, PLATFORM);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key field and material route F7 opening through beforeF7Select; only goods also
		// registers the fuzzy search handled by handleData.
		BasedataEdit goodsEdit = this.getView().getControl(KEY_GOODS);
		goodsEdit.addBeforeF7SelectListener(this);
		goodsEdit.addBasedataFuzzySearchListener(this);
		BasedataEdit ecGoodsEdit = this.getView().getControl(KEY_ECGOODS);
		ecGoodsEdit.addBeforeF7SelectListener(this);
		BasedataEdit categoryEdit = this.getView().getControl(KEY_CATEGORY);
		categoryEdit.addBeforeF7SelectListener(this);
		BasedataEdit purchasetypeEdit = this.getView().getControl(KEY_PURCHASETYPE);
		purchasetypeEdit.addBeforeF7SelectListener(this);
		BasedataEdit material = this.getView().getControl(KEY_MATERIAL);
		material.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("save".equals(operateKey)) {
			// Before save, drops the goods reference that does not fit the platform: the own
			// platform keeps goods and clears ecgoods, any other non-blank platform keeps ecgoods
			// and clears goods, and a blank platform clears neither.
			if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(this.getModel().getValue(PLATFORM))) {
				this.getModel().setValue("ecgoods_id", 0L);
				this.getModel().setValue(KEY_ECGOODS, null);
			} else if (StringUtils.isNotBlank(this.getModel().getValue(PLATFORM))) {
				this.getModel().setValue("goods_id", 0);
				this.getModel().setValue(KEY_GOODS, null);
			}
		}
	}

	/**
	 * Offers only leaf categories that are not already the category of some mapping record.
	 */
	private QFilter getCategoryFilter() {
		QFilter leafFilter = new QFilter("isleaf", "=", "1");
		DynamicObjectCollection existDyoCol = this.getExistDyoCol();
		List<Long> categoryIdList = this.getListByProperty(existDyoCol, KEY_CATEGORY);

		return new QFilter("id", "not in", categoryIdList).and(leafFilter);

	}

	/**
	 * Excludes goods already used by any mapping record, including the record being edited.
	 */
	private QFilter getGoodsFilter() {
		DynamicObjectCollection existDyoCol = this.getExistDyoCol();
		List<Long> goodsIdList = this.getListByProperty(existDyoCol, KEY_GOODS);
		return new QFilter("id", "not in", goodsIdList);
	}

	/**
	 * Besides excluding used ecgoods, keeps only those whose source equals the current platform
	 * value.
	 */
	private QFilter getEcGoodsFilter() {
		DynamicObjectCollection existDyoCol = this.getExistDyoCol();
		List<Long> ecGoodsIdList = this.getListByProperty(existDyoCol, KEY_ECGOODS);
		return new QFilter("id", "not in", ecGoodsIdList).and("source", "=", this.getModel().getValue(PLATFORM));
	}

	private QFilter getPurchaseTypeFilter() {
		DynamicObjectCollection existDyoCol = this.getExistDyoCol();
		List<Long> purchaseTypeIdList = this.getListByProperty(existDyoCol, KEY_PURCHASETYPE);
		return new QFilter("id", "not in", purchaseTypeIdList);
	}

	/**
	 * Derives the goods category from the radio choice and limits material to the service's
	 * mapping for it; null means no filter. Example: radio "1", own platform, goods with
	 * category_id 5 gives a lookup of key 5 and a filter id in that list. With no goods or
	 * category set, the id stays 0 and 0 is looked up.
	 */
	private QFilter getMaterialFilter() {
		Object radio = this.getModel().getValue(RADIOGROUPFIELD);
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		long goodsCategoryId = 0L;
		if (RADIO_GOODS.equals(radio)) {
			String source = (String) this.getModel().getValue(PLATFORM);
			if (StringUtils.equals(source, EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
				DynamicObject goods = dynamicObject.getDynamicObject(KEY_GOODS);
				if (goods != null) {
					goodsCategoryId = goods.getLong("category_id");
				}
			} else {
				DynamicObject ecGoods = dynamicObject.getDynamicObject(KEY_ECGOODS);
				if (ecGoods != null) {
					// External goods carry their category in group_id rather than category_id.
					goodsCategoryId = ecGoods.getLong("group_id");
				}
			}
		} else if (RADIO_CATEGORY.equals(radio)) {
			goodsCategoryId = dynamicObject.getLong("category_id");
		} else if (RADIO_PURCHASETYPE.equals(radio)) {
			// Purchase type mappings leave the material list unrestricted.
			return null;
		}
		ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
		Map<Long, List<Long>> materialIdsByGoodsCategoryMapping = prodMatMappingService
				.getMaterialIdsByGoodsCategoryMapping(goodsCategoryId);
		// The result is looked up by the same id passed to the service, and a missing entry yields
		// no restriction.
		List<Long> materials = materialIdsByGoodsCategoryMapping.get(goodsCategoryId);
		if (materials == null) {
			return null;
		} else {
			return new QFilter("id", "in", materials);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Each branch appends its filter to the F7 list's existing filters; a field key matches at
		// most one branch.
		String fieldKey = event.getProperty().getName();
		if (StringUtils.equals(fieldKey, KEY_GOODS)) {
			QFilter qFilter = this.getGoodsFilter();
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
			this.setF7OpenStyle(showParameter);
		}
		if (StringUtils.equals(fieldKey, KEY_ECGOODS)) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(this.getEcGoodsFilter());
			String platform = (String) this.getModel().getValue(PLATFORM);
			// The list receives the group standard of the current platform as the custom param
			// groupStandard.
			String standardId = EcApiUtil.getStandard(platform);
			showParameter.setCustomParam("groupStandard", standardId);
			this.setF7OpenStyle(showParameter);
		}
		if (StringUtils.equals(fieldKey, KEY_CATEGORY)) {
			QFilter qFilter = this.getCategoryFilter();
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
		if (StringUtils.equals(fieldKey, KEY_PURCHASETYPE)) {
			QFilter qFilter = this.getPurchaseTypeFilter();
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.setCaption(
					ResManager.loadKDString("采购类型", "PmmProdMatMappingEdit_0", "scm-pmm-formplugin"));
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
		if (StringUtils.equals(fieldKey, KEY_MATERIAL)) {
			QFilter materialFilter = this.getMaterialFilter();
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			if (materialFilter != null) {
				showParameter.getListFilterParameter().getQFilters().add(materialFilter);
			}
		}
	}

	private void setF7OpenStyle(ListShowParameter showParameter) {
		// Set only on the goods and ecgoods lists.
		showParameter.setCustomParam("ismergerows", true);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals(KEY_GOODS, fieldKey) || StringUtils.equals(KEY_ECGOODS, fieldKey)
				|| StringUtils.equals(KEY_CATEGORY, fieldKey)) {
			// Any change to a key field re-evaluates whether material may be edited.
			this.materialEnableControl();
		}
		if (StringUtils.equals(RADIOGROUPFIELD, fieldKey)) {
			// Only a user switch of the radio clears material and resets platform to own;
			// beginInit/endInit keep those two sets from firing propertyChanged again.
			if (!"1".equals(this.getPageCache().get("open_afterBindData"))) {
				this.getModel().beginInit();
				this.getModel().setValue(KEY_MATERIAL, null);
				this.getModel().setValue(PLATFORM, EcPlatformEnum.ECPLATFORM_SELF.getVal());
				this.getModel().endInit();
				this.materialEnableControl();
			}
		}
	}

	/**
	 * Enables material only when the chosen key field is filled, otherwise disables and clears it;
	 * purchase type always enables it. Changes are made inside beginInit/endInit, so the model
	 * raises no change events and updateView refreshes the control afterwards.
	 */
	private void materialEnableControl() {
		this.getModel().beginInit();
		String radiogroupfield = (String) this.getModel().getValue(RADIOGROUPFIELD);
		if (RADIO_GOODS.equals(radiogroupfield)) {
			if (this.getModel().getValue(KEY_GOODS) == null && this.getModel().getValue(KEY_ECGOODS) == null) {
				this.getView().setEnable(Boolean.FALSE, KEY_MATERIAL);
				this.getModel().setValue(KEY_MATERIAL, null);
			} else {
				this.getView().setEnable(Boolean.TRUE, KEY_MATERIAL);
			}
		} else if (RADIO_CATEGORY.equals(radiogroupfield)) {
			if (this.getModel().getValue(KEY_CATEGORY) == null) {
				this.getView().setEnable(Boolean.FALSE, KEY_MATERIAL);
				this.getModel().setValue(KEY_MATERIAL, null);
			} else {
				this.getView().setEnable(Boolean.TRUE, KEY_MATERIAL);
			}
		} else if (RADIO_PURCHASETYPE.equals(radiogroupfield)) {
			this.getView().setEnable(Boolean.TRUE, KEY_MATERIAL);
		}
		this.getModel().endInit();
		this.getView().updateView(KEY_MATERIAL);
	}

	private DynamicObjectCollection getExistDyoCol() {
		// Reads the four key fields of every mapping record with no filter; each F7 filter method
		// runs this query again.
		String selectFields = "goods,ecgoods,category,purchasetype";
		return QueryServiceHelper.query("pmm_prodmatmapping", selectFields, null);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (evt.getItemKey().equals(BAR_SAVE)) {
			this.getView().setVisible(Boolean.TRUE, "bar_new");
		}
		if (evt.getItemKey().equals("bar_new")) {
			// Clears the key fields and modifier data while keeping material, radio group and
			// platform as they were.
			this.getModel().setValue(KEY_GOODS, null);
			this.getModel().setValue(KEY_ECGOODS, null);
			this.getModel().setValue(KEY_CATEGORY, null);
			this.getModel().setValue(KEY_PURCHASETYPE, null);
			this.getModel().setValue("modifier", null);
			this.getModel().setValue("modifytime", null);
		}
	}

	/**
	 * Returns one Long per row in row order, keeping duplicates.
	 */
	private List<Long> getListByProperty(DynamicObjectCollection dyObjects, String property) {
		List<Long> proList = new ArrayList<>();
		for (DynamicObject dyObj : dyObjects) {
			proList.add(dyObj.getLong(property));
		}
		return proList;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		IDataModel model = this.getModel();
		// Toolbar save is cancelled with a tip when material is empty; otherwise fields outside
		// the chosen key kind are cleared so only that kind is saved.
		if (StringUtils.equals(key, BAR_SAVE)) {
			if (null == this.getModel().getValue(KEY_MATERIAL)) {
				this.getView().showTipNotification(ResManager.loadKDString("ERP物料是必录字段，不允许为空",
						"PmmProdMatMappingEdit_1", "scm-pmm-formplugin"));
				evt.setCancel(true);
				return;
			}
			if (model.getValue(RADIOGROUPFIELD).equals(RADIO_GOODS)) {
				// For goods both goods and ecgoods survive here; beforeDoOperation later clears
				// the one not matching the platform.
				model.setValue(KEY_CATEGORY, null);
				model.setValue(KEY_PURCHASETYPE, null);
			} else if (model.getValue(RADIOGROUPFIELD).equals(RADIO_CATEGORY)) {
				model.setValue(KEY_GOODS, null);
				model.setValue(KEY_ECGOODS, null);
				model.setValue(KEY_PURCHASETYPE, null);
			} else if (model.getValue(RADIOGROUPFIELD).equals(RADIO_PURCHASETYPE)) {
				model.setValue(KEY_CATEGORY, null);
				model.setValue(KEY_GOODS, null);
				model.setValue(KEY_ECGOODS, null);
			}
		}

	}

	/**
	 * 释放锁
	 */
	@Override
	public void pageRelease(EventObject e) {
		// Releases the mutex held on the id custom param under pmm_prodmanage and tblquickset;
		// nothing is released when no id was passed.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params.get("id") != null) {
			MutexUtil.release(params.get("id").toString(), "pmm_prodmanage", "tblquickset");
		}
	}

	@Override
	public void handleData(BasedataFuzzySearchEvent event) {

		// Removes duplicates by number from the goods fuzzy-search results, the only control this
		// listener is registered on.
		List<Object> queryData = event.getQueryData();
		MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);

	}
}

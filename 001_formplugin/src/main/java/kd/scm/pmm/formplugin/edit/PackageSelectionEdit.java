/*
 * Maintains a goods package form whose "entryentity" rows each point at a goods item from either
 * the mall list ("pbd_mallgoods") or the self-built list ("pmm_prodmanage"). Picking goods in the
 * multi-select F7 fires propertyChanged, which batches the picked ids into one
 * PmmGoodsUtil.getGoodsDynMap lookup and fills each row's name, model, unit, price, picture,
 * supplier and amount. Changes to qty, isprimary or source keep those rows consistent, and
 * sumAmount writes the sum of row amounts into "totalamount". New data can be pre-filled from an
 * "allprodids" show parameter, and loaded or copied data has its display fields refilled from the
 * goods records.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.common.util.PmmGoodsUtil;

/**
 * Registers itself as the goods field's F7 listener so that beforeF7Select can filter and size the
 * goods picker.
 */
public class PackageSelectionEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Assumes the form has a basedata control keyed "goods".
		BasedataEdit goodsEdit = this.getControl("goods");
		goodsEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if (StringUtils.equals(fieldKey, "goods")) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			// With multi-select, one pick can change several rows at once, which is why
			// doGoodsChange works over the whole change set.
			showParameter.setMultiSelect(true);// 设置多选
			// Drops any filters already on the list so that only the ones added below apply.
			qFilters.clear();
			// 判断组织是否为空
			if (this.getModel().getValue("createorg") == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择创建组织。", "PackageSelectionEdit_0", "scm-pmm-formplugin"));
				// Cancelling stops the picker from opening until a create org is chosen.
				event.setCancel(true);
				return;
			}
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",
					this.getModel().getEntryCurrentRowIndex("entryentity"));
			// Only self-built rows are narrowed (source "1", status "C"); rows of any other source
			// open the list without filters.
			if (entryRowEntity.getString("source").equalsIgnoreCase("pmm_prodmanage")) {
				qFilters.add(new QFilter("source", "=", "1"));
				qFilters.add(new QFilter("status", "=", "C"));
			}
			setF7OpenStyle(showParameter);
		}

	}

	/**
	 * 设置open样式
	 *
	 * @param showParameter
	 */
	private void setF7OpenStyle(ListShowParameter showParameter) {
		// F7提供一个参数来控制页面级别是否合并商品单元格
		showParameter.setCustomParam("ismergerows", Boolean.TRUE);

		// 设置页面大小
		StyleCss styleCss = new StyleCss();
		// A fixed pixel size for the picker window.
		styleCss.setWidth("1152px");
		styleCss.setHeight("696px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);

		// F7隐藏字段
		Set<String> hideFields = new HashSet<>(8);
		hideFields.add("status");
		hideFields.add("prodmatmappingstatus");
		hideFields.add("protocol.effectdate");
		hideFields.add("protocol.invaliddate");
		// The hidden column keys travel as one JSON string in the "hideFields" custom parameter.
		showParameter.setCustomParam("hideFields", SerializationUtils.toJsonString(hideFields));
	}

	/**
	 * Works in two passes: the first collects the ids of picked goods and clears rows whose goods
	 * was removed, then one lookup runs, and the second pass writes each picked row. Expects at
	 * least one change, because the source is read from the first change's row and used for every
	 * row in the set.
	 */
	private void doGoodsChange(ChangeData[] changedData) {
		List<Long> goodsIds = new ArrayList<>(changedData.length);
		int rowIndex = changedData[0].getRowIndex();
		for (ChangeData data : changedData) {
			DynamicObject newValue = (DynamicObject) data.getNewValue();
			if (null == newValue) {
				clear(data.getRowIndex());
			} else {
				goodsIds.add(((DynamicObject) data.getNewValue()).getLong("id"));
			}
		}

		// A row with a blank source takes the source of the row above; setGoodsValue applies the
		// same rule when it writes the row.
		String source = getModel().getValue("source", rowIndex).toString();
		if (rowIndex > 0 && StringUtils.isBlank(source)) {
			source = (String) getModel().getValue("source", rowIndex - 1);
		}

		Map<Long, DynamicObject> goodsMap = null;
		// getGoodsDynMap takes self-built ids and selector in the first and third slots and mall
		// ids and selector in the second and fourth, so each branch fills only its own pair. The
		// alias "precision" lets setGoodsValue read the unit precision under one key.
		if ("pbd_mallgoods".equals(source)) {// 引用商城商品价目单
			final String mallSelector = "id,number,name,model,group.id,group.name,mainpic,"
					+ "unitid.id,unitid.name,unitid.precision precision,priceinfo.price,source";
			goodsMap = PmmGoodsUtil.getGoodsDynMap(null, goodsIds, null, mallSelector);
		} else {// 引用自建商品价目单
			final String selfSelector = "id,number,name,model,source,category.id,category.name,thumbnail,unit.id,unit.name,unit.precision precision,taxprice,"
					+ "supplier.id,supplier.name,curr,curr.name";
			goodsMap = PmmGoodsUtil.getGoodsDynMap(goodsIds, null, selfSelector, null);
		}

		for (ChangeData data : changedData) {
			DynamicObject newValue = (DynamicObject) data.getNewValue();
			if (null == newValue) {
				continue;
			}
			// The map is keyed by goods primary key, so each changed row finds its record by the
			// picked value's pk.
			DynamicObject goodsData = goodsMap.get(newValue.getPkValue());
			rowIndex = data.getRowIndex();
			setGoodsValue((DynamicObject) data.getNewValue(), goodsData, rowIndex);
		}
		// Refreshes the grid once after all rows are written instead of once per row.
		this.getView().updateView("entryentity");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		ChangeData[] changedData = e.getChangeSet();
		if ("goods".equals(property)) {// 当商品变化时
			doGoodsChange(changedData);
		} else if ("source".equals(property)) {// 当同创建组织、同价目单的商品来源变化时
			// A goods item only makes sense for its own source, so a source change empties the
			// goods and every field derived from it.
			for (ChangeData data : changedData) {
				int rowIndex = data.getRowIndex();
				this.getModel().setValue("goods", null, rowIndex);
				clear(rowIndex);
			}
		} else if ("isprimary".equals(property)) {// 当是否主套餐变化时
			// Keeps at most one primary row. The other rows are set false inside beginInit/endInit
			// so those writes do not fire this branch again.
			for (ChangeData data : changedData) {
				if (data.getNewValue() != null) {
					boolean isprimary = Boolean.parseBoolean(data.getNewValue().toString());
					if (isprimary == true) {// 如果是主套餐，就将其他行是否主套餐赋false
						this.getModel().beginInit();
						int rowcount = this.getModel().getEntryEntity("entryentity").size();
						int rowIndex = data.getRowIndex();
						for (int i = 0; i < rowcount; i++) {
							if (i != rowIndex) {
								this.getModel().setValue("isprimary", false, i);
							}

						}
						this.getModel().endInit();
					}
				}
			}
			this.getView().updateView("entryentity");
		} else if ("qty".equals(property)) {
			for (ChangeData data : changedData) {
				// An emptied qty counts as 1 and is written back as 1.
				BigDecimal qty = BigDecimal.ONE;
				int rowIndex = data.getRowIndex();
				if (data.getNewValue() != null) {
					qty = new BigDecimal(data.getNewValue().toString());
					// qty is rounded to a whole number with ties going down, so 2.5 becomes 2 and
					// 2.6 becomes 3.
					qty = qty.setScale(0, RoundingMode.HALF_DOWN);
				}
				if (this.getModel().getValue("price", rowIndex) != null) {
					BigDecimal price = new BigDecimal(this.getModel().getValue("price", rowIndex).toString());
					// For example, price 12.5 with qty 3 gives amount 37.500000.
					this.getModel().setValue("amount", price.multiply(qty).setScale(6, RoundingMode.HALF_UP), rowIndex);
				}
				this.getModel().beginInit();
				// Writing the rounded qty back in init mode keeps this write from re-entering the
				// qty branch.
				this.getModel().setValue("qty", qty, rowIndex);
				this.getModel().endInit();
			}
			this.getView().updateView("entryentity");
		}

		sumAmount();
	}

	/**
	 * Fills one row from the looked-up goods record; the field keys read from goodsData must match
	 * the selector that doGoodsChange used for the same source.
	 */
	private void setGoodsValue(DynamicObject newValue, DynamicObject goodsData, int rowIndex) {
		final IDataModel model = this.getModel();

		this.getModel().beginInit();
		// Source inheritance and the goods write happen in init mode, so they do not fire
		// propertyChanged and start another goods lookup.
		if (rowIndex > 0 && StringUtils.isBlank(model.getValue("source", rowIndex))) {
			model.setValue("source", model.getValue("source", rowIndex - 1), rowIndex);
		}
		if (model.getValue("goods", rowIndex) == null) {
			model.setValue("goods", newValue, rowIndex);
		}
		this.getModel().endInit();

		String source = model.getValue("source", rowIndex).toString();
		// The branch is chosen by the row's source after inheritance; a row with any other source
		// keeps its fields unchanged.
		if ("pbd_mallgoods".equals(source)) {// 引用商城商品价目单
			model.setValue("goodsname", goodsData.getString("name"), rowIndex);
			model.setValue("model",goodsData.getString("model"),rowIndex);
			if (goodsData.getString("unitid.id") != null) {
				// The unit is built in memory from the id, name and precision in the record and is
				// not loaded as a full measure-unit record.
				DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
				unit.set("id", goodsData.getLong("unitid.id"));
				unit.set("name", goodsData.getString("unitid.name"));
				unit.set("precision", goodsData.get("precision"));
				model.setValue("unit", unit, rowIndex);
			}
			model.setValue("price", goodsData.getBigDecimal("priceinfo.price"), rowIndex);
			model.setValue("picture", goodsData.getString("mainpic"), rowIndex);
			String supplierName = null;
			// For mall goods, the record's own "source" code is turned into the displayed supplier
			// name by EcApiUtil.getMalName.
			source = goodsData.getString("source");
			if (StringUtils.isNotBlank(source)) {
				supplierName = EcApiUtil.getMalName(source);
			}
			model.setValue("goodssupplier", supplierName, rowIndex);
			BigDecimal qty = BigDecimal.ONE;
			if (model.getValue("qty", rowIndex) != null) {
				qty = new BigDecimal(model.getValue("qty", rowIndex).toString());
			}
			// Amount is written only when both the price and the row's qty are present.
			if (goodsData.getBigDecimal("priceinfo.price") != null && model.getValue("qty", rowIndex) != null) {
				model.setValue("amount", goodsData.getBigDecimal("priceinfo.price").multiply(qty).setScale(6, RoundingMode.HALF_UP), rowIndex);
			}
			
		} else if ("pmm_prodmanage".equals(source)) {// 引用自建商品价目单
			model.setValue("goodsname", goodsData.getString("name"), rowIndex);
			model.setValue("model",goodsData.getString("model"),rowIndex);
			if (goodsData.getString("unit.id") != null) {
				DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
				unit.set("id", goodsData.getLong("unit.id"));
				unit.set("name", goodsData.getString("unit.name"));
				unit.set("precision", goodsData.getString("precision"));
				model.setValue("unit", unit, rowIndex);
			}
			model.setValue("picture", goodsData.getString("thumbnail"), rowIndex);
			model.setValue("price", goodsData.getBigDecimal("taxprice"), rowIndex);
			model.setValue("goodssupplier", goodsData.getString("supplier.name"), rowIndex);
			
			if (goodsData.getString("supplier.name") != null) {
				model.setValue("goodssupplier", goodsData.getString("supplier.name"), rowIndex);
			}
			BigDecimal qty = BigDecimal.ONE;
			if (model.getValue("qty", rowIndex) != null) {
				qty = new BigDecimal(model.getValue("qty", rowIndex).toString());
			}
			// For example, tax price 8 with qty 2 gives amount 16.000000.
			if (goodsData.getBigDecimal("taxprice") != null && model.getValue("qty", rowIndex) != null) {
				model.setValue("amount", goodsData.getBigDecimal("taxprice").multiply(qty).setScale(6, RoundingMode.HALF_UP), rowIndex);
			}
		}
	}

	/**
	 * Resets everything derived from the goods and sets qty back to 1. The goods field itself is
	 * left to the caller.
	 */
	private void clear(int rowIndex) {
		final IDataModel model = this.getModel();
		model.setValue("goodsname", null, rowIndex);
		model.setValue("price", null, rowIndex);
		model.setValue("amount", null, rowIndex);
		model.setValue("unit", null, rowIndex);
		model.setValue("picture", null, rowIndex);
		model.setValue("goodssupplier", null, rowIndex);
		model.setValue("qty", BigDecimal.ONE, rowIndex);
		model.setValue("model", null, rowIndex);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		final IDataModel model = this.getModel();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object allprodids = showParameter.getCustomParam("allprodids");
		if (Objects.nonNull(allprodids)) {
			doDefaultValue();
		} else {
			model.setValue("isprimary", true, 0);
			model.setValue("source", "pmm_prodmanage", 0);		
		}

	}

	/**
	 * Works in init mode so that building the rows fires no property-change handlers.
	 */
	private void doDefaultValue() {
		this.getModel().beginInit();
		String ctrlStrgy;
		final IDataModel model = this.getModel();

		FormShowParameter showParameter = this.getView().getFormShowParameter();

		String curOrg = (String) showParameter.getCustomParam("cur_org");
		// "cur_org" must be a decimal number string; it becomes both the create org and the use
		// org.
		long org = Long.parseLong(curOrg);
		model.setValue("createorg", org);
		model.setValue("useorg", org);

		String allprodids = (String) showParameter.getCustomParam("allprodids");
		// With no ids, only the orgs are set, and init mode must still be closed before returning.
		if (StringUtils.isBlank(allprodids)) {
			this.getModel().endInit();
			return;
		}
		String[] prodIdArray = allprodids.split(",");
		int prodIdCount = prodIdArray.length;
		List<Long> selfGoodsIds = new ArrayList<>(prodIdCount);
		List<Long> ecGoodsIds = new ArrayList<>(prodIdCount);
		String source = (String) showParameter.getCustomParam("source");

		// The "source" parameter puts every id into one list, so all rows built here share a
		// single source.
		for (String prodIdStr : prodIdArray) {
			Long prodId = Long.parseLong(prodIdStr);
			if ("pbd_mallgoods".equals(source)) {
				ecGoodsIds.add(prodId);
			} else {
				selfGoodsIds.add(prodId);
			}
		}

		// 查询ec返回商品信息并封装进商品实体
		String mallSelector = "id, name,model,mainpic thumbnail,unitid.id unitid,"
				+ "unitid.name unitname, " + "source suppliername,priceinfo.price shopprice";

		String selfSelector = "id,name,model,unit.id unitid,unit.name unitname,supplier.name suppliername,"
				+ "thumbnail,shopprice ";

		Map<Long, DynamicObject> goodsMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds, ecGoodsIds, selfSelector,
				mallSelector);

		// 清空原有分录
		TableValueSetter vs = new TableValueSetter();
		// Existing rows are removed so only the passed-in goods remain.
		this.getModel().deleteEntryData("entryentity");

		DynamicObject goods = null;
		// Each pass adds one row's value for every field. Rows follow the map's iteration order,
		// and amount equals price because qty is left at its default.
		for (Map.Entry<Long, DynamicObject> goodsEntry : goodsMap.entrySet()) {
			goods = goodsEntry.getValue();
			vs.addField("isprimary", false);
			if ("pmm_prodmanage".equals(source)) {
				vs.addField("goodssupplier", goods.getString("suppliername"));
			} else {// 供货商分录值获取
				String supplierName = null;
				String malSource = goods.getString("suppliername");
				if (StringUtils.isNotBlank(malSource)) {
					supplierName = EcApiUtil.getMalName(malSource);
				}
				vs.addField("goodssupplier", supplierName);
			}
			vs.addField("source", source);
			vs.addField("goods", goods.getLong("id"));
			vs.addField("unit", goods.getLong("unitid"));
			vs.addField("picture", goods.getString("thumbnail"));
			vs.addField("model", goods.getString("model"));
			vs.addField("goodsname", goods.getString("name"));
			vs.addField("price", goods.getBigDecimal("shopprice"));
			vs.addField("amount", goods.getBigDecimal("shopprice"));
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();

		// 获取管控策略
		ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("pmm_packageselection", String.valueOf(org));
		this.getModel().setValue("ctrlstrategy", ctrlStrgy);

		// Removes these page-cache keys once the rows are built.
		this.getPageCache().remove("source");
		this.getPageCache().remove("pakage_prodlist");
		this.getPageCache().remove("allprodids");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
		case "newentry": {
			int index = this.getModel().getEntryCurrentRowIndex("entryentity");
			// A newly added row defaults to the self-built source.
			this.getModel().setValue("source", "pmm_prodmanage", index);
			sumAmount();
			break;
		}
		case "save":
		case "submit":
			if (args.getOperationResult().isSuccess()) {
				// After a successful save or submit the form is refreshed. With no break, control
				// falls through to the total recompute in the deleteentry case.
				this.getView().invokeOperation("refresh");
			}
		case "deleteentry":
			sumAmount();
			break;

		default:// nothing to do
		}

	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Marks the copy with origin "A" and refills the display fields from the goods records.
		this.getModel().setValue("origin", "A");
		fillGoodsEntryInfo();
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		fillGoodsEntryInfo();
		// The refill writes values, so the model is marked unchanged again to avoid a false
		// "modified" state on open.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Splits the rows' goods ids by source, runs one lookup for both lists, then writes directly
	 * onto the row objects. Rows with a blank source, or whose goods is not found, are left as
	 * they are.
	 */
	private void fillGoodsEntryInfo() {
		DynamicObjectCollection entryCol = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		List<Long> selfGoodsIds = new ArrayList<>(entryCol.size());
		List<Long> ecGoodsIds = new ArrayList<>(entryCol.size());
		String source;
		for (DynamicObject entry : entryCol) {
			Long goodsId = entry.getLong("goods.id");
			source = entry.getString("source");
			// Any non-blank source other than self-built is treated as mall.
			if (StringUtils.isNotBlank(source)) {
				if ("pmm_prodmanage".equals(source)) {
					selfGoodsIds.add(goodsId);
				} else {
					ecGoodsIds.add(goodsId);
				}
			}
		}

		// 查询ec返回商品信息并封装进商品实体
		String selfSelector = "id,name,model,unit.id unitid ,unit.name unitname,unit.precision precision,"
				+ "supplier.name,thumbnail,shopprice";
		String mallSelector = "id,number,name,model,mainpic thumbnail,unitid.id unitid,unitid.name unitname,"
				+ "unitid.precision precision,priceinfo.price shopprice,source";

		Map<Long, DynamicObject> goodsMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds, ecGoodsIds, selfSelector,
				mallSelector);

		DynamicObject goodsEntry;
		for (DynamicObject entry : entryCol) {
			source = entry.getString("source");
			goodsEntry = goodsMap.get(entry.getLong("goods.id"));
			if (goodsEntry == null) {
				continue;
			}

			entry.set("goodsname", goodsEntry.getString("name"));
			entry.set("model", goodsEntry.getString("model"));
			if (goodsEntry.getString("unitid") != null) {
				DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
				unit.set("id", goodsEntry.getLong("unitid"));
				unit.set("name", goodsEntry.getString("unitname"));
				unit.set("precision", goodsEntry.get("precision"));
				entry.set("unit", unit);
			}
			entry.set("price", goodsEntry.getBigDecimal("shopprice"));
			entry.set("picture", goodsEntry.getString("thumbnail"));
			// Uses the stored qty or 1; for example, shop price 9.99 with qty 3 gives 29.970000.
			BigDecimal qty = BigDecimal.ONE;
			if (entry.getBigDecimal("qty") != null) {
				qty = entry.getBigDecimal("qty");
			}
			if (goodsEntry.getBigDecimal("shopprice") != null) {
				entry.set("amount", goodsEntry.getBigDecimal("shopprice").multiply(qty).setScale(6, RoundingMode.HALF_UP));
			}
			if ("pmm_prodmanage".equals(source)) {
				entry.set("goodssupplier", goodsEntry.getString("supplier.name"));
			} else {
				String supplierName = null;
				String malSource = goodsEntry.getString("source");
				if (StringUtils.isNotBlank(malSource)) {
					supplierName = EcApiUtil.getMalName(malSource);
				}
				entry.set("goodssupplier", supplierName);
			}
		}
		// The row writes go to the data objects rather than through model.setValue, so the grid is
		// refreshed to show them before the total is recomputed.
		this.getView().updateView("entryentity");
		sumAmount();
	}

	/**
	 * Adds every row amount and skips empty ones: rows of 10, empty and 5.5 give 15.5, and a grid
	 * with no rows gives 0.
	 */
	private void sumAmount() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		BigDecimal sumAmount = BigDecimal.ZERO;
		for (DynamicObject entry : entries) {
			BigDecimal rowAmount = BigDecimal.ZERO;
			if (entry.getBigDecimal("amount") != null) {
				rowAmount = entry.getBigDecimal("amount");
				sumAmount = sumAmount.add(rowAmount);
			}
		}
		this.getModel().setValue("totalamount", sumAmount);
	}

	@Override
	public void afterBindData(EventObject e) {
		// 绑定完成后设置数据为未修改状态
		this.getModel().setDataChanged(false);
	}
}

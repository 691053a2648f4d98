/*
 * Edit-form plugin for a catalog area's featured goods, where each entryentity row has a category
 * and the subentryentity rows hold goods picked either from self-operated products
 * (pmm_prodmanage) or from mall goods (pbd_mallgoods). After data binding and on each parent-row
 * click, showGoods fills each sub-entry row's unit, picture, shop price and supplier fields with
 * batch queries over both sources. When the goods field changes, the same fields are filled per
 * changed row, and clearing the goods deletes the row. The goods F7 becomes multi-select and is
 * filtered by the category's level and standard library, with goods already in the sub-entry left
 * out. Clearing the category, or switching selectmode to A while a category is set, resets the
 * sub-entry to four blank rows.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;

/**
 * 目录区域-精选商品-编辑页面
 */
public class PmmCategoryGoodsEdit extends AbstractBasePlugIn implements RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {
    /**
     * 数据载入事件显示商品明细
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // showGoods writes display values into the model, so the changed flag is reset after it;
        // otherwise simply opening the form would count as an edit.
        showGoods();
        this.getModel().setDataChanged(false);
    }

    private void showGoods() {
        /*
        先取出一分录获取商品的id,根据source进行查询分辨寻原平台和商城管理
        */
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subentryentity");
        if(null!= entryEntity){
        // The rows are split by source into two id lists so that each source is queried once;
        // indexMap keeps each goods id's seq to find its row again.
        List<Long> selfList = new ArrayList<>(entryEntity.size());
            List<Long> malList = new ArrayList<>(entryEntity.size());
            List<Map<Object, Object>> listMap = new ArrayList<>(entryEntity.size());
            Map<Object, Object> indexMap = new HashMap<>(entryEntity.size());
        for(int i=0;i<entryEntity.size();i++) {
            DynamicObject row = entryEntity.get(i);
            // seq is 1-based; if one goods id appears in two rows, the later row's seq overwrites
            // the earlier one in indexMap, so only that row is filled.
            Integer seq = Integer.parseInt(row.getString("seq"));
            String source = row.getString("source");
            long goodsId = row.getLong("goods.id");
            if ("pmm_prodmanage".equals(source)) {
                selfList.add(goodsId);
                indexMap.put(goodsId,seq);
            } else {
                malList.add(goodsId);
                indexMap.put(goodsId,seq);
            }
        }
//       区分以后，进行自营的封装
            QFilter qFilter = new QFilter("id", "in", selfList);
            // One query loads every self-operated product found in the rows.
            DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id,name,unit.name,supplier.name,thumbnail,shopprice", new QFilter[]{qFilter});
            for (int i=0;i<query.size();i++){
                Map<Object, Object> map = new HashMap<>(query.size());
                DynamicObject queryOne = query.get(i);
                long id = queryOne.getLong("id");
                map.put("source", "pmm_prodmanage");
                map.put("id", id);
                map.put("unit", queryOne.getString("unit.name"));
                map.put("supplier", queryOne.getString("supplier.name"));
                map.put("thumbnail", queryOne.getString("thumbnail"));
                map.put("shopprice", queryOne.getString("shopprice"));
//                看看是几号分录
                map.put("integer",indexMap.get(id));
                listMap.add(map);
            }
//                    商城管理那边进行查询
            QFilter malQfilter = new QFilter("id", "in", malList);
            // Mall goods are loaded in one query, but each one's price is read with its own
            // queryOne, which takes a single price row.
            DynamicObjectCollection malQuery = QueryServiceHelper.query("pbd_mallgoods", "id,name,unitid.name,mainpic,source", new QFilter[]{malQfilter});
            for (int i=0;i<malQuery.size();i++){
                DynamicObject queryOne = malQuery.get(i);
                long id = queryOne.getLong("id");
                QFilter priceFilter = new QFilter("mallgoods", "=", queryOne.get("id"));
                DynamicObject queryPrice = QueryServiceHelper.queryOne("pbd_mallgoods_price", "price", new QFilter[]{priceFilter});
                Map<Object, Object> map = new HashMap<>(malQuery.size());
                map.put("source", "pbd_mallgoods");
                map.put("id", id);
                map.put("unit", queryOne.getString("unitid.name"));
                map.put("thumbnail", queryOne.getString("mainpic"));
                // Goods with no price row get a null shop price.
                map.put("shopprice", queryPrice == null ? null : queryPrice.getString("price"));
                // For mall goods the supplier shown is the platform name derived from the goods'
                // source.
                map.put("supplier", EcApiUtil.getMalName(queryOne.getString("source")));
                map.put("integer",indexMap.get(id));
                listMap.add(map);
            }
            for(int i=0;i<listMap.size();i++){
            Map<Object, Object> setMap = listMap.get(i);
//                    向实体里面取裝载，进行GridView组装
            IDataModel model = this.getModel();
            // seq minus one gives the 0-based row index: the goods in seq 3 are written to row 2.
            int index = Integer.parseInt(setMap.get("integer").toString())-1;
            model.setValue("picture",setMap.get("thumbnail")==null?null:setMap.get("thumbnail"), index);
            model.setValue("unit",setMap.get("unit")==null?null:setMap.get("unit"), index);
            model.setValue("shopprice",setMap.get("shopprice")==null?null:setMap.get("shopprice"), index);
            model.setValue("supplier",setMap.get("supplier")==null?null:setMap.get("supplier"), index);
            }
        }
    }
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicking a parent row refreshes the display fields of the sub-entry rows.
        showGoods();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 商品分类选择是否改变
        if ("category".equals(name)) {
            Object value = this.getModel().getValue("category");
            if (null == value) {
                // Clearing the category deletes every sub-entry row and adds four blank rows.
                this.getModel().deleteEntryData("subentryentity");
                for (int i = 0; i < 4; i++) {
                    this.getModel().createNewEntryRow("subentryentity");
                }
            }
        }
        // 选品方式切换为A时重置商品分录
        if ("selectmode".equals(name)) {
            // Only the first change's new value is read; the reset happens only for mode "A" with
            // a category already set.
            String selectMode = String.valueOf(e.getChangeSet()[0].getNewValue());
            Object value = this.getModel().getValue("category");
            if (null != value && "A".equals(selectMode)) {
                this.getModel().deleteEntryData("subentryentity");
                for (int i = 0; i < 4; i++) {
                    this.getModel().createNewEntryRow("subentryentity");
                }
            }
        }

        if ("goods".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // Every changed row is handled (a multi-select F7 changes several rows at once), from the
            // last, so that deleting a cleared row leaves the rows still to handle where they are.
            for (int i = changeData.length - 1; i >= 0; i--) {
                int index = changeData[i].getRowIndex();
                DynamicObject goods = (DynamicObject)this.getModel().getValue("goods", index);
                if (null != goods) {
                    long goodsId = goods.getLong("id");
                    // The source stored on the row decides which entity holds the goods.
                    String source = String.valueOf(this.getModel().getValue("source", index));
                    // pmm_prodmanage 为自营商品，否则为电商商品
                    if ("pmm_prodmanage".equals(source)) {
                        QFilter qFilter = new QFilter("id", "=", goodsId);
                        DynamicObject queryOne = QueryServiceHelper.queryOne("pmm_prodmanage",
                            "name,unit.name,supplier.name,thumbnail,shopprice", new QFilter[] {qFilter});
                        // type 0 writes the supplier name as queried.
                        setGoods(queryOne.getString("unit.name"), queryOne.getString("thumbnail"),
                            queryOne.getString("shopprice"), queryOne.getString("supplier.name"), index, 0);
                    } else {
                        // 电商商品
                        QFilter qFilter = new QFilter("id", "=", goodsId);
                        DynamicObject queryOne = QueryServiceHelper.queryOne("pbd_mallgoods",
                            "name,unitid.name,mainpic,source", new QFilter[] {qFilter});
                        // The price is looked up by the goods id; with no price row, null is
                        // written.
                        QFilter priceFilter = new QFilter("mallgoods", "=", goodsId);
                        DynamicObject queryPrice =
                            QueryServiceHelper.queryOne("pbd_mallgoods_price", "price", new QFilter[] {priceFilter});
                        // type 1 passes the goods' source, which setGoods turns into the platform
                        // name.
                        setGoods(queryOne.getString("unitid.name"), queryOne.getString("mainpic"),
                            queryPrice == null ? null : queryPrice.getString("price"), queryOne.getString("source"), index, 1);
                    }
                } else{
                    // When the goods are cleared, that row of the sub-entry is deleted.
                    this.getModel().deleteEntryRow("subentryentity", index);

                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit goodsEdit = this.getControl("goods");
        goodsEdit.addBeforeF7SelectListener(this);
        // The goods field gets both the F7-filter listener and the fuzzy-search handler from this
        // plugin.
        goodsEdit.addBasedataFuzzySearchListener(this);
        // 行点击
        EntryGrid grid = this.getControl("entryentity");
        // Row clicks on the parent grid trigger entryRowClick.
        grid.addRowClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // Multi-select is set before the field check; in registerListener only the goods field
        // adds this listener.
        showParameter.setMultiSelect(true);
        if (StringUtils.equals(fieldKey, "goods")) {
            goodsBeforeF7SelectHandle(showParameter, event);
        }
    }

    private void goodsBeforeF7SelectHandle(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        EntryGrid grid = this.getView().getControl("entryentity");
        // With no selected parent row, rows becomes {0}, so the first parent row's category is
        // used.
        int[] rows = grid.getEntryState().getSelectedRows();
        if(rows.length == 0){
        rows = new int[1];
        }
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", rows[0]);
        DynamicObject category = (DynamicObject)entryEntity.get("category");
        // Without a category the F7 is cancelled after the user is told to choose one first.
        if (null == category) {
            this.getView().showConfirm(
                ResManager.loadKDString("请先录入“商品分类”，再录入商品", "PmmCategoryGoodsEdit_0", "scm-pmm-formplugin"),
                MessageBoxOptions.OK);
            event.setCancel(true);
            return;
        }
        // 商品分类选择了标准库，过滤掉已经存在的商品
        DynamicObject standard = (DynamicObject)category.get("standard");

        // 标准库id
        String standardId = standard.getString("id");

        DynamicObjectCollection subEntryEntity =
            this.getModel().getEntryEntity("subentryentity");
        // Ids of the goods already in the sub-entry are collected, skipping rows without goods, so
        // they can be excluded from the list.
        List<Long> prodList = subEntryEntity.stream()
            .map(x -> x.getDynamicObject("goods"))
            .filter(Objects::nonNull).map(x -> x.getLong("id")).collect(Collectors.toList());

        // Filters are added to the list parameter's own filter list, so each one narrows what the
        // F7 shows.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        //        寻源协同平台
        if (standardId.equals("944841720602823680")) {
//            寻源协同平台的过滤规则在方法中定义
            qFilters.add(getZJQFilter(category));
        } else {
//            第三方电商和标准库的过滤规则在方法中定义
            qFilters.add(getEcQFilter(category));
        }
        // The exclusion filter is added only when goods are already chosen.
        if (prodList.size() > 0) {
            // 已选择商品过滤
            qFilters.add(new QFilter("id", "not in", prodList));
        }
        // 设置商品弹窗大小
        setF7OpenStyle(showParameter);
    }

    //寻源协同电商的过滤方案
    private QFilter getZJQFilter(DynamicObject category) {
        // Only goods whose pool entry is SOLD and whose sale status is SALE or PARTSALE pass.
        QFilter qFilter = new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLD.getVal());
        qFilter.and(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.SALE.getVal()).or(new QFilter(
            "protocolentry.prodpool.salestatus", "=", SaleStatusEnum.PARTSALE.getVal())));
        QFilter categoryFilter = null;
        int level = category.getInt("level");
        // 商品类目编码
        String number = category.getString("number");
        // A level-3 category matches the goods category itself, level 2 its parent and level 1 its
        // grandparent: a level-1 number N keeps goods whose category's parent's parent has number
        // N. Any other level adds no category filter.
        if (level == 3) {
            categoryFilter = new QFilter("category.number", "=", number);
        } else if (level == 2) {
            categoryFilter = new QFilter("category.parent.number", "=", number);
        } else if (level == 1) {
            categoryFilter = new QFilter("category.parent.parent.number", "=", number);
        }
        if (null != categoryFilter) {
            qFilter.and(categoryFilter);
        }
        return qFilter;
    }

    //第三方电商和标准库的过滤方案
    private QFilter getEcQFilter(DynamicObject category) {
        QFilter groupFilter = null;
        int level = category.getInt("level");
        // 商品类目编码
        String number = category.getString("number");
        // 标准库id
        DynamicObject standard = (DynamicObject)category.get("standard");
        String standardId = standard.getString("id");
        // The same level rule as in getZJQFilter, applied to the goods group instead of the
        // category.
        if (level == 3) {
            groupFilter = new QFilter("group.number", "=", number);
        } else if (level == 2) {
            groupFilter = new QFilter("group.parent.number", "=", number);
        } else if (level == 1) {
            groupFilter = new QFilter("group.parent.parent.number", "=", number);
        }
//        启用且来源与当前标准库一致的电商商品，再按有价格和上架状态过滤
        QFilter qFilter = new QFilter("enable","=",true).and(new QFilter("source", "=", EcApiUtil.getSource(standardId)));
        DynamicObjectCollection malquery = QueryServiceHelper.query("pbd_mallgoods", "id", new QFilter[]{qFilter});
        List<Long> idList = new ArrayList(malquery.size());
//        首先拿到商城id,通过商城id进行查询的二次过滤
        if (malquery.size()>0) {
            for (DynamicObject dyn:malquery
            ) {
                long id = dyn.getLong("id");
                idList.add(id);
            }
        DynamicObjectCollection pricequery = QueryServiceHelper.query("pbd_mallgoods_price", "mallgoods", new QFilter[]{new QFilter("mallgoods", "in", idList)});
            List<Long> priceList = new ArrayList(pricequery.size());
            for (DynamicObject dyn:pricequery
            ) {
                long id = dyn.getLong("mallgoods");
                priceList.add(id);
            }
            QFilter filter = new QFilter("mallgoods", "in", priceList).and(new QFilter("mallstatus", "=", "1"));
            DynamicObjectCollection statusquery = QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods", new QFilter[]{filter});
//            取得过后进行商城id清空，然后重新进行重新组装
            idList.clear();
            for (DynamicObject dyn:statusquery
            ) {
                long id = dyn.getLong("mallgoods");
                idList.add(id);
            }
        }
        // The returned filter limits the list to the narrowed ids and, when set, to the group
        // filter.
        QFilter  ecQFilter = new QFilter("id", "in", idList);
        if (null != groupFilter) {
            ecQFilter.and(groupFilter);
        }
            return ecQFilter;
    }

    private void setF7OpenStyle(ListShowParameter showParameter) {
        // The ismergerows parameter is set to true on the list.
        showParameter.setCustomParam("ismergerows", true);
        // 设置宽高
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1152px");
        styleCss.setHeight("696px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 隐藏字段
        Set<String> hideFields = new HashSet<>(8);
        hideFields.add("status");
        hideFields.add("prodmatmappingstatus");
        hideFields.add("protocol.effectdate");
        hideFields.add("protocol.invaliddate");
        // The four hidden field keys are sent as a JSON string in the hideFields parameter.
        showParameter.setCustomParam("hideFields", SerializationUtils.toJsonString(hideFields));

    }

    /**
     * 将获取到的商品信息写入到SubEntry分录中去
     * @param unit
     * @param mainpic
     * @param mallprice
     * @param malSource
     * @param index
     * @param type 0：自营商品，供应商直接写入；否则按电商来源取名称
     */
    private void setGoods(String unit, String mainpic, String mallprice, String malSource, int index, int type) {
        // Writes one row's display fields; supplier handling depends on type.
        this.getModel().setValue("unit",unit,index);
        this.getModel().setValue("picture", mainpic, index);
        this.getModel().setValue("shopprice", mallprice, index);
        if(type==0){
            this.getModel().setValue("supplier", malSource, index);
        }else{
            // For mall goods the stored source is turned into a platform name before it is
            // written.
            this.getModel().setValue("supplier",EcApiUtil.getMalName(malSource),index);
        }
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent event) {
        List<Object> queryData = event.getQueryData();
        // The goods field's fuzzy-search results are passed to
        // MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber; the event keeps the same list
        // object.
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
    }
}

/*
 * Reads one goods obtain scheme record into final fields once, in the constructor, so the obtain
 * service can read scope, filter, sort, limit and chosen goods through getters without touching
 * the record again. Multi-select basedata fields go through idsOf, and entry rows become pairs of
 * source and goods id. The getters hand back the list instances held here, so a caller that
 * changes them changes this object.
 */
package kd.scm.pmm.business.model.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 商品获取方案（pmm_product_obtain）的取数模型：从方案记录读出获取方式、范围、过滤条件、排序、数量和指定商品。
 */
public class PmmProdObtain {

    /** 获取方式，取值见 AcquisitionModeEnum */
    private final String acquisitionMode;

    /** 商品分类范围，空表示不限 */
    private final List<Long> categoryIds;

    /** 供应商范围，空表示不限 */
    private final List<Long> supplierIds;

    /** 平台渠道，空表示自营与电商平台都取 */
    private final String platform;

    /** 过滤条件 JSON，形如 {"filterRow":[{"fieldName":"name","compareType":"like","value":"笔"}]} */
    private final String filterCondition;

    /** 排序字段，形如 "modifytime_false"：字段名_是否升序 */
    private final String orderBy;

    /** 最多取的商品数，0 表示不限 */
    private final int limit;

    /** 是否按商品分类归集排序 */
    private final boolean sortInCategory;

    /** 指定商品：每项为 {来源实体, 商品id} */
    private final List<Object[]> selectedGoods;

    public PmmProdObtain(DynamicObject obtainDyn) {
        this.acquisitionMode = obtainDyn.getString("acquisition_mode");
        // Category and supplier scopes both go through idsOf, so a multi-select collection and a
        // single basedata value both end up as a plain id list.
        this.categoryIds = idsOf(obtainDyn.get("categorys"));
        this.supplierIds = idsOf(obtainDyn.get("supplier"));
        this.platform = obtainDyn.getString("platform");
        this.filterCondition = obtainDyn.getString("filtercondition");
        this.orderBy = obtainDyn.getString("orderby");
        this.limit = obtainDyn.getInt("limit");
        this.sortInCategory = obtainDyn.getBoolean("sort_in_category");
        this.selectedGoods = new ArrayList<>(16);
        // Entry rows become pairs of source entity and goods id, kept in entry order; custom
        // select mode later returns goods in this order.
        for (DynamicObject entry : obtainDyn.getDynamicObjectCollection("entryentity")) {
            long goodsId = entry.getLong("goods_id");
            // The goods_id number is preferred; when it is 0 the id of the goods reference is used
            // instead, and a row with neither is dropped, so every stored pair holds a non-zero
            // id.
            if (goodsId == 0 && entry.getDynamicObject("goods") != null) {
                goodsId = entry.getDynamicObject("goods").getLong("id");
            }
            if (goodsId != 0) {
                selectedGoods.add(new Object[] {entry.getString("source"), goodsId});
            }
        }
    }

    /**
     * 基础资料字段的id：单选取其本身，多选取每行的 fbasedataid
     */
    private static List<Long> idsOf(Object value) {
        // A collection row takes its id from the loaded fbasedataid object, or from the raw
        // fbasedataid_id column when that object is null, and zero ids are skipped. A single
        // DynamicObject adds its id without a zero check. Null or any other value yields an empty
        // list.
        List<Long> ids = new ArrayList<>(16);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject basedata = row.getDynamicObject("fbasedataid");
                long basedataId = basedata == null ? row.getLong("fbasedataid_id") : basedata.getLong("id");
                if (basedataId != 0) {
                    ids.add(basedataId);
                }
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getLong("id"));
        }
        return ids;
    }

    public String getAcquisitionMode() {
        return acquisitionMode;
    }

    public List<Long> getCategoryIds() {
        return categoryIds;
    }

    public List<Long> getSupplierIds() {
        return supplierIds;
    }

    public String getPlatform() {
        return platform;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isSortInCategory() {
        return sortInCategory;
    }

    public List<Object[]> getSelectedGoods() {
        return selectedGoods;
    }
}

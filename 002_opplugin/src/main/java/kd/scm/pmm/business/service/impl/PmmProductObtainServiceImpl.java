/*
 * Produces the ordered goods of a scheme. obtain picks a path by acquisition mode: selectedGoods
 * keeps entry order, while filteredGoods queries self and mall goods and the list is then sorted
 * by orderBy. Both paths query through query and flatten rows through toMap into maps with shared
 * keys; obtain then optionally groups by category and copies goods into the result until the
 * limit.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * 按商品获取方案取商品：自定义选择取方案分录中的商品；自定义过滤取自营商品（pmm_prodmanage，已审核）
 * 和电商平台商品（pbd_mallgoods）中符合平台、分类、供应商和过滤条件的商品，再排序、截取数量。
 */
public class PmmProductObtainServiceImpl implements PmmProductObtainService {

    private static final String PMM_PRODMANAGE = "pmm_prodmanage";

    private static final String PBD_MALLGOODS = "pbd_mallgoods";

    /**
     * Both field lists alias their columns to the same names, such as price, unitname, thumbnail,
     * classid and classname, so toMap reads self and mall rows with one set of keys.
     */
    private static final String SELF_FIELDS = "id,number,name,supplier.name suppliername,unit.name unitname,thumbnail,"
            + "shopprice price,category.id classid,category.name classname,createtime,modifytime";

    private static final String MALL_FIELDS = "id,number,name,source,unitid.name unitname,mainpic thumbnail,"
            + "priceinfo.price price,group.id classid,group.name classname,createtime,modifytime";

    @Override
    public ProductObtainResult obtain(PmmProdObtain prodObtain) {
        List<Map<String, Object>> goodsList;
        // Only filtered goods are sorted by orderBy, so selections keep their entry order.
        if (AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(prodObtain.getAcquisitionMode())) {
            goodsList = selectedGoods(prodObtain);
        } else {
            goodsList = filteredGoods(prodObtain);
            sort(goodsList, prodObtain.getOrderBy());
        }
        if (prodObtain.isSortInCategory()) {
            // 同一分类的商品排在一起，分类按其第一个商品的位置排列
            Map<Object, Integer> categoryOrder = new HashMap<>(16);
            // Each class id gets the index of its first appearance: classes A, B, A, C give A=0,
            // B=1, C=2, so the list becomes A, A, B, C, and because List.sort is stable the
            // earlier order holds inside each class.
            for (Map<String, Object> goods : goodsList) {
                categoryOrder.putIfAbsent(goods.get("classid"), categoryOrder.size());
            }
            goodsList.sort(Comparator.comparing(goods -> categoryOrder.get(goods.get("classid"))));
        }
        ProductObtainResult result = new ProductObtainResult();
        for (Map<String, Object> goods : goodsList) {
            // A limit of 0 or below means no cap. With limit 2 the loop stops once two distinct
            // ids are stored; a repeated goods id is not added again by putIfAbsent and does not
            // count.
            if (prodObtain.getLimit() > 0 && result.getSize() >= prodObtain.getLimit()) {
                break;
            }
            result.getGoodsObjMap().putIfAbsent((Long) goods.get("goodsid"), goods);
        }
        return result;
    }

    /**
     * 自定义选择：按分录顺序取指定的商品，已不存在的商品跳过
     */
    private List<Map<String, Object>> selectedGoods(PmmProdObtain prodObtain) {
        // Entries are split by source: pmm_prodmanage ids go to the self query and any other
        // source to the mall query.
        List<Long> selfGoodsIds = new ArrayList<>(16);
        List<Long> mallGoodsIds = new ArrayList<>(16);
        for (Object[] selected : prodObtain.getSelectedGoods()) {
            (PMM_PRODMANAGE.equals(selected[0]) ? selfGoodsIds : mallGoodsIds).add((Long) selected[1]);
        }
        Map<Long, Map<String, Object>> selfGoodsMap = toMap(query(true, new QFilter("id", "in", selfGoodsIds), null), true);
        Map<Long, Map<String, Object>> mallGoodsMap = toMap(query(false, new QFilter("id", "in", mallGoodsIds), null), false);
        List<Map<String, Object>> goodsList = new ArrayList<>(16);
        // A second pass over the entries restores entry order, because both queries return rows by
        // id; a goods chosen twice appears twice here but is kept once in the result.
        for (Object[] selected : prodObtain.getSelectedGoods()) {
            Map<String, Object> goods = (PMM_PRODMANAGE.equals(selected[0]) ? selfGoodsMap : mallGoodsMap).get(selected[1]);
            if (goods != null) {
                goodsList.add(goods);
            }
        }
        return goodsList;
    }

    /**
     * 自定义过滤：平台为空时自营和电商平台都取，为自营时只取自营商品，否则只取该平台的商品
     */
    private List<Map<String, Object>> filteredGoods(PmmProdObtain prodObtain) {
        // Self goods are appended before mall goods and each query returns rows by id, so with no
        // orderBy self goods come first, in id order.
        String selfPlatform = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        String platform = prodObtain.getPlatform();
        QFilter conditionFilter = conditionFilter(prodObtain.getFilterCondition());
        List<Map<String, Object>> goodsList = new ArrayList<>(16);
        if (StringUtils.isBlank(platform) || selfPlatform.equals(platform)) {
            QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getVal());
            if (!prodObtain.getCategoryIds().isEmpty()) {
                filter.and(new QFilter("category.id", "in", prodObtain.getCategoryIds()));
            }
            if (!prodObtain.getSupplierIds().isEmpty()) {
                filter.and(new QFilter("supplier.id", "in", prodObtain.getSupplierIds()));
            }
            goodsList.addAll(toMap(query(true, filter, conditionFilter), true).values());
        }
        // 电商平台商品没有供应商，限定了供应商时不取
        if (!selfPlatform.equals(platform) && prodObtain.getSupplierIds().isEmpty()) {
            // A blank platform takes every non-self source and a named platform only that source;
            // mall categories are matched on group.id instead of category.id.
            QFilter filter = StringUtils.isBlank(platform) ? new QFilter("source", "!=", selfPlatform)
                    : new QFilter("source", "=", platform);
            if (!prodObtain.getCategoryIds().isEmpty()) {
                filter.and(new QFilter("group.id", "in", prodObtain.getCategoryIds()));
            }
            goodsList.addAll(toMap(query(false, filter, conditionFilter), false).values());
        }
        return goodsList;
    }

    /**
     * 过滤条件 JSON 中每个 filterRow 取 fieldName、compareType（=、!=、&gt;、&lt;、&gt;=、&lt;=、like、in、not in）
     * 和 value，各行同时成立
     */
    private QFilter conditionFilter(String filterCondition) {
        // Returns null when the text is blank, the JSON lacks a filterRow list, or no row is
        // usable; the sample condition in PmmProdObtain yields one QFilter on name with like and
        // the given value.
        if (StringUtils.isBlank(filterCondition)) {
            return null;
        }
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterCondition, Map.class);
        if (filterMap == null || !(filterMap.get("filterRow") instanceof List)) {
            return null;
        }
        QFilter filter = null;
        for (Object rowObj : (List<?>) filterMap.get("filterRow")) {
            Map<?, ?> row = (Map<?, ?>) rowObj;
            Object fieldName = row.get("fieldName");
            // A list-valued fieldName uses its first element and an empty list counts as no field;
            // rows without a field or compare type are skipped.
            if (fieldName instanceof List) {
                fieldName = ((List<?>) fieldName).isEmpty() ? null : ((List<?>) fieldName).get(0);
            }
            if (fieldName == null || row.get("compareType") == null) {
                continue;
            }
            QFilter rowFilter = new QFilter(String.valueOf(fieldName), String.valueOf(row.get("compareType")),
                    row.get("value"));
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        return filter;
    }

    private List<DynamicObject> query(boolean self, QFilter filter, QFilter conditionFilter) {
        // The condition filter is joined onto the given filter in place, so the caller's QFilter
        // object is extended by this call.
        if (conditionFilter != null) {
            filter.and(conditionFilter);
        }
        return QueryServiceHelper.query(self ? PMM_PRODMANAGE : PBD_MALLGOODS, self ? SELF_FIELDS : MALL_FIELDS,
                filter.toArray(), "id");
    }

    /**
     * 商品信息以商品id为键；电商平台商品按价格分录查出多行时取第一行
     */
    private Map<Long, Map<String, Object>> toMap(List<DynamicObject> rows, boolean self) {
        Map<Long, Map<String, Object>> goodsMap = new LinkedHashMap<>(rows.size());
        // Caches the platform name per source within this call, so EcApiUtil.getMalName runs once
        // per distinct source.
        Map<String, String> malNameMap = new HashMap<>(8);
        for (DynamicObject row : rows) {
            long goodsId = row.getLong("id");
            if (goodsMap.containsKey(goodsId)) {
                continue;
            }
            String source = self ? EcPlatformEnum.ECPLATFORM_SELF.getVal() : row.getString("source");
            Map<String, Object> goods = new LinkedHashMap<>(16);
            goods.put("goodsid", goodsId);
            goods.put("number", row.getString("number"));
            goods.put("name", row.getString("name"));
            goods.put("source", source);
            // Self goods get a blank platform name and mall goods a blank supplier name, so both
            // kinds carry the same keys.
            goods.put("source_name", self ? "" : malNameMap.computeIfAbsent(source, EcApiUtil::getMalName));
            goods.put("suppliername", self ? row.getString("suppliername") : "");
            goods.put("unitname", row.getString("unitname"));
            goods.put("thumbnail", row.getString("thumbnail"));
            goods.put("price", row.getBigDecimal("price"));
            goods.put("classid", row.getLong("classid"));
            goods.put("classname", row.getString("classname"));
            goods.put("createtime", row.getDate("createtime"));
            goods.put("modifytime", row.getDate("modifytime"));
            goodsMap.put(goodsId, goods);
        }
        return goodsMap;
    }

    /**
     * 排序字段形如 "modifytime_false"：按商品信息中的该项排序，false 为降序；没有值的商品排在最后
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sort(List<Map<String, Object>> goodsList, String orderBy) {
        if (StringUtils.isBlank(orderBy)) {
            return;
        }
        // "modifytime_false" splits at the last underscore into field modifytime and text false,
        // giving descending order; "name" has no underscore, so the whole text is the field and
        // order is ascending.
        int split = orderBy.lastIndexOf('_');
        String field = split > 0 ? orderBy.substring(0, split) : orderBy;
        boolean asc = split <= 0 || Boolean.parseBoolean(orderBy.substring(split + 1));
        Comparator<Comparable> valueOrder = asc ? Comparator.naturalOrder() : Comparator.reverseOrder();
        // Values are compared as Comparable, such as Date or BigDecimal; nullsLast wraps the
        // reversed comparator as well, so goods lacking the value stay last in both directions.
        goodsList.sort(Comparator.comparing(goods -> (Comparable) goods.get(field),
                Comparator.nullsLast(valueOrder)));
    }
}

/*
 * Reads and writes goods-to-material mapping records in pmm_prodmatmapping and lists the materials
 * reachable from a goods category. Saving first reduces the input to one material per goods id. It
 * then loads the mapping rows already stored for those goods and the goods themselves, reuses an
 * existing row or builds a new one, and saves the whole batch in one call. The category lookup
 * goes from category to material groups through pmm_categorymatmapping, and from groups to
 * materials through bd_materialgroupdetail.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;

/**
 * 商品与物料对应关系服务。一个商品只有一条商品级对应关系（pmm_prodmatmapping 的 goods 不为空）。
 */
public class ProdMatMappingServiceImpl implements ProdMatMappingService {

    /**
     * Entity name shared by the query, load and create calls below.
     */
    private static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";

    @Override
    public Set<ProdMatMapping> queryProdsByMatId(Set<Long> prodIds) {
        // Matches the given ids against goods.id, so each mapping row found becomes one
        // goods/material pair.
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PMM_PRODMATMAPPING, "goods.id goodsid,material.id materialid",
                new QFilter("goods.id", "in", prodIds).toArray())) {
            prodMatMappings.add(new ProdMatMapping(row.getLong("goodsid"), row.getLong("materialid")));
        }
        return prodMatMappings;
    }

    @Override
    public void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings) {
        // Takes the same save path; the saved rows it returns are discarded here.
        saveProdMatMappingWithRes(prodMatMappings);
    }

    /**
     * 保存商品-物料对应关系并返回保存的对应关系记录：商品已有对应关系的改为新物料，没有的新增，
     * 新增的平台标识取商品的来源平台。
     */
    public DynamicObject[] saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings) {
        if (prodMatMappings == null || prodMatMappings.isEmpty()) {
            return new DynamicObject[0];
        }
        // When two input pairs share a goods id, the later one in iteration order overwrites the
        // earlier, so at most one mapping is written per goods. For example, (10,100) and (10,200)
        // become one entry for goods 10, holding whichever material the set yields last.
        Map<Long, Long> goodsIdAndMaterialIdMap = new HashMap<>(prodMatMappings.size());
        for (ProdMatMapping prodMatMapping : prodMatMappings) {
            goodsIdAndMaterialIdMap.put(prodMatMapping.getGoodsId(), prodMatMapping.getMaterialId());
        }
        QFilter goodsFilter = new QFilter("goods.id", "in", goodsIdAndMaterialIdMap.keySet());
        Map<Long, DynamicObject> goodsIdAndMappingMap = new HashMap<>(prodMatMappings.size());
        for (DynamicObject mapping : BusinessDataServiceHelper.load(PMM_PRODMATMAPPING, "id,goods,material,platform",
                goodsFilter.toArray())) {
            // Keyed by goods id; if several stored rows share a goods, the last one loaded wins
            // and only that row is updated.
            goodsIdAndMappingMap.put(mapping.getLong("goods.id"), mapping);
        }
        Map<Long, DynamicObject> goodsMap = new HashMap<>(prodMatMappings.size());
        // Goods are loaded so a new mapping can reference them and take its platform from their
        // source field.
        for (DynamicObject goods : BusinessDataServiceHelper.load("pmm_prodmanage", "id,number,name,source",
                new QFilter("id", "in", goodsIdAndMaterialIdMap.keySet()).toArray())) {
            goodsMap.put(goods.getLong("id"), goods);
        }
        List<DynamicObject> mappings = new ArrayList<>(prodMatMappings.size());
        for (Map.Entry<Long, Long> entry : goodsIdAndMaterialIdMap.entrySet()) {
            DynamicObject mapping = goodsIdAndMappingMap.get(entry.getKey());
            // No stored mapping exists, so one is created, but only when the goods record still
            // exists.
            if (mapping == null) {
                DynamicObject goods = goodsMap.get(entry.getKey());
                // 商品已不存在时不建对应关系
                if (goods == null) {
                    continue;
                }
                mapping = BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING);
                mapping.set("goods", goods);
                mapping.set("platform", goods.getString("source"));
            }
            // The material is a reference built from the id alone, which is enough to set the
            // base-data link without loading the full material.
            DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
            material.set("id", entry.getValue());
            mapping.set("material", material);
            mappings.add(mapping);
        }
        // Only mappings actually built are saved and returned, so the array can be shorter than
        // the input when goods are missing; an empty array is still passed to save.
        DynamicObject[] mappingArray = mappings.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(mappingArray);
        return mappingArray;
    }

    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long goodsCategoryId) {
        // Returns an empty map when the category has no material groups; otherwise the map has a
        // single entry from the category id to its material ids.
        Map<Long, List<Long>> categoryIdAndMaterialIdsMap = new HashMap<>(1);
        Set<Long> materialGroupIds = new HashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("pmm_categorymatmapping", "materialgroup.id materialgroup",
                new QFilter("goodscategory.id", "=", goodsCategoryId).toArray())) {
            materialGroupIds.add(row.getLong("materialgroup"));
        }
        if (materialGroupIds.isEmpty()) {
            return categoryIdAndMaterialIdsMap;
        }
        List<Long> materialIds = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material.id material",
                new QFilter("group.id", "in", materialGroupIds).toArray())) {
            // Checking the list keeps first-seen order while dropping materials that sit in more
            // than one group; the cost grows with the square of the row count.
            if (!materialIds.contains(row.getLong("material"))) {
                materialIds.add(row.getLong("material"));
            }
        }
        categoryIdAndMaterialIdsMap.put(goodsCategoryId, materialIds);
        return categoryIdAndMaterialIdsMap;
    }
}

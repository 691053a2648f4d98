package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;

/**
 * 商品与物料对应关系（pmm_prodmatmapping）服务
 */
public interface ProdMatMappingService {

    /**
     * 查询这些商品已有的商品-物料对应关系
     *
     * @param prodIds 商品id
     */
    Set<ProdMatMapping> queryProdsByMatId(Set<Long> prodIds);

    /**
     * 保存商品-物料对应关系：商品已有对应关系时改为新物料，没有时新增
     */
    void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings);

    /**
     * 商品分类经分类物料类别映射（pmm_categorymatmapping）对应的物料：以商品分类id为键；
     * 该分类没有映射时结果中没有这个键。
     */
    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long goodsCategoryId);
}

/*
 * Value pair of goods id and material id whose equality covers both ids, so HashSet lookups and
 * removeAll treat two mappings with the same pair as one.
 */
package kd.scm.pmm.business.model.product;

import java.util.Objects;

/**
 * 商品与物料的对应关系。两条对应关系的商品和物料都相同时视为同一条，便于在集合中去重和剔除已有的关系。
 */
public class ProdMatMapping {

    private final long goodsId;

    private final long materialId;

    public ProdMatMapping(long goodsId, long materialId) {
        this.goodsId = goodsId;
        this.materialId = materialId;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping other = (ProdMatMapping) o;
        // Both ids must match; the same goods with another material is a different mapping.
        return goodsId == other.goodsId && materialId == other.materialId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(goodsId, materialId);
    }
}

package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商品池（pmm_prodpool）的维护命令
 */
public interface ProdPoolCommandService {

    /**
     * 为还没有商品池（协议分录为空）的商品生成指向该商品的无协议商品池，返回新生成的商品池
     */
    List<DynamicObject> addNoProtocolProdPool(Set<Long> productIds);

    /**
     * 审核商品池，审核时商品池登记到商品的协议分录
     */
    void auditProdPool(List<DynamicObject> prodPools);

    /**
     * 解除商品池对这些商品的指向：商品协议分录中的商品池不再指向商品，商品审核时再关联
     */
    void deleteProdPoolRelation(Set<Long> productIds);

    /**
     * 上架/下架申请确认后更新商品池：同意的上架商品上架，同意的下架商品下架，未同意的不变
     */
    void prodAuditCfm(List<Long> billIds);
}

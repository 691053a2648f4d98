/*
 * Contract the factory resolves: one parsed scheme in, goods keyed by id out, in obtain order.
 */
package kd.scm.pmm.business.service;

import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * 商品获取服务：按商品获取方案取出商品
 */
public interface PmmProductObtainService {

    ProductObtainResult obtain(PmmProdObtain prodObtain);
}

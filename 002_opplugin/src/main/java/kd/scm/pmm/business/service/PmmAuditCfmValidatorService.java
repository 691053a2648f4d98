package kd.scm.pmm.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调价单确认前的校验
 */
public interface PmmAuditCfmValidatorService {

    /**
     * 校验调价单商品在申请之后是否已关联协议：返回受影响商品的编码，没有则为空。
     */
    StringBuilder checkGoodsProtocol(DynamicObject[] bills);
}

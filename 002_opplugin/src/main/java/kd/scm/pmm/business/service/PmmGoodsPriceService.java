package kd.scm.pmm.business.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsPriceHistoryRecord;

/**
 * 商品价格服务
 */
public interface PmmGoodsPriceService {

    /**
     * 记录商品价格更改：每条记录生成一条新价格日志（pmm_newpricelog）
     */
    void addGoodsPriceHistoryRecords(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords);
}

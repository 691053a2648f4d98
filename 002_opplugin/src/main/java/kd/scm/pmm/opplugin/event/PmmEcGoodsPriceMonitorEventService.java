/*
 * Turns a JSON business event that carries goods ids into monitor-rule checks on those goods'
 * current mall prices. The event source is read as a JSON list whose first element is a map
 * holding "goodsIds" and an optional "type". Unless the type is "1", the whole event is dropped
 * when a system control parameter is true or when any of the goods already has a rule log, and
 * goods that already have a price log are skipped. Each remaining pbd_mallgoods_price row becomes
 * a MonitorRuleServiceParam for PmmGoodsMonitorServiceImpl.isMatchMonitorRule. Every path returns
 * the event id.
 */
package kd.scm.pmm.opplugin.event;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImpl;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * 商城商品价格-生成监控日志 消息服务插件
 */
public class PmmEcGoodsPriceMonitorEventService implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PmmEcGoodsPriceMonitorEventService.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        JsonEvent jsonEvent = null;
        if (evt instanceof JsonEvent) {
            jsonEvent = (JsonEvent) evt;
        }
        // Events that are not JsonEvent are acknowledged with their id and never processed.
        if (jsonEvent == null) {
            logger.info("PmmEcGoodsPriceMonitorEventService: evt == null");
            return evt.getEventId();
        }
        String dataSource = evt.getSource();
        // The source must be a JSON array, and only its first element is read, as a map.
        List<Object> params = SerializationUtils.fromJsonString(dataSource, List.class);
        if (params.size() == 0) {
            return evt.getEventId();
        }
        Map<String,Object> dataMap = (Map<String,Object>) params.get(0);
        if (null == dataMap.get("goodsIds")) {
            return evt.getEventId();
        }
        List<Long> goodsIds = (List<Long>)dataMap.get("goodsIds");
        String type = "";
        // A missing type defaults to "2", which goes through the filtering below, so only an
        // explicit "1" bypasses it; for example {"goodsIds":[1001]} is filtered.
        if (null ==dataMap.get("type")) {
            type = "2";
        } else {
            type = String.valueOf(dataMap.get("type"));
        }
        if (goodsIds.size() == 0) {
            return evt.getEventId();
        }
        // 排除已有价格日志的商品
        Set<Long> removeGoodsIds = new HashSet<>(16);
        if (!"1".equals(type)) {
            // Boolean.parseBoolean gives false for null or any text other than "true" (case
            // ignored), so only a "true" parameter stops processing.
            String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
            boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);
            if (ecProductOp) {
                logger.info("ecProductOp == null");
                return evt.getEventId();
            }

            QFilter logQFilter = new QFilter("goodsid", "in", goodsIds);
            // The existence check covers the whole batch, so one goods with a rule log cancels
            // monitoring for every goods in the event.
            boolean isExistPmmGoodsrulelog = QueryServiceHelper.exists("pmm_goodsrulelog", logQFilter.toArray());
            if (isExistPmmGoodsrulelog) {
                logger.info("isExistPmmGoodsrulelog == true");
                return evt.getEventId();
            }
            QFilter qFilter = new QFilter("mallgoods.id", "in", goodsIds);
            // Goods with at least one price log row go into removeGoodsIds; with type "1" this set
            // stays empty and nothing is skipped.
            DynamicObjectCollection logInfos = QueryServiceHelper.query("pbd_mallgoods_pricelog", "mallgoods.id", qFilter.toArray());
            for (DynamicObject row : logInfos) {
                removeGoodsIds.add(row.getLong("mallgoods.id"));
            }
        }

        // 生成监控日志
        QFilter qFilter = new QFilter("mallgoods.id", "in", goodsIds);
        // One check runs per price row, so a goods with several price rows is checked several
        // times.
        DynamicObjectCollection mallGoodsPrices = QueryServiceHelper.query("pbd_mallgoods_price", "mallgoods.source,mallgoods.id,price,mallprice", qFilter.toArray());

        PmmGoodsMonitorServiceImpl impl = new PmmGoodsMonitorServiceImpl();
        for (DynamicObject row : mallGoodsPrices) {
            MonitorRuleServiceParam param = new MonitorRuleServiceParam();
            long goodsId = row.getLong("mallgoods.id");
            if (removeGoodsIds.contains(row.getLong("mallgoods.id"))) {
                continue;
            }
            param.setGoodsId(goodsId);
            param.setPlatform(row.getString("mallgoods.source"));
            param.setTaxPrice(row.getBigDecimal("price"));
            param.setShopPirce(row.getBigDecimal("mallprice"));
            impl.isMatchMonitorRule(param);
        }

        return evt.getEventId();
    }
}

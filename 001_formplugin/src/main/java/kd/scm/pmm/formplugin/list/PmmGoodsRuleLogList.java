/*
 * Guards and follows up two list operations on goods rule log records. Before an operation runs, a
 * manual take-down is cancelled when more than one row is selected, and a manual void is cancelled
 * when any selected row has a deal status other than "A". After a successful void, the
 * pmm_cancellog dialog opens with the ids that succeeded. After a successful take-down, the
 * selected rows are reloaded, a goods-to-log id map is built, and an audit bill is opened whose
 * form depends on the first row's platform. When either follow-up form closes, its close callback
 * id triggers a refresh of the list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.BillFormUtil;

/**
 * 商品入驻规则表单插件
 *
 */
public class PmmGoodsRuleLogList extends AbstractListPlugin {


    /*重写操作前事件*/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key read here must match the keys handled again in afterDoOperation,
        // because each operation is checked before it runs and followed up after it succeeds.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("operatedown".equals(operateKey)) {//手工下架
            checkOperateDown(args);
        }

        if ("cancel".equals(operateKey)) {//手工作废
            checkCancel(args);
        }

    }


    /**
     * 校验指定商品入驻规则记录是否满足手工作废条件
     *
     * @param args
     */

    private void checkCancel(BeforeDoOperationEventArgs args) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        // With no rows selected the check is skipped, so the void is not blocked here.
        if (primaryKeyValues.length > 0) {
            Set<Long> idSet = new HashSet<>(16);
            for (Object id : primaryKeyValues) {
                // Primary keys arrive as plain Objects whatever their runtime type; going through
                // their string form yields Long ids, so the filter compares numeric ids, e.g. a
                // key 1001 becomes 1001L.
                idSet.add(Long.parseLong(String.valueOf(id)));
            }
            // 查询dealstatus != ·A· 判断id in (selected) ·是否存在

            QFilter qFilter = new QFilter("id", QCP.in, idSet);
            // One exists query decides for the whole selection: if any selected row has a
            // dealstatus other than "A", the entire void is cancelled rather than only that row,
            // e.g. three rows with one at "B" blocks all three.
            qFilter.and(new QFilter("dealstatus", QCP.not_equals, "A"));
            boolean isDiffStatus = QueryServiceHelper.exists("pmm_goodsrulelog", qFilter.toArray());

            if (isDiffStatus) {
                args.setCancel(true);

                String msg = ResManager.loadKDString("只允许选择未处理的数据进行手工作废。", "PmmGoodsRuleLogList_1", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
            }
        }
    }


    /**
     * 校验指定商品入驻规则记录是否满足手工下架条件
     *
     * @param args 参数
     */
    private void checkOperateDown(BeforeDoOperationEventArgs args) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Only an upper bound is enforced here, so selecting zero rows is not stopped by this
        // check.
        if (primaryKeyValues.length > 1) {//如果选中单据数大于1，则提示，无法下架。
            this.getView().showTipNotification(ResManager.loadKDString("只允许选择一条数据进行手工下架。", "PmmGoodsRuleLogList_0", "scm-pmm-formplugin"));
            args.setCancel(true);

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Follow-ups run only when a result exists and reports success, so an operation cancelled
        // in beforeDoOperation or one that failed opens no form.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "operatedown":
                    doOperateDown();
                    break;
                case "cancel":
                    doCancel(afterDoOperationEventArgs);
                    break;
                default:
                    break;

            }

        }
    }

    /**
     * 手工作废操作
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    private void doCancel(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Map<String, Object> paramMap = new HashMap<>(16);

        // Only the successfully processed primary keys are sent, as a JSON array under "ids", so
        // rows that failed the void never reach the cancel log form.
        List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
        paramMap.put("ids", SerializationUtils.toJsonString(successPkIds));

        FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("pmm_cancellog",
                paramMap, new CloseCallBack(this, "cancel"), ShowType.Modal);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 手工下架操作
     */
    private void doOperateDown() {
        DynamicObjectCollection pmmGoodsRuleLogs = getInfos();
        List<Long> goodsIds = new ArrayList<>(16);//商城商品id
        List<String> goodsPoolIds = new ArrayList<>(16);//来源商品id
        Map<String, String> goodsIdLogIdMap = new HashMap<>(16);
        // One pass over the queried rows fills both id lists and the key-to-log-id map that the
        // audit form parameters need.
        setGoodsMapVal(goodsIds, goodsPoolIds, goodsIdLogIdMap, pmmGoodsRuleLogs);

        Map<String, Object> params = new HashMap<>(8);
        String formId = "";

        if (pmmGoodsRuleLogs.size() > 0) {
            // The platform of the first row alone decides the target form and parameter set for
            // every selected row.
            DynamicObject info = pmmGoodsRuleLogs.get(0);
            String platform = info.getString("platform");
            params.put("srcbillidMap", SerializationUtils.toJsonString(goodsIdLogIdMap));
            params.put("srcbilltype", "pmm_goodsrulelog");
            // Self-operated mall rows go to pmm_prodaudit with comma-joined goods pool ids and the
            // first row's supplier. Every other platform goes to pmm_ecprodaudit with the numeric
            // goods ids.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {//自营商城
                params.put("biztype", "download");
                params.put("allProd", String.join(",", goodsPoolIds));
                params.put("supplier", info.getLong("supplier"));
                formId = "pmm_prodaudit";
            } else {
                params.put("biztype", "2");
                params.put("goodsids", goodsIds);
                formId = "pmm_ecprodaudit";
            }
        }

        this.getView().showForm(BillFormUtil.assembleShowBillFormParam(formId,
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, params, new CloseCallBack(this, "operatedown")));
    }

    private DynamicObjectCollection getInfos() {
        // 选择的入驻规则记录id
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        // The query joins through goodspool to read its id, protocol and protocol entry, which
        // setGoodsMapVal needs to build the map keys for self-operated mall rows.
        return QueryServiceHelper.query("pmm_goodsrulelog", "id,supplier,platform,goodspool.id," +
                "goodsid,goodspool.protocol,goodspool.protocolentry", qFilter.toArray());
    }

    /**
     * 设置map值
     *
     * @param goodsIds          商品id
     * @param goodsPoolIds      来源商品池
     * @param goodsIdLogIdMap   商品id_log
     * @param pmmGoodsRuleLogs  商品信息
     */
    private void
    setGoodsMapVal(List<Long> goodsIds, List<String> goodsPoolIds, Map<String, String> goodsIdLogIdMap,
                   DynamicObjectCollection pmmGoodsRuleLogs) {
        for (DynamicObject row : pmmGoodsRuleLogs) {
            String goodsid = row.getString("goodsid");
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString("platform"))) {
                // On both branches, rows with an empty goodsid are skipped and add nothing to the
                // lists or the map.
                if (!StringUtils.isEmpty(row.getString("goodsid"))) {
                    String protocolId = row.getString("goodspool.protocol");
                    if (StringUtils.isEmpty(protocolId)) {
                        // A missing protocol or protocol entry becomes "0", so the key always has
                        // three parts; e.g. goodsid "88", no protocol and entry "5" give the key
                        // "8805".
                        protocolId = "0";
                    }
                    String protocolEntry = row.getString("goodspool.protocolentry");
                    if (StringUtils.isEmpty(protocolEntry)) {
                        protocolEntry = "0";
                    }
                    goodsPoolIds.add(row.getString("goodspool.id"));
                    // Keys are plain concatenation, so a later row producing the same key replaces
                    // the earlier log id in the map.
                    goodsIdLogIdMap.put(goodsid + protocolId + protocolEntry, row.getString("id"));
                }
            } else {
                if (!StringUtils.isEmpty(row.getString("goodsid"))) {
                    // Long.parseLong throws NumberFormatException if a goodsid on a non-self
                    // platform is not numeric.
                    goodsIds.add(Long.parseLong(goodsid));
                    goodsIdLogIdMap.put(row.getString("goodsid"), row.getString("id"));
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Both follow-up forms were opened with these callback ids, so closing either one reloads
        // the list to show the changed records.
        if ("operatedown".equals(actionId) || "cancel".equals(actionId)) {//手工下架与作废新增界面关闭之后刷新列表
            this.getView().invokeOperation("refresh");
        }
    }
}

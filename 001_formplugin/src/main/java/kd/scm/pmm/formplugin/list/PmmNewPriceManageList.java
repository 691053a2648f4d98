/*
 * Runs a list of price log records ("pmm_newpricelog"), opening the related protocol, the source
 * bill or a modal ladder-price form for a row. listRowClick stores the clicked row's primary key
 * in the page cache under "selectid". billListHyperLinkClick and showLadderPriceForm read that key
 * first, remove it, and fall back to the first selected row only when it is absent. packageData
 * decides per row which operation-column items are visible, and afterBindData shows or hides the
 * "ladderprice" column from a system control parameter.
 */
package kd.scm.pmm.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

public class PmmNewPriceManageList extends AbstractListPlugin {
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            Object pricetype = e.getRowData().get("pricetype");
            for (OperationColItem operationColItem : operationColItems) {
                // Only the "viewladdderprice" item can be visible, and only on rows whose
                // pricetype is "B"; every other item is hidden, so a row with pricetype "A" shows
                // no operation items at all.
                if ("viewladdderprice".equalsIgnoreCase(operationColItem.getOperationKey()) && "B".equals(pricetype)) {
                    operationColItem.setVisible(true);
                } else {
                    operationColItem.setVisible(false);
                }
            }
        }
        super.packageData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.equals("viewladdderprice")) {
            showLadderPriceForm(args);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Boolean.parseBoolean yields true only for the text "true" in any letter case, so a
        // missing or other value hides the column.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"ladderprice"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"ladderprice"});
        }
    }

    /**
     * 点击超链接 跳转指定界面
     */
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        ListSelectedRowCollection selectCol = ((IListView) getView()).getSelectedRows();
        Object primaryKeyValue = selectCol.get(0).getPrimaryKeyValue();
        // A key cached by listRowClick takes precedence over the selection and is removed so it
        // serves one lookup only.
        if(null!=getPageCache().get("selectid")){
            primaryKeyValue = getPageCache().get("selectid");
            getPageCache().remove("selectid");
        }
        // The key must be numeric text, because it is parsed with Long.parseLong whether it came
        // from the selection or from the cached string.
        final QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(primaryKeyValue)));
        DynamicObject newPrice = QueryServiceHelper.queryOne("pmm_newpricelog",
                "goodspool.protocol.id,goodspool.protocol.billno,srcentitybilltype,srcbillid,srcbillno",
                qFilter.toArray());
        if (null != newPrice) {
            if (StringUtils.equals("goodspool_protocol_billno", args.getHyperLinkClickEvent().getFieldName())) {
                showDetail("pmm_protocol", newPrice.getString("goodspool.protocol.id"));
                // Cancelling stops the list's default hyperlink handling once the detail page has
                // been opened.
                args.setCancel(true);
            }
            if(StringUtils.equals("srcbillno", args.getHyperLinkClickEvent().getFieldName())) {
                String billtype = "";
                // A source of type "ent_prodrequest" opens the "pmm_prodaudit" form; any other
                // source opens the form named by srcentitybilltype, with srcbillid as its key.
                if ("ent_prodrequest".equals(newPrice.getString("srcentitybilltype"))) {
                    billtype = "pmm_prodaudit";
                } else {
                    billtype = newPrice.getString("srcentitybilltype");
                }
                showDetail(billtype, newPrice.getString("srcbillid"));
                args.setCancel(true);
            }
        }else{
            // Without a matching log record the default hyperlink action is cancelled and nothing
            // opens.
            args.setCancel(true);
        }
    }

    /**
     * 展示来源单据
     */
    private void showDetail(String billFormId, Object primaryKeyValue) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(billFormId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        param.setPkId(primaryKeyValue);
        this.getView().showForm(param);
    }

    /**
     * 行点击事件，用于设置阶梯价页面查询条件
     */
    public void listRowClick(ListRowClickEvent evt) {
        if (null != evt.getCurrentListSelectedRow()) {
            Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
            // Stored as a string; the readers parse it back with Long.parseLong.
            getPageCache().put("selectid",String.valueOf(primaryKeyValue));
        }
    }

    /**
     * 展示阶梯价页面
     */
    private void showLadderPriceForm(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectCol = ((IListView) getView()).getSelectedRows();
        Object primaryKeyValue = selectCol.get(0).getPrimaryKeyValue();
        if(null!=getPageCache().get("selectid")){
            primaryKeyValue = getPageCache().get("selectid");
            getPageCache().remove("selectid");
        }
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(primaryKeyValue)));
        DynamicObject newPrice = QueryServiceHelper.queryOne("pmm_newpricelog",
                "srcentitybilltype,srcbillid",
                qFilter.toArray());
        if (null!=newPrice) {
            // The source bill is queried in the entity named by srcentitybilltype, and the
            // sub-entry fields flatten the result into one row per ladder line.
            qFilter = new QFilter("id", "=", Long.parseLong(newPrice.getString("srcbillid")));
            DynamicObjectCollection pools = QueryServiceHelper.query(newPrice.getString("srcentitybilltype"),
                    "entryentity.subentryentity.qtyfrom qtyfrom,entryentity.subentryentity.qtyto qtyto,entryentity.subentryentity.ladprice ladprice,curr",
                    qFilter.toArray());
            // A result of exactly one row is reported as "no ladder price entered", and the
            // operation is cancelled.
            if (pools.size() == 1) {
                String msg = ResManager.loadKDString("商品未录阶梯价。", "GoodsManageList_33", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }

            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(16);
            for (DynamicObject info : pools) {
                BigDecimal qtyto = info.getBigDecimal("qtyto");
                BigDecimal qtyfrom = info.getBigDecimal("qtyfrom");
                BigDecimal ladprice = info.getBigDecimal("ladprice");
                ladderPriceInfos.add(new LadderPriceInfo(qtyfrom, qtyto, ladprice, info.getLong("curr")));
            }
            // Tiers are ordered by ascending qtyfrom, so tiers starting at 10, 1 and 5 reach the
            // form as 1, 5, 10.
            ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                    .collect(Collectors.toList());

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pbd_ladderprice");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> detailParamMap = new HashMap<>();
            showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
            // The form receives status "1" and the sorted tiers as one JSON string under
            // "ladderPrices".
            detailParamMap.put("status", "1");
            detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
            showParameter.setCustomParams(detailParamMap);
            this.getView().showForm(showParameter);
        } else {
            args.setCancel(true);
        }
    }

}

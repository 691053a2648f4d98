/*
 * Controls the product obtain-scheme list. It filters which schemes are shown, shows the "obtain"
 * operation's result message in a modal large-text form, and refuses to copy a single selected
 * scheme whose type is not "1".
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmProdObtainListPlugIn extends AbstractListPlugin {

    /**
     * 对于方案内容采用大文本控件
     */
    private static final String IDE_LARGERTEXTEDIT = "ide_largertextedit";
    private static final String LARGE_TEXT_VALUE = "largeTextValue";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Set typeSet = new HashSet<String>(2);
        typeSet.add("2");//搜索
        typeSet.add("3");//导购
        // A row is shown when its type is not "2" or "3", or when its status is "C". For example,
        // type "2" with status "C" is shown, while type "3" with any other status is hidden.
        QFilter filter = new QFilter("type", QCP.not_in, typeSet);

        filter.or(new QFilter("status", QCP.equals, "C"));//已启用
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(filter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("obtain".equals(args.getOperateKey())) {
            OperationResult operationResult = args.getOperationResult();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(IDE_LARGERTEXTEDIT);
            // The operation's result message is passed to the large-text form as a custom
            // parameter under LARGE_TEXT_VALUE.
            fsp.setCustomParam(LARGE_TEXT_VALUE, operationResult.getMessage());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("copy".equals(operateKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The type check runs only when exactly one row is selected; other selection sizes
            // reach copy without this check.
            if (!selectedRows.isEmpty() && selectedRows.size() == 1) {
                Object id = selectedRows.get(0).getPrimaryKeyValue();
                DynamicObjectCollection obtains = QueryServiceHelper.query("pmm_product_obtain", "type", new QFilter[]{new QFilter("id", QCP.equals, id)});
                // If no record is found for the id, copy proceeds. Otherwise any type other than
                // "1" cancels it with a tip shown for 3000 ms.
                if (obtains != null && obtains.size() > 0 && !"1".equals(obtains.get(0).getString("type"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u65b9\u6848\u7c7b\u578b\u975e\u697c\u5c42\u5c55\u793a\u7684\u65b9\u6848\u4e0d\u80fd\u8fdb\u884c\u590d\u5236\u3002", "PmmProdObtainListPlugIn_0", "scm-pmm-formplugin", new Object[0]), 3000);
                    args.setCancel(true);
                }
            }
        }
    }
}

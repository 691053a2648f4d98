// Replacement for the SCM common library: opens the goods of the list row the user clicked.
package kd.scm.common.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HyperLinkClickUtil {

    /**
     * Reads the goods (goodsField) of the bill of the list's current row, on the entry row the list shows there
     * (entryIdField), and opens that goods' form in view in a new tab.
     */
    public static void MallGoodsView(IFormView view, String entityName, String goodsField, String entryIdField, String goodsFormId) {
        BillList billList = view.getControl("billlistap");
        ListSelectedRow current = billList == null ? null : billList.getCurrentSelectedRowInfo();
        if (current == null) {
            return;
        }
        QFilter filter = new QFilter("id", "=", current.getPrimaryKeyValue());
        int rowKey = current.getRowKey();
        if (rowKey >= 0 && rowKey < billList.getData().size() && billList.getData().get(rowKey).get(entryIdField) != null) {
            filter.and(new QFilter(entryIdField, "=", billList.getData().get(rowKey).get(entryIdField)));
        }
        DynamicObject row = QueryServiceHelper.queryOne(entityName, goodsField + " goods", filter.toArray());
        if (row == null || row.getLong("goods") == 0L) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(goodsFormId);
        parameter.setPkId(row.getLong("goods"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}

// Replacement for the SCM common library: the one row selected in a list.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class SrmCommonUtil {

    /** The key of the single selected row; with none or several selected, a tip and 0. */
    public static long getBillSelectedId(IFormView view, BillList billList) {
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() != 1) {
            view.showTipNotification(rows.isEmpty() ? "请选择要执行的数据。" : "只能选择一条数据。");
            return 0L;
        }
        return DynamicObject.toLong(rows.get(0).getPrimaryKeyValue());
    }
}

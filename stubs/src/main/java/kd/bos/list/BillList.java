// Stand-in for the business platform: the grid of a list: the rows it shows and the rows selected in it.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private DynamicObjectCollection data = new DynamicObjectCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListUserOption listUserOption = new ListUserOption();

    public DynamicObjectCollection getData() {
        return data;
    }

    public void setData(DynamicObjectCollection data) {
        this.data = data;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The last row selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** The shown rows of the given selection, with all their columns. */
    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection rows) {
        DynamicObjectCollection result = new DynamicObjectCollection(data.getDynamicObjectType());
        for (ListSelectedRow row : rows) {
            if (row.getRowKey() >= 0 && row.getRowKey() < data.size()) {
                result.add(data.get(row.getRowKey()));
            }
        }
        return new QueryResult(result);
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }
}

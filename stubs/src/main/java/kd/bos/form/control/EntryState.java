// Stand-in for the business platform: which rows of an entry grid are selected.
package kd.bos.form.control;

public class EntryState {

    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    public int[] getSelectedRows() {
        return selectedRows;
    }

    /** The focused row is the last one selected (-1 for none). */
    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
        this.focusRow = selectedRows.length == 0 ? -1 : selectedRows[selectedRows.length - 1];
    }

    public int getFocusRow() {
        return focusRow;
    }
}

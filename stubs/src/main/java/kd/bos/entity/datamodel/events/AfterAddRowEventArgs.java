// Stand-in for the business platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {

    private final String entryKey;
    private final int[] rowIndexes;

    public AfterAddRowEventArgs(String entryKey, int[] rowIndexes) {
        this.entryKey = entryKey;
        this.rowIndexes = rowIndexes;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }
}

// Stand-in for the business platform: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {

    private final String entryKey;
    private final int[] rowIndexes;

    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexes) {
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

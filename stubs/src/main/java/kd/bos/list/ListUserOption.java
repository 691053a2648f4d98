// Stand-in for the business platform: how a list shows its rows.
package kd.bos.list;

public class ListUserOption {

    private boolean mergeRow;

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}

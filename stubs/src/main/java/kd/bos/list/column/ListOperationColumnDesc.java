// Stand-in for the business platform: the description of a list's operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc {

    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

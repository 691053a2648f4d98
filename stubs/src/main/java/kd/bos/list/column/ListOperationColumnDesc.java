// Stand-in for the business platform: the description of a list's operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc {

    public ListOperationColumnDesc(String key) {
    }
}

// Stand-in for the business platform: a column of a list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}

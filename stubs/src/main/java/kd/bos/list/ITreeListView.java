// Stand-in for the business platform: the left tree of a list.
package kd.bos.list;

public interface ITreeListView {

    TreeModel getTreeModel();
}

// Stand-in for the business platform: the base of a plug-in of a list with a left tree of groups.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.TreeModel;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {

    public TreeModel getTreeModel() {
        return ((IListView) getView()).getTreeListView().getTreeModel();
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}

// Stand-in for the business platform: a node of a list's left tree.
package kd.bos.list;

public class TreeNode {

    private final String id;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

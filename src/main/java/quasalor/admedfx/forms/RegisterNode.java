/*
 * Wraps a node or tab with a position-based id and compares wrappers by the identity of the
 * wrapped object. A node's id joins its parent's id and its layout position; a tab's id joins its
 * TabPane's id and its own. "panel" is stripped from container ids and workSpace containers map to
 * "0". isDeleted tells whether the wrapped item has left the workSpace tree.
 */
package quasalor.admedfx.forms;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Single node comparison
 */
class RegisterNode { // Can be Node OR Tab

    /**
     * A Node when isTab is false, a Tab when it is true.
     */
    final Object item;
    final String coordinatedID;
    final boolean isTab;

    /**
     * E.g. a node at layout (12.7, 40.2) in parent "leftpanel" gives "left@12:40"; in a workSpace
     * parent, "0@12:40". A parent without an id uses the given tab's id, or "0" with no tab.
     */
    protected RegisterNode(Tab tabParent, Node n) { // coordinated ID: parentID@x:y
        this.item = n;
        this.isTab = false;
        if (n.getParent() == null) {
            this.coordinatedID = "NoParent@-1:-1";
        } else {
            String cssID = n.getParent().getId();
            if (cssID == null || cssID.isEmpty()) {
                cssID = (tabParent == null) ? "0" : tabParent.getId();
            } else {
                if (cssID.startsWith("workSpace")) {
                    cssID = "0";
                } else {
                    cssID = cssID.replace("panel", "");
                }
            }
            this.coordinatedID = new StringBuilder(String.valueOf(cssID))
                    .append("@").append((int) (n.getLayoutX()))
                    .append(":").append((int) n.getLayoutY()).toString();
        }
    }

    protected RegisterNode(Tab t) {
        this.item = t;
        this.isTab = true;
        if (t.getTabPane() == null) {
            this.coordinatedID = "NoTabPane@-1";
        } else {
            TabPane tp = t.getTabPane();
            // The TabPane must have an id here, e.g. pane "mainpanel" and tab "t1" give "main@t1".
            String cssID = tp.getId().replace("panel", "");
            this.coordinatedID = new StringBuilder(cssID).append("@").append(t.getId()).toString();
        }
    }

    public String getCoordinatedID() {
        return this.coordinatedID;
    }

    /**
     * A tab with no pane, or a node with no parent, counts as deleted at once.
     */
    boolean isDeleted() { // deleted once no ancestor's id starts with "workSpace"
        Node node = isTab ? ((Tab) item).getTabPane() : ((Node) item).getParent();
        while (node != null && (((Parent) node).getId() == null || !((Parent) node).getId().startsWith("workSpace"))) {
            node = ((Parent) node).getParent();
        }
        if (node == null) {
            return true;
        }
        return false;
    }

    /**
     * Identity only: a SelectedNode matches through its tab when it wraps a tab, and any other
     * object must be the wrapped item itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RegisterNode) { // Register Node compare with another RegisterNode
            if (this.item == ((RegisterNode) obj).item) {
                return true;
            } else {
                return false;
            }
        } else if (obj instanceof SelectedNode) { // Register Node compared to a SelectedNode
            SelectedNode sn = ((SelectedNode) obj);
            if (this.item == (sn.isTab ? sn.getTab() : sn.item)) {
                return true;
            } else {
                return false;
            }
        } else if (obj != null) { // Register Node compared to a plain node or tab
            if (this.item == obj) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Moves keyboard focus to the nearest visible, enabled, focus-traversable node after or before a
 * control. It walks siblings in child order, descends into visible, enabled Pane and Group
 * children, and climbs to the parent when a level runs out. Other parents, such as Controls, count
 * as leaves, and nothing is focused once the search passes the root.
 */
package quasalor.javafx;

import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.layout.Pane;

public class Focus {

    public enum Direction {

        FORWARD,
        BACKWARD,
    };

    public static void moveAfter(Control ctrl) {
        traverse(ctrl.getParent(), ctrl, 1);
    }

    public static void moveBefore(Control ctrl) {
        traverse(ctrl.getParent(), ctrl, -1);
    }

    public static void traverse(Control from, Direction dir) {
        traverse(from.getParent(), from, (dir == Direction.FORWARD ? 1 : -1));
    }

    private static Node traverse(Parent p, Node from, int dir) {
        if (p == null) return null;
        List<Node> nodeList = p.getChildrenUnmodifiable();
        final int len = nodeList.size();
        int neighbor = -1;
        // If from is not among the children, neighbor ends at len: a forward search then scans
        // nothing at this level, and a backward one starts at the last child.
        if (from != null) {
            while (++neighbor < len && nodeList.get(neighbor) != from) { } //fast-forward to from
        } else {
            if (dir == 1)   //forward
                neighbor = -1;
            else
                neighbor = len; //backward
        }
        for (neighbor += dir; neighbor > -1 && neighbor < len; neighbor += dir) {
            Node target = nodeList.get(neighbor);
            if ((target instanceof Pane || target instanceof Group) && target.isVisible() && !target.isDisabled()) {
                // Descends with no start node; when nothing inside matches, the nested call itself
                // climbs back out past this container.
                target = traverse((Parent) target, null, dir);
                if (target != null) return target;
            } else if (target.isVisible() && !target.isDisabled() && target.isFocusTraversable()) {
                target.requestFocus();
                return target;
            }
        }
        return traverse(p.getParent(), p, dir);
    }

}

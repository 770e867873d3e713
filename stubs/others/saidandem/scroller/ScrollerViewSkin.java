/*
 * Stand-in for the skin of the saidandem ScrollerView (the first commit has the control, not its
 * skin), written from ScrollerView and its caller TitlePaneWinManager; ScrollerView.css names it
 * with -fx-skin. The item nodes (the map's keys, in order) sit in one row, spaced by the control's
 * spacing. When they do not all fit, "<" and ">" (and the mouse wheel) scroll the row, and the menu
 * button lists, by their menu text (the map's values), the items that are not fully in view;
 * choosing one fires it if it is a button and scrolls it into view. The menu opens upwards or
 * downwards as menuDirection says and is shown only while showMenu is true.
 */
package others.saidandem.scroller;

import javafx.collections.MapChangeListener;
import javafx.geometry.Side;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Toggle;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

public class ScrollerViewSkin<T extends Node> extends SkinBase<ScrollerView<T>> {

    private final HBox row = new HBox();
    private final Pane viewport = new Pane(row);
    private final Rectangle clip = new Rectangle();
    private final Button left = new Button("<");
    private final Button right = new Button(">");
    private final MenuButton menu = new MenuButton();
    /** How far the row is scrolled to the left, in pixels. */
    private double offset;

    public ScrollerViewSkin(ScrollerView<T> control) {
        super(control);
        row.getStyleClass().add("scroller-row");
        row.setFillHeight(false);
        row.spacingProperty().bind(control.spacingProperty());
        viewport.getStyleClass().add("scroller-viewport");
        viewport.setClip(clip);
        left.getStyleClass().addAll("scroller-arrow", "left-arrow");
        right.getStyleClass().addAll("scroller-arrow", "right-arrow");
        left.setFocusTraversable(false);
        right.setFocusTraversable(false);
        left.setOnAction(e -> scrollBy(-stepWidth()));
        right.setOnAction(e -> scrollBy(stepWidth()));
        menu.getStyleClass().add("scroller-menu");
        menu.setFocusTraversable(false);
        menu.setOnShowing(e -> fillMenu());
        viewport.addEventHandler(ScrollEvent.SCROLL, se -> {
            double delta = se.getDeltaY() != 0 ? se.getDeltaY() : se.getDeltaX();
            scrollBy(-delta);
            se.consume();
        });
        getChildren().addAll(left, viewport, right, menu);

        control.getItems().addListener((MapChangeListener<T, String>) change -> {
            row.getChildren().setAll(control.getItems().keySet());
            // a new item is scrolled into view
            if (change.wasAdded() && !change.wasRemoved()) scrollIntoView(change.getKey());
            getSkinnable().requestLayout();
        });
        row.getChildren().setAll(control.getItems().keySet());
        menu.visibleProperty().bind(control.showMenuProperty());
        menu.managedProperty().bind(control.showMenuProperty());
        updateMenuSide();
        control.menuDirectionProperty().addListener(o -> updateMenuSide());
    }

    private void updateMenuSide() {
        menu.setPopupSide(getSkinnable().getMenuDirection() == VerticalDirection.UP ? Side.TOP : Side.BOTTOM);
    }

    private double stepWidth() {
        return Math.max(40, viewport.getWidth() / 2);
    }

    private void scrollBy(double delta) {
        offset += delta;
        getSkinnable().requestLayout();
    }

    private void scrollIntoView(Node node) {
        row.applyCss();
        row.layout();
        double x = node.getBoundsInParent().getMinX();
        double w = node.getBoundsInParent().getWidth();
        if (x < offset) offset = x;
        else if (x + w > offset + viewport.getWidth()) offset = x + w - viewport.getWidth();
        getSkinnable().requestLayout();
    }

    private boolean inView(Node node) {
        double x = node.getBoundsInParent().getMinX();
        return x >= offset - 0.5 && x + node.getBoundsInParent().getWidth() <= offset + viewport.getWidth() + 0.5;
    }

    /** The menu lists the items not fully in view. */
    private void fillMenu() {
        menu.getItems().clear();
        getSkinnable().getItems().forEach((node, text) -> {
            if (inView(node)) return;
            MenuItem item = new MenuItem(text);
            if (node instanceof Toggle && ((Toggle) node).isSelected()) item.getStyleClass().add("selected");
            item.setOnAction(e -> {
                scrollIntoView(node);
                if (node instanceof ButtonBase) ((ButtonBase) node).fire();
            });
            menu.getItems().add(item);
        });
    }

    private int hiddenCount() {
        int hidden = 0;
        for (Node node : row.getChildren())
            if (!inView(node)) hidden++;
        return hidden;
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        double rowWidth = row.prefWidth(-1);
        double rowHeight = Math.min(h, row.prefHeight(-1));
        double menuWidth = menu.isVisible() ? menu.prefWidth(-1) : 0;
        double gap = menu.isVisible() ? 4 : 0;
        boolean overflow = rowWidth > w - menuWidth - gap;
        left.setVisible(overflow);
        right.setVisible(overflow);
        double arrowWidth = overflow ? Math.max(left.prefWidth(-1), right.prefWidth(-1)) : 0;
        double viewWidth = Math.max(0, w - menuWidth - gap - 2 * arrowWidth);

        offset = Math.max(0, Math.min(offset, rowWidth - viewWidth));
        left.setDisable(offset <= 0);
        right.setDisable(offset >= rowWidth - viewWidth);

        double arrowHeight = Math.min(h, left.prefHeight(-1));
        left.resizeRelocate(x, y + (h - arrowHeight) / 2, arrowWidth, arrowHeight);
        viewport.resizeRelocate(x + arrowWidth, y, viewWidth, h);
        right.resizeRelocate(x + arrowWidth + viewWidth, y + (h - arrowHeight) / 2, arrowWidth, arrowHeight);
        clip.setWidth(viewWidth);
        clip.setHeight(h);
        row.resizeRelocate(-offset, (h - rowHeight) / 2, rowWidth, rowHeight);
        row.layout();   // places the items now, so the menu's count below sees them

        if (menu.isVisible()) {
            double menuHeight = Math.min(h, menu.prefHeight(-1));
            menu.resizeRelocate(x + w - menuWidth, y + (h - menuHeight) / 2, menuWidth, menuHeight);
            int hidden = row.getChildren().isEmpty() ? 0 : hiddenCount();
            menu.setText(hidden == 0 ? "" : "+" + hidden);
            menu.setDisable(hidden == 0);
        }
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return leftInset + row.prefWidth(-1) + (menu.isVisible() ? menu.prefWidth(-1) + 4 : 0) + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + Math.max(row.prefHeight(-1), menu.prefHeight(-1)) + bottomInset;
    }

    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return leftInset + rightInset + 80;
    }

    @Override
    public void dispose() {
        row.spacingProperty().unbind();
        menu.visibleProperty().unbind();
        menu.managedProperty().unbind();
        super.dispose();
    }
}

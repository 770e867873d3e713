/*
 * Shows a TitledPane inside an Accordion as an auto-hiding popup that the user can move by
 * dragging its header and can close with Escape or with a close icon at the right of the header.
 * The header pane tp is put at accordion index 0. add and remove place further TitledPanes beside
 * it and switch tp between fixed and collapsible, while add(Tab) turns tp's content into tabs. The
 * icon's position comes from a binding fed by textWidth, which setTitle refreshes.
 */
package quasalor.javafx;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Popup;

public class DragableTitledPanePopup extends Popup {

    private TitledPane tp;

    /**
     * Scene coordinates of the press, which give the cursor's offset from the popup's corner; they
     * are subtracted from screen coordinates while dragging.
     */
    private double dragX;

    private double dragY;

    private boolean debug = false;

    /**
     * Set only by a press inside the header band and cleared on release, so a drag that starts in
     * the content does not move the popup.
     */
    private boolean dragActive = false;

    private Accordion accordion;

    /**
     * Width of the title measured in bold 13 font; it feeds the graphic-text gap binding, so it
     * must be remeasured whenever the title changes.
     */
    private final SimpleDoubleProperty textWidth = new SimpleDoubleProperty(0.0);

    private DontCloseSelfTitlePaneEventFilter dontCloseSelf;

    public DragableTitledPanePopup(String title, Node content) {

        tp = new TitledPane(title, content);
        tp.setFocusTraversable(false);
        tp.setCollapsible(false);
        tp.setOnMousePressed(ME -> {
            // A press more than 25 px below the pane's top lands in the content area rather than
            // the header, and starts no drag.
            if (ME.getY() > 25) return;
            if (debug) System.out.println("X: " +  ME.getSceneX() + "\t" + "Y: " + ME.getSceneY());
            dragX = ME.getSceneX();
            dragY = ME.getSceneY();
            dragActive = true;
        });
        tp.setOnMouseReleased(ME -> dragActive = false);
        tp.setOnMouseDragged(ME -> {
            if (dragActive) {
                // Screen position minus the press offset keeps the grabbed point under the cursor;
                // a press at scene (40, 10) with the cursor at screen (500, 300) puts the popup at
                // (460, 290).
                this.setX(ME.getScreenX() - dragX);
                this.setY(ME.getScreenY() - dragY);
            }
        });

        /* Close popup on ESC press */
        tp.addEventFilter(KeyEvent.KEY_PRESSED, KE -> {
            if (KE.getCode() == KeyCode.ESCAPE) {
                this.hide();
            }
        });

        accordion = new Accordion();
        accordion.getPanes().add(tp);   //add real pane at index 0
        accordion.setExpandedPane(tp);

        this.getContent().add(accordion);

        // A click outside hides the popup and still reaches the window beneath instead of being
        // swallowed; auto-fix keeps the popup on screen.
        this.setConsumeAutoHidingEvents(false);
        this.setAutoHide(true);
        this.setAutoFix(true);

        addCloseIcon();
    }

    /**
     * Puts the exit icon right of the title and binds the gap between them to the pane width minus
     * the arrow, title, icon and padding widths, so the icon stays at the right edge as the pane
     * resizes; width 300, fixed pane (arrow 22), title 80, icon 16 and padding 10 give a gap of
     * 172.
     */
    private void addCloseIcon() {

        ImageView close = IconManager.getIconFor(IconManager.IconType.EXIT);
        final double iconWidth = close.getImage().getWidth();
        final GlowHandler glowHandler = new GlowHandler();
        close.setOnMouseEntered(glowHandler);
        close.setOnMousePressed(glowHandler);
        close.setOnMouseExited(glowHandler);
        // The GlowHandler consumes the press on the icon, so that press never reaches tp's drag
        // handler; closing happens on release.
        close.setOnMouseReleased(ME -> this.hide());
        tp.setGraphic(close);
        tp.setContentDisplay(ContentDisplay.RIGHT);
        Text pt = new Text(tp.getText());
        pt.setFont(Font.font(tp.getFont().getName(), FontWeight.BOLD, 13d));
        textWidth.set(pt.getBoundsInLocal().getWidth());

        // A collapsible pane draws an expand arrow, so more header width is reserved once a second
        // pane makes tp collapsible.
        final DoubleBinding arrowWidth = Bindings.createDoubleBinding(() -> tp.isCollapsible() ? 35d : 22d,
                tp.collapsibleProperty());

        final DoubleBinding paddingWidth = Bindings.createDoubleBinding(() ->
                        Math.ceil(tp.getPadding().getLeft() + tp.getPadding().getRight()),
                tp.paddingProperty());

        tp.graphicTextGapProperty().bind(tp.widthProperty().subtract(arrowWidth).subtract(textWidth).subtract(iconWidth)
                .subtract(paddingWidth));

    }

    /**
     * The shared filter is created on the first call, when tp also becomes collapsible, and every
     * added pane gets that same instance so remove can detach it; expanding the new pane collapses
     * the others.
     */
    public void add (TitledPane addTp) {
        if (dontCloseSelf == null) {
            dontCloseSelf = new DontCloseSelfTitlePaneEventFilter();
            tp.addEventFilter(MouseEvent.MOUSE_RELEASED, dontCloseSelf);
            tp.setCollapsible(true);
        }
        addTp.addEventFilter(MouseEvent.MOUSE_RELEASED, dontCloseSelf);
        accordion.getPanes().add(addTp);
        accordion.setExpandedPane(addTp);
    }

    public void remove (TitledPane delTp) {
        // tp is expanded first so that a pane stays open when the removed one was the expanded
        // one; once only tp is left it goes back to fixed.
        accordion.setExpandedPane(tp);
        accordion.getPanes().remove(delTp);
        delTp.removeEventFilter(MouseEvent.MOUSE_RELEASED, dontCloseSelf);
        if (accordion.getPanes().size() == 1)
            tp.setCollapsible(false);
    }

    /**
     * On the first call the current content is wrapped as the first tab, titled with the pane's
     * title, in a TabPane whose tabs cannot be closed; later calls only append tabs.
     */
    public void add (Tab addTab) {
        if (!(tp.getContent() instanceof TabPane)) {
            tp.setContent(new TabPane(new Tab(tp.getText(), tp.getContent())));
            ((TabPane) tp.getContent()).setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        }
        ((TabPane) tp.getContent()).getTabs().add(addTab);
    }

    public void setTitle(String title) {
        tp.setText(title);
        // Remeasuring the new title makes the icon gap binding recompute.
        Text pt = new Text(title);
        pt.setFont(Font.font(tp.getFont().getName(), FontWeight.BOLD, 13d));
        textWidth.set(pt.getBoundsInLocal().getWidth());
    }

    public void setContent(Node content) {
        tp.setContent(content);
    }

    public void setDebugOn() {
        this.debug = true;
    }

    /**
     * Only the press and drag handlers are cleared; the release handler stays and keeps resetting
     * dragActive, which can no longer be set.
     */
    public void disableDragable() {
        tp.setOnMousePressed(null);
        tp.setOnMouseDragged(null);
    }

}

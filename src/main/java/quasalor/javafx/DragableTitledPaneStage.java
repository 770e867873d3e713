/*
 * Shows a TitledPane inside an Accordion as an undecorated, window-modal stage owned by the given
 * window, which the user can move by dragging its header and can close with Escape or with a close
 * icon at the header's right. tp is put at accordion index 0. add and remove place other
 * TitledPanes beside it and toggle whether tp can collapse, and add(Tab) converts tp's content
 * into tabs. Stage.setTitle is routed through a listener to changeTitle, which renames tp and
 * refreshes the width feeding the icon gap binding.
 */
package quasalor.javafx;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class DragableTitledPaneStage extends Stage {

    private TitledPane tp;

    private double dragX;

    private double dragY;

    private boolean debug = false;

    private boolean dragActive = false;

    private Accordion accordion;

    private final SimpleDoubleProperty textWidth = new SimpleDoubleProperty(0.0);

    private DontCloseSelfTitlePaneEventFilter dontCloseSelf;

    public DragableTitledPaneStage (Window window, String title, Node content) {
        // JavaFX accepts style, modality and owner only before the stage is first shown, so they
        // are set at the start of construction.
        super(StageStyle.UNDECORATED);
        this.initModality(Modality.WINDOW_MODAL);
        this.initOwner(window);

        tp = new TitledPane(title, content);
        tp.setFocusTraversable(false);
        tp.setCollapsible(false);
        tp.setOnMousePressed(ME -> {
            if (ME.getY() > 25) return;     //don't move if clicked in the content area
            if (debug) System.out.println("X: " +  ME.getSceneX() + "\t" + "Y: " + ME.getSceneY());
            // The scene fills the undecorated stage, so the press point in scene coordinates is
            // the cursor's offset from the stage's top-left corner.
            dragX = ME.getSceneX();
            dragY = ME.getSceneY();
            dragActive = true;
        });
        tp.setOnMouseReleased(ME -> dragActive = false);
        tp.setOnMouseDragged(ME -> {
            if (dragActive) {
                // The grabbed point stays under the cursor; a press at scene (30, 12) with the
                // cursor at screen (400, 200) moves the stage to (370, 188).
                this.setX(ME.getScreenX() - dragX);
                this.setY(ME.getScreenY() - dragY);
            }
        });

        /* Close stage on ESC press */
        tp.addEventFilter(KeyEvent.KEY_PRESSED, KE -> {
            if (KE.getCode() == KeyCode.ESCAPE) {
                this.hide();
            }
        });

        accordion = new Accordion();
        accordion.getPanes().add(tp);   //add real pane at index 0
        accordion.setExpandedPane(tp);
        // Changing the stage title renames tp as well; the title passed to the constructor only
        // names tp and is not set as the stage title.
        this.titleProperty().addListener((ChangeListener<String>) (ob, ov, nv) -> changeTitle(nv));

        // The accordion is the scene root, so tp and any added panes make up the whole window.
        this.setScene(new Scene(accordion));
        addCloseIcon();
    }

    /**
     * Puts the exit icon right of the title and binds their gap to the pane width minus the arrow,
     * title, icon and padding widths, keeping the icon at the right edge; width 320, collapsible
     * (arrow 35), title 90, icon 16 and padding 10 give 169.
     */
    private void addCloseIcon() {

        ImageView close = IconManager.getIconFor(IconManager.IconType.EXIT);
        final double iconWidth = close.getImage().getWidth();
        final GlowHandler glowHandler = new GlowHandler();
        close.setOnMouseEntered(glowHandler);
        close.setOnMousePressed(glowHandler);
        close.setOnMouseExited(glowHandler);
        // The GlowHandler consumes the icon press so it does not start a header drag; the stage
        // hides on release.
        close.setOnMouseReleased(ME -> this.hide());
        tp.setGraphic(close);
        tp.setContentDisplay(ContentDisplay.RIGHT);
        Text pt = new Text(tp.getText());
        pt.setFont(Font.font(tp.getFont().getName(), FontWeight.BOLD, 13d));
        textWidth.set(pt.getBoundsInLocal().getWidth());

        // Once another pane is added tp becomes collapsible and draws an arrow, so the reserved
        // width grows and the gap shrinks.
        final DoubleBinding arrowWidth = Bindings.createDoubleBinding(() -> tp.isCollapsible() ? 35d : 22d,
                tp.collapsibleProperty());

        final DoubleBinding paddingWidth = Bindings.createDoubleBinding(() ->
                Math.ceil(tp.getPadding().getLeft() + tp.getPadding().getRight()),
                tp.paddingProperty());

        tp.graphicTextGapProperty().bind(tp.widthProperty().subtract(arrowWidth).subtract(textWidth).subtract(iconWidth)
                .subtract(paddingWidth));
    }

    /**
     * The filter is created on the first call, together with making tp collapsible, and the same
     * instance goes on every added pane so remove can take it off; the new pane is expanded.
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
        // Expanding tp before removal keeps one pane open even if the removed pane was expanded;
        // with only tp left it becomes fixed again.
        accordion.setExpandedPane(tp);
        accordion.getPanes().remove(delTp);
        delTp.removeEventFilter(MouseEvent.MOUSE_RELEASED, dontCloseSelf);
        if (accordion.getPanes().size() == 1)
            tp.setCollapsible(false);
    }

    /**
     * The first call moves the existing content into a first tab named after the pane, inside a
     * TabPane whose tabs cannot be closed; later calls just add tabs to it.
     */
    public void add (Tab addTab) {
        if (!(tp.getContent() instanceof TabPane)) {
            tp.setContent(new TabPane(new Tab(tp.getText(), tp.getContent())));
            ((TabPane) tp.getContent()).setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        }
        ((TabPane) tp.getContent()).getTabs().add(addTab);
    }

    private void changeTitle (String title) {
        tp.setText(title);
        // Remeasures the title so the gap binding keeps the icon at the right edge.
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
     * The release handler stays in place but only clears dragActive, which nothing can set any
     * more.
     */
    public void disableDragable() {
        tp.setOnMousePressed(null);
        tp.setOnMouseDragged(null);
    }

    /**
     * Show stage at a given(x, y)
     * @param x cord
     * @param y cord
     */
    public void show(double x, double y) {
        // The position is set before show so the stage opens at (x, y) rather than at a position
        // chosen by JavaFX.
        this.setX(x);
        this.setY(y);
        this.show();
    }

}

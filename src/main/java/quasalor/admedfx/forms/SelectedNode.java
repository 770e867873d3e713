/*
 * Wraps one node on an editable form, or one tab of a TabPane, so it can be moved, resized,
 * deleted, restored and written out as FXML text. A drag starts with prepareForResizeOrMove, which
 * records the start position and size; changeX, changeY, changeWidth and changeHeight then apply
 * each delta to that record, not to the current value. delete records the parent it removed the
 * node or tab from, and undo puts it back under that parent and restores the recorded geometry.
 * getItemsParent finds the parent, and for tabs it also fills in tab and tabNo, which delete, undo
 * and toFxml then read. toFxml walks the node, and any child AnchorPane or TabPane, recursively to
 * build the markup.
 */
package quasalor.admedfx.forms;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;

import quasalor.javafx.NumberField;

/**
 * Wraps a node to indicate whether selected and also contains information
 * about the node at different points of editing activity. For example,
 * from the start with the first mouse-down until deleted.
 * This facilitates undo functionality
 */
class SelectedNode {

    /**
     * The node being edited: a form control, a tab header label, or a detached Label that carries
     * a Tab's text.
     */
    final Node item;
    /**
     * Snapshot taken by prepareForResizeOrMove; every change method and undo works relative to
     * these values.
     */
    double startLayoutX, startLayoutY, startWidth, startHeight;
    /**
     * Set by delete and cleared by undo, so it is non-null only while a delete is waiting to be
     * undone.
     */
    private Parent parent;
    final boolean isTab;
    /**
     * Position of the tab in its TabPane, refreshed by getItemsParent, so that delete removes it
     * and undo reinserts it at the same index.
     */
    private int tabNo;
    private Tab tab;

    protected SelectedNode(Node n){
        // A Label counts as a tab header when any of its style classes starts with "tab-label".
        boolean isTb = n instanceof Label && n.getStyleClass().stream().anyMatch(s -> s.startsWith("tab-label"));
        isTab = isTb;
        item = n;
    }

    protected SelectedNode(Tab t){
        // Tab is not a Node, so a new Label with the tab's text becomes item. Because tab is
        // already set, getItemsParent reaches the TabPane through the tab rather than through this
        // label.
        item = new Label(t.getText());
        isTab = true;
        tab = t;
    }

    void addStyle(String style){
        item.getStyleClass().add(style);
    }

    boolean removeStyle(String style){
        // Removes every occurrence of both the given class and "accent-border-label", and returns
        // true if any was present.
        return item.getStyleClass().removeAll(style, "accent-border-label");
    }

    boolean isFixedHeight(){
        // Text fields, lines and tabs keep their height, so changeHeight and undo never set a pref
        // height on them.
        return item instanceof TextField || item instanceof Line || isTab;
    }

    void setCursor(Cursor c){
        item.setCursor(c);
    }

    void prepareForResizeOrMove(){

        Bounds b = item.getLayoutBounds();
        startLayoutX = item.getLayoutX();
        startLayoutY = item.getLayoutY();
        // Both sizes get 2 added, e.g. layout bounds of 100 by 20 record startWidth 102 and
        // startHeight 22.
        startHeight = b.getHeight() + 2;
        startWidth = b.getWidth() + 2;
    }

    void changeX(double deltaX){
        // Clamped at 0, e.g. a start of 10 with a delta of -25 places the node at 0.
        item.setLayoutX(Math.max(0, startLayoutX + deltaX));
    }

    void changeY(double deltaY){
        item.setLayoutY(Math.max(0, startLayoutY + deltaY));
    }

    void changeHeight(double deltaH){
        // A zero delta is ignored, so a click without a drag leaves the pref height untouched.
        // Every item that is not fixed-height must be a Region for the cast.
        if(!isFixedHeight() && deltaH != 0)
            ((Region)item).setPrefHeight(startHeight + deltaH);
    }

    void changeWidth(double deltaW){
        if(deltaW == 0)
            return;
        // A Line's width is its endX, so it becomes startWidth plus the delta. Tabs are left
        // unchanged.
        if(item instanceof Line)
            ((Line)item).setEndX(startWidth + deltaW);
        else if(!isTab) ((Region)item).setPrefWidth(startWidth + deltaW);
    }

    void delete(){
        // getItemsParent also sets tab and tabNo when the item is a tab.
        parent = getItemsParent();
        if(parent == null) return;
        // A node in a Pane is only removed from the child list; item still holds it for undo.
        if(parent instanceof Pane)
            ((Pane)parent).getChildren().remove(item);
        else if(isTab){ //parent instanceof TabPane
            ObservableList<Tab> tabList = ((TabPane)parent).getTabs();
            // When the last tab is deleted, the whole TabPane is removed from its own parent,
            // which must be a Pane, and parent becomes that Pane. The tab stays in the TabPane's
            // list, so undo can find the TabPane again through tab.getTabPane().
            if(tabList.size() == 1){
                tab = tabList.get(0);
                Pane tabPaneParent = (Pane)parent.getParent();
                tabPaneParent.getChildren().remove(parent);
                parent = tabPaneParent;
            }
            else tab = tabList.remove(tabNo);
        }
    }

    boolean isDeleted(){
        // Returns false only when no delete is pending and the item still has a parent. Every
        // other case returns true, including a node that was never attached.
        return !(parent == null && getItemsParent() != null);
    }

    void undo(){
        // Reinserts only if delete recorded a parent and the item is not already under it. In a
        // Pane the node, or the TabPane for a tab, is appended at the end of the child list.
        if(parent != null && parent != item.getParent()){
            if(parent instanceof Pane)
                 ((Pane)parent).getChildren().add(isTab ? tab.getTabPane() : item);
            else if(isTab)
                 ((TabPane)parent).getTabs().add(tabNo, tab);
        }
        // Ends the pending delete, so a second undo does not reinsert anything.
        parent = null;
        // startHeight stays 0 until prepareForResizeOrMove runs; after that it is at least 2. The
        // pref size is set back to the recorded start size.
        if(startHeight > 0){
            item.setLayoutX(startLayoutX);
            item.setLayoutY(startLayoutY);
            // Applies the same skips as changeHeight and changeWidth, so each size returns to the
            // value recorded before the drag.
            if(!isFixedHeight())
                ((Region)item).setPrefHeight(startHeight);
            if(item instanceof Line)
                ((Line)item).setEndX(startWidth);
            else if(!isTab) ((Region)item).setPrefWidth(startWidth);
        }
    }

    /**
     * For a plain node this returns the node's parent. For a header label whose tab is not yet
     * known, it walks up to the nearest TabPane and scans its tabs. A tab matches only when its
     * text is the same String instance that the label returns; without a match, tab is left null
     * but the TabPane is still returned. For a known tab, it uses the tab's TabPane and current
     * index.
     */
    private Parent getItemsParent(){
        Node parent = item.getParent();
        if(isTab){
            if(tab == null){
                while(parent != null && !(parent instanceof TabPane))
                    parent = parent.getParent();
                if(parent == null) return null;
                tabNo = 0;
                Object stringObject = ((Label)item).getText();
                for(Tab t : ((TabPane)parent).getTabs()){
                    tab = t;
                    if(t.getText() == stringObject)
                        return (Parent)parent;
                    tabNo++;
                }
                tab = null;
            }
            else {
                TabPane tp = tab.getTabPane();
                if(tp != null){
                    tabNo = tp.getTabs().indexOf(tab);
                    parent = tp;
                }
            }
        }
        return (Parent)parent;
    }

    @Override
    public boolean equals(Object obj) {
        // Two tabs are equal when getTab returns the same Tab; otherwise the items are compared by
        // identity. A raw Node also equals the SelectedNode that wraps it.
        if(obj instanceof SelectedNode){
            SelectedNode SN = (SelectedNode)obj;
            if(this.isTab && SN.isTab){
                if (this.getTab() == SN.getTab())
                    return true;
                return false;
            }
            if(this.item == SN.item)
                return true;
            return false;
        }
        if(this.item == obj)
            return true;
        return false;
    }

    Tab getTab(){
        // Resolves the tab lazily, so this can call getItemsParent and update tabNo.
        if(tab == null)
            getItemsParent();
        return tab;
    }

    StringBuilder toFxml(){
        // A tab is written as a Tab holding a BorderPane whose center is serialised. The content
        // must be a BorderPane. The opening tags are inserted at position 0 after the body has
        // been built.
        if(isTab)
            return toFxml(((BorderPane)getTab().getContent()).getCenter())
                   .insert(0, new StringBuilder("<Tab text=\"").append(escapeXml(getTab().getText())).append("\" ><BorderPane><center>").toString())
                   .append("</center></BorderPane></Tab>");
        return toFxml(item);
    }

    private StringBuilder toFxml(Node node){
        StringBuilder fxml = new StringBuilder(128);
        // The element name is the runtime class's simple name, e.g. a TextField starts
        // "<TextField".
        fxml.append(new StringBuilder("<").append(node.getClass().getSimpleName()).toString());
        if(node instanceof AnchorPane){
            // An AnchorPane without an id gets only maxWidth -Infinity. One with an id is written
            // with id "panel", its layout and its first style class, so it needs at least one
            // class, and its padding is appended after its children.
            boolean hasId = node.getId() != null && !node.getId().isEmpty();
            if(!hasId) fxml.append(" maxWidth=\"-Infinity\" >\n");
            else {
                fxml.append(" id=\"panel\"").append(getFxmlLayout(node));
                fxml.append(" styleClass=\"").append(node.getStyleClass().get(0)).append("\" >\n");
            }
            for(Node child : ((AnchorPane)node).getChildren())
                fxml.append(toFxml(child));
            if(hasId)
                fxml.append(getFxmlPadding(node));
            fxml.append("</AnchorPane>");
        }
        else if(node instanceof TabPane){
            TabPane tp =(TabPane)node;
            // Tab closing is written as unavailable, and each tab is wrapped the same way as in
            // toFxml for a single tab.
            fxml.append(" tabClosingPolicy=\"UNAVAILABLE\" >");
            for(Tab t : tp.getTabs()){
                fxml.append(new StringBuilder("\n<Tab text=\"").append(escapeXml(t.getText())).append("\" ><BorderPane><center>").toString());
                fxml.append(toFxml(((BorderPane)t.getContent()).getCenter()));
                fxml.append("</center></BorderPane></Tab>");
            }
            fxml.append("\n</TabPane>");
        }
        else {
            fxml.append(getFxmlLayout(node));
            fxml.append(getFxmlText(node));
            // Controls other than labels write their id if set, and a NumberField also writes its
            // decimalPlaces. Within the label branch, an ImageElement writes imageRef instead.
            if(!(node instanceof Label)){
                if(node.getId() != null)
                    fxml.append(" id=\"").append(node.getId()).append("\"");
                if(node instanceof NumberField)
                    fxml.append(" decimalPlaces=\"").append(((NumberField)node).getDecimalPlaces()).append("\"");
            }
            else if(node instanceof ImageElement)
                fxml.append(" imageRef=\"").append(((ImageElement)node).getImageDbRef()).append("\"");
            // Each leaf element is self-closing, and every element ends with a newline.
            fxml.append("/>");
        }
        return fxml.append("\n");
    }

    private String getFxmlPadding(Node n){
        Insets p = ((Region)n).getPadding();
        return new StringBuilder("<padding><Insets top=\"").append(p.getTop()).append("\" bottom=\"")
                                .append(p.getBottom()).append("\" left=\"")
                                .append(p.getLeft()).append("\" right=\"")
                                .append(p.getRight()).append("\" /></padding>\n")
                            .toString();
    }

    private String getFxmlLayout(Node n){
        // The pref sizes come from the layout bounds directly, without the 2 that
        // prepareForResizeOrMove adds.
        Bounds b = n.getLayoutBounds();
        return new StringBuilder(" layoutX=\"").append(n.getLayoutX()).append("\" layoutY=\"").append(n.getLayoutY()).append("\"")
                          .append(new StringBuilder(" prefHeight=\"").append(b.getHeight()).append("\" prefWidth=\"").append(b.getWidth()).append("\"").toString())
               .toString();
    }

    private String getFxmlText(Node n){
        String text = "";
        // A Labeled node writes its alignment, fixed wrapText and centered textAlignment, escaped
        // text and font style. A TextInputControl writes editable, plus promptText only when it is
        // non-empty. Any other node yields an empty string.
        if(n instanceof Labeled){
            Labeled ln = (Labeled)n;
            text = new StringBuilder(" alignment=\"").append(ln.getAlignment()).append("\"").toString();
            text += " wrapText=\"true\" textAlignment=\"CENTER\"";
            text += new StringBuilder(" text=\"").append(escapeXml(ln.getText())).append("\"").toString();
            text += getFxmlFontProps(ln);
        }
        else if(n instanceof TextInputControl){
            TextInputControl tic = (TextInputControl)n;
            text += new StringBuilder(" editable=\"").append(tic.isEditable()).append("\"").toString();
            String prompt = tic.getPromptText();
            if(prompt != null && !prompt.isEmpty())
                text += new StringBuilder(" promptText=\"").append(escapeXml(prompt)).append("\"").toString();
        }
        return text;
    }

    private static String escapeXml(String s){
        if(s == null) return null;
        // Ampersands are replaced first so the entities added afterwards are not escaped again,
        // e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String getFxmlFontProps(Labeled ln){
        Font font = ln.getFont();
        // The font size is scaled by 0.75, e.g. 16 becomes 12.0pt. If the inline style contains
        // "font-size: " followed by digits, a dot and a digit, such as 14.5, that number is used
        // unscaled instead.
        double fontSize = font.getSize() * 0.75;
        String fontStr = " style=\"";
        String grey = "";
        if(ln.getStyle().contains("font-size")){
            Matcher mat = Pattern.compile("(?<=font-size: )\\d+\\.\\d").matcher(ln.getStyle());
            if(mat.find())
                fontSize = Double.parseDouble(mat.group());
        }
        fontStr += new StringBuilder("-fx-font-size: ").append(fontSize).append("pt;").toString();
        // The bold check reads the inline style of the node being written.
        if(font.getStyle().contains("Bold") || ln.getStyle().contains("bold")){
            if(ln instanceof Label)
                grey = " styleClass=\"greylabel\"";
            fontStr += " -fx-font-weight: bold;";
        }
        // Produces e.g. style="-fx-font-size: 12.0pt; -fx-font-weight: bold;"
        // styleClass="greylabel".
        fontStr += new StringBuilder("\"").append(grey).toString(); //closing of style attribute value
        return fontStr;
    }
}

/*
 * Keeps the records of an ActivityType's form in step with a JavaFX layout of panes, tab panes,
 * tabs, labels, text and number fields, checkboxes and images. Each control on the form becomes a
 * FormControl with named FormProperty values. createNewItemForDB builds a new record from a node.
 * compareAndModifyItem rewrites an existing record from the node's current state. deleteItemFromDB
 * deletes a record, and commitItemsToDB saves the activity. The updateParent overloads link each
 * record to the record of its nearest identified ancestor, and they save early for new tabs and
 * containers so the generated ID can be appended to the node's id. F3 on a field with an id opens
 * a phrase list whose edits are written straight to VisionsMap quick values. setData must come
 * first, because every data method reads activity.
 */
package quasalor.admedfx.forms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;

import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.FormControl;
import quasalor.admedfx.tables.FormProperty;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.NumberField;
import quasalor.javafx.editors.NotifyType;

import others.hansolo.enzo.Notifier;
import others.ngopal.control.PhraseBuilder;

public class FormEditor extends BaseEditor<ActivityType>
{
    /**
     * Set by setData and cleared by doDispose; every data-access method dereferences it.
     */
    private ActivityType activity;
    /**
     * Created on the first F3 by configureQuickValuesPopup together with quickValuePopup and
     * addRemoveItemListener, then reused for later fields.
     */
    private PhraseBuilder quickValueEntry;
    private DragableTitledPanePopup quickValuePopup; 
    /**
     * Built once and attached to each fresh list that quickFieldValues loads, so list edits are
     * persisted as they happen.
     */
    private ListChangeListener<String> addRemoveItemListener;
    /**
     * Last field opened with F3; the listener reads its id when the list changes, so edits go to
     * that field's values.
     */
    private TextInputControl currentField;
    /**
     * Language passed to every VisionsMap quick-value read, add and delete.
     */
    private Language valueLanguage;


    @FXML
    @Override
    protected void initialize()
    {
        super.initialize();

        addInputField.setSelectedItem(addTextField);
        // Every attribute edit is routed through checkDuplicateID.
        attributeController.setEditorUpdateListener(this::checkDuplicateID);
        navigationController.setCellFactory(listView -> new NavigationFormCell());
        // Navigation shows the workspace centre, assumed to be a Pane; when the centre is a
        // TabPane, the content of its currently selected tab is used instead.
        Node item = ((BorderPane)workSpace).getCenter();
        if (item instanceof TabPane)
        {
            item = ((TabPane)item).getSelectionModel().getSelectedItem().getContent();
        }
        navigationController.setData((Pane)item);
        // A filter runs in the capture phase, before the focused control sees the key. That lets
        // F3 be consumed first. Only targets with an id are handled, and other keys pass through
        // untouched.
        workSpace.addEventFilter(KeyEvent.KEY_PRESSED, event -> 
        {
            if (((Node)event.getTarget()).getId() != null)
            {
                switch (event.getCode())
                {
                case F3:
                    quickFieldValues(event.getTarget());
                    event.consume();
                    break;
                }
            }
        });
    }
    /****************************************************************************************************************************/
    private void checkDuplicateID(Object selected, NotifyType type)
    {
        // Only SelectedNode values are checked, and nodes without an id are skipped. A clash
        // raises a warning but does not undo the change.
        if (selected instanceof SelectedNode)
        {
            Node sn = ((SelectedNode)selected).item;
            String id = sn.getId();
            if (id == null || id.isEmpty())return;
            if (isIdUsed(workSpace, id, sn))
                Notifier.INSTANCE.notifyWarning("This ID is already in use on this form", "Each control on a form MUST have a unique ID");
        }
    }
    /****************************************************************************************************************************/
    private boolean isIdUsed(Node n, String id, Node requester)
    {
        // Recursive walk: a TabPane descends into each tab's content and a Pane into its children.
        // Only text inputs and checkboxes count as holders, so a label or pane sharing the id is
        // not reported. The requester is excluded by identity. For example, two TextFields with id
        // "BP" give true when either is checked. Containers that are neither TabPane nor Pane are
        // not searched.
        if (n instanceof TabPane)
            return ((TabPane)n).getTabs().stream().anyMatch(t -> isIdUsed(t.getContent(), id, requester));
        if (n instanceof Pane)
            return ((Pane)n).getChildren().stream().anyMatch(c -> isIdUsed(c, id, requester));
        if (n instanceof TextInputControl || n instanceof CheckBox)
            if (id.equals(n.getId()) && n != requester) return true;
        return false;
    }
    /****************************************************************************************************************************/
    protected void quickFieldValues(EventTarget source)
    {
        // Targets that are not text inputs are ignored without notice.
        if (source instanceof TextInputControl)
        {
            currentField = (TextInputControl)source;
            String fieldID = currentField.getId();
            if (fieldID == null || fieldID.isEmpty())
            {
                Notifier.INSTANCE.notifyWarning("QuickValue Cancelled !", "Field doesn't have a data ID yet");
                return;
            }
            if (quickValuePopup == null) configureQuickValuesPopup();
            quickValuePopup.setTitle("Quick Values for:  " + fieldID);
            quickValuePopup.show(getView().getScene().getWindow());
            // The values are reloaded for this field and language on each F3. The listener is
            // added only after the list is set, so the loaded entries are not written back.
            quickValueEntry.setData(FXCollections.observableList(VisionsMap.getQuickValues(valueLanguage, fieldID)));
            quickValueEntry.getData().addListener(addRemoveItemListener);
            quickValueEntry.getTextField().requestFocus();
        }
    }
    /****************************************************************************************************************************/
    private void configureQuickValuesPopup()
    {
        quickValueEntry = new PhraseBuilder();
        quickValueEntry.getTextField().setPrefHeight(50);
        quickValueEntry.getListview().setPrefHeight(150);
        quickValueEntry.setFilterStyle(PhraseBuilder.FilterStyle.CONTAINS);
        // OK only hides the popup, because additions and removals were already saved by the
        // listener.
        quickValueEntry.setOkAction(event -> quickValuePopup.hide());
        addRemoveItemListener = changes -> 
        {
            // Only the first sub-change is read; when it is a replacement, only its added items
            // are written.
            if (changes.next())
            {
                String fieldID = currentField.getId();
                if (changes.wasAdded())
                {
                    for (String addVal : changes.getAddedSubList())
                    {
                        VisionsMap.addQuickValue(fieldID, addVal, valueLanguage); 
                    }
                }
                else if (changes.wasRemoved())
                {
                    for (String delVal : changes.getRemoved())
                    {
                        VisionsMap.deleteQuickValue(fieldID, delVal, valueLanguage);
                    }
                }
            }
        };
        quickValuePopup = new DragableTitledPanePopup("Phrase Library:", quickValueEntry.getView());
    }
    /****************************************************************************************************************************/
    /****************************************************************************************************************************/
    /****************************************************************************************************************************/
    @Override
    public void setData(ActivityType data)
    {
        attributeController.setFontFamilyVisible(false);
        activity = data;
    }
    /****************************************************************************************************************************/
    //DATA Access
    /****************************************************************************************************************************/
    private FormControl getFormControl(RegisterNode node)
    {
        // Linear search of the flat list by coordinated id. get() throws when nothing matches, so
        // every registered node needs a record.
        return activity.getFormFlatList().stream().filter(fc -> fc.getCoordindatedID().equals(node.getCoordinatedID())).findFirst().get();
    }
    /****************************************************************************************************************************/
    @Override
    protected void compareAndModifyItem(RegisterNode node) //Note: This ALWAYS is done on a NON-NEW rec
    {
        FormControl formItem = getFormControl(node);
        // For a tab, only its Text property and parent link are refreshed.
        if (node.isTab)
        {
            Tab t = (Tab)node.item;
            formItem.getProperties().get("Text").setValue(t.getText());
            updateParent(t, formItem, false);
        }
        else
        {
            Node item = (Node)node.item;
            // Containers carry no result name; other controls store their id as the result name.
            if (!(item instanceof TabPane) && !(item instanceof Pane))
                formItem.setResultName(item.getId());
            if (item instanceof ImageElement)
            {
                ImageElement imgEle = (ImageElement)item;
                // An external image is imported before its database reference is read; a failed
                // import only notifies the user.
                if (imgEle.isExternalImage()) try {imgEle.importImage();} catch (IOException e) {Notifier.INSTANCE.notifyWarning("Image import failed", "The external image could not be imported: " + e.getMessage());}
                if (imgEle.getImageDbRef() != null) //TODO test re-import of external image
                    setProperty(formItem, "GraphicRef",imgEle.getImageDbRef());
            }
            else if (item instanceof Labeled)
            {
                Labeled lblItem = (Labeled)item;
                setProperty(formItem, "Text", lblItem.getText());
                setProperty(formItem, "TextAlign", getLabelAlignment(lblItem.getAlignment()));
                Font font = lblItem.getFont();
                // Pixels times 0.75 gives points, cut to one decimal. For 13px, "9.75" has '.' at
                // 1, decimal is 3, which is less than 4, giving "9.7". For 16px, "12.0" stays
                // unchanged because decimal equals the length.
                String fontSize = (font.getSize() * 0.75)+"";
                int decimal = fontSize.indexOf('.') + 2;
                if (decimal > 1 && decimal < fontSize.length()) fontSize = fontSize.substring(0, decimal);
                setProperty(formItem, "FontSize", fontSize);
                // FontBold is written only when the font is bold now or the property already
                // exists, so plain controls never gain an "N". Making a Label bold also sets a
                // Horizontal gradient. Turning bold off resets an existing gradient to None.
                if (font.getStyle().contains("Bold") || formItem.getProperties().containsKey("FontBold"))
                {
                    if (font.getStyle().contains("Bold"))
                    {
                        if (item instanceof Label)
                            setProperty(formItem, "GradientStyle", "Horizontal");
                        setProperty(formItem, "FontBold", "Y");
                    }
                    else
                    {
                        setProperty(formItem, "FontBold", "N");
                        if (formItem.getProperties().containsKey("GradientStyle"))
                            setProperty(formItem, "GradientStyle", "None");
                    }
                }
            }
            else if (item instanceof NumberField)
            {
                NumberField numField = (NumberField)item;
                setProperty(formItem, "TextAlign", getNumberAlignment(numField.getAlignment()));
                setProperty(formItem, "NumberDecimalDigits", numField.getDecimalPlaces()+"");
                setProperty(formItem, "NormalValue", numField.getPromptText());
            }
            else if (item instanceof TextField)
            {
                setProperty(formItem, "NormalValue", ((TextField)item).getPromptText());
            }
            else if (item instanceof TabPane)
            {
                setProperty(formItem, "Alignment", getTabAlignment(((TabPane)item).getSide()));
                if (item.getUserData() != null)
                    setProperty(formItem, "Controller", item.getUserData().toString());   
            }
            else if (item instanceof Pane && item.getParent() == workSpace)
            {
                setProperty(formItem, "Controller", item.getUserData().toString());
            }
            if (item instanceof TextInputControl)
                setProperty(formItem, "ReadOnly", ((TextInputControl)item).isEditable()?"N":"Y");
            if (item instanceof TextInputControl || item instanceof CheckBox || item instanceof Pane)
                formItem.setIndex(item.getParent().getChildrenUnmodifiable().indexOf(item));
            Bounds b = item.getLayoutBounds();
            // TextFields keep their stored height. All geometry is truncated to whole numbers, so
            // a width of 120.7 becomes "120".
            if (!(item instanceof TextField))
                setProperty(formItem, "Height", (int)b.getHeight()+"");
            setProperty(formItem, "Top", (int)item.getLayoutY()+"");
            setProperty(formItem, "Left", ((int)item.getLayoutX())+"");
            setProperty(formItem, "Width", (int)b.getWidth()+"");
            // isNew false means no save and no registration, only relinking.
            updateParent(item, formItem, false);
        }
    }
    /****************************************************************************************************************************/
    private void setProperty(FormControl formItem, String name, String value)
    {
        // An existing property is deleted when the new value is null or blank, otherwise it is
        // updated. A missing property is created only for a non-blank value. For example, clearing
        // a TextField's prompt text removes NormalValue.
        FormProperty prop = formItem.getProperties().get(name);
        if (prop != null)
        {
            if (value == null || value.isBlank())
                prop.delete();
            else
                prop.setValue(value);
        }
        else if (value != null && !value.isBlank())
        {
            prop = createProperty(name, value);
            formItem.addToProperties(prop);
            prop.setFormControl(formItem);
        }
    }
    /****************************************************************************************************************************/
    @Override
    protected void deleteItemFromDB(RegisterNode item)
    {
        getFormControl(item).delete();
    }
    /****************************************************************************************************************************/
     @Override
    protected void createNewItemForDB(SelectedNode node)
    {
        // Node types that getVisionsType does not recognise produce no record.
        String type = getVisionsType(node);
        if (type == null) return;
        FormControl newItem = FormControl.createWith(activity);
        newItem.setResultName(node.item.getId());
        newItem.setExamType(activity.getName());
        newItem.setControlType(type);
        // A tab's index comes from its TabPane inside updateParent.
        if (!node.isTab)
            newItem.setIndex(node.item.getParent().getChildrenUnmodifiable().indexOf(node.item));
        // Each property is linked both ways: added to the control and pointed back at it.
        getProperties(node).forEach(prop -> {
            newItem.addToProperties(prop);
            prop.setFormControl(newItem);
            });
        // updateParent may save the activity and register the node, or mark newItem deleted when
        // its parent node is deleted.
        if (node.isTab)
            updateParent(node.getTab(), newItem, true);
        else 
            updateParent(node.item, newItem, true);
        // A record deleted because of its parent is kept out of the flat list.
        if (!newItem.isDeleted())
            activity.getFormFlatList().add(newItem);
    }
    /****************************************************************************************************************************/
    private String getVisionsType(SelectedNode node)
    {
        // The first match wins, so a node passing several tests gets the earliest type; TabPane is
        // tested before the broader Pane.
        if (node.isTab) return "Tabpage";
        if (node.item instanceof ImageElement) return "Image";
        if (node.item instanceof Label) return "Label";
        if (node.item instanceof NumberField) return "Number";
        if (node.item instanceof TextInputControl) return "Text";
        if (node.item instanceof CheckBox) return "Checkbox";
        if (node.item instanceof TabPane) return "Tabstrip";
        if (node.item instanceof Pane) return "Panel";
        return null;
    }
    /****************************************************************************************************************************/
    private List<FormProperty> getProperties(SelectedNode node)
    {
        // A tab gets only Text. Other nodes get type-specific properties, then ReadOnly for text
        // inputs, then geometry.
        List<FormProperty> propList = new ArrayList<>();
        if (node.isTab)
            propList.add(createProperty("Text", node.getTab().getText()));
        else
        {
            if (node.item instanceof CheckBox)
            {
                // Checkboxes store fixed unchecked and checked values "N" and "Y", plus their text
                // properties.
                propList.add(createProperty("UncheckedValue", "N"));
                propList.add(createProperty("CheckedValue", "Y"));
                propList.addAll(getTextProperties((Labeled)node.item));
            }
            else if (node.item instanceof ImageElement)
            {
                ImageElement imgEle = (ImageElement)node.item;
                if (imgEle.isExternalImage()) try {imgEle.importImage();} catch (IOException e) {Notifier.INSTANCE.notifyWarning("Image import failed", "The external image could not be imported: " + e.getMessage());}
                if (imgEle.getImageDbRef() != null)
                    propList.add(createProperty("GraphicRef",imgEle.getImageDbRef()));
            }
            else if (node.item instanceof Label)
                propList.addAll(getTextProperties((Labeled)node.item));
            else if (node.item instanceof NumberField)
            {
                NumberField numField = (NumberField)node.item;
                propList.add(createProperty("NumberDecimalDigits", numField.getDecimalPlaces()+""));
                propList.add(createProperty("TextAlign", getNumberAlignment(numField.getAlignment())));
                propList.add(createProperty("NormalValue", numField.getPromptText()));
            }
            else if (node.item instanceof TextField)
            {
                propList.add(createProperty("NormalValue", ((TextField)node.item).getPromptText()));
            }
            else if (node.item instanceof TextArea)
            {
                // Text areas are marked only as multiline, with no prompt value.
                propList.add(createProperty("Multiline", "Y"));
            }
            else if (node.item instanceof TabPane)
            {
                propList.add(createProperty("Alignment", getTabAlignment(((TabPane)node.item).getSide())));
                if (node.item.getUserData() != null)
                    propList.add(createProperty("Controller", node.item.getUserData().toString()));   
            }
            else if (node.item instanceof Pane && node.item.getParent() == workSpace)
            {
                propList.add(createProperty("Controller", node.item.getUserData().toString()));
            }
            if (node.item instanceof TextInputControl)
                propList.add(createProperty("ReadOnly", ((TextInputControl)node.item).isEditable()?"N":"Y"));
            // New items use local bounds with untruncated sizes, unlike compareAndModifyItem. A
            // width of 120.5 is stored as "120.5" here and becomes "120" on the next modify.
            Bounds b = node.item.getBoundsInLocal();
            propList.add(createProperty("Top", (int)node.item.getLayoutY()+""));
            propList.add(createProperty("Left", ((int)node.item.getLayoutX())+""));
            propList.add(createProperty("Height", b.getHeight()+""));
            propList.add(createProperty("Width", b.getWidth()+""));
        }
        return propList;
    }
    /****************************************************************************************************************************/
    private FormProperty createProperty(String name, String value)
    {
        // The property belongs to the activity but not yet to a control; callers link it with
        // setFormControl.
        FormProperty prop = FormProperty.createWith(activity);            
        prop.setValue(value);
        prop.setName(name);
        return prop;
    }
    /****************************************************************************************************************************/
    private List<FormProperty> getTextProperties(Labeled item)
    {
        String text = item.getText();
        List<FormProperty> propList = new ArrayList<>();
        // Null or empty text yields no properties at all, not even alignment or font.
        if (text != null && !text.isEmpty())
        {
            Font font = item.getFont();
            double fontSize = font.getSize() * 0.75;
            // An inline size written with one decimal overrides the computed one and is used as
            // written. With "font-size: 10.5pt", 10.5 is stored. With "font-size: 12px" there is
            // no match, and the font size times 0.75 is kept.
            if (item.getStyle().contains("font-size"))
            {
                Matcher mat = Pattern.compile("(?<=font-size: )\\d+\\.\\d").matcher(item.getStyle());
                if (mat.find()) fontSize = Double.parseDouble(mat.group());
            }
            // Unlike compareAndModifyItem, the size here is not truncated, so 13px gives "9.75".
            propList.add(createProperty("FontSize", fontSize+""));
                
            // Bold is detected from the font style or from "bold" in the inline style. Only labels
            // record FontBold "N" when not bold.
            if (font.getStyle().contains("Bold") || item.getStyle().contains("bold"))
            {
                if (item instanceof Label)
                    propList.add(createProperty("GradientStyle", "Horizontal"));
                propList.add(createProperty("FontBold", "Y"));
            }
            else if (item instanceof Label)
                propList.add(createProperty("FontBold", "N"));
            propList.add(createProperty("TextAlign", getLabelAlignment(item.getAlignment())));
            propList.add(createProperty("Text", text));
        }
        return propList;
    }
    /****************************************************************************************************************************/
    private String getLabelAlignment(Pos alignment)
    {
        // Each position maps to a power-of-two code. Positions not listed, such as the baseline
        // ones, fall back to "16", the same as CENTER_LEFT.
        switch (alignment)
        {
        case TOP_LEFT: return "1";
        case TOP_CENTER: return "2";
        case TOP_RIGHT: return "4";
        case CENTER_LEFT: return "16";
        case CENTER: return "32";
        case CENTER_RIGHT: return "64";
        case BOTTOM_LEFT: return "256";
        case BOTTOM_CENTER: return "512";
        case BOTTOM_RIGHT: return "1024";
        default: return "16";
        }
    }
    /****************************************************************************************************************************/
    private String getNumberAlignment(Pos alignment)
    {
        // Only the three vertically centred positions are told apart; every other alignment gives
        // "1", the same as CENTER_RIGHT.
        switch (alignment)
        {
        case CENTER_LEFT: return "0";
        case CENTER: return "2";
        case CENTER_RIGHT: return "1";
        default: return "1";
        }
    }
    /****************************************************************************************************************************/
    private String getTabAlignment(Side alignment)
    {
        // Maps the tab side to a code from 0 to 3, with top as the fallback.
        switch (alignment)
        {
        case TOP: return "0";
        case BOTTOM: return "1";
        case LEFT: return "2";
        case RIGHT: return "3";
        default: return "0";
        }
    }
    /****************************************************************************************************************************/
    private void updateParent(Tab t, FormControl ctrl, boolean isNew)
    {
        // The tab's index is its position in its TabPane, and tabs keep no result name. The
        // TabPane must already be in nodeRegister, because its record is found there and becomes
        // the parent.
        TabPane tp = t.getTabPane();
        ctrl.setIndex(tp.getTabs().indexOf(t));
        ctrl.setResultName(null);
        FormControl newParent = getFormControl(nodeRegister.get(nodeRegister.indexOf(new RegisterNode(null, tp))));
        if (ctrl.getParentID() != newParent.getID())
        {
            // Moving to a new parent detaches the control from the old parent's sub-controls, then
            // links it both ways to the new one.
            FormControl prevParent = ctrl.getParent();
            if (prevParent != null)
            {
                prevParent.getSubControls().remove(ctrl);
            }
            ctrl.setParentID((int)newParent.getID());
            newParent.addToSubControls(ctrl);
            ctrl.setParent(newParent);
        }
        // The activity is saved first so ctrl has a database ID. That ID is appended to the tab's
        // id: "tab" with ID 57 becomes "tab57", and a null id becomes "57". The tab is then
        // registered.
        if (isNew)
        {
            String cssID = t.getId();
            activity.save();
            t.setId((cssID == null?"":cssID)+ctrl.getID());
            nodeRegister.add(new RegisterNode(t));
        }
    }
    /****************************************************************************************************************************/
    private void updateParent(Node childNode, FormControl ctrl, boolean isNew)
    {
        // Climbs to the nearest ancestor with a non-empty id or with user data, which are the
        // ancestors treated as form containers.
        Parent p = childNode.getParent();
        while((p.getId() == null || p.getId().isEmpty()) && p.getUserData() == null)
        {
            p = p.getParent();
        }
        // Controls directly in the workspace get parent ID 0.
        if (p == workSpace)
        {
            ctrl.setParentID(0);
        }
        else 
        {
            RegisterNode parentNode;
            // A non-null id marks a pane. Otherwise the ancestor is tab content whose user data is
            // expected to be its Tab.
            if (p.getId() != null) //its a pane
                parentNode = new RegisterNode(null, p);
            else //it's a tab
                parentNode = new RegisterNode((Tab)p.getUserData());
            // A child of a deleted parent is deleted too and is not relinked.
            if (parentNode.isDeleted())
            {
                ctrl.delete();
                return;
            }
            FormControl newParent = getFormControl(nodeRegister.get(nodeRegister.indexOf(parentNode)));
            if (ctrl.getParentID() != newParent.getID()) //Then remove child from old place, and add to new
            {
                // Detaching happens only when there was a previous parent; ID 0 means top level.
                if (ctrl.getParentID() != 0)
                {
                    FormControl prevParent = ctrl.getParent();
                    if (prevParent != null)
                    {
                        prevParent.getSubControls().remove(ctrl);
                    }
                }
                ctrl.setParentID((int)newParent.getID());
                newParent.addToSubControls(ctrl);
                ctrl.setParent(newParent);
            }
        }
        // New containers are registered, under their Tab when they sit in tab content, so their
        // children can find them. They keep no result name and get their saved ID appended to
        // their id, as for tabs.
        if (isNew && (childNode instanceof TabPane || childNode instanceof Pane))
        {
            if (p.getUserData() instanceof Tab)
                nodeRegister.add(new RegisterNode((Tab)p.getUserData(), childNode));
            else
                nodeRegister.add(new RegisterNode(null, childNode));
            ctrl.setResultName(null);
            String cssID = childNode.getId();
            activity.save();
            childNode.setId((cssID == null?"":cssID)+ctrl.getID());
        }
    }
    /****************************************************************************************************************************/
    @Override
    protected SaveResult commitItemsToDB()
    {
        // Listeners are told of the update only on success; any other result is simply returned.
        SaveResult result = activity.save();
        if (result == SaveResult.SUCEEDED)
            notifyEditorUpdateListener(activity, NotifyType.UPDATE);
        return result;
    }
    /****************************************************************************************************************************/
    @Override
    public String getTitle()
    {
        // Falls back to a fixed title before setData.
        return activity != null?activity.getName():"Form Editor";
    }
    /****************************************************************************************************************************/
    @Override
    protected void doDispose()
    {
        // Data methods fail after this until setData is called again.
        activity = null;
    }
}

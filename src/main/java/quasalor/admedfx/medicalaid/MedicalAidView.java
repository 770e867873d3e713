/*
 * Lets the user pick a medical aid option by choosing a scheme in an autofill box and browsing its
 * plans and options in a tree, and lets them add or rename plans and options in place. Pressing
 * enter in the scheme box runs populateTree, which shows a chosen scheme, filters a scheme by
 * "SCHEME, TEXT" input, or starts a new scheme. Add and rename swap the buttons pane for an inline
 * text box whose actions go through handleEditAction; the pane comes back when the box loses
 * focus. An option selected with OK or a double click is passed to selection listeners as its
 * PatientScheme.
 */
package quasalor.admedfx.medicalaid;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.MedOption;
import quasalor.admedfx.tables.MedPlan;
import quasalor.admedfx.tables.MedScheme;
import quasalor.admedfx.tables.MedicalAidInterface;
import quasalor.admedfx.tables.PatientScheme;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.IconManager;
import quasalor.javafx.IconManager.IconType;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.viewers.SelectionViewAbstract;

import others.ngopal.control.AutoFillTextBox;

public class MedicalAidView extends SelectionViewAbstract<PatientScheme, PatientScheme> {

    @FXML
    private VBox rootNode;
    @FXML
    private AutoFillTextBox<MedScheme> scheme;
    @FXML
    private TreeView<MedicalAidInterface> planTree;
    @FXML
    private Button okBut, addBut, editBut;
    @FXML
    private Pane buttons;
    private TextField addEditName;
    /**
     * These strings serve as node ids and as the labels handleEditAction switches on.
     */
    private final String ADD = "ADD", CANCEL = "CANCEL", EDIT = "EDIT", NEW = "NEW", RENAME = "RENAME";

    @FXML
    void initialize() {
        scheme.getTextField().setPromptText("Medical Scheme ?");
        scheme.setData( FXCollections.observableList(VisionsMap.getMedicalSchemes()));
        scheme.getTextField().setOnAction( event -> populateTree() );
        scheme.getListview().setMaxHeight( 206 );
        //enable the buttons according to the kind of node selected
        planTree.getSelectionModel().selectedItemProperty().addListener( (observable, oldValue, newValue) -> {
           // OK only for options, Add only for a scheme or plan that can take children, Edit for
           // any selection.
           okBut.setDisable( newValue == null || !newValue.isLeaf() );
           addBut.setDisable( newValue == null || newValue.isLeaf() );
           editBut.setDisable( newValue == null);
        } );
    }

    /**
     * With no chosen item, the typed text is split at its first comma, which may be followed by a
     * space; e.g. "ABC, GOLD" gives parts ["ABC", "GOLD"] and value "GOLD".
     */
    private void populateTree() {
        if( scheme.getItem() != null)
            planTree.setRoot( new MedicalAidTreeItem( scheme.getItem()));
        else if(!scheme.getText().isBlank()) {           
            String[] parts = scheme.getText().split( ", ?",2);
            final String value = parts[parts.length-1].toUpperCase();
            TreeItem<MedicalAidInterface> root = planTree.getRoot();
            // The cast relies on every root set in this class holding a scheme.
            MedScheme selectedScheme = root != null ? (MedScheme)root.getValue() : null;
            if( parts.length == 2) {                //SCH, SCHEME
                // When a tree is already shown, its scheme is used and parts[0] is ignored;
                // otherwise parts[0] is looked up by binary search, which needs the scheme list
                // sorted by name, with a new scheme of that name as the search key.
                if( selectedScheme == null) {
                    List<MedScheme> schemeList = VisionsMap.getMedicalSchemes();
                    MedScheme dummy = MedScheme.createNewScheme( parts[0].toUpperCase()); 
                    Comparator<MedScheme> compare = (s1,s2) -> s1.getName().compareTo( s2.getName());
                    int index = Collections.binarySearch( schemeList, dummy, compare);
                    if( index > -1 )
                        selectedScheme = schemeList.get( index ); 
                }
                if( selectedScheme != null) {
                    // Keeps plans whose names contain value (with all their options) and plans
                    // that have an option containing it; the match is case-sensitive against the
                    // upper-cased value.
                    root = new MedicalAidTreeItem( selectedScheme, ps -> ps.getName().contains( value ));
                    // If nothing matches, the previous tree stays.
                    if( !root.getChildren().isEmpty())
                        planTree.setRoot( root );
                }
            }
            else if( root != null && selectedScheme.getName().equals( value )) //ALREADY EXISTS?
                planTree.setRoot( new MedicalAidTreeItem( selectedScheme ));
            else {                                  //NO? THEN ADD A PLAN
                // Any other single name becomes a new scheme: it is added to the autofill data,
                // the root is selected, and the add box opens so a plan can be typed.
                MedScheme newScheme = MedScheme.createNewScheme( value );
                planTree.setRoot( new MedicalAidTreeItem( newScheme ));
                planTree.getSelectionModel().select( 0);
                scheme.getData().add( newScheme );
                showAddEditBox(ADD);
            }
        }else
            planTree.setRoot( null );
    }
    /**
     * The field and save button get the type as id and the cancel button gets CANCEL, which is how
     * handleEditAction tells them apart.
     */
    private void showAddEditBox(final String type) {
        addEditName = new UpperCaseField(30);
        addEditName.setOnAction( this::handleEditAction );
        // Only losing focus (oldValue true) restores the buttons. Clicking save or cancel moves
        // focus off the field, so it also restores the pane in those cases.
        addEditName.focusedProperty().addListener( (observable, oldValue, newValue) -> resetButtonPane( oldValue ));
        addEditName.setMaxWidth( 144 );
        addEditName.setId( type );
        if( type == ADD ) {
            if( planTree.getSelectionModel().getSelectedItem() == planTree.getRoot())    //adding a plan
                addEditName.setPromptText( "Add Plan");
            else                                                            //adding an option
                addEditName.setPromptText("Add Option");
        } else {
            TreeItem<MedicalAidInterface> selectedItem = planTree.getSelectionModel().getSelectedItem();
            addEditName.setText( selectedItem.getValue().getName());
            addEditName.setPromptText( "");
        }
        Button saveBut = new Button();
        saveBut.setGraphic( IconManager.getIconFor( type == ADD ? IconType.ADD : IconType.SAVE));
        saveBut.setOnAction( this::handleEditAction );
        saveBut.setMinWidth( 12 );
        saveBut.setMaxWidth( 24 );
        saveBut.setId( type );
        Button cancelAddBut = new Button();
        cancelAddBut.setGraphic( IconManager.getIconFor( IconType.ROTATE_LEFT));
        cancelAddBut.setOnAction( this::handleEditAction );
        cancelAddBut.setMinWidth( 12 );
        cancelAddBut.setMaxWidth( 24 );
        cancelAddBut.setId( CANCEL);
        HBox addEditBox = new HBox(3);
        addEditBox.setAlignment( Pos.CENTER );
        addEditBox.getChildren().addAll( addEditName, saveBut, cancelAddBut );
        addEditBox.setPadding( new Insets( 6, 0, 0, 1));
        // The inline box is appended last, which resetButtonPane relies on when it removes the
        // last child.
        rootNode.getChildren().remove( buttons );
        rootNode.getChildren().add( addEditBox );                
        addEditName.requestFocus();
    }
    /**
     * Repeated calls just remove and re-add the buttons pane, leaving the layout unchanged.
     */
    private void resetButtonPane(final boolean reset) {
        if( !reset ) return;
        ObservableList<Node> children = rootNode.getChildren();
        children.remove( children.size()-1 );
        children.add( buttons );
        planTree.requestFocus();
    }
    @FXML
    private void handleEditAction(final ActionEvent event) {
        // Besides the inline box, any node wired to this handler with id NEW or EDIT opens the box
        // for adding or renaming.
        switch( ((Node)event.getSource()).getId() ) {
            case RENAME:
                String newName = addEditName.getText().trim();
                if( !newName.isEmpty() ) {
					TreeItem<MedicalAidInterface> treeItem = planTree.getSelectionModel().getSelectedItem();
                    MedicalAidInterface medItem = treeItem.getValue();
                    // The new name is stored upper-cased and saved at once; an empty or blank
                    // entry changes nothing.
                    medItem.setName( newName.toUpperCase());
                    medItem.save();
					//activate restyle of the renamed node
                    Event.fireEvent( treeItem, new TreeItem.TreeModificationEvent<MedicalAidInterface>(TreeItem.valueChangedEvent(), treeItem) );
                }
                break;
            case ADD:
                newName = addEditName.getText().trim();
                if( !newName.isEmpty() )
                    addNewTreeItem( newName.toUpperCase());
                break;
            case NEW:
                showAddEditBox(ADD);
                break;
            case EDIT:
                showAddEditBox(RENAME );
                break;
            case CANCEL:
                break;
        }
        // Pressing enter in the field does not move focus, so the pane is restored here; button
        // clicks restore it through the focus listener.
        if( event.getSource() == addEditName )
            resetButtonPane( true );
    }
    /**
     * Adds a plan under a scheme or an option under a plan, using the root when nothing is
     * selected. The plan cast holds because Add is disabled for options. Selecting the new item
     * runs the selection listener, which updates the buttons.
     */
    private void addNewTreeItem(final String description) {
        TreeItem<MedicalAidInterface> parentItem = planTree.getSelectionModel().getSelectedItem();
        if( parentItem == null) 
            parentItem = planTree.getRoot();
        MedicalAidInterface newMed = null;
        if( parentItem.getValue() instanceof MedScheme) {
            MedScheme theScheme = (MedScheme)parentItem.getValue();
            newMed = theScheme.createNewPlan( description );
        } else {
            MedPlan thePlan = (MedPlan)parentItem.getValue();
            newMed = thePlan.createNewOption( description );
        }
        MedicalAidTreeItem newItem = new MedicalAidTreeItem( newMed);
        newItem.setExpanded( newMed instanceof MedPlan);
        // getChildren builds the parent's existing children first if that has not happened yet.
        parentItem.getChildren().add( newItem);
        planTree.getSelectionModel().select( newItem );
    }
    @FXML
    void handleSelection(final MouseEvent event) {
        TreeItem<?> selected = planTree.getSelectionModel().getSelectedItem();
        if( selected != null && !selected.isExpanded()) 
            selected.setExpanded( true);
        if( !okBut.isDisabled() && event.getClickCount()>1)
            okAction();
    }
    PatientScheme getSelection() {
        TreeItem<?> selected = planTree.getSelectionModel().getSelectedItem();
        // Null when nothing or a scheme or plan is selected.
        if( selected != null && selected.getValue() instanceof MedOption)
            return ((MedOption)selected.getValue()).getPatientScheme();
        return null;
    }
    @FXML
    void okAction() {
        notifySelectionListeners(getSelection());
    }
    /**
     * @param data the data to display
     */
    @Override
    public void setData(final PatientScheme data) {
        // Finds the plan and then the option by exact name, expanding the plan and selecting the
        // option. If either is not found, the tree stays open at that level with no selection.
        // Null clears the text, selection and tree and puts focus back on the scheme box.
        if( data != null) {
            scheme.setText(data.getSchemeName());
            MedicalAidTreeItem treeItem = new MedicalAidTreeItem( data.getScheme());
            planTree.setRoot( treeItem );
            treeItem = treeItem.findTreeItem( data.getPlanName() );
            if( treeItem != null ) {
                treeItem.setExpanded( true);
                treeItem = treeItem.findTreeItem( data.getOptionName() );
                if( treeItem != null) {
                    planTree.getSelectionModel().select( treeItem );
                    planTree.requestFocus();
                }
            }
        } else {
            scheme.clear();
            planTree.getSelectionModel().clearSelection();
            planTree.setRoot( null );
            scheme.requestFocus();
        }
    }

    @Override
    public String getTitle() {
        return "Medical Schemes";
    }

    @Override
    public Node getView() {
        return rootNode;
    }
}

/*
 * A two-page wizard that chooses a patient's medical aid cover. On the first page the user picks
 * main member, dependant or private; the second page holds the MedicalAidView tree. Choosing
 * private skips the tree and reports a fixed private scheme at once. Otherwise Next shows the
 * tree, and a selection made there or Done passes the chosen PatientScheme to this wizard's
 * listeners. For dependants, Next stays disabled until both member fields are filled, and callers
 * read them back through the getters; setData resets both pages and preloads them from a patient.
 */
package quasalor.admedfx.medicalaid;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientScheme;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.NumberField;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.viewers.SelectionViewAbstract;

public class MedicalAidWizard extends SelectionViewAbstract<Patient,PatientScheme> {
    
    @FXML
    private Node rootNode;
    @FXML
    private VBox typePane, memberInfoPane, medicalAid;
    @FXML
    private ToggleGroup typeGrp;
    @FXML
    private RadioButton mainMember, dependant, privateMember;
    @FXML
    private UpperCaseField mainMemberField;
    @FXML
    private NumberField dpNoField;
    /**
     * The name follows FXML's convention for the controller of an included file whose fx:id is
     * medicalAid.
     */
    @FXML
    private MedicalAidView medicalAidController;
    @FXML
    private Button backBut, nextBut;
    
    private static final String MANDATORY = "mandatory";
    /**
     * Resolved once at class load as the first option of the first plan of the scheme named
     * "PRIVATE PATIENT"; get() and get(0) throw if that scheme, plan or option is absent.
     */
    private static PatientScheme PRIVATE_SCHEME = VisionsMap.getMedicalSchemes().stream()
        .filter( ms -> ms.getName().equals("PRIVATE PATIENT"))
        .map( ms -> ms.getPlans().get(0))
        .map( mp -> mp.getOptions().get(0))
        .map( mo -> mo.getPatientScheme())
        .findFirst()
        .get();
    
    @FXML
    void initialize() {
        // Selections made in the tree are forwarded unchanged to this wizard's listeners.
        medicalAidController.addSelectionListener( ps -> notifySelectionListeners(ps));
        // Enter moves focus from the main member field to the dependant number field and then to
        // Next.
        mainMemberField.setOnKeyPressed( event -> handleKeyEvent(event, dpNoField));
        dpNoField.setOnKeyPressed( event -> handleKeyEvent(event, nextBut));
        // The cast picks the ChangeListener overload of addListener.
        mainMemberField.focusedProperty().addListener( (ChangeListener<Boolean>)this::focusHandler);
        dpNoField.focusedProperty().addListener( (ChangeListener<Boolean>)this::focusHandler);        
        // Disabled only while dependant is selected and either field is empty.
        nextBut.disableProperty().bind( dependant.selectedProperty().and( 
                mainMemberField.textProperty().isEmpty().or( dpNoField.textProperty().isEmpty())));
    }
    private void handleKeyEvent( KeyEvent event, final Node next) {
        if(event.getCode() == KeyCode.ENTER )
            next.requestFocus();        
    }
    private void focusHandler( final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean focus) {
        ReadOnlyProperty<Boolean> property = (ReadOnlyProperty<Boolean>)observable;
        // One handler serves both fields, so the field is taken from the property's bean. Losing
        // focus with blank text adds the mandatory style class; gaining focus removes it.
        TextField field = (TextField)property.getBean();
        if( focus )
            field.getStyleClass().remove( MANDATORY );
        else {
            if( field.getText().isBlank())
                field.getStyleClass().add(MANDATORY);
        }
    }       
    @FXML
    void handleNext(final ActionEvent event) {
        // Read before switching pages: if a preloaded option is already selected, Next becomes
        // Done; otherwise it hides until a tree selection is made.
        PatientScheme scheme = medicalAidController.getSelection();
        if( typePane.isVisible()) {
            if(privateMember.isSelected()) {
                notifySelectionListeners(PRIVATE_SCHEME); 
                return;
            }
            medicalAid.setVisible(true);
            typePane.setVisible(false);
            if( scheme != null)
                nextBut.setText("Done");
            else
                nextBut.setVisible(false);
            backBut.setVisible(true);
        }
        else
            notifySelectionListeners(scheme);   
    }

    @FXML
    void handleBack(final ActionEvent event) {
        // Back acts only on the tree page and restores the first page's state.
        if( medicalAid.isVisible()) {
            typePane.setVisible(true);
            medicalAid.setVisible(false);
            backBut.setVisible(false);
            nextBut.setVisible(true);
            nextBut.setText("Next");
        }
    }

    @Override
    public void setData(Patient pt) throws UnsupportedOperationException {
        // Each call starts from the first page with main member selected.
        reset();
        if( pt == null) {
            medicalAidController.setData(null);
            return;
        }
        String principalMember = pt.getMainMember();
        PatientScheme scheme = pt.getMedicalScheme();
        medicalAidController.setData(scheme);
        if( scheme != null ) {
            // A private patient stays on the first page with private selected. A patient with a
            // main member name has the dependant fields filled. Any other patient with a scheme
            // goes straight to the tree with Next hidden.
            if(scheme.getOption_id() == PRIVATE_SCHEME.getOption_id())
                privateMember.setSelected( true);
            else if( principalMember != null && !principalMember.isBlank()) {
                mainMemberField.setText( principalMember );
                dpNoField.setText( pt.getDependantNo());
                dependant.setSelected( true );
            } else {
                mainMember.setSelected( true );
                medicalAid.setVisible(true);
                typePane.setVisible(false); 
                nextBut.setVisible(false);
                backBut.setVisible(true);
            }
        }
    }
    
    private void reset() {
        // Puts the wizard back on the first page with empty fields and Next labelled "Next".
        mainMember.setSelected( true );
        mainMemberField.clear();
        dpNoField.clear();
        typePane.setVisible(true);
        medicalAid.setVisible(false);
        backBut.setVisible(false);
        nextBut.setVisible( true );
        nextBut.setText("Next");
    }
    public boolean isDependent() {
        return dependant.isSelected();
    }
    /**
     * Returns the raw field text, empty when nothing was entered.
     */
    public String getDependantNo() {
        return dpNoField.getText();
    }
    public String getMainMember() {
        return mainMemberField.getText();
    }

    @Override
    public String getTitle() {
        return "Medical Aid";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

}

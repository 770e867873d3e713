/*
 * Edits one Reference at a time and checks the email field on focus loss, blocking saves until the
 * address is corrected. Fields start disabled; the first reference arriving through
 * selectionChanged or the new-reference action enables them via postSetData. The email check marks
 * the field with the check style class and stores its message in the field's user data. preSave
 * reads both before allowing a save.
 */
package quasalor.admedfx.reference;

import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.editors.AbstractDBObjectEditor;
import quasalor.javafx.viewers.ViewSelectionListener;

import others.hansolo.enzo.Notifier;

/**
 *
 * Referral Person Editor controller class
 */
public class ReferenceEditor extends AbstractDBObjectEditor<Reference> implements ViewSelectionListener<Reference>{

    @FXML
    TextField firstFld, email;

    /**
     * fieldMap comes from the base editor; every mapped control starts disabled until postSetData
     * enables it.
     */
    @Override
    protected void initialize() {
        fieldMap.values().forEach((txtCtrl) -> {
            txtCtrl.setDisable(true);
        });
        email.focusedProperty().addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) -> {
            emailAddressValidator(ov, wasFocused, isFocused);
        } );
        setEditable(false);
    }

    private void emailAddressValidator(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused){
        // Runs only when focus is lost. Earlier marks are cleared first, so a corrected address
        // clears the flag.
        if(wasFocused && !isFocused){
            email.setTooltip(null);
            email.getStyleClass().remove("check");
            String emailAdr = email.getText();
            // Empty text, or text equal to the stored address ignoring case, is accepted without
            // checks.
            if(!(emailAdr.isEmpty() || emailAdr.equalsIgnoreCase(data.getEmail()))){
                try {
                    // The strict parse throws AddressException on malformed input, and its message
                    // becomes both the tooltip and the save-blocking text.
                    InternetAddress.parse(emailAdr, true);
                    final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("\\b[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})\\b", Pattern.CASE_INSENSITIVE);
                    String[] matches = EMAIL_ADDRESS_PATTERN.split(emailAdr);
                    for(String part : matches){
                        if(part.isEmpty() || part.indexOf(", ") >= 0){
                            continue;
                        }
                        // The first leftover piece, with ? appended, is reported as the problem,
                        // and the check stops there.
                        part = part.concat(" ? ");
                        email.getStyleClass().add("check");
                        email.setTooltip(new Tooltip(part));
                        email.setUserData(part);
                        return;
                    }

                } catch (AddressException ex) {
                    email.getStyleClass().add("check");
                    email.setTooltip(new Tooltip(ex.getMessage()));
                    email.setUserData(ex.getMessage());
                }
            }
        }
    }

    @Override
    public void selectionChanged(Reference newSelection) {
        setData(newSelection);
    }

    @FXML
    void handleNewReference(){
        // setData goes through postSetData, which enables the fields if this is the first data
        // loaded.
        setData(CayenneUtils.newObject(Reference.class));
        firstFld.requestFocus();
    }
    @Override
    public String getTitle() {
        return "Reference Editor";
    }
    @Override
    protected void postSetData(Reference dbDataObj) {
        // Enabling happens once; later setData calls find the editor already editable and change
        // nothing.
        if(!isEditable()){
            fieldMap.values().forEach((txtCtrl) -> {
                txtCtrl.setDisable(false);
            });
            setEditable(true);
        }
    }
    @Override
    protected boolean isDirty(Reference dbDataObj) {
        // Reports no unsaved changes for any reference.
        return false;
    }

    @Override
    protected boolean preSave() {
        // The check class set by the email validator blocks the save, and the message stored in
        // the field's user data is shown.
        if(email.getStyleClass().contains("check")){
            Notifier.INSTANCE.notifyError("Reference Info: Please correct email address", email.getUserData().toString());
            return false;
        }
        // When the VISIONS_PRESENT setting is true, missing initials are saved as an empty string
        // instead of null.
        if(data.getInitials() == null && Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)){
            data.setInitials("");
        }
        return true;
    }
}

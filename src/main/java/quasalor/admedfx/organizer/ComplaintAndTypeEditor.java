/*
 * Joins a complaint editor, an appointment-type selector and an SMS sender, injected by FXML, into
 * one editor for an appointment. isDirty asks the two sub-editors and stores which of them are
 * dirty. save then saves only those, so isDirty must run before save. The SMS is sent separately
 * through sendSms, and only when a setting enables its tab.
 */
package quasalor.admedfx.organizer;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;

import quasalor.admedfx.activities.ComplaintEditor;
import quasalor.admedfx.consultation.AppointmentTypeSelector;
import quasalor.admedfx.sms.SendSms;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyingEditor;

import others.hansolo.enzo.Notifier;

public class ComplaintAndTypeEditor extends NotifyingEditor<Appointment> {
  @FXML  private Node                   rootNode;
  @FXML  private ComplaintEditor        complaintController;
  @FXML  private AppointmentTypeSelector typeController;
  @FXML  private SendSms                smsController;
  @FXML  private Tab                    smsTab;
  
  private boolean                       dirtyComplaint, 
                                        dirtyType;

  @FXML
  private void initialize() {
    // Unless the setting is on, the SMS tab is disabled, and setData then never passes data to the
    // SMS controller.
    smsTab.setDisable(!Settings.getValue(Settings.BooleanValue.SMS_NEW_PATIENTS));
    // When the complaint editor closes, the inherited dirty flag is forced to FALSE, so isDirty
    // reports clean and closing does not ask to save.
    complaintController.setCloseListener( view -> { dirty = Boolean.FALSE; notifyCloseEditorListener(); });
    complaintController.applyBut.setText("Save Complaint");
    typeController.applyBut.setText("Save Type/Note");
  }

  @Override
  public void setData(final Appointment data) {
    if( !smsTab.isDisabled() ) {
      smsController.setData(data);
    }
    complaintController.setData(data);
    typeController.setData(data);
  }

  @Override
  public boolean isDirty() {
    // A non-null inherited dirty value wins. Only when it is null are the sub-editors asked, and
    // their answers are kept for save.
    if(dirty != null) return dirty;
    dirtyComplaint = complaintController.isDirty();
    dirtyType = typeController.isDirty();
    if(!dirtyComplaint && !dirtyType) return false;
    return true;
  }
  
  public boolean smsNotSent() {
    return smsController.isDirty();
  }
  
  public boolean sendSms() {
    if(smsController.isDirty()) {
      // SAVING_ON_THREAD shows an info notice, and ERROR returns false. Any other result, or a
      // clean SMS controller, returns true.
      switch(smsController.save()) {
      case SAVING_ON_THREAD:
        Notifier.INSTANCE.notifyInfo("New Patient SMS", "Sending SMS to new patient ..." ); break;
      case ERROR:
        return false;
      default:
        break;
      }
    }
    return true;
  }

  @Override
  public IEditor.EditorSaveResult save() {
    IEditor.EditorSaveResult result = IEditor.EditorSaveResult.SAVED;
    // Uses the flags from the last isDirty call. The type is saved only when the complaint save,
    // if it ran, returned SAVED, so the first failure is the result returned.
    if(dirtyComplaint) {
      result = complaintController.save();
    }
    if(dirtyType && result == IEditor.EditorSaveResult.SAVED) {
      result = typeController.save();
    }
    return result;
  }

  @Override
  public String getTitle() {
    return "Complaint & Appointment Type";
  }

  @Override
  public Node getView() {
    return rootNode;
  }

  @Override
  protected void doDispose()  {
    complaintController.dispose();
    typeController.dispose();
    smsController.dispose();
  }
}

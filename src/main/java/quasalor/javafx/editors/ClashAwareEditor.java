package quasalor.javafx.editors;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Region;

import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;

import others.ngopal.control.AutoFillTextBox;

public abstract class ClashAwareEditor<T> extends MessageAwareEditor<T>
{
 /**
  * The viewer, popup and showClash listener are created once, the first time a clash or change is
  * marked, and then shared by all controls.
  */
 private ClashViewer clashView;
 private DragableTitledPanePopup clashPopup;
 private final Set<Region> clashList = new HashSet<>();
 protected final static String TO_CHECK = "check";
 protected final static String DB_CHANGED = "changed";
 protected final static String NOT_SAVED = "not-saved";
 protected ChangeListener<Boolean> showClash;
 protected boolean clashFound = false;

 /**
  * Sets the value on the text control, clearing any clash styling, and returns the text
  * as the control reports it so it can be compared with other control text.
  *
  * @param txtCtrl field to update
  * @param value value to be set
  * @return the text held by the control after setting the value
  */
 protected String setTextControl(Region txtCtrl, String value)
 {
  // null is stored as an empty string, so the returned text is never null.
  if(value == null) value = "";  
  if(showClash != null) {
   txtCtrl.getStyleClass().removeAll(TO_CHECK, DB_CHANGED, NOT_SAVED);    
   // The shared listener is removed before any re-adding, because addListener would otherwise
   // register it more than once.
   txtCtrl.focusedProperty().removeListener(showClash);
  }
  if(txtCtrl instanceof SpellCheckedStyledTextArea) {
   final SpellCheckedStyledTextArea styledTxt = (SpellCheckedStyledTextArea) txtCtrl;
   styledTxt.setText(value);
   styledTxt.clearUndoHistory();
   return styledTxt.getText();
  }
  final TextInputControl txtFld;
  if(txtCtrl instanceof AutoFillTextBox) {
   txtFld = ((AutoFillTextBox) txtCtrl).getTextField();
  } else txtFld = (TextInputControl) txtCtrl;
  txtFld.setText(value);
  return txtFld.getText();
 }

 /**
  * Update a given text window/field with any changes made to the record in the database.
  * This method will compare newDbText with oldDbText and currentText to identify if there is an
  * update and whether this update is in conflict with value being edited in the text control.<br>
  * The outcome is marked via a css style class on the text control.<br>
  * 1. If the database text is unchanged and the control shows the same text, no style is added.<br>
  * 2. If the database text changed and the control was not edited, the control is refreshed with the
  * new value and, when not blank, marked with DB_CHANGED.<br>
  * 3. If the database text changed and the control was edited, the control is marked with TO_CHECK
  * and recorded as a clash.<br>
  * 4. If the database text is unchanged but the control was edited, the control is marked with
  * NOT_SAVED unless it is already marked with TO_CHECK.
  *
  * @param txtCtrl field to update
  * @param oldDbText database text the control was last synced with
  * @param newDbValue possible new value that should be in sync with textcontrol
  * @param savedBy name of the user who has saved this value, or {@code null} if unknown
  *
  * @return previous value of oldDbText or the new value if the database text has changed
  */
 protected String refreshTextControl(Region txtCtrl, String oldDbText, String newDbValue, String savedBy)
 {
  String currentText;
  String newDbText;
  if(showClash != null) {    // Clear styles except TO_CHECK
   txtCtrl.getStyleClass().removeAll(DB_CHANGED, NOT_SAVED);
   txtCtrl.focusedProperty().removeListener(showClash);
  }
  if(txtCtrl instanceof SpellCheckedStyledTextArea) {
   // newDbValue is put through a spare control of the same kind so that it compares equal to text
   // the real control reports. oldDbText must not be null, and txtCtrl must be one of the three
   // handled control types.
   newDbText = setTextControl(new SpellCheckedStyledTextArea(), newDbValue);
   currentText = ((SpellCheckedStyledTextArea) txtCtrl).getText();
  } else if(txtCtrl instanceof AutoFillTextBox) {
   newDbText = setTextControl(new TextField(), newDbValue);
   currentText = ((AutoFillTextBox) txtCtrl).getText();
  } else {
   newDbText = setTextControl(new TextArea(), newDbValue);
   currentText = ((TextInputControl) txtCtrl).getText();
  }
  if(newDbText.compareTo(oldDbText) != 0) {  // There is some change in the database entry
   if(currentText.compareTo(oldDbText) != 0) {// NOT synced, check again
    if(showClash == null) createClashViewer(); // Create view and listener if not exists
    txtCtrl.setUserData(new ClashData(txtCtrl, savedBy, newDbText));
    txtCtrl.focusedProperty().addListener(showClash);
    // The style class list allows duplicates.
    txtCtrl.getStyleClass().remove(TO_CHECK);  // If exist then remove to add to make a mark
    txtCtrl.getStyleClass().add(TO_CHECK);
    clashList.add(txtCtrl);
    clashFound = true;
   } else {  // indicate the change only if the control is not blank
    if(!currentText.isBlank()) {
     if(showClash == null) createClashViewer();
     // The control is in sync with the database here, so any earlier TO_CHECK is dropped. The
     // popup shows the previous database text.
     txtCtrl.setUserData(new ClashData(txtCtrl, savedBy, oldDbText));
     txtCtrl.focusedProperty().addListener(showClash);
     txtCtrl.getStyleClass().remove(TO_CHECK);
     txtCtrl.getStyleClass().add(DB_CHANGED);
    }
    // Update window/field with latest value
    if(txtCtrl instanceof SpellCheckedStyledTextArea) ((SpellCheckedStyledTextArea) txtCtrl).setText(newDbText);
    else if(txtCtrl instanceof AutoFillTextBox) ((AutoFillTextBox) txtCtrl).setText(newDbText);
    else ((TextInputControl) txtCtrl).setText(newDbText);
   }
   // The caller should keep this as the new oldDbText.
   return newDbText;
  } else if(newDbText.compareTo(currentText) != 0) { // Database not changed and field has changed
   if(showClash == null) createClashViewer();
   txtCtrl.focusedProperty().addListener(showClash);
   // An unresolved clash keeps its TO_CHECK mark and clash data.
   if(!txtCtrl.getStyleClass().contains(TO_CHECK)) {
    txtCtrl.setUserData(new ClashData(txtCtrl, null, null));
    txtCtrl.getStyleClass().add(NOT_SAVED);
   }
  }
  return oldDbText;
 }

 protected void createClashViewer()
 {
  if(clashPopup == null) {
   clashView = FxmlBase.loadController(ClashViewer.class);
   clashPopup = new DragableTitledPanePopup("", clashView.getView());
   clashView.setParent((v) -> clashPopup.hide());
   showClash = new ChangeListener<Boolean>()
   {
    @Override
    public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused)
    {
     if(isFocused) {
      @SuppressWarnings("unchecked")
      final ReadOnlyProperty<? extends Boolean> prop = (ReadOnlyProperty<? extends Boolean>) ov;
      // The focused property's bean is the control that gained focus. Its user data must be a
      // ClashData set by refreshTextControl.
      Region ctrl = (Region) prop.getBean();
      clashView.setData((ClashData) ctrl.getUserData());
      clashPopup.setTitle(clashView.getTitle());

      if(!clashView.isValid()) {
       clashPopup.hide();
       return;
      }
      if(!clashPopup.isShowing()) {
       // Places the popup at the top-right corner of the control, in scene coordinates.
       double screenY = ctrl.localToScene(0, 0).getY();
       double screenX = ctrl.localToScene(0, 0).getX() + ctrl.getWidth();
       clashPopup.show(ctrl, screenX, screenY);
      }
     }
    }
   };
  }
 }

 public static class ClashData
 {
  String text;
  String user;
  Region ctrl;

  public ClashData(Region ctrl, String changedBy, String text)
  {
   this.ctrl = ctrl;
   // A null user becomes "Unknown user" and null text becomes "".
   this.user = changedBy == null ? "Unknown user" : changedBy;
   this.text = text == null ? "" : text;
  }
 }

 /**
  * Looks for the {@code TO_CHECK} style class that is added if db-text and editor's text
  * are in conflict.
  *
  */
 protected boolean hasUnprocessedClash()
 {
  // Controls stay in clashList after the clash is resolved, so only those still marked TO_CHECK
  // count.
  return clashList.stream().anyMatch((ctrl) -> ctrl.getStyleClass().contains(TO_CHECK));
 }

 @Override
 protected void doDispose()
 {
  super.doDispose();
  clashList.clear();
 }
}

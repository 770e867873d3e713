/*
 * Base editor that turns the OK, Apply and Cancel button actions into save and close steps, driven
 * by the saveStatus property. Each action sets saveStatus, and its listener releases or takes
 * busyLock permits and may post the close notification to the close listener. The editable
 * property enables or disables OK and Apply and relabels Cancel. Disposal runs on a daemon thread
 * that takes both busyLock permits before it clears the handlers and calls doDispose, so it waits
 * for any threaded save or close notification that holds a permit.
 */
package quasalor.javafx.editors;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import quasalor.javafx.viewers.CloseListener;

public abstract class AbstractEditor<T> implements IEditor<T>
{
 @FXML
 public Button okBut, applyBut, cancelBut;
 private CloseListener closeListener;
 private final SimpleBooleanProperty editable = new SimpleBooleanProperty(true);
 private final AtomicBoolean disposing = new AtomicBoolean();
 /**
  * Two permits: a threaded save holds one and a close notification holds one while it runs, and
  * dispose needs both.
  */
 protected final Semaphore busyLock = new Semaphore(2);

 private boolean notifyCloseEditor = false;
 private boolean disposeOnClose = true;
 public final ObjectProperty<IEditor.EditorSaveResult> saveStatus =
   new SimpleObjectProperty<>(EditorSaveResult.NOT_SAVED);
 protected Boolean dirty = null;
 public BooleanProperty editableProperty() {
  return editable;
 }

 public AbstractEditor()
 {
  // Buttons whose disable property is bound are left alone; when the editor is not editable,
  // Cancel is relabelled Close.
  editable.addListener((o, b, b1) ->
  {
   if(isEditable()){
    if(okBut != null && !okBut.disableProperty().isBound()) okBut.setDisable(false);
    if(applyBut != null && !applyBut.disableProperty().isBound()) applyBut.setDisable(false);
    if(cancelBut != null) cancelBut.setText("Cancel");
   } else{
    if(okBut != null && !okBut.disableProperty().isBound()) okBut.setDisable(true);
    if(applyBut != null && !applyBut.disableProperty().isBound()) applyBut.setDisable(true);
    if(cancelBut != null) cancelBut.setText("Close");
   }
  });
  saveStatus.addListener((o, oldResult, newResult) -> {
   switch(newResult){
    // ERROR cancels any pending close and then falls through, so it also returns a held permit.
    case ERROR:
     notifyCloseEditor = false;
    case SAVED:
    case NOT_SAVED:
     if(busyLock.availablePermits() < 2) busyLock.release();
     if(notifyCloseEditor) Platform.runLater(()-> notifyCloseEditorListener());
     break;
    // A save that continues on another thread takes a permit; it is returned when the status later
    // moves to SAVED, NOT_SAVED or ERROR.
    case SAVING_ON_THREAD:
     busyLock.tryAcquire();
    default:
   }
  });
 }

 public void hideOkCancel()
 {
  if(cancelBut != null){
   cancelBut.setVisible(false);
   if(!cancelBut.managedProperty().isBound()) cancelBut.setManaged(false);
  }
  if(okBut != null){
   okBut.setVisible(false);
   if(!okBut.managedProperty().isBound()) okBut.setManaged(false);
  }
 }

 @Override
 public boolean setEditable(boolean tf)
 {
  // A bound property is not changed, so the result is false when the binding or isReadOnly keeps
  // the other value.
  if(!editable.isBound()) editable.set(tf);
  return tf == isEditable() ? true : false;
 }

 @Override
 public boolean isEditable()
 {
  if(isReadOnly()) return false;
  return editable.getValue();
 }

 @Override
 public boolean isReadOnly()
 {
  return false;
 }

 @SuppressWarnings("incomplete-switch")
 @FXML
 protected void handleOkAction()
 {
  // A save still running on a thread keeps its status; the close is carried out when it ends.
  if(saveStatus.get() == EditorSaveResult.SAVING_ON_THREAD){
   notifyCloseEditor = true;
   return;
  }
  // Resetting to NOT_SAVED returns any permit still held from an earlier save.
  saveStatus.set(EditorSaveResult.NOT_SAVED);
  if(isEditable() && isDirty()){
   // Set before the save so that a SAVED result closes through the listener, while ERROR clears
   // the flag and keeps the editor open.
   notifyCloseEditor = true;
   saveStatus.set(this.save());
  } else{
   notifyCloseEditorListener();
  }
  dirty = null;

 }

 @SuppressWarnings("incomplete-switch")
 @FXML
 protected void handleApplyAction()
 {
  if(isEditable() && isDirty()){
   saveStatus.set(this.save());
   switch(saveStatus.get()){
    case SAVED:
    case SAVING_ON_THREAD:
     // After a successful or threaded save there is nothing left to cancel, so the button reads
     // Close.
     if(cancelBut != null) cancelBut.setText("Close");
     break;
   }
  }
  dirty = null;
 }

 @FXML
 protected void handleCancelAction()
 {
  // Notify the listener that it is time to close the editor
  if(saveStatus.get() == EditorSaveResult.ERROR) saveStatus.set(EditorSaveResult.NOT_SAVED);
  notifyCloseEditorListener();
 }

 protected void notifyCloseEditorListener()
 {
  // While a save runs on a thread, the close is left until the status changes.
  if(saveStatus.get() == EditorSaveResult.SAVING_ON_THREAD) return;
  notifyCloseEditor = false;
  // Holding a permit during closeView keeps a concurrent dispose waiting until the listener
  // returns.
  boolean acquired = busyLock.tryAcquire();
  if(closeListener != null) closeListener.closeView(this);
  if(acquired) busyLock.release();
  if(disposeOnClose){
   try{
    dispose();
   } catch(Exception ex){
   }
  }
 }

 public void setCloseListener(CloseListener listener)
 {
  this.closeListener = listener;
 }

 public void setDisposeOnClose(boolean value)
 {
  disposeOnClose = value;
 }
 protected abstract void doDispose();

 @Override
 public final void dispose()
 {
  // Only one disposal can be in progress; a second call is ignored until the flag is cleared.
  if(disposing.compareAndSet(false, true)){
   setEditable(false);
   Thread disposeThread = new Thread(new Task<Void>()
   {
    @Override
    protected Void call() throws Exception
    {
     // Blocks this background thread until no save or close notification holds a permit.
     busyLock.acquireUninterruptibly(2);
            return null;
    }
    @Override
    protected void succeeded()
    {
     try{
      // succeeded runs on the FX application thread; if the last save failed, disposal is
      // abandoned and editing re-enabled so the user can retry.
      if(saveStatus.get() == EditorSaveResult.ERROR){
       disposing.set(false);
       setEditable(true);
      } else{
       if(cancelBut != null) cancelBut.setOnAction(null);
       if(applyBut != null) applyBut.setOnAction(null);
       if(okBut != null) okBut.setOnAction(null);
       closeListener = null;
       editable.unbind();
       dirty = null;
       doDispose();
      }
     } finally{
      // Both permits are given back whatever branch ran.
      busyLock.release(2);
     }
    }
   });
   disposeThread.setPriority(Thread.MIN_PRIORITY);
   disposeThread.setDaemon(true);
   disposeThread.start();
  }
 }

}

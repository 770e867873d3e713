package quasalor.admedfx.consultation;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.ReminderNote;
import quasalor.admedfx.tables.User;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.MessageAwareEditor;

import others.hansolo.enzo.Notifier;

/**
 * Note editor for an Appointment's patient reminder; changes are saved when the text area loses
 * focus.
 */
public class ReminderEditor extends MessageAwareEditor<Appointment>
{
   private final VBox rootNode = new VBox(0);
   private final TextArea reminderNote;
   private String dbValue = ""; // for detecting user changes to selection
   private boolean hasReminder = false;
   private boolean saveBusy = false;
   private boolean refreshPending = false;
   private Appointment theApt;
   private ReminderNote note;
   
   private static final float REMINDER_WIDTH = 150f;
   private static final String REMINDER_PROMPT = "\n\n\t Click here\n    to add Reminder";
   private static final String REMINDER_STYLE_PRESENT = "reminderpresent";
   private static final String REMINDER_STYLE_OFF = "reminderoff";
   /**
    * One effect instance is shared by every ReminderEditor.
    */
   private static final DropShadow shadowAndSepia = new DropShadow();
   static
   {
     shadowAndSepia.setBlurType(BlurType.THREE_PASS_BOX);
     shadowAndSepia.setColor(Color.GRAY);
     shadowAndSepia.setRadius(15.0);
     shadowAndSepia.setHeight(31.0);
     shadowAndSepia.setWidth(31.0);
     shadowAndSepia.setInput(new SepiaTone());
   }

   private final SimpleBooleanProperty pinnableProp = new SimpleBooleanProperty(true);
   private final SimpleBooleanProperty pinnedProp = new SimpleBooleanProperty(true);
   private final SimpleBooleanProperty editable = new SimpleBooleanProperty(true);
   
   public void setPinnable(boolean b)
   {
      pinnableProp.set(b);
   }
   
   public BooleanProperty pinnedProperty()
   {
      return pinnedProp;
   }
   
   public ReminderEditor()
   {
      super();
      
      reminderNote = new TextArea();
      reminderNote.setWrapText(true);
      reminderNote.setText(REMINDER_PROMPT);
      reminderNote.focusedProperty().addListener(this::reminderSaveListener);
      reminderNote.setFocusTraversable(false);
      // A note that is not editable takes no typing, so focus loss has nothing to save.
      reminderNote.editableProperty().bind(editable);
      
      Label title = new Label("Reminder Note");
      title.getStyleClass().add("label-plain");
      title.setMaxWidth(REMINDER_WIDTH);
      title.setAlignment(Pos.CENTER);
      title.setOnMouseEntered((MouseEvent event) -> {title.setCursor(Cursor.MOVE);});
      title.setOnMouseExited((MouseEvent event) -> {title.setCursor(Cursor.DEFAULT);});
      
      ImageView closeIcon = IconManager.getIconFor(IconManager.IconType.EXIT_SMALL);
      // The close icon is visible only when pinned and pinnable. Its layout space follows pinned
      // alone, so it stays reserved even when the note is not pinnable.
      closeIcon.visibleProperty().bind(pinnedProp.and(pinnableProp));
      closeIcon.managedProperty().bind(pinnedProp);
      
      ImageView pinIcon = IconManager.getIconFor(IconManager.IconType.PIN);
      // The pin icon is the mirror of the close icon: it shows only when unpinned and pinnable.
      pinIcon.visibleProperty().bind(pinnedProp.not().and(pinnableProp));
      pinIcon.managedProperty().bind(pinnedProp.not());

      pinIcon.setOnMouseClicked((MouseEvent event) ->
      {
        pinnedProp.set(true);
      });
      
      closeIcon.setOnMouseClicked((MouseEvent event) ->
      {
        Tooltip.install(pinIcon, new Tooltip("Pin to all Tabs."));
        pinnedProp.set(false);
      });
      
      HBox header = new HBox();
      HBox.setHgrow(title, Priority.ALWAYS);
      header.getChildren().addAll(title, pinIcon, closeIcon);
      
      header.setAlignment(Pos.BASELINE_RIGHT);
      header.setVisible(false);

      rootNode.setOnMouseEntered((MouseEvent event) -> {header.setVisible(true);});
      rootNode.setOnMouseExited((MouseEvent event) -> {header.setVisible(false);});
      
      rootNode.setOnMousePressed((MouseEvent event) ->
      {
        // Stores the offset from the pointer to the current translation so the drag keeps the grab
        // point. For example, translateX 20 with sceneX 200 gives deltaX -180.
        deltaX = rootNode.getTranslateX() - event.getSceneX();
        deltaY = rootNode.getTranslateY() - event.getSceneY();        
      });
      
      // Drag from anywhere in Note - but Title mouse enter cursor change is only active at Title location
      rootNode.setOnMouseDragged((MouseEvent event) ->
      {
        rootNode.setTranslateX(event.getSceneX() + deltaX);
        rootNode.setTranslateY(event.getSceneY() + deltaY);
      });
      
      rootNode.getChildren().addAll(header, reminderNote);
      rootNode.getStyleClass().add(REMINDER_STYLE_OFF);
      rootNode.setPrefWidth(REMINDER_WIDTH);
      rootNode.setMaxWidth(REMINDER_WIDTH);
      rootNode.setPrefHeight(REMINDER_WIDTH);
      rootNode.setMaxHeight(REMINDER_WIDTH);
      rootNode.setRotate(7);
   } // end constructor
   
   private double deltaX;
   private double deltaY;
   
   // reminderSaveListener is responsible for detecting focus gained or lost
   private void reminderSaveListener(ObservableValue<? extends Boolean> ov,
           Boolean wasFocused, Boolean isFocused)
   {
     ObservableList<String> styleList = rootNode.getStyleClass();
     // Only fires when focus is gained on an empty note; it switches the note to the present
     // style.
     if ((!hasReminder) && (!wasFocused) && isFocused)
     {
       styleList.remove(REMINDER_STYLE_OFF);
       styleList.add(REMINDER_STYLE_PRESENT);
       rootNode.setEffect(shadowAndSepia);
       // Clears the prompt before typing starts. If nothing is typed, the text matches the stored
       // empty value, hasReminder stays false on focus loss and the prompt comes back.
       reminderNote.setText("");
     } 
     else if ((!isFocused) && wasFocused) 
     {
       // lost focus so save content if dirty
       // Reminder creation incomplete if user starts to type in a Reminder,
       // and then focus is transferred before typing content, then focus
       // has effectively returned so text display to no reminder default state.
       if ((note != null) && (!saveBusy) && isDirty())
         save();
       if (!hasReminder)
       {
         reminderNote.setText(REMINDER_PROMPT);
         styleList.remove(REMINDER_STYLE_PRESENT);
         styleList.add(REMINDER_STYLE_OFF);
         rootNode.setEffect(null);
       }
     }
   }   

   @Override
   public void setData(Appointment app)
   {
     this.theApt = app;
     // Task.call runs on this thread and reads theApt when it runs. succeeded runs on the JavaFX
     // application thread, so it may update the view.
     Thread loadReminderText = new Thread(new ReminderTextLoader());
     loadReminderText.setName("ReminderEditor.ReminderTextLoader");
     loadReminderText.setPriority(Thread.MIN_PRIORITY);
     loadReminderText.start();
   }

   @Override
   public String getTitle()
   {
      return "Note";
   }

   @Override
   public Node getView()
   {
      return rootNode;
   }

   /**
    * Set a flag for whether the Editor is enabled for user interaction. If the
    * editable property has not yet been bound, the tf value is set into the
    * editable property.
    * 
    * @param tf : new state value
    * @return true if tf is the same as the current state value of editable.
    */
   @Override
   public boolean setEditable(boolean tf)
   {
      if (!editable.isBound())
         editable.set(tf);
      // When editable is bound, tf is not applied, so this returns false whenever tf differs from
      // the bound value.
      if (tf == isEditable())
         return true;
      else
         return false;
   }

   @Override
   public boolean isEditable()
   {
      if (isReadOnly())
         return false;
      return editable.getValue();
   }

   @Override
   public boolean isReadOnly()
   {
      // dba data access denial - currently no readonly denial set.
      return false;
    }

   @Override
   public boolean isDirty()
   { // determine if the current reminderNote text is different to that in database
      String noteValue = reminderNote.getText();
      // isDirty also refreshes hasReminder, and the focus-lost branch reads that flag right after
      // calling it. If isDirty is not called there, hasReminder keeps its last value.
      hasReminder = !noteValue.isBlank();
      if (noteValue.compareTo(dbValue) != 0)
        return true;
      else
        return false;
   }

   @Override
   public IEditor.EditorSaveResult save()
   {
      // Nothing was loaded, so there is nothing to save into.
      if (note == null)
      {
        return IEditor.EditorSaveResult.ERROR;
      }
      note.setReminder(this.theApt, reminderNote.getText());
      if (!note.save()) 
      {
        // Showing the warning dialog takes focus from the note, which fires the focus listener;
        // saveBusy stops that listener from calling save again while this attempt is still
        // running.
        saveBusy = true;
        // Take the stored text as dbValue, so that isDirty reports the
        // unsaved text to the next save attempt.
        String dbNote = note.getReminder();
        // Passing the stored text through a TextArea gives dbValue the same form getText returns
        // from the editor, so isDirty compares like with like.
        dbValue = new TextArea(dbNote).getText();
        if (note.getFuser() != null)
        {
          DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
              "Review, and Edit Reminder Note to save.", 
              User.getFormalName(note.getFuser())+" has saved changes !",
              "Reminder save Clash !");
          // The appended text leaves the editor dirty against the stored value, so the next focus
          // loss saves again with both versions in the note.
          reminderNote.appendText("\n<------>\n"+
              User.getFormalName(note.getFuser()) + " Saved:" + "\n" 
              + note.getReminder());
        }
        StatusBar.setText("Reminder Note not Saved.");
        saveBusy = false;
        return IEditor.EditorSaveResult.ERROR;
      }
      // save succeeded
      dbValue = reminderNote.getText();
      StatusBar.setText("Reminder Note Saved.");
      return IEditor.EditorSaveResult.SAVED;
   }

   @Override
   protected void handleRefreshAction()
   {
      // Save pending edits, otherwise reload the Patient reminder note,
      // which may have been updated from another source.
      if (hasReminder && isDirty())
        save();
      else
      {
        // setData loads on a background thread and returns at once, so the update notice is
        // shown when the load has finished.
        refreshPending = true;
        setData(this.theApt);
      }
   }

   @Override
   public void doDispose()
   {
     super.doDispose();
     theApt = null;
     note = null;
   }
   
   private class ReminderTextLoader extends Task<ReminderNote>
   {
      @Override
      protected ReminderNote call() throws Exception
      {
        Patient pt = theApt.getPatientInfo();
        return (pt == null) ? null : pt.getReminderNote();
      }

      protected void succeeded() 
      {
        note = getValue();
        String oldDbValue = dbValue;
        // The note is hidden when there is no patient or the patient has no reminder note.
        rootNode.setVisible(note != null);
        ObservableList<String> styleList = rootNode.getStyleClass();
        // Both style classes are removed first so that only one of them is present after the load.
        styleList.removeAll(REMINDER_STYLE_PRESENT, REMINDER_STYLE_OFF);
        registerMessageListener(note);
        if (note != null)
        {
          String noteText = note.getReminder();
          // A null reminder counts as no reminder.
          hasReminder = (noteText == null) ? false : !noteText.isBlank();
          if (hasReminder)
          {
            reminderNote.setText(noteText);
            rootNode.setEffect(shadowAndSepia);
            styleList.add(REMINDER_STYLE_PRESENT);
            // dbValue is read back from the TextArea, not from noteText, so it matches what
            // isDirty compares.
            dbValue = reminderNote.getText();
          } 
          else
          {
            reminderNote.setText(REMINDER_PROMPT);
            styleList.add(REMINDER_STYLE_OFF);
            rootNode.setEffect(null);
            dbValue = "";
          }
        }
        if (refreshPending && (note != null) && !dbValue.equals(oldDbValue)
            && (note.getFuser() != null) && (getView().getScene() != null))
        {
          String title = "Reminder Note Updated";
          String message = " by " + User.getFormalName(note.getFuser());
          Notifier.INSTANCE.notifyInfo(title, message);
          StatusBar.setText(title + message);
        }
        refreshPending = false;
      }
   }      
}

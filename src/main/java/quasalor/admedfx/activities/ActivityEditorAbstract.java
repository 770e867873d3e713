package quasalor.admedfx.activities;

import java.text.DateFormat;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;

import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityResult;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.NumberField;

import others.hansolo.enzo.Notifier;
import others.ngopal.control.PhraseBuilder;

/**
 * ActivityEditorAbstract -sub class of {@link ActivityResultEditor}<br>
 * Adds the quick actions (previous values, quick values, default values, side copy) shared by the Activity editors.
 */
public abstract class ActivityEditorAbstract extends ActivityResultEditor
{
    /**
     *  Robot used to simulate pressing the Tab key so focus moves on to the next field.
     */
    protected Robot                    eventRobot;
    /**
     *  Reference to the active field being processed by one of the quick actions.<br>
     *  Set to the targeted field by any of the quickAction handlers as the first step of processing the action.
     */
    protected TextInputControl         currentField;
    /**
     * Formatter for displayed dates in sub-popups.
     */
    protected final DateFormat         dateDisplay = Settings.getDateFormat();
    /**
     *  The ListView populated within the {@link #preValuePopup}.
     */
    private ListView<ActivityResult>   preValueList;
    /**
     *  The child popup used to choose from what has been entered previously in the field
     *  displayed in this <code>Activity</code>.
     */
    private DragableTitledPanePopup    preValuePopup;
    /**
     *  The ListView populated within the {@link #prevActivitiesPopup}
     */
    private ListView<Activity>         prevActivitiesList;
    /**
     *  The child popup used to choose from which previous {@link Activity} the current values may be copied.
     */
    private DragableTitledPanePopup    prevActivitiesPopup;
    /**
     *  The PhraseBuilder display used to supply values to the {@link #currentField} and display from
     *  the desired {@link Language}.
     */
    private PhraseBuilder              quickValueEntry;
    /**
     *  The child popup owning the {@link #quickValueEntry} popup-dialog.
     */
    private DragableTitledPanePopup    quickValuePopup;
    /**
     *  The Listener added to the {@link PhraseBuilder} data; stores added or removed quick values
     *  for the current field and language.
     */
    private ListChangeListener<String> addRemoveItemListener;
    /**
     *  The ChangeListener added to the displaying {@link #scene} focusOwner property.  When a new field gains
     *  focus it is forwarded to {@link #quickFieldValueOnFocus}.
     */
    private ChangeListener<Node>       focusListener;
    /**
     *  Set by {@link #handleLanguageAction} when a different language was chosen; prevents the quick values
     *  dialog from replacing {@link #valueLanguage} with its selected option.
     */
    protected boolean                  isNewLanguage  = false;
    /**
     *  The {@link Language} selected to display the data in this form.  Assigned in {@link #setData}
     *  from the appointment, the configured default or the patient's language.
     */
    protected Language                 valueLanguage;
    /**
     *  Pattern used to discover a reference in a field ID to a side (right/left, OD/OS, dexter/sinister).
     *  A copy is applied to the field of the opposite side.
     */
    private final Pattern sidePattern = Pattern.compile("[Ll]eft|[Rr]ight|_O[DS]|[Ss]inister|[Dd]exter");
    /**
     *  The scene in which this component is displayed.
     */
    private Scene                      scene;

    /**
     *  Implement default Constructor to assign javaFX application thread to build the
     *  Robot instance used to auto-tab while processing events.
     */
    public ActivityEditorAbstract()
    {
        super();
        // A javafx Robot must be created on the JavaFX application thread, so creation is
        // deferred; eventRobot stays null until that queued runnable has run.
        Platform.runLater(() -> eventRobot = new Robot());
    }

    /**
     * {{@inheritDoc}}<br>
     * Once the root node is placed in a scene, listens to the scene's focus owner so quick values can be
     * offered when an empty field gains focus.
     */
    @Override
    protected void initialize()
    {
        focusListener = (ob, oldNode, newNode) -> quickFieldValueOnFocus(newNode);
        // The focus listener can only be attached once the root node is in a scene, so this waits
        // for the first scene assignment.
        rootNode.sceneProperty().addListener(new ChangeListener<> ()
        {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene)
            {
                newScene.focusOwnerProperty().addListener(focusListener);
                // The listener removes itself after the first scene, so focusListener is
                // registered once and later scene changes are ignored.
                rootNode.sceneProperty().removeListener(this);
                // Kept so doDispose can detach focusListener from the same scene it was added to.
                scene = newScene;
            }
        });
    }
    /**
     *  Event handler method for the language selection button in the FXML.
     */
    @FXML
    public void handleLanguageAction()
    {
       if (getView().getScene() != null)
       {
          Optional<Language> languageChosen = DialogWrapper.showChoiceDialog(getView().getScene().getWindow(),
                                                                       "Language Options:",
                                                                       "Please select a Language",
                                                                       "Clinical Language Choice", 
                                                                       valueLanguage,
                                                                       VisionsMap.getLanguages());

          // only if the choice differs from the current language
          if (languageChosen.filter(L -> !L.equals(valueLanguage)).isPresent())
          {
              valueLanguage = languageChosen.get();
              isNewLanguage = true;
          }
       }
    }
    /**
     *  Copies the default values for this Activity's exam type in the current {@link #valueLanguage}
     *  into the form.
     */
    protected void loadDefaultValues(EventTarget source)
    {
        if (activityData != null) 
            copyData(VisionsMap.getActivityDefaultValues(valueLanguage, activityData.getExamType()));
    }

    /**
     * Displays the patient's previous Activities.  When one is selected, its values are copied into
     * the corresponding fields in this display.
     */
    protected void previousActivityValues(EventTarget source)
    {
        Appointment aptData = activityData.getAppointment();
        if (aptData == null) return;
        prevActivitiesList.setItems(FXCollections.observableList(aptData.getPatientInfo().getPreviousActivities(activityData)));

        prevActivitiesPopup.show(rootNode.getScene().getWindow());
        prevActivitiesList.requestFocus();
    }
    /**
     * Configures the popup panel listing the previous Activities.
     */
    protected void configurePreviousActivitiesPopup()
    {
        prevActivitiesList = new ListView<>();
        prevActivitiesList.setMaxHeight(125.0);
        prevActivitiesList.setCellFactory(LV -> new ListCell<Activity>()
        {
            @Override
            public void updateItem(Activity item, boolean empty)
            {
                setText(item == null ? null : dateDisplay.format(item.getAppointmentDate()));
                super.updateItem(item, empty);
            }
        });

        prevActivitiesList.setOnMouseClicked(ME -> {
            if (ME.getButton() == MouseButton.PRIMARY )
            {
               // A single click copies the selected Activity at once. A double click therefore
               // copies on its first click and closes the popup on its second.
               if (ME.getClickCount() > 1)
                  prevActivitiesPopup.hide();
               else 
               {
                  Activity newValue = prevActivitiesList.getSelectionModel().getSelectedItem();
                  if (newValue != null) copyData(newValue);
               }
            }
        });
        prevActivitiesPopup = new DragableTitledPanePopup("Previous Results", prevActivitiesList);
    }
    /**
     *  Copies the value of the given {@link TextInputControl} to the field of the opposite side, found by
     *  flipping the side reference in its ID (see {@link #sidePattern}), and accepts both values.
     */
    protected void copyValueFrom(EventTarget source)
    {
        if (source instanceof TextInputControl)
        {
            acceptValue(source, false);

            TextInputControl sourceField = (TextInputControl) source;
            String idFrom = sourceField.getId();
            if (idFrom != null)
            {
                // When the ID holds no side reference, idTo equals idFrom, so the search below
                // finds the source field itself. Only siblings in the same parent are searched.
                String idTo = flipId(idFrom);
                sourceField.getParent().getChildrenUnmodifiable().stream()
                            .filter(nd -> nd instanceof TextInputControl  && (nd.getId() != null))
                            .filter(nd -> nd.getId().equals(idTo))
                            .findFirst()
                            .ifPresent(target -> {
                                TextInputControl targetField = (TextInputControl) target;
                                targetField.setText(sourceField.getText());
                                acceptValue(targetField, true );
                                // acceptValue has already tabbed away from the target. After 100
                                // ms, a second Tab is sent only if focus still sits on the target
                                // field.
                                DelayedFx.runLater(100L, () -> {
                                    if (targetField.isFocused())
                                    {
                                        eventRobot.keyPress(KeyCode.TAB);
                                        eventRobot.keyRelease(KeyCode.TAB);
                                    }});
                            });
            }
        }
    }
    /**
     * Attempt to flip the side indicator found in the field id into the corresponding side (right/left)
     * @param idFrom {@link String} to search for a reference to a side.  If found, the value is swapped.
     * @return The String <code>idFrom</code> with the side swapped.
     */
    private String flipId(String idFrom)
    {
        Matcher m = sidePattern.matcher(idFrom);
        // Only the first side token found decides the swap, and String.replace then swaps every
        // occurrence of that token. For example, "lensRight_OD" becomes "lensLeft_OD"; the "_OD"
        // is left as it is.
        if (m.find())
        {
            switch(m.group())
            {
                case "Left":     return idFrom.replace("Left",  "Right");
                case "left":     return idFrom.replace("left",  "right");
                case "Right":    return idFrom.replace("Right", "Left");
                case "right":    return idFrom.replace("right", "left");
                case "_OD":      return idFrom.replace("_OD", "_OS");
                case "_OS":      return idFrom.replace("_OS", "_OD");
                case "Dexter":   return idFrom.replace("Dexter", "Sinister");
                case "dexter":   return idFrom.replace("dexter", "sinister");
                case "Sinister": return idFrom.replace("Sinister", "Dexter");
                case "sinister": return idFrom.replace("sinister", "dexter");
            }
        }
        // IDs without a side token come back unchanged.
        return idFrom;
    }
    /**
     * Shows the values previously entered in the given field.
     * @param source does nothing if not a subclass of {@link TextInputControl}.
     */
    protected void previousFieldValue(EventTarget source)
    {
        if (source instanceof TextInputControl)
        {
            currentField = (TextInputControl) source;
            String fieldID = currentField.getId();

            Appointment aptData = activityData.getAppointment();
            if (fieldID != null && aptData != null)
            {
                if (preValueList == null)
                    configurePreviousFieldValuePopup(-1);  // computed list width

                preValueList.setItems(FXCollections.observableList(aptData.getPatientInfo()
                                                                          .getPreviousActivityValues(fieldID)));

                // The popup is placed at the field's left edge, just below its bottom edge in
                // screen coordinates.
                var x  = currentField.localToScreen(0.0, 0.0).getX();
                var y  = currentField.localToScreen(0.0, currentField.getHeight()).getY();
                preValuePopup.show(getView().getScene().getWindow(), x, y);
                preValueList.requestFocus();
            }
        }
    }
    /**
     * Configures the popup dropdown panel listing the previous values of a field.
     */
    protected void configurePreviousFieldValuePopup(int prefWidth)
    {
        preValueList = new ListView<>();
        preValueList.setMaxHeight(100.0);
        preValueList.setPrefWidth(prefWidth);
        preValueList.setCellFactory(LV -> new ListCell<ActivityResult>()
        {
            @Override
            public void updateItem(ActivityResult item, boolean empty)
            {
                super.updateItem(item, empty);
                if (item != null)
                {
                    String text = dateDisplay.format(item.getAppointmentDate());
                    text += "  " + item.getValue();
                    setText(text);
                }
                else setText(null);
            }
        });
        preValueList.setOnMouseClicked(ME -> {
            // Only a primary double click picks a value. A locked Activity gets a warning instead,
            // and the popup closes in either case.
            if (ME.getButton() == MouseButton.PRIMARY && ME.getClickCount() > 1)
            {
                ActivityResult newValue = preValueList.getSelectionModel().getSelectedItem();
                if (newValue != null)
                {
                    if (isEditable())
                    {
                        currentField.setText(newValue.getValue());
                        acceptValue(currentField, false);
                        currentField.requestFocus();
                   } else
                       Notifier.INSTANCE.notifyWarning(getTitle() + "  is locked.", "This Activity must first be unlocked to edit.");
                }
                preValuePopup.hide();
            }
        });
        preValueList.setOnKeyPressed(KE ->{
           switch(KE.getCode())
           {
              // Keys other than ESCAPE and ENTER are left to the ListView's own navigation.
              case ESCAPE:   preValuePopup.hide();
                             break;
              case ENTER:    ActivityResult selected = preValueList.getSelectionModel().getSelectedItem();
                             if (selected != null && isEditable()) {
                                currentField.setText(selected.getValue());
                                acceptValue(currentField, false);
                                currentField.requestFocus();
                             } else if (selected != null)
                                Notifier.INSTANCE.notifyWarning(getTitle() + "  is locked.", "This Activity must first be unlocked to edit.");
                             preValuePopup.hide();
                             break;
           }});
        preValuePopup = new DragableTitledPanePopup("Previous Values", preValueList);
        preValuePopup.disableDragable();
    }
    /**
     * Quick values action for a field: displays a dialog providing a choice of at-the-ready values
     * for this field in one of several languages.
     */
    protected void quickFieldValues(EventTarget source)
    {
        if (source instanceof TextInputControl)
        {
            currentField = (TextInputControl) source;
            String fieldID = currentField.getId();
            if (fieldID != null)
            {
                // With no language set, the user is asked for one. If that dialog is cancelled, no
                // popup is shown.
                if (valueLanguage == null)
                    handleLanguageAction();
                if (valueLanguage != null )
                {
                    if (quickValueEntry == null)
                        configureQuickValuesPopup();

                    // The option listener only runs when the selected option changes. When it
                    // already matches, the data is loaded directly here; otherwise
                    // setSelectedOption triggers quickFieldValues(Language), which loads it.
                    if (valueLanguage.equals(quickValueEntry.getSelectedOption()))
                         quickValueEntry.setData(FXCollections.observableList(VisionsMap.getQuickValues(valueLanguage, fieldID)));
                    else quickValueEntry.setSelectedOption(valueLanguage);
   
                    quickFieldPopupShow(fieldID);
                }
            }
        }
    }
   /**
    * Called from the {@link PhraseBuilder} when the dropdown {@link Language} choices is changed.<br>
    * @param changeLang New {@link Language} selected to be offered as the display for {@link #quickValueEntry}.
    */
   private void quickFieldValues(Language changeLang)
   {
       // The typed text is captured before the data list is replaced, so a language switch keeps
       // what has been built so far.
       String text = quickValueEntry.getText();
       quickValueEntry.setData(FXCollections.observableList(VisionsMap.getQuickValues(changeLang, currentField.getId())));
       // The listener is attached to each new data list, so adds and removes in the new language
       // are stored too.
       quickValueEntry.getData().addListener(addRemoveItemListener);
       if (quickValuePopup.isShowing())
       {
           // This appends the same ", " separator that quickFieldPopupShow uses, so the next
           // phrase is not run into the previous one.
           if (!text.isEmpty() && !text.endsWith(", "))
               text = text + ", ";
           quickValueEntry.getTextField().setText(text);
       }
   }
   /**
    * When an empty, editable field gains focus and has quick values, set the {@link #currentField}
    * and show the {@link #quickValuePopup}.
    */
   private void quickFieldValueOnFocus(Node newNode)
   {
       // NumberFields never get quick values, and nothing is offered while the Activity is locked.
       if (!isEditable() || newNode == null || newNode instanceof NumberField) return; //do nothing.


       // The lookup only matches nodes registered in fields under their own ID. Any other focused
       // node, including one whose ID maps to nothing, is ignored.
       TextInputControl textCtrl = fields.get(newNode.getId());
       if (textCtrl != newNode || !textCtrl.isEditable())
           return;

       String text = textCtrl.getText();
       // Quick values are only offered automatically for empty fields, so tabbing through filled
       // fields does not reopen the popup.
       if (text != null && !text.isEmpty()) return;

       String fieldID = textCtrl.getId();
       List<String> quickValues = VisionsMap.getQuickValues(valueLanguage, fieldID);
       if (!quickValues.isEmpty())
       {
          currentField = textCtrl;
          if (valueLanguage == null)
              handleLanguageAction();
          if (valueLanguage != null )
          {
               if (quickValueEntry == null)
                   configureQuickValuesPopup();

               if (valueLanguage.equals(quickValueEntry.getSelectedOption()))
                    quickValueEntry.setData(FXCollections.observableList(quickValues));
               else quickValueEntry.setSelectedOption(valueLanguage);

               quickFieldPopupShow(fieldID);
           }
       }
   }
   /**
    * Set the add|remove listener and PopupWindow's title and show it.  A confirmed field's text is preset in the
    * PhraseBuilder followed by ", "; an unconfirmed field starts with empty text.
    * @param fieldID ID of the field shown in the title
    */
   private void quickFieldPopupShow(String fieldID)
   {
       quickValueEntry.getData().removeListener(addRemoveItemListener);
       quickValueEntry.getData().addListener(addRemoveItemListener);
       quickValuePopup.setTitle("Quick Values for:  " + fieldID);
       quickValuePopup.show(rootNode.getScene().getWindow());

       // Text in an "unconfirmed" field is treated as a preset, not a value, so the builder starts
       // empty rather than extending it.
       if (!currentField.getStyleClass().contains(UNCONFIRMED))
       {
          String fldVal = currentField.getText();
          quickValueEntry.getTextField().setText(fldVal);
          if (!fldVal.isEmpty() )
              quickValueEntry.getTextField().appendText(", ");
       }
       else quickValueEntry.getTextField().setText("");

       quickValueEntry.getTextField().requestFocus();
   }
   /**
    * Configures the popup dialog upon which to display the choice of values for a textField.
    * The CALLER is responsible for setting the value that will display when the displaying the popup.
    */
   protected void configureQuickValuesPopup()
   {
       quickValueEntry  = new PhraseBuilder();
       quickValueEntry.getTextField().setPrefHeight(50.0);
       quickValueEntry.getListview().setPrefHeight(150.0);
       quickValueEntry.setFilterStyle(PhraseBuilder.FilterStyle.CONTAINS);
       // Changing the language in the dropdown reloads the quick values for currentField in that
       // language.
       quickValueEntry.setOptions(VisionsMap.getLanguages(), (ob, ov,nv) -> quickFieldValues((Language) nv));
       quickValueEntry.setOkAction    (event   ->
       {
          // A language picked through handleLanguageAction takes precedence over the dialog's
          // selected option.
          if( !isNewLanguage )
              valueLanguage = (Language) quickValueEntry.getSelectedOption();
          // The builder's whole text replaces the field text and is then marked confirmed. Focus
          // returns to the field before the popup closes.
          currentField.setText(quickValueEntry.getText());
          acceptValue(currentField, false);
          currentField.requestFocus();
          quickValuePopup.hide();
       });

       quickValuePopup = new DragableTitledPanePopup("Quick Values", quickValueEntry.getView());

       addRemoveItemListener = (ListChangeListener.Change<? extends String> changes) ->
       {
          // Only the first sub-change of a notification is examined.
          if (! changes.next()) return;

          String   fieldID = currentField.getId();
          // Added and removed values are stored against the option language currently selected in
          // the builder, which can differ from valueLanguage.
          Language lang    = (Language) quickValueEntry.getSelectedOption();
          if (changes.wasRemoved())
          {  for( var delVal :  changes.getRemoved())
                VisionsMap.deleteQuickValue(fieldID, delVal, lang);
          }
          else if (changes.wasAdded())
               for( var addVal : changes.getAddedSubList())
                 VisionsMap.addQuickValue(fieldID, addVal, lang);
       };
   }
   /**
    * Marks the value of a {@link TextInputControl} or {@link CheckBox} as confirmed by removing the
    * "unconfirmed" and "check" style classes and clearing the prompt text or indeterminate state.
    * @param tabNext <code>true</code> moves the focus on to the next field
    */
   protected void acceptValue(EventTarget source, boolean tabNext)
   {
       if (source instanceof TextInputControl)
       {
           TextInputControl sourceField = (TextInputControl) source;
           // Removing these style classes is what marks the value as confirmed.
           // quickFieldPopupShow relies on "unconfirmed" being gone.
           sourceField.getStyleClass().removeAll(UNCONFIRMED, TO_CHECK);
           sourceField.setPromptText(null);
           if (tabNext)
           {
               // The simulated Tab goes to whichever node holds focus, so the source should be
               // focused for focus to move past it.
               eventRobot.keyPress(KeyCode.TAB);
               eventRobot.keyRelease(KeyCode.TAB);
           }
       } else if (source instanceof CheckBox)
       {
           CheckBox sourceField = (CheckBox) source;
           sourceField.getStyleClass().removeAll(UNCONFIRMED, TO_CHECK);
           sourceField.setIndeterminate(false);
           if (tabNext)
           {
              eventRobot.keyPress(KeyCode.TAB);
              eventRobot.keyRelease(KeyCode.TAB);
           }
       }
   }

   /**
    * Calls the super class' setData, then assigns the <code>Activity's</code> language in the following order:
    * <ol> <li>The <code>Appointment's</code> language</li>
    *      <li>The Default Language configured for the application; "None..." means no language,
    *          "...Patient" means the Patient's language is used.</li>
    * </ol>
    */
   @Override
   public void setData(Activity activity)
   {
      super.setData(activity);
      // Fallback order: the Appointment's language, then the configured default, then possibly the
      // Patient's language.
      Appointment apt = activityData.getAppointment();
      String langStr = apt == null ? null : apt.getLanguage();
      if (langStr == null || langStr.isBlank())
      {
         langStr = Settings.getValue(Settings.StrValue.DEFAULT_LANGUAGE);
         // A default beginning with "None" means no language, so valueLanguage is not assigned
         // here.
         if (langStr.startsWith("None"))
             langStr = null;
         else if (langStr.endsWith("Patient"))
         {
            langStr = apt == null ? null : apt.getPatientInfo().getLanguage();
            // Single-letter patient codes are expanded. For example, "E" becomes "English"; any
            // other single letter is passed on unchanged.
            if  (langStr != null && langStr.length() == 1)
                langStr  = switch(langStr) {
                            case "A" -> "Afrikaanse";
                            case "E" -> "English";
                            default  -> langStr;
                };  // transform abbreviation to full word required for Language instance constructor
         }
      }
      // Blank or null results leave valueLanguage as it was.
      if (langStr != null && !langStr.isBlank()) valueLanguage = new Language(langStr);
   }

   @Override
   public void doDispose()
   {
      super.doDispose();
      // scene stays null when the editor was never shown, and then no listener was added.
      if (scene != null)
          scene.focusOwnerProperty().removeListener(focusListener);
   }
}

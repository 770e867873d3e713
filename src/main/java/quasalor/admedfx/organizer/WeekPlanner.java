/*
 * A weekly agenda for one chosen specialist, with controls to move by day or week, find a
 * patient's appointment, jump to the first open slot of a type, book, create open slots and mark
 * non-working days. A change to the specialist or the date picker leads to setAppointmentListTo.
 * That method queries appointments and non-working days on a background thread, then replaces the
 * Agenda's items on the FX thread. loadGeneration makes sure only the newest query is shown, and
 * findingPatient stops a specialist change during a search from starting its own load. The date
 * picker stays disabled until a specialist is selected, so nothing loads before then.
 */
package quasalor.admedfx.organizer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import quasalor.admedfx.nonworkdays.NonWorkDayEditor;
import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpenType;
import quasalor.admedfx.tables.NonWorkDay;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.ComboPromptTextCell;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;

import others.controlsfx.dialog.Dialog;
import others.jfxtras.api.AgendaItem;
import others.jfxtras.control.Agenda;
import others.jfxtras.control.skin.AgendaWeekSkin;

/**
 * Adds a specialist chooser, per-day header buttons and search/first-available navigation on top
 * of the shared agenda item handling inherited from AgendaItemButtons.
 */
public class WeekPlanner extends AgendaItemButtons
{
   /**
    * The selected Specialist drives every load; while it is null, setAppointmentListTo returns
    * without querying.
    */
   @FXML
   private ComboBox<Specialist>          speciaList;
   @FXML
   private Button                        bookBut,
                                         findBut;
   /**
    * Selected while the Agenda accepts click-and-drag creation; handleCreateAppointment and
    * createAppointmentCallback clear it again.
    */
   @FXML
   private ToggleButton                  createBut;
   @FXML
   private ComboBox<AppointmentOpenType> aptType;

   /**
    * Created once and shared by every day header; a node has one parent, so at most one header
    * shows them at a time.
    */
   private final Button                  addNonWorkDayButton = new Button(),
                                         aptShufflerButton = new Button();

   private final HBox                    headerButtons = new HBox(4, addNonWorkDayButton, aptShufflerButton);

   private final DateFormat              dateDisplay = new SimpleDateFormat("EEEE dd MMMM yyyy");

   /**
    * True only inside the search selection listener, so a specialist change made there does not
    * start a second load while displayAndHighlight sets the date.
    */
   private boolean                       findingPatient = false;

   /**
    * Incremented for each load request; a finished load whose captured number no longer matches is
    * dropped, so a slower older query cannot overwrite a newer week.
    */
   private int                           loadGeneration = 0;

   @Override
   protected void initialize()
   {
      // set up the date picker
      Calendar today = dateFld.getCalendarView().getCalendar();
      // Lenient so out-of-range field values are rolled over into the next month or year instead
      // of rejected.
      today.setLenient(true);
      dateFld.setDateFormat(dateDisplay);
      dateFld.setSelectedDate(today.getTime());
      dateFld.setDateAlignment(Pos.CENTER);
      // Every date picked reloads the agenda from that day onward.
      dateFld.selectedDateProperty().addListener((ChangeListener) (ov, old, newDate) -> setAppointmentListTo((Date) newDate));
      dateFld.setDisable(true);   // no date picking until a Specialist has been chosen
      // Must be set before the Agenda is built and before any load, since it sizes both the
      // visible columns and the query window.
      days2Display = 7;

      // set up the Agenda control
      int startHour = Settings.getValue(Settings.IntValue.DAY_PLANNER_START);
      int endHour = Settings.getValue(Settings.IntValue.DAY_PLANNER_END);
      // The visible hour range comes from the settings table.
      appTable = new Agenda(days2Display, startHour, endHour);

      // tell the Agenda to play by my rules..
      appTable.setOnDayTitleContextMenuRequested(event -> addEditNonWorkDay(event));
      appTable.setOnAppointmentContextMenuRequested(getActivityInfoInstance());
      // Double-click creation is the default; handleCreateAppointment adds or removes
      // click-and-drag on top of it.
      appTable.setCreateAppointmentCallback(range -> createAppointmentCallback(range), Agenda.CreateOn.DOUBLE_CLICK);
      appTable.selectedAppointments().addListener((ListChangeListener) this::showHideResizeIndicator);

      appTable.setOnMouseEnteredItem(event -> showAgendaItemButtons(event));
      appTable.setOnMouseExitedItem(event -> hideAgendaItemButtons(event));

      // NonWorkDay items are routed to the non-work-day editor by handleAppointmentSelection.
      appTable.setOnAction(event -> handleAppointmentSelection(event));

      // A clone, so the Agenda does not share the picker's Calendar instance; later setTime calls
      // on the picker's calendar do not move the Agenda directly.
      appTable.setDisplayedCalendar((Calendar) today.clone());

      configureAgendaItemButtons();

      // and load the Agenda onto the display
      rootNode.setCenter(appTable);

      aptType.setCellFactory(new OpenAppointmentTypeCellFactory());
      aptType.setButtonCell(new ComboPromptTextCell<AppointmentOpenType>(aptType, type -> type.getDescription()));
      // The list is rebuilt on every opening so it follows the current specialist; with no
      // specialist it is empty.
      aptType.setOnShowing(event -> aptType.getItems().setAll(speciaList.getValue() == null ? Collections.emptyList() : speciaList.getValue().getOpenAppointmentTypes()));

      // configure the open appointment request buttons
      bookBut.setGraphic(new ImageView("/icons/admin.png"));
      findBut.setGraphic(IconManager.getIconFor(IconManager.IconType.CONTACT));
      createBut.setGraphic(new ImageView("/icons/calendar-insert.png"));

      // disable CREATE button if the date picker is disabled or the selected day is before the grace period
      createBut.disableProperty().bind(dateFld.disabledProperty().or(Bindings.createBooleanBinding(() -> dateFld.getCalendarView().getCalendar().before(gracePeriod), new Observable[] { dateFld.selectedDateProperty() })));

      findBut.setTooltip(new Tooltip("Find a Patient's Appointment"));
      createBut.setTooltip(new Tooltip("Create an Appointment Slot"));
      bookBut.setTooltip(new Tooltip("Book an Appointment"));

      // configure the buttons that show up for each CalendarDay in the Agenda
      addNonWorkDayButton.setGraphic(IconManager.getIconFor(IconManager.IconType.DELETE_COLUMN));
      addNonWorkDayButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      addNonWorkDayButton.setTooltip(new Tooltip("Mark as Holiday"));
      addNonWorkDayButton.getStyleClass().add("agenda-item-button");
      addNonWorkDayButton.setOnAction(event -> addEditNonWorkDay(event));

      aptShufflerButton.setTooltip(new Tooltip("Rearrange selected appointments"));
      aptShufflerButton.setGraphic(IconManager.getIconFor(IconManager.IconType.ORDERED_LIST));
      aptShufflerButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      aptShufflerButton.getStyleClass().add("agenda-item-button");
      aptShufflerButton.setOnAction(event -> {
                                                // The button can only be clicked while headerButtons
                                                // sits inside a DayHeaderPane, so its parent gives
                                                // the day to rearrange.
                                                AgendaWeekSkin.DayHeaderPane dayHeader = (AgendaWeekSkin.DayHeaderPane)headerButtons.getParent();
                                                showAppointmentShuffler(dayHeader.getCalendarDay());
                                            });
   }

   @Override
   protected void showAgendaItemButtons(MouseEvent event)
   {
      super.showAgendaItemButtons(event);

      if (event.getSource() instanceof AgendaWeekSkin.DayHeaderPane)
      {
         // Buttons appear only after a one-second hover; the re-check inside avoids adding them to
         // a header the mouse has already left or that already holds them.
         DelayedFx.runLater(1000, () -> {
                                           AgendaWeekSkin.DayHeaderPane headerPane = (AgendaWeekSkin.DayHeaderPane)event.getSource();

                                           // if mouse is still hovering after delay and possible buttons are not
                                           // currently managed, manage them...
                                           if (headerPane.isHover() && headerPane.getChildren().size() == 1 && headerButtons.getParent() == null)
                                           {
                                              Date paneDate = headerPane.getCalendarDay().getTime();
                                              // The day's start is compared with now: today at
                                              // 00:00 is before now, so today and earlier are
                                              // disabled, while tomorrow is enabled.
                                              aptShufflerButton.setDisable(!paneDate.after(new Date(System.currentTimeMillis())));    // disable function for today and before
                                              // Places the button row 40 pixels from the header's
                                              // right edge.
                                              headerButtons.setLayoutX(headerPane.getWidth() - 40);
                                              headerPane.getChildren().add(headerButtons);
                                           }
                                        });
      }
   }

   @Override
   protected void hideAgendaItemButtons(MouseEvent event)
   {
      super.hideAgendaItemButtons(event);

      if (event.getSource() instanceof AgendaWeekSkin.DayHeaderPane)
      {
         // run this later so mouse entering new cell buttons has a chance to cancel this disabling action
         Platform.runLater(() -> ((Pane)event.getSource()).getChildren().remove(headerButtons));
      }
   }

   private void addEditNonWorkDay(Event event)
   {
      Object source = event.getSource();  // a DayHeaderPane, a NonWorkDay or our header button

      // The button sits in headerButtons, which sits in the DayHeaderPane, hence two getParent
      // calls.
      if (source == addNonWorkDayButton)  // if source is one of our buttons.. get the DayHeaderPane from
      {                                   // parent hierarchy..
         source = addNonWorkDayButton.getParent().getParent();
      }

      NonWorkDayEditor editor = FxmlBase.loadController(NonWorkDayEditor.class);

      // A header click edits or creates the non-work day for that date and the selected
      // specialist; a NonWorkDay item opens that day as it stands.
      if (source instanceof AgendaWeekSkin.DayHeaderPane)   // is it a new or editable nwd?
      {
         editor.setData(((AgendaWeekSkin.DayHeaderPane)source).getCalendarDay().getTime(), getSelectedSpecialist());
      }
      else if (source instanceof NonWorkDay)
      {
         editor.setData((NonWorkDay)source);
      }

      DragableTitledPanePopup popup = new DragableTitledPanePopup(editor.getTitle(), editor.getView());
      // Any saved change reloads the current week so the day flag appears or disappears.
      editor.setEditorUpdateListener((updatedItem, updateType) -> setAppointmentListTo(dateFld.getSelectedDate()));
      editor.setCloseListener(closeEvent -> popup.hide());
      // The editor is disposed however the popup closes, by its close listener or otherwise.
      popup.setOnHidden(windowEvent -> editor.dispose());
      popup.show(getView().getScene().getWindow());
   }

   @Override
   protected AgendaItem createAppointmentCallback(Agenda.CalendarRange range)
   {
      // With click-and-drag active, handleCreateAppointment switches it back (BOTH to
      // DOUBLE_CLICK, CLICK_AND_DRAG to NONE), so each button press allows one drag creation.
      createBut.setSelected(false);
      Agenda.CreateOn method = appTable.getCreateAppointmentOn();
      if (method == Agenda.CreateOn.BOTH || method == Agenda.CreateOn.CLICK_AND_DRAG) handleCreateAppointment();
      return super.createAppointmentCallback(range);
   }

   @Override
   public String getTitle()
   {
      return "Week Planner";
   }

   @Override
   public void setData(User pcUser)
   {
      // Filled only on the first call; later calls keep the list and the current selection.
      if (speciaList.getItems().isEmpty())
      {
         speciaList.setItems(FXCollections.observableList(VisionsMap.getAllDoctors()));
      }

      // if logged in as a Doctor..
      if (pcUser != null && pcUser.isDoctor())
      {
         // Matches by id; if no specialist has this id, nothing is selected and the
         // single-specialist branch is not tried.
         String id = pcUser.getId();
         // attempt to select current user as the Doctor of interest..
         speciaList.getItems().stream().filter(spec -> id.equals(spec.getId())).findFirst().ifPresent(spec -> speciaList.setValue(spec));
      }
      else if (speciaList.getItems().size() == 1)
      {
         // if there is only one Specialist this Practice, go ahead and select it.
         speciaList.getSelectionModel().selectFirst();
      }

      // With still no selection, the drop-down opens after half a second and the date picker stays
      // disabled.
      if (speciaList.getValue() == null)
      {
         // otherwise, prompt User to select Specialist of interest
         DelayedFx.runLater(500, () -> speciaList.show());
      }
      else
      {
         setAppointmentListTo(dateFld.getSelectedDate());
         dateFld.setDisable(false);
      }
   }

   @Override
   protected void setAppointmentListTo(Date day)
   {
      // Stamped even when the method returns early below.
      lastRefresh = Instant.now();

      // if no Specialist has been selected, disallow AgendaItem presentation..
      if (day == null || getSelectedSpecialist() == null) return;

      Specialist specialist = getSelectedSpecialist();
      // Captured so the background task can later tell whether a newer request has started.
      final int generation = ++loadGeneration;

      // asynchronous DB data retrieval...
      new Thread(new Task<List<AgendaItem>>()
                 {
                     @Override
                     public List<AgendaItem> call()
                     {
                        // retrieve SQL specific values for start and end dates
                        java.sql.Date sqlDate1 = new java.sql.Date(day.getTime()),
                                      sqlDate2 = new java.sql.Date(day.getTime() + days2Display * 24 * 60 * 60 * 1000L);

                        // get all AgendaAppointments for the selected Specialist
                        List<AgendaItem> items = new java.util.ArrayList<>(specialist.getAppointmentsFor(sqlDate1, sqlDate2));

                        // Add any relevant Non-Working-Days to be flagged..
                        // The appointment list must be modifiable, since the non-work days are
                        // added to it in place.
                        items.addAll(specialist.getNonWorkingDays(sqlDate1, sqlDate2));

                        // The raw cast lets the mixed appointment and non-work-day list be
                        // returned as the task's result type.
                        return (List)items;
                     }

                     protected void succeeded()
                     {
                        // succeeded runs on the FX thread, where loadGeneration is compared
                        // against the captured value.
                        if (generation != loadGeneration) return;

                        Calendar display = Calendar.getInstance();
                        display.setTime(day);

                        appTable.setDisplayedCalendar(display);
                        // Replaces all items at once, which fires a single change to list
                        // listeners such as the one in displayAndHighlight.
                        appTable.appointments().setAll(getValue());
                     }

                     protected void failed()
                     {
                        // On failure only the stack trace is printed and the Agenda keeps its
                        // previous items.
                        getException().printStackTrace();
                     }
                 }, "WeekPlanner.setAppointmentListTo").start();
   }

   @FXML
   private void handleSpecialistSelection(ActionEvent event)
   {
      if (!findingPatient)  // if a Ptient is being searched for, apppointment list will be separately set
      {
         setAppointmentListTo(dateFld.getSelectedDate());
      }
      // Enabled here so a date can be picked once any specialist is chosen.
      dateFld.setDisable(false);
   }

   @Override
   protected Specialist getSelectedSpecialist()
   {
      return speciaList.getValue();
   }

   @Override
   protected void handleAppointmentSelection(ActionEvent event)
   {
      if (event.getSource() instanceof NonWorkDay)
      {
         addEditNonWorkDay(event);
      }
      else
      {
         super.handleAppointmentSelection(event);
      }
   }

   @FXML
   private void handleBookAppointment()
   {
      // Each click starts a new thread running an AssignmentTask for the current specialist.
      new Thread(new AssignmentTask(getSelectedSpecialist())).start();
   }

   @FXML
   private void handleCreateAppointment()
   {
      Agenda.CreateOn method = appTable.getCreateAppointmentOn();

      // Toggles click-and-drag on: NONE becomes CLICK_AND_DRAG and DOUBLE_CLICK becomes BOTH, with
      // a crosshair cursor; the else branch reverses this and restores the cursor.
      if (method != Agenda.CreateOn.BOTH && method != Agenda.CreateOn.CLICK_AND_DRAG)
      {
         appTable.setCreateAppointmentOn(method == Agenda.CreateOn.NONE ? Agenda.CreateOn.CLICK_AND_DRAG : Agenda.CreateOn.BOTH);
         appTable.setCursor(Cursor.CROSSHAIR);
      }
      else
      {
         createBut.setSelected(false);
         appTable.setCreateAppointmentOn(method == Agenda.CreateOn.BOTH ? Agenda.CreateOn.DOUBLE_CLICK : Agenda.CreateOn.NONE);
         appTable.setCursor(null);
      }
   }

   @FXML
   private void handleFindPatient()
   {
      Dialog searchDialog = new Dialog(getView().getScene().getWindow(), "Find Patient's Appointment");

      searchDialog.getStyleClass().add("cross-platform");
      searchDialog.setIconifiable(false);
      searchDialog.setResizable(false);

      PreviousNextAppointment search = FxmlBase.loadController(PreviousNextAppointment.class);

      searchDialog.setContent(search.getView());

      // when Appointment is selected, set Search out, display Appointment on CAlendar and close Dialog
      search.addSelectionListener(aptItem -> {
                                                // The flag brackets the specialist change so a
                                                // reload triggered by that change is skipped and the
                                                // date set in displayAndHighlight drives the single
                                                // load.
                                                findingPatient = true;
                                                speciaList.setValue(aptItem.getSpecialistInfo());   // change specialist first if necessary
                                                displayAndHighlight(aptItem);
                                                findingPatient = false;
                                                // The dialog closes after 300 ms rather than
                                                // immediately.
                                                DelayedFx.runLater(300, () -> searchDialog.hide());
                                             });
      searchDialog.show();
   }

   private void displayAndHighlight(Appointment selectItem)
   {
      // have to search-highlight after current Date set triggered refresh of Appointment list - wrap Appointment info
      // as constants for incorporation into searching lambda..
      Integer itemNo = selectItem.getAppointmentNo();
      java.sql.Date itemDate = selectItem.getAppointmentDate();

      // The picker's calendar is moved directly before the selected date is set.
      dateFld.getCalendarView().getCalendar().setTime(itemDate);
      // The listener goes on before the date is set below, so the refresh that the date change
      // starts is the change it sees. It removes itself after that first change, whether or not a
      // match was found.
      appTable.appointments().addListener(new ListChangeListener<AgendaItem>()
                                          {
                                             @Override
                                             public void onChanged(ListChangeListener.Change<? extends AgendaItem> notUsed)
                                             {
                                                // Finds the booked appointment with the same date
                                                // and number; open slots and non-work days are
                                                // skipped.
                                                appTable.appointments().stream().
                                                         filter(listItem -> {
                                                                               // find the associated High-lightable AgendaItem..
                                                                               //   (i.e. AgendaAppointment not AgendaOpenAppointment)
                                                                               if (listItem instanceof AgendaAppointment)
                                                                               {
                                                                                  AgendaAppointment agendaItem = (AgendaAppointment)listItem;

                                                                                  if (!itemDate.equals(agendaItem.getAppointmentDate())) return false;

                                                                                  if (!itemNo.equals(agendaItem.getAppointmentNo())) return false;

                                                                                  return true;
                                                                               }
                                                                               return false;
                                                                            }).findFirst().ifPresent(agendaItem -> appTable.selectedAppointments().setAll(agendaItem));

                                                // Removes itself after the first change, so a later
                                                // refresh does not reselect the item.
                                                appTable.appointments().removeListener(this);
                                             }
                                          });
      // Setting the same date again would fire no change, so the reload is started explicitly to
      // let the listener run.
      if (itemDate.equals(dateFld.getSelectedDate())) setAppointmentListTo(dateFld.getSelectedDate());
      dateFld.setSelectedDate(itemDate);
   }
   
   @FXML
   private void handleFirstAvailable()
   {
      AppointmentOpenType type = aptType.getValue();

      if (type != null)
      {
         // The type choice clears itself after two seconds whether or not a slot is found.
         DelayedFx.runLater(2000, () -> aptType.getSelectionModel().clearSelection());     // clear selection after delay
         // If no open appointment of that type exists, nothing is shown or selected.
         getSelectedSpecialist().getFirstOpenAppointment(type.getDescription(), type.getDateTime()).ifPresent(apt -> displayAndHighlight(apt));
      }
   }

   @FXML
   private void handleNextDay()
   {
      shiftWeek(1);
   }

   @FXML
   private void handleNextWeek()
   {
      // Moves by a whole display span, seven days.
      shiftWeek(days2Display);
   }

   @FXML
   private void handlePreviousWeek()
   {
      // e.g. from the 14th to the 7th of the same month.
      shiftWeek(-days2Display);
   }

   @FXML
   private void handlePreviousDay()
   {
      shiftWeek(-1);
   }

   private void shiftWeek(int amount)
   {
      Calendar current = Calendar.getInstance();

      current.setTime(dateFld.getSelectedDate());
      // Adding to DAY_OF_YEAR rolls over year ends: 29 December plus 7 days gives 5 January.
      current.add(Calendar.DAY_OF_YEAR, amount);
      dateFld.setSelectedDate(current.getTime());
   }

   @Override
   public void dispose()
   {
      // Clearing the items and unsetting the specialist list lets the Agenda and combo release
      // their data before the inherited cleanup runs.
      appTable.appointments().clear();
      speciaList.setItems(null);
      super.dispose();
   }
}

/*
 * Lets the user put a list of agenda appointments into a new order, by keys or by drag and drop,
 * and rewrites their times so they run back to back from the first start time. setData records
 * that start, inserts filler rows for the gaps between appointments, and adds everything to the
 * table. The listener on the items then re-times the rows from the first changed index to the end
 * of the list after every change, keeping each row's duration. Sort orders the rows by appointment
 * type, postal city and date of birth. Save asks for confirmation and then calls saveTime on the
 * first row. Cancel, or Close after a save, notifies the close listener and disposes the view.
 */
package quasalor.admedfx.organizer;

import java.sql.Date;
import java.sql.Time;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.auto._Patient;
import quasalor.javafx.CayenneCellValueFactory;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragAndDropTableRowFactory;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.CloseListener;
import quasalor.javafx.viewers.IView;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;

public class AppointmentShuffler implements IView<List<AgendaAppointment>> {

  private BorderPane   bp = new BorderPane();
  private TableView<AgendaAppointment> aptTable;
  private Button       save,
                       cancel;
  private Label        message;
  /**
   * Six hours in milliseconds. It is the fallback start for row 0 until setData replaces it with
   * the first appointment's start.
   */
  private Time         firstAptStart = new Time(6 * 60 * 60 * 1000);

  private EditorUpdateListener<Object> updateListener;
  private CloseListener                closeListener;


  public AppointmentShuffler() {
    buildDisplay();
  }

  private void buildDisplay() {
    // Arguments after the property path are editable, sortable, resizable and preferred width.
    // Every column is unsortable, so rows are ordered only by moving them or by the Sort button.
    final TableColumn<AgendaAppointment, String> timeCol  = createColumn("Time","timeFrom", false, false, false, 50);
    final TableColumn<AgendaAppointment, String> typeCol  = createColumn("Appointment Type","description", false, false, true, 150);
    final TableColumn<AgendaAppointment, String> nameCol  = createColumn("Formal Name","patientInfo.formalName", false, false, true, 175);
    final TableColumn<AgendaAppointment, String> dobCol   = createColumn("DOB","patientInfo.dateOfBirth", false, false, false, 75);
    final TableColumn<AgendaAppointment, String> cityCol  = createColumn("Postal City","patientInfo.details.poboxCity", true, false, true, 125);

    timeCol.setMinWidth(50);
    timeCol.setMaxWidth(50);
    dobCol.setMinWidth(75);
    dobCol.setMaxWidth(75);

    aptTable = new TableView<>();
    aptTable.getColumns().addAll(timeCol, typeCol, nameCol, dobCol, cityCol);
    aptTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    aptTable.setRowFactory(new DragAndDropTableRowFactory<AgendaAppointment>(aptTable));
    aptTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    aptTable.setPlaceholder(new Label("No Appointments Selected"));
    // Every change to the items, whether it adds, moves, sorts or clears rows, goes through
    // recalcAptTimes, so rows never keep stale times after they move.
    aptTable.getItems().addListener((ListChangeListener<AgendaAppointment>) this::recalcAptTimes);
    aptTable.setFixedCellSize(30);
    aptTable.setEditable(true);
    
    cancel = new Button("Cancel");
    cancel.setOnAction(event -> notifyCloseEditorListener());
    
    save = new Button("Save");
    save.setOnAction(event -> save());

    final Button sort = new Button("Sort");
    // FXCollections.sort reports the reordering as a change, which the items listener turns into
    // new times for the sorted rows.
    sort.setOnAction(event -> FXCollections.sort(aptTable.getItems(), this::appointmentComparator));
        
    message = new Label("Rearrange appointments via single / multi-selection AND either up / down keys or click & drag & drop.");
    message.getStyleClass().add("label-italic");
    message.setAlignment(Pos.BOTTOM_LEFT);
    message.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(message, Priority.ALWAYS);

    final HBox buttonBox = new HBox(16.0d, sort, message, save, cancel);
    buttonBox.setPadding(new Insets(12.0d, 3.0d, 0.0d, 3.0d));
    buttonBox.setAlignment(Pos.CENTER_LEFT);

    bp.setPrefSize(800.0d, 495.0d);
    bp.setPadding(new Insets(0.0d, 0.0d, 12.0d, 0.0d));
    bp.setCenter(aptTable);
    bp.setBottom(buttonBox);
  }

  private TableColumn<AgendaAppointment, String> createColumn(final String title, final String property, final boolean editable,
                                                              final boolean sortable, final boolean resizable, final double prefWidth) {
    final TableColumn<AgendaAppointment, String> col = new TableColumn<>(title);

    col.setCellValueFactory(new CayenneCellValueFactory<>(property));
    col.setPrefWidth(prefWidth);
    col.setResizable(resizable);
    col.setSortable(sortable);
    col.setEditable(editable);
    return col;
  }

  /**
   * For each part of the change, the walk starts at chg.getFrom() and carries on to the end of the
   * list. Each row starts where the previous row ends, or at firstAptStart for row 0, and keeps
   * its old length. Example: with a start of 08:00 and rows of 30 and 15 minutes, the rows become
   * 08:00–08:30 and 08:30–08:45. Filler rows keep their length too, so a break moves along with
   * its position.
   */
  private void recalcAptTimes(final ListChangeListener.Change<? extends AgendaAppointment> chg) {
    while (chg.next() )  {
      final ObservableList<? extends AgendaAppointment> aptList = chg.getList();
      int row = chg.getFrom();
      Time prevAptEnd;
      if(row == 0) {
        prevAptEnd = firstAptStart;
      } else {
        prevAptEnd = aptList.get(row-1).getTimeTo();
      }
      while(row < aptList.size()) {
        final AgendaAppointment apt = aptList.get(row);
        final long oldEnd = apt.getTimeTo().getTime(), oldStart = apt.getTimeFrom().getTime();
        final Time newEnd = new Time(prevAptEnd.getTime() + (oldEnd - oldStart));
        apt.setTimeFrom(prevAptEnd);
        apt.setTimeTo(newEnd);
        prevAptEnd = newEnd;
        row++;
      }
    }
  }

  /**
   * Orders rows by appointment type, compared against the other type's name. Ties go to postal
   * city, ignoring case, and then to date of birth. At each step a missing value sorts first.
   */
  private int appointmentComparator(final AgendaAppointment a, final AgendaAppointment b) {
    AppointmentType aType = a.getAppointmentType().orElse(null), bType = b.getAppointmentType().orElse(null);
    int retVal = compare(aType, bType, (type1,type2) -> type1.compareTo(type2.getName()));
    if(retVal != 0) return retVal;

    PatientDetail   aPt   = Optional.ofNullable(a.getPatientInfo()).map(_Patient::getDetails).orElse(null), bPt = Optional.ofNullable(b.getPatientInfo()).map(_Patient::getDetails).orElse(null);
    retVal = compare(aPt, bPt, (p1,p2) -> compare(p1.getPoboxCity(), p2.getPoboxCity(), (city1,city2) -> city1.compareToIgnoreCase(city2)) );
    if(retVal != 0) return retVal;
    
    return compare(aPt, bPt, (p1,p2) -> compare(p1.getDateOfBirth(), p2.getDateOfBirth(), (dob1,dob2) -> dob1.compareTo(dob2)));
  }

  /**
   * Nulls sort before non-nulls. The same reference, including two nulls, counts as equal, so c
   * only ever sees two non-null values.
   */
  private <T> int compare(final T a, final T b, final Comparator<? super T> c) {
    if (a == b) return 0;
    if (a == null && b != null) return -1;
    if (a != null && b == null) return 1;
    return c.compare(a, b);
  }

  @Override
  public void setData(final List<AgendaAppointment> aptList) {
    // The start must be stored before addAll, because addAll fires recalcAptTimes, which re-times
    // from row 0 using firstAptStart when the table was empty.
    if(!aptList.isEmpty()) {
      firstAptStart = aptList.get(0).getTimeFrom();
    }
    aptTable.getItems().addAll(fillAppointmentGaps(aptList));
  }

  /**
   * Only neighbouring rows are compared, so the input is expected in time order. Wherever one row
   * ends before the next one starts, a "Break / Gap" row is inserted to cover the gap. The list
   * passed in is changed in place, so it must accept add. Example: 09:00–09:30 followed by
   * 10:00–10:20 gets a 09:30–10:00 filler at index 1.
   */
  private List<AgendaAppointment> fillAppointmentGaps(final List<AgendaAppointment> aptList) {
    if(aptList.isEmpty())  return aptList;
    final Date aptDate = aptList.get(0).getAppointmentDate();
    Time previousEnd, nextStart;
    AgendaAppointment filler;
    for (int aptNo = 1, size = aptList.size(); aptNo < size; aptNo++) {
      previousEnd = aptList.get(aptNo-1).getTimeTo();
      nextStart = aptList.get(aptNo).getTimeFrom();
      if(previousEnd.before(nextStart)) {
        filler = new AgendaAppointment();
        // The filler's number is the negative of its insert index, which keeps it apart from real
        // appointments with positive numbers.
        filler.setAppointmentNo(-aptNo);
        filler.setDescription("Break / Gap");
        filler.setAppointmentDate(aptDate);
        filler.setTimeFrom(previousEnd);
        filler.setTimeTo(nextStart);
        aptList.add(aptNo, filler);
        // Skipping past the inserted filler means the next comparison pairs the original next row
        // with the row after it. Raising size keeps the bound in step with the longer list.
        aptNo++;
        size++;
      }
    }
    return aptList;
  }

  private void save() {
    final Action prompt = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                                                         "Save shuffled appointments, are you sure ?", "Appointment Shuffler", DialogWrapper.YES_NO);
    // Any answer other than YES, including closing the dialog, leaves everything unsaved.
    if(prompt != DialogAction.YES) return;

    final ObservableList<AgendaAppointment> aptList = aptTable.getItems();
    if (!aptList.isEmpty()) {
      try {
        // saveTime is called on the first row only, and its boolean result decides whether the
        // update listener is notified and the success text is shown.
        final AgendaAppointment any = aptTable.getItems().get(0);
        if (any.saveTime()) {
          notifyUpdateListener( any.getSpecialistInfo(), NotifyType.UPDATE );
          message.setText("Appointments have been rearranged successfully.");
          // Schedules a focus request on the view after a delay of 500, then relabels Cancel as
          // Close, since the changes are already saved.
          DelayedFx.runLater( 500, () -> getView().requestFocus() );
          cancel.setText("Close");
        }
      } catch (Exception ex) {
        // A failure shows its message in the hint label instead of the instructions, and the view
        // stays open.
        message.setText(ex.getMessage());
        ex.printStackTrace();
      }
    }
  }

  @Override
  public String getTitle() {
    return "Appointment Shuffler";
  }

  @Override
  public Node getView() {
    return bp;
  }

  public void setCloseListener(final CloseListener listener) {
    this.closeListener = listener;
  }

  /**
   * The close listener is notified first, and then the view disposes itself. Any exception from
   * dispose is ignored.
   */
  protected void notifyCloseEditorListener() {
    if (closeListener != null) {
      closeListener.closeView(this);
    }
    try {
      dispose();
    } catch (Exception e) {}
  }

  private void notifyUpdateListener(final Object newData, final NotifyType type) {
    // Nothing is sent when no listener is set or when there is no data to report.
    if (updateListener != null && newData != null) {
      updateListener.updated(newData, type);
    }
  }

  public void setUpdateListener(final EditorUpdateListener<Object> l) {
    this.updateListener = l;
  }

  @Override
  public void dispose() throws Exception {
    // Clearing the items fires recalcAptTimes over an empty list, which finds no rows to re-time.
    aptTable.getSelectionModel().clearSelection();
    aptTable.getItems().clear();
    updateListener = null;
    closeListener = null;
  }
}

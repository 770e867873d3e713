/*
 * Compares two patient records side by side and merges them into one, either as a standalone
 * JavaFX app or as an embedded view. main turns one to three arguments into a patient search,
 * checks that the first two hits look alike, and launches. start passes the static pt1 and pt2 to
 * setData, which builds one TransferItem row for each field pair from details, medical history,
 * miscellaneous data, medical scheme and mugshot. The user picks an action for each row; merge
 * writes the chosen values onto the kept patient, saves them, and moves the other patient's
 * content across. pt1 and pt2 are static, so main, the instance and selectPatient's swap all share
 * them.
 */
package quasalor.admedfx.patient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import quasalor.admedfx.tables.CayenneInterface;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.PatientHistory;
import quasalor.admedfx.tables.PatientImage;
import quasalor.admedfx.tables.PatientMiscellaneous;
import quasalor.admedfx.tables.TableRowStyleInterface;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.IconManager;
import quasalor.javafx.TableRowStyler;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.CloseListener;
import quasalor.javafx.viewers.IView;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;

public class PatientMerge extends Application implements IView<Patient>, IData2<Patient, Patient> {

    private BorderPane bp = new BorderPane();
    private TableView<TransferItem> fieldTable;
    private Button merge, cancel;
    private Label message;
    /**
     * These two rows are also held in fields because merge handles them before its per-field loop:
     * the miscellaneous record is saved on its own, and the mugshot is set directly on the
     * details.
     */
    private TransferItem miscField, mugshot;
    private EditorUpdateListener<Object> updateListener;
    private CloseListener closeListener;
    /**
     * Static so main can hand its search results to the instance that launch creates;
     * selectPatient may swap them, and dispose sets both to null.
     */
    private static Patient pt1, pt2;

    public static void main(String[] args) {
        // Only one, two or three arguments are accepted, and each count selects a different search
        // below; any other count prints the usage and exits.
        if (args.length == 0 || args.length > 3) {
            System.out.println("Please provide PatientMerge parameters, either:");
            System.out.println("1. FileRef");
            System.out.println("2. ClientNo1 ClientNo2");
            System.out.println("3. Surname Initials DoB<yyyy-mm-dd>");
            System.exit(0);
        }
        // Find duplicates
        Map<String, String> parameters = new HashMap<>();
        List<CayenneInterface> foundList;
        // Two patient numbers need two separate searches whose results are joined, because the
        // parameter map holds only one patientNo at a time.
        if (args.length == 2) {
            parameters.put("patientNo", args[0]);
            foundList = Patient.searchPatients(parameters, null);
            parameters.put("patientNo", args[1]);
            foundList.addAll(Patient.searchPatients(parameters, null));
        } else {
            if (args.length == 1)
                parameters.put("fileNo", args[0]);
            else {
                parameters.put("surname", args[0]);
                parameters.put("initials", args[1]);
                parameters.put("dateOfBirth", args[2]);
            }
            foundList = Patient.searchPatients(parameters, null);
        }
        // Only the first two matches are compared; any further hits are ignored.
        if (foundList.size() < 2) {
            if (foundList.size() == 0)
                System.out.println("No Patients found !?");
            else
                System.out.println("Only ONE Patient found, no duplicates.");
            System.exit(0);
        }
        pt1 = (Patient) foundList.get(0);
        pt2 = (Patient) foundList.get(1);
        // Validate full-ID
        if (args.length != 3 && !pt1.getSurname().equals(pt2.getSurname())) {
            if (!pt1.getIdNo().equals(pt2.getIdNo()) || pt1.getIdNo().length() < 13) {
                System.out.println("Patient's full ID numbers don't validate !?");
                System.exit(0);
            }
        }
        // Add System Property for CASPIAN, this skins all windows
        if (VisionsMap.getUser("Alex") != null) {
            System.setProperty("javafx.userAgentStylesheetUrl", "CASPIAN");
            // launch creates this class through its no-argument constructor and then calls start
            // on the JavaFX thread, where the static pt1 and pt2 are picked up.
            launch(PatientMerge.class, args);
        } else {
            // The merge saves as this user (getUser logs it in), so without it there is no merge.
            System.out.println("User Alex not found, no merge possible !?");
            System.exit(0);
        }
    }

    /**
     * Builds the whole node tree up front, so getView can be used before start or setData runs.
     */
    public PatientMerge() {
        buildDisplay();
    }

    private void buildDisplay() {
        // Only the two value columns get editable TransferItemCells; the field column keeps the
        // default read-only cell, and both value columns share the title Value.
        TableColumn<TransferItem, String> fieldCol = createColumn("Field", "fieldName", false, true, true, 110);
        TableColumn<TransferItem, String> leftCol = createColumn("Value", "left", true, false, true, 285);
        TableColumn<TransferItem, String> rightCol = createColumn("Value", "right", true, false, true, 285);

        // The fixed 110-pixel width on this column and on the field column leaves the constrained
        // resize policy to share the remaining width between the two value columns.
        TableColumn<TransferItem, TransferAction> actionCol = new TableColumn("Action");
        actionCol.setCellValueFactory(new PropertyValueFactory<>("action"));
        actionCol.setCellFactory(column -> new TransferActionCell());
        actionCol.setResizable(false);
        actionCol.setSortable(false);
        actionCol.setEditable(true);
        actionCol.setPrefWidth(110d);
        actionCol.setMinWidth(110d);
        actionCol.setMaxWidth(110d);
        fieldCol.setMinWidth(110d);
        fieldCol.setMaxWidth(110d);

        fieldTable = new TableView<>();
        // The order is Field, left Value, Action, right Value; setData finds the action column by
        // index 2, so this order must stay.
        fieldTable.getColumns().addAll(fieldCol, leftCol, actionCol, rightCol);
        fieldTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        fieldTable.getSelectionModel().setCellSelectionEnabled(true);
        fieldTable.setRowFactory(tableView -> new TableRowStyler());
        fieldTable.setEditable(true);
        fieldTable.addEventFilter(MouseEvent.MOUSE_CLICKED, ME -> {
            // Enter editing mode on click, without requiring second click.
            if (ME.getTarget() instanceof TableCell || ME.getTarget() instanceof Text) {
                // Uses the focused cell rather than the click position; for the action column,
                // editing goes on to open the choice box through TransferActionCell.startEdit.
                TablePosition<TransferItem, ?> cellPosition = fieldTable.getFocusModel().getFocusedCell();
                fieldTable.edit(cellPosition.getRow(), cellPosition.getTableColumn());
            }
        });

        // Compile buttonbar
        merge = new Button("Merge");
        merge.setOnAction(AE -> merge());
        cancel = new Button("Cancel");
        // Cancel, relabelled Close after a successful merge, only notifies the close listener and
        // disposes; nothing is saved.
        cancel.setOnAction(AE -> notifyCloseEditorListener());
        message = new Label();
        message.setAlignment(Pos.BOTTOM_LEFT);
        message.setMaxWidth(Double.MAX_VALUE);
        message.getStyleClass().add("label-italic");
        HBox.setHgrow(message, Priority.ALWAYS);
        HBox buttonBox = new HBox(24d, message, merge, cancel);
        buttonBox.setPadding(new Insets(12d, 6d, 0d, 6d));
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        bp.setPrefSize(800, 600);
        bp.setPadding(new Insets(0d, 0d, 12d, 0d));
        bp.setCenter(fieldTable);
        bp.setBottom(buttonBox);
    }

    /**
     * Builds a String column that PropertyValueFactory binds to the TransferItem property of that
     * name, e.g. "left" reads leftProperty().
     */
    private TableColumn<TransferItem, String> createColumn(String title, String property, boolean editable,
            boolean sortable, boolean resizable, double prefWidth) {
        TableColumn<TransferItem, String> col = new TableColumn<>(title);
        col.setCellValueFactory(new PropertyValueFactory<>(property));
        if (editable)
            col.setCellFactory(column -> new TransferItemCell());
        col.setPrefWidth(prefWidth);
        col.setResizable(resizable);
        col.setSortable(sortable);
        col.setEditable(editable);
        return col;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // getView returns the BorderPane built in the constructor, so the cast to Parent holds.
        Scene rootScene = new Scene((Parent) getView());
        rootScene.getStylesheets().add("/styles/base.css");
        primaryStage.setTitle(getTitle());
        primaryStage.setScene(rootScene);
        primaryStage.centerOnScreen();
        primaryStage.show();
        // In standalone mode, closing the view through Cancel or Close exits the JavaFX platform.
        setCloseListener(CEL -> Platform.exit());
        setData(pt1, pt2);
    }

    /**
     * @deprecated Do NOT use
     */
    @Deprecated
    @Override
    public void setData(Patient p1) {}

    @Override
    public void setData(Patient p1, Patient p2) {
        pt1 = p1;
        pt2 = p2;
        // Find changes
        List<TransferItem> conflicts = getFieldItems(p1.getDetails(), p2.getDetails());
        conflicts.addAll(getFieldItems(p1.getMedicalHistory(), p2.getMedicalHistory()));
        miscField = new TransferItem("miscellaneous", pt1.getMiscellaneous(), pt2.getMiscellaneous());
        TransferItem medScheme = new TransferItem("medicalScheme", pt1.getMedicalScheme(), pt2.getMedicalScheme());
        mugshot = new TransferItem("mugshot", pt1.getMugshot(), pt2.getMugshot());
        if (!miscField.isSkipAction())
            conflicts.add(miscField);
        if (!medScheme.isSkipAction()) {
            // The medical scheme and mugshot are written to PatientDetail in merge, so they get
            // that class; the miscellaneous row needs none because merge saves it separately.
            medScheme.setDaoClass(PatientDetail.class);
            conflicts.add(medScheme);
        }
        if (!mugshot.isSkipAction()) {
            mugshot.setDaoClass(PatientDetail.class);
            conflicts.add(mugshot);
        }
        fieldTable.setItems(FXCollections.observableList(conflicts));
        // Select the action cell of the first item
        TableColumn<TransferItem, ?> actionCol = fieldTable.getColumns().get(2);
        fieldTable.getSelectionModel().select(0, actionCol);
        // check for same patient !!
        if (!isSamePatientCheck()) {
            showNotSamePatientMessage();
        } else {
            message.getStyleClass().add("boldblue");
            message.setText("Please select an action for \"?\" items, and review all preselected actions. Values can also be edited.");
        }
    }

    private List<TransferItem> getFieldItems(CayenneInterface dao1, CayenneInterface dao2) {
        // The runtime class of dao1 is stored on every item, and merge later uses it to decide
        // whether the value goes to the details or to the medical history.
        Class<? extends CayenneInterface> daoClass = dao1.getClass();
        // Each String[] is read by TransferItem as field name, left value, right value; patientNo
        // rows are dropped so the record number is never offered for transfer.
        return CayenneUtils.merge(dao1, dao2, false).stream()
                .filter(s -> !s[0].equals("patientNo"))
                .map(data -> new TransferItem(data))
                .peek(item -> item.setDaoClass(daoClass))
                .collect(Collectors.toList());
    }

    /**
     * Equal 13-character IDs return true, and two 13-character IDs that differ are rejected at
     * once. Otherwise, e.g. when one ID is shorter, the dates of birth must match, one set of
     * initials must contain the other (such as JA and J), and then either the surnames or the
     * cellphone numbers must be equal.
     */
    private boolean isSamePatientCheck() {
        String pt1ID = pt1.getIdNo();
        String pt2ID = pt2.getIdNo();
        if (pt1ID.equals(pt2ID) && pt1ID.length() == 13)
            return true;
        if (pt1ID.length() == 13 && pt2ID.length() == 13)
            return false; // both are full-IDs but don't match !!
        // Now for initials-based checks
        if (pt1.getDateOfBirth().equals(pt2.getDateOfBirth())) {
            String in1 = pt1.getInitials(), in2 = pt2.getInitials();
            if (in1.contains(in2) || in2.contains(in1)) { // same initials
                if (pt1.getSurname().equals(pt2.getSurname()))
                    return true;
                if (pt1.getTelCell().equals(pt2.getTelCell()))
                    return true;
            }
        }
        return false; // No match found
    }

    private void showNotSamePatientMessage() {
        // The info button pops up a tooltip that explains the rule isSamePatientCheck applies,
        // placed above the button and hidden automatically.
        Button infoBut = new Button(null, IconManager.getIconFor(IconManager.IconType.INFO));
        infoBut.setOnAction(AE -> {
            Tooltip tp = new Tooltip("For two patient files to be duplicates they must\n"
                    + "either match ID numbers OR match initials and\n"
                    + "date of birth together with either surname or\n"
                    + "cellphone number.");
            Bounds b = infoBut.localToScreen(infoBut.getBoundsInLocal());
            tp.show(infoBut, b.getMinX() + 2, b.getMinY() - 98);
            tp.setAutoHide(true);
        });
        message.setText("  Patient's are most likely not duplicates !?");
        message.getStyleClass().add("boldcrimson");
        message.setGraphic(infoBut);
        // With Merge disabled, Cancel is the only way out.
        merge.setDisable(true);
    }

    /**
     * Resets every row's style first, so rows fixed since the last attempt lose their highlight.
     * It then marks each row whose action is still null with check-cell, scrolls to the first one,
     * and returns true if any was found.
     */
    private boolean hasBlankTransferActions() {
        TransferItem firstInvalid = null;
        for (TransferItem item : fieldTable.getItems()) {
            item.rowStyleProperty().set(null);
            if (item.isActionBlank()) {
                item.rowStyleProperty().set("check-cell");
                if (firstInvalid == null)
                    firstInvalid = item;
            }
        }
        if (firstInvalid != null) {
            fieldTable.scrollTo(firstInvalid);
            return true;
        }
        return false;
    }

    /**
     * Resolves any unmatched field items by transferring any new or corrected
     * info to pt1, and moves pt2 content to pt1.
     */
    private void merge() {
        if (hasBlankTransferActions())
            return; // stop merging if an action field is blank
        // A cell still being edited has not yet written its text to the item's property, so
        // merging now would lose it; the user is sent back to confirm or cancel.
        if (fieldTable.getEditingCell() != null) {
            TablePosition<TransferItem, ?> cell = fieldTable.getEditingCell();
            DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                    "Please confirm / cancel " + cell.getTableColumn().getText() + " edit.", getTitle());
            fieldTable.scrollTo(cell.getRow());
            fieldTable.requestFocus();
            return;
        }
        Action prompt = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                "Merge patient files, are you sure ?", "Patient Merge",
                DialogWrapper.YES_NO);
        if (prompt != DialogAction.YES)
            return;
        message.setText("Merging Patient Files ....");
        // Clears whichever colour an earlier message left before adding blue.
        message.getStyleClass().removeAll("boldblue", "boldcrimson");
        message.getStyleClass().add("boldblue");
        // selectPatient may swap pt1 and pt2, so ptDetail and ptHist belong to the record being
        // kept, which may be the right-hand one in the table.
        PatientDetail ptDetail = selectPatient();
        PatientHistory ptHist = pt1.getMedicalHistory();
        int ptChanges = 0, ptHistChanges = 0; // count the number of changes written to pt1
        try {
            // The mugshot and miscellaneous rows are set to SKIP once handled, so the loop below
            // does not write them a second time through writeProperty.
            if (!mugshot.isSkipAction()) {
                ptDetail.setMugshot((PatientImage) mugshot.getValue());
                mugshot.actionProperty().set(TransferAction.SKIP);
                ptChanges++;
            }
            if (!miscField.isSkipAction()) {
                PatientMiscellaneous ptMisc = pt1.getMiscellaneous();
                // Copies the chosen record's data onto the kept patient's own miscellaneous record
                // and saves it at once, apart from the detail and history saves.
                ptMisc.setData(((PatientMiscellaneous) miscField.getValue()).getData());
                miscField.actionProperty().set(TransferAction.SKIP);
                ptMisc.save();
            }
            for (TransferItem item : fieldTable.getItems()) {
                if (item.isSkipAction())
                    continue;
                // Any class other than PatientDetail is taken as medical history, so the medical
                // scheme row depends on setDaoClass(PatientDetail.class) from setData.
                CayenneInterface dao = item.getDaoClass() == PatientDetail.class ? ptDetail : ptHist;
                // write property value back to pt1
                dao.writeProperty(item.getFieldName(), item.getValue());
                // These counts decide which of the two records gets saved; a record with zero
                // changes is not saved.
                if (dao == ptDetail)
                    ptChanges++;
                else
                    ptHistChanges++;
            }
            // Now commit Patient1 changes
            if (ptHistChanges > 0) {
                // FAILED disables Merge in this view, while DUPLICATE_ERROR and HAS_CHANGED leave
                // it enabled so the user can retry; throwing skips the detail save and moveTo
                // below.
                switch (ptHist.save()) {
                    case FAILED:
                        merge.setDisable(true);
                        throw new Exception("An Error occurred while saving the Patient's medical history.");
                    case DUPLICATE_ERROR:
                    case HAS_CHANGED:
                        throw new Exception("A temporary clash has occurred while saving, please try again.");
                }
            }
            if (ptChanges > 0) {
                // Only changed details are saved, and only then does the kept file get status M.
                ptDetail.setFstatus("M"); // set file-status to merged !
                ptDetail.save();
            }
            // Reached only when nothing above threw, after the kept record's own saves.
            pt2.moveTo(pt1);
            notifyUpdateListener(pt1, NotifyType.UPDATE);
            message.setText("Patient files merged successfully.");
            // Focus returns to the view half a second later.
            DelayedFx.runLater(500L, () -> getView().requestFocus());
            cancel.setText("Close");
            merge.setDisable(true);
        } catch (Exception EX) {
            message.getStyleClass().remove("boldblue");
            message.getStyleClass().add("boldcrimson");
            message.setText(EX.getMessage());
            message.setWrapText(true);
        }
    }

    /**
     * Swaps pt1 and pt2 so the kept record is the one with more appointments. On a tie, it prefers
     * the record whose medical history is not new; if both or neither are new, it prefers more
     * allergies, and a full tie keeps the original order. E.g. appointments 3 and 5 mean a swap,
     * so the right-hand patient is kept.
     */
    private PatientDetail selectPatient() {
        Patient tmp = pt1;
        int s1 = pt1.getAppointments(false).size();
        int s2 = pt2.getAppointments(false).size();
        if (s1 == s2) { // check medical history status
            boolean h1 = pt1.getMedicalHistory().isNew();
            boolean h2 = pt2.getMedicalHistory().isNew();
            if (h1 ^ h2) { // only one is new
                if (h1) {
                    pt1 = pt2;
                    pt2 = tmp;
                }
            } else { // both or none - check for allergies
                s1 = pt1.getAllergies().size();
                s2 = pt2.getAllergies().size();
                if (s1 < s2) {
                    pt1 = pt2;
                    pt2 = tmp;
                }
            }
        } else if (s1 < s2) {
            pt1 = pt2;
            pt2 = tmp;
        }
        // Discard any unsaved changes on pt2
        pt2.rollbackChanges();
        return pt1.getDetails();
    }

    @Override
    public String getTitle() {
        return "Patient Merge";
    }

    @Override
    public Node getView() {
        return bp;
    }

    public void setCloseListener(CloseListener CEL) {
        this.closeListener = CEL;
    }

    /**
     * The listener is told first, then the view is disposed; any exception from dispose is
     * swallowed so closing always completes.
     */
    protected void notifyCloseEditorListener() {
        if (closeListener != null)
            closeListener.closeView(this);
        try {
            dispose();
        } catch (Exception e) {}
    }

    private void notifyUpdateListener(Object newData, NotifyType type) {
        // Does nothing when no listener is set or the data is null.
        if (updateListener != null && newData != null)
            updateListener.updated(newData, type);
    }

    public void setUpdateListener(EditorUpdateListener<Object> ESL) {
        this.updateListener = ESL;
    }

    @Override
    public void dispose() throws Exception {
        // Because pt1 and pt2 are static, clearing them here also clears them for any other
        // PatientMerge in the same JVM.
        fieldTable.getSelectionModel().clearSelection();
        fieldTable.getItems().clear();
        pt1 = null;
        pt2 = null;
        updateListener = null;
        closeListener = null;
        mugshot = null;
    }

    /**
     * Text editing cell for both value columns, with a shared pass-through converter; it also
     * draws the mugshot thumbnail and picks an action when a value is edited.
     */
    private static class TransferItemCell extends TextFieldTableCell<TransferItem, String> {
        private static StringConverter<String> converter = new DefaultStringConverter();

        public TransferItemCell() {
            super(converter);
            setContentDisplay(ContentDisplay.CENTER);
            setMinHeight(33);
        }

        @Override
        public void updateItem(String data, boolean empty) {
            super.updateItem(data, empty);
            TransferItem item = getTableRow().getItem();
            // A cell without a row item is treated like a mugshot cell and made read-only; mugshot
            // text comes from the image records and cannot be edited as a string.
            boolean isMugshot = item == null || item.getFieldName().equals("mugshot");
            setEditable(!isMugshot);
            if (isMugshot && item != null && !data.isEmpty()) {
                try {
                    // The cell text is one image record's toString, so comparing it with the left
                    // text tells which record to draw; equal texts pick the left one.
                    CayenneInterface ci = item.leftProperty().get().equals(data) ? item.leftDAO : item.rightDAO;
                    // Loaded at 100 by 100 with aspect ratio kept and smooth scaling; a null text
                    // fill hides the text behind the centred image.
                    Image mugshot = new Image(((PatientImage) ci).getImageStream(), 100, 100, true, true);
                    setGraphic(new ImageView(mugshot));
                    setTextFill(null);
                } catch (Exception EX) {
                    EX.printStackTrace();
                }
            } else
                setTextFill(Color.BLACK);
        }

        @Override
        public void commitEdit(String text) {
            // The column's default commit handler stores the text in the edited column's property,
            // so an edit in the left column matches left and selects USE_LEFT, while an edit in
            // the right column selects USE_RIGHT unless it equals the left text.
            super.commitEdit(text);
            TransferItem item = getTableRow().getItem();
            if (item.isActionBlank() || item.isSkipAction()) {
                TransferAction action;
                if (item.leftProperty().get().equals(text))
                    action = TransferAction.USE_LEFT;
                else
                    action = TransferAction.USE_RIGHT;
                item.actionProperty().set(action);
            }
        }
    }

    /**
     * One table row: a field name, left and right values as text, the chosen action and a row
     * style; rows built from records also keep both records.
     */
    public class TransferItem implements TableRowStyleInterface {

        private String field;
        private StringProperty left = new SimpleStringProperty(), right = new SimpleStringProperty();
        private ObjectProperty<TransferAction> action = new SimpleObjectProperty<>();
        private final StringProperty style = new SimpleStringProperty();
        /**
         * Set after construction, by getFieldItems from the source record or by setData for scheme
         * and mugshot; merge routes each write by it.
         */
        private Class<? extends CayenneInterface> daoClass;
        private CayenneInterface leftDAO, rightDAO;

        /**
         * Preselects an action: equal values give SKIP, an empty left gives USE_RIGHT (e.g. "" and
         * "0821234567"), an empty right gives USE_LEFT, and two different non-empty values leave
         * it null, shown as ?.
         */
        public TransferItem(String[] data) {
            field = data[0];
            left.set(data[1]);
            right.set(data[2]);
            if (data[1].equals(data[2]))
                action.set(TransferAction.SKIP);
            else if (data[1].isEmpty())
                action.set(TransferAction.USE_RIGHT);
            else if (data[2].isEmpty())
                action.set(TransferAction.USE_LEFT);
        }

        public TransferItem(String fieldName, CayenneInterface dao1, CayenneInterface dao2) {
            // A null record becomes empty text, so a missing record on one side preselects the
            // other, and two missing records give SKIP.
            this(new String[] { fieldName, Objects.toString(dao1, ""), Objects.toString(dao2, "") });
            leftDAO = dao1;
            rightDAO = dao2;
        }

        public Class<? extends CayenneInterface> getDaoClass() {
            return daoClass;
        }

        public void setDaoClass(Class<? extends CayenneInterface> clazz) {
            daoClass = clazz;
        }

        public boolean isActionBlank() {
            if (action.get() == null)
                return true;
            return false;
        }

        public ObjectProperty<TransferAction> actionProperty() {
            return action;
        }

        public boolean isSkipAction() {
            if (action.get() == TransferAction.SKIP)
                return true;
            return false;
        }

        public StringProperty rightProperty() {
            return right;
        }

        public StringProperty leftProperty() {
            return left;
        }

        public String getFieldName() {
            return field;
        }

        /**
         * Text rows return the chosen string, while record rows return the chosen record itself; a
         * null action throws before any case is chosen, which hasBlankTransferActions prevents in
         * merge.
         */
        public Object getValue() {
            if (leftDAO == null && rightDAO == null) // normal strings
                switch (action.get()) {
                    case USE_LEFT:
                        return left.get();
                    case USE_RIGHT:
                        return right.get();
                    case MERGE_LR:
                        // Joins the two values with one space, e.g. "A" and "B" give "A B";
                        // MERGE_RL gives "B A".
                        return left.get() + " " + right.get();
                    case MERGE_RL:
                        return right.get() + " " + left.get();
                    default:
                        throw new IllegalStateException();
                }
            else
                switch (action.get()) {
                case USE_LEFT:
                    return leftDAO;
                case USE_RIGHT:
                    return rightDAO;
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public StringProperty rowStyleProperty() {
            return style;
        }
    }

    private static class TransferActionCell extends ChoiceBoxTableCell<PatientMerge.TransferItem, PatientMerge.TransferAction> {
        /**
         * EnumSet.range follows declaration order, so it holds USE_LEFT through MERGE_RL and
         * leaves out SKIP, which can be preset but not picked.
         */
        private static EnumSet<TransferAction> values = EnumSet.range(TransferAction.USE_LEFT, TransferAction.MERGE_RL);

        public TransferActionCell() {
            getStyleClass().addAll("cell-bold-center-alignment");
            getItems().addAll(values);
        }

        @Override
        public void updateItem(TransferAction action, boolean empty) {
            // Cells are reused across rows, so the mandatory style is removed before each update
            // and added back only for a non-empty row still lacking an action, which shows ? with
            // a hand cursor.
            getStyleClass().remove("mandatory-cell");
            super.updateItem(action, empty);
            setCursor(Cursor.DEFAULT);
            if (!empty && action == null) {
                getStyleClass().add("mandatory-cell");
                setCursor(Cursor.HAND);
                setText("?");
            }
        }

        @Override
        public void startEdit() {
            // DAO items only allow USE_LEFT or USE_RIGHT, so the merge actions are not offered.
            TransferItem item = getTableRow().getItem();
            boolean daoItem = item != null && (item.leftDAO != null || item.rightDAO != null);
            getItems().setAll(daoItem ? EnumSet.of(TransferAction.USE_LEFT, TransferAction.USE_RIGHT) : values);
            super.startEdit();
            // The choice box graphic exists only after super.startEdit, and its popup is opened 60
            // ms later so a single click shows the list.
            DelayedFx.runLater(60, () -> ((ChoiceBox<?>) getGraphic()).show());
        }
    }

    private enum TransferAction {
        /**
         * The descriptions are what the action cells and choice list show; SKIP shows as blank, so
         * matching rows have an empty action cell.
         */
        USE_LEFT("< Use LEFT"), USE_RIGHT("Use RIGHT >"), MERGE_LR("Merge <L+R>"), MERGE_RL("Merge <R+L>"), SKIP("");

        private final String description;

        TransferAction(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}

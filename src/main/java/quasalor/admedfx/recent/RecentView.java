/*
 * Keeps a newest-first list of recently closed appointments in a table and shows a patient-detail
 * popup on right-click. hasClosed is the entry point. It adds a closed appointment that has a
 * client id and a date to the front of a deque, unless the same appointment number and date is
 * already stored, then trims the deque and gives the table a fresh copy. initialize runs after
 * FXML injection; it binds the two columns to the appointmentDate and patientInfo properties and
 * installs the context-menu handler. That handler reads the table's current selection, not the
 * clicked row.
 */
package quasalor.admedfx.recent;

import java.util.ArrayDeque;
import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Popup;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.ClosedListener;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.viewers.SelectionViewAbstract;

/**
 * The Void data type means setData carries no input; the table's content arrives only through
 * hasClosed.
 */
public class RecentView extends SelectionViewAbstract<Void, Appointment> implements ClosedListener<Appointment>{

    @FXML
    private Node rootNode;

    @FXML
    private TableView<Appointment> recentTableView;

    @FXML
    private TableColumn<Appointment, Patient> patientCol;
    @FXML
    private TableColumn<Appointment, String> aptDateCol;

    /**
     * One instance is created in initialize and kept for the table's lifetime, so the WebView and
     * popup built on the first right-click are reused by every later one.
     */
    private class ActivityInfo implements EventHandler<ContextMenuEvent>{

        private Popup popup;
        private WebView actInfo;

        @Override
        public void handle(ContextMenuEvent contextEvent) {
            Appointment selected = recentTableView.getSelectionModel().getSelectedItem();
            // With no selection, or an appointment without a patient, the popup is left untouched.
            if(selected == null){
                return;
            }
            Patient pt = selected.getPatientInfo();
            if(pt == null){
                return;
            }
            // The WebView is built lazily on first use. A click anywhere in the page hides the
            // popup, and that is the only close action set here.
            if(actInfo == null){
                actInfo = new WebView();
                actInfo.setPrefSize(400, 300);
                actInfo.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        popup.hide();
                    }
                });
                popup = new DragableTitledPanePopup("Patient Information", actInfo);
            }
            // Text fields pass through escapeHtml. Optional fields are checked for null first
            // because escapeHtml would print the word null, and a missing file number shows as
            // None. Date of birth uses the application-wide date format and is followed by the age
            // in brackets.
            String htmlTxt =  new StringBuilder("<body bgcolor='GAINSBORO'><H4>")
                    .append(escapeHtml(pt.getTitle())).append(" &#160;").append(escapeHtml(pt.getInitials()))
                    .append(" &#160;").append(escapeHtml(pt.getSurname()))
                    .append("</H4><hr><blockquote>Gender:")
                    .append(" &#160;<b>").append(escapeHtml(pt.getGender())).append("</b>")
                    .append("<br>Language:").append(" &#160;<b>")
                    .append(pt.getLanguage()!=null?escapeHtml(pt.getLanguage()):"").append("</b>")
                    .append("<br>Home Telephone:").append(" &#160;<b>").append(escapeHtml(pt.getTelHome())).append("</b>")
                    .append("<br>Work Telephone:").append(" &#160;<b>").append(escapeHtml(pt.getTelWork())).append("</b>")
                    .append("<br>Cellphone:").append(" &#160;<b>").append(escapeHtml(pt.getTelCell())).append("</b>")
                    .append("<br>Date of Birth:").append(" &#160;<b>")
                    .append(Settings.getDateFormat().format(pt.getDateOfBirth())).append(" </b>&#160; (")
                    .append(pt.getAge()).append(")")
                    .append("<br>Principal Member:").append(" &#160;<b>")
                    .append(pt.getMainMember()!=null?escapeHtml(pt.getMainMember()):"").append("</b>")
                    .append("<br>Medical Insurance:").append(" &#160;<b>")
                    .append(pt.getMedicalScheme()!=null?escapeHtml(pt.getMedicalScheme().getSchemeName()):"").append("</b>")
                    .append("<br>Medical Number:").append(" &#160;<b>")
                    .append(pt.getMedNo()!=null?escapeHtml(pt.getMedNo()):"").append("</b></blockquote><hr><H4>")
                    .append("Patient's File No:").append(" &#160;")
                    .append(pt.getFileNo()==null?"None":escapeHtml(pt.getFileNo())).toString();
            actInfo.getEngine().loadContent(htmlTxt);
            // The same popup is shown again over the table's window on each request, with the
            // newly loaded content.
            popup.show(recentTableView.getScene().getWindow());
        }
    }

    /**
     * Newest first: the front holds the most recently closed appointment, and hasClosed trims from
     * the back.
     */
    private final ArrayDeque<Appointment> recentAppointments = new ArrayDeque<Appointment>();

    /**
     * Escapes the five HTML-special characters, e.g. "Smith & <Co>" becomes "Smith &amp;
     * &lt;Co&gt;".
     */
    private static String escapeHtml(Object value) {
        // String.valueOf turns null into the text null instead of throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @FXML
    private void initialize() {

        recentTableView.setOnContextMenuRequested(new ActivityInfo());
        // The raw PropertyValueFactory looks up appointmentDate and patientInfo by name on
        // Appointment, so a renamed getter leaves cells empty instead of failing to compile.
        aptDateCol.setCellValueFactory(new PropertyValueFactory("appointmentDate"));
        patientCol.setCellValueFactory(new PropertyValueFactory("patientInfo"));

        // Rows without a patient sort first, and two nulls compare equal; otherwise rows order by
        // surname, then initials, e.g. Smith A before Smith B.
        patientCol.setComparator((pt1, pt2) -> {
            if (pt1 == null){
                return pt2 != null?-1:0;
            }else if(pt2 == null){
                return 1;
            }
            int retVal = pt1.getSurname().compareTo(pt2.getSurname());
            if(retVal == 0){
                retVal = pt1.getInitials().compareTo(pt2.getInitials());
            }
            return retVal;
        });
    }

    /**
     * An appointment with an empty client id or no date ends the call with no trim and no refresh.
     * A null argument skips only the insert and still trims and refreshes.
     */
    @Override
    public void hasClosed(Appointment recentApt) {
        if(recentApt != null){
            if(recentApt.getClient_id().isEmpty()){
                return;
            }
            if(recentApt.getAppointmentDate() == null){
                return;
            }
            // One pass drops stored entries whose client id is now empty and also looks for a
            // duplicate. A match on number and date clears recentApt, so nothing is added and the
            // existing entry keeps its position.
            Iterator<Appointment> it = recentAppointments.iterator();
            while(it.hasNext()){
                Appointment prevApt = null;
                try {
                    prevApt = it.next();
                    if(prevApt.getClient_id().isEmpty()){
                        it.remove();
                        continue;
                    }

                    if(recentApt != null){
                        if(prevApt.getAppointmentNo().equals(recentApt.getAppointmentNo()) && prevApt.getAppointmentDate().equals(recentApt.getAppointmentDate())){
                            recentApt = null;
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
            if(recentApt != null){
                recentAppointments.addFirst(recentApt);
            }
        }
        // Checked after each single insert, so the deque settles at 27 entries: with 27 stored,
        // adding one gives 28, and removeLast leaves 27.
        if(recentAppointments.size() == 28){
            recentAppointments.removeLast();
        }
        // Clearing the sort order keeps the table in deque order with the newest at the top; an
        // active column sort would reorder the new items.
        if(!recentTableView.getSortOrder().isEmpty()){
            recentTableView.getSortOrder().clear();
        }
        // A new list copy is made each time, so later deque changes reach the table only on the
        // next call.
        recentTableView.setItems(FXCollections.observableArrayList(
                recentAppointments));
    }

    @Override
    public void setData(Void data) {

    }
    @Override
    public String getTitle() {
        return "Recent Patient's";
    }
    @Override
    public Node getView() {
        return rootNode;
    }
}

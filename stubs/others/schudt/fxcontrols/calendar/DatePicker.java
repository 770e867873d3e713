/*
 * Stand-in for the DatePicker of Christian Schudt's JavaFX calendar (the customised copy this
 * project had), written from its callers in this project: a text field showing the selected date
 * in the date format, and a button opening a CalendarView in a popup. Its value is the calendar
 * view's selected date (a java.util.Date, null allowed). Typed text is taken on Enter or when the
 * field loses focus: empty text clears the date, text that does not parse leaves the date as it
 * was and makes isInvalid() true (the field gets the style class "invalid").
 */
package others.schudt.fxcontrols.calendar;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

public class DatePicker extends HBox {

    private final CalendarView calendarView = new CalendarView(Locale.getDefault(), Calendar.getInstance(), false);
    private final TextField textField = new TextField();
    private final Button button = new Button("...");
    private final Popup popup = new Popup();
    private final StackPane popupBox = new StackPane(calendarView);
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public DatePicker() {
        getStyleClass().add("date-picker");
        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setPrefColumnCount(10);
        button.getStyleClass().add("date-picker-button");
        button.setFocusTraversable(false);
        getChildren().addAll(textField, button);

        // A fallback look for the popup; style sheets may override it (style class below).
        popupBox.getStyleClass().add("date-picker-popup");
        popupBox.setPadding(new Insets(4));
        popupBox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        popupBox.setBorder(new Border(new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
        popup.getContent().add(popupBox);
        popup.setAutoHide(true);
        popup.setAutoFix(true);
        // Closing without a pick puts the calendar back on the selected date.
        popup.setOnHidden(e -> {
            if (getSelectedDate() != null) calendarView.calendarDate.set(getSelectedDate());
        });
        calendarView.onDayPicked = () -> {
            popup.hide();
            textField.requestFocus();
        };

        selectedDateProperty().addListener((ov, oldDate, newDate) -> showDate());
        selectedDateProperty().addListener((ov, oldDate, newDate) -> todaySelected = isToday(newDate));
        textField.setOnAction(e -> commitText());
        textField.focusedProperty().addListener((ov, was, is) -> {
            if (!is) commitText();
        });
        textField.textProperty().addListener((ov, oldText, newText) -> {
            textField.getStyleClass().remove("invalid");
            if (isInvalid()) textField.getStyleClass().add("invalid");
        });
        button.setOnAction(e -> {
            if (popup.isShowing()) popup.hide();
            else showPopup();
        });
        showDate();
    }

    private void showPopup() {
        if (getScene() == null) return;
        Bounds b = localToScreen(getBoundsInLocal());
        if (b == null) return;
        Date shown = getSelectedDate() != null ? getSelectedDate() : new Date();
        calendarView.calendarDate.set(shown);
        calendarView.showDefaultView();
        popupBox.getStylesheets().setAll(sheetsReaching(this));
        popup.show(this, b.getMinX(), b.getMaxY());
    }

    /** The style sheets that reach the given node: its scene's, then its own and its ancestors'
     *  from the root down, as a popup (a window of its own) does not get them. */
    static List<String> sheetsReaching(Node node) {
        List<String> sheets = new ArrayList<>();
        for (Node n = node; n != null; n = n.getParent())
            if (n instanceof Parent) sheets.addAll(0, ((Parent) n).getStylesheets());
        if (node.getScene() != null) sheets.addAll(0, node.getScene().getStylesheets());
        return sheets;
    }

    private void showDate() {
        Date date = getSelectedDate();
        textField.setText(date == null ? "" : dateFormat.format(date));
    }

    private void commitText() {
        String text = textField.getText() == null ? "" : textField.getText().trim();
        if (text.isEmpty()) {
            setSelectedDate(null);
            return;
        }
        Date date = parse(text);
        if (date == null) return;   // stays invalid
        Date old = getSelectedDate();
        if (old == null || !dateFormat.format(old).equals(dateFormat.format(date)))
            setSelectedDate(date);
        else
            showDate();
    }

    /** The text as a date in the date format, else in the locale's short or medium date format or
     *  as yyyy-MM-dd; null if none of them takes all of it. */
    private Date parse(String text) {
        DateFormat[] formats = {dateFormat, DateFormat.getDateInstance(DateFormat.SHORT),
                DateFormat.getDateInstance(DateFormat.MEDIUM), new SimpleDateFormat("yyyy-MM-dd")};
        for (DateFormat format : formats) {
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) return date;
        }
        return null;
    }

    public ObjectProperty<Date> selectedDateProperty() {
        return calendarView.selectedDateProperty();
    }

    public Date getSelectedDate() {
        return calendarView.getSelectedDate();
    }

    public void setSelectedDate(Date date) {
        calendarView.setSelectedDate(date);
        showDate();   // also when the date is unchanged but the text was not
    }

    public void setDateFormat(DateFormat format) {
        dateFormat = format;
        showDate();
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateAlignment(Pos pos) {
        textField.setAlignment(pos);
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    /** True if the selected date was today when it was selected (so a planner left on today can follow the day past midnight). */
    public boolean isTodaySelected() {
        return todaySelected && getSelectedDate() != null;
    }

    private boolean todaySelected;

    private static boolean isToday(Date date) {
        if (date == null) return false;
        Calendar sel = Calendar.getInstance();
        sel.setTime(date);
        Calendar now = Calendar.getInstance();
        return sel.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && sel.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** True if the field holds text that is not a date. */
    public boolean isInvalid() {
        String text = textField.getText() == null ? "" : textField.getText().trim();
        return !text.isEmpty() && parse(text) == null;
    }
}

/*
 * Builds a tabbed options pane where the user picks a day-planner time window and what to print,
 * then exposes those choices through getters. A range slider holds hours up to 24 and is bound
 * both ways to two text fields through the inner converter, which turns decimal hours into "HH:MM"
 * and back. Its starting window comes from the stored day planner settings. A toggle group of
 * three radio buttons carries a Codes2Print value as user data. The getters read the same slider
 * and toggle group, so they reflect what getView set up and what the user changed afterwards.
 */
package quasalor.admedfx.organizer;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import quasalor.admedfx.tables.MiscellaneousField;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.NumberField;

import org.controlsfx.control.RangeSlider;

/** A popup MVC for get print setting for <b>day planner</b> and <b>contact list</b> */
class PrintPromptView {

    /**
     * Shared by getView and the start and end getters; its values are hours, with a maximum of 24
     * set in getView.
     */
    private final RangeSlider slider = new RangeSlider();
    private final ToggleGroup codeGroup = new ToggleGroup();

    /** Return what information is to be print on the day planner */
    public Codes2Print getCodeDisplay() { return (Codes2Print)codeGroup.getSelectedToggle().getUserData(); }

    /** Get start time for day planner. Returns minutes in hours */
    public double getStartTime() { return slider.getLowValue() * 60.0; }

    /** Get end time for day planner. Returns minutes in hours */
     public double getEndTime() { return slider.getHighValue() * 60.0;  }

    /** Create the options place in the print dialog */
    public Node getView() {
        // Keyboard steps move by a quarter hour, while snapping aligns the thumbs to the tick
        // marks laid out with a one-hour major unit.
        slider.setBlockIncrement(0.25); slider.setShowTickLabels(true); slider.setShowTickMarks(true);
        slider.setSnapToTicks(true); slider.setMajorTickUnit(1.0); slider.setMax(24.0);

        final StringConverter<Number> numConverter = new FieldSliderConverter();

        final NumberField startField = new NumberField();
            // Typing a time updates the low thumb through fromString, and dragging the thumb
            // rewrites the field through toString.
            startField.textProperty().bindBidirectional(slider.lowValueProperty(), numConverter);
            startField.setFormatPattern("00:00");
            startField.setMaxWidth(50);
        final NumberField endField = new NumberField();
            endField.textProperty().bindBidirectional(slider.highValueProperty(), numConverter);
            endField.setFormatPattern("00:00");
            endField.setMaxWidth(50);

            // Seeds the window from the stored day planner end and start settings; the bindings
            // then fill both text fields.
            slider.setHighValue(Settings.getValue(Settings.IntValue.DAY_PLANNER_END));
            slider.setLowValue(Settings.getValue(Settings.IntValue.DAY_PLANNER_START));
        // build layout
        final Region spacer = new Region(); spacer.setPrefSize(80,1);
        final HBox labelBox = new HBox(10);
            labelBox.setAlignment(Pos.CENTER);
            labelBox.getChildren().addAll(new Label("Start Time"),  startField,  spacer,  endField, new Label("End Time"));
        final RadioButton contactRadio = new RadioButton("Contact List, ");
            contactRadio.getStyleClass().add("square-radio");
            contactRadio.setUserData(Codes2Print.NO_CODES);
        final RadioButton accountRadio = new RadioButton("Account Codes, ");
            accountRadio.getStyleClass().add("square-radio");
            accountRadio.setUserData(Codes2Print.ACCOUNT_CODES);
        final RadioButton procedureRadio = new RadioButton("Procedure Codes");
            procedureRadio.getStyleClass().add("square-radio");
            procedureRadio.setUserData(Codes2Print.PROCEDURE_CODES);
        codeGroup.getToggles().addAll(contactRadio, accountRadio, procedureRadio);
        // The contact list is preselected, so a toggle is selected and getCodeDisplay returns
        // NO_CODES until the user picks another option.
        codeGroup.selectToggle(contactRadio);
        final HBox codeBox = new HBox(6);
            codeBox.getChildren().addAll(new Label("Print:"), contactRadio, accountRadio, procedureRadio);
            codeBox.setAlignment(Pos.BASELINE_CENTER);
        // put start & end fields and slider in tab pane
        final VBox box = new VBox(9, labelBox,  slider, codeBox);
            box.setPadding(new Insets(20,0,10,0));
            box.setPrefWidth(450);
        final TabPane tp = new TabPane(new Tab("Print Options", box));
            tp.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            tp.getStylesheets().add("/styles/base.css");
        final Tab miscTab = new Tab("Misc. Fields",  new BorderPane(new Label("Coming Soon ....")));
        tp.getTabs().add(miscTab);
        return tp;
    }

    /**
     * Builds a table of miscellaneous fields in which the field name is read-only while the print
     * flag and the print name can be edited.
     */
    private Node buildTable() {
        final TableColumn<MiscellaneousField, String> nameCol = new TableColumn<>("Field Item");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("fieldName"));
        nameCol.setEditable(false);
        nameCol.setPrefWidth(325);

        final TableColumn<MiscellaneousField, Boolean> printCol = new TableColumn<>("Print");
        printCol.setCellValueFactory(new PropertyValueFactory<>(MiscellaneousField.PRINT_PROPERTY));
        printCol.setCellFactory(CheckBoxTableCell.forTableColumn(printCol));
        printCol.getStyleClass().add("cell-center-alignment");
        printCol.setMinWidth(50); printCol.setMaxWidth(50); printCol.setEditable(true);
        printCol.setPrefWidth(50);

        final TableColumn<MiscellaneousField, String> titleCol = new TableColumn<>("Print Name");
        titleCol.setCellValueFactory(new PropertyValueFactory<>(MiscellaneousField.COLUMN_NAME_PROPERTY));
        titleCol.setCellFactory(TextFieldTableCell.forTableColumn());
        titleCol.setEditable(true);

        final TableView<MiscellaneousField> tv = new TableView<>();
            tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            tv.getSelectionModel().setCellSelectionEnabled(true);
            tv.getColumns().addAll(nameCol,  printCol, titleCol);
            // A click on a cell or on its text starts editing the focused cell at once, so one
            // click opens the check box or text editor.
            tv.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
                if(event.getTarget() instanceof TableCell || event.getTarget() instanceof Text) {
                    final TablePosition<?,?> cellPos = tv.getFocusModel().getFocusedCell();
                    tv.edit(cellPos.getRow(), (TableColumn<MiscellaneousField,?>) cellPos.getTableColumn());
                }
            });
            tv.setItems(FXCollections.observableList(MiscellaneousField.getFields(false)));
            tv.setPrefHeight(125);
            tv.setEditable(true);
        return tv;
    }

    public void  dispose() { }

    /** Used to format the day planner's start and end fields */
    private class FieldSliderConverter extends StringConverter<Number> {
        /**
         * Splits at the colon; an unparsable hour falls back to 12 and missing or bad minutes to
         * 0, so "08:30" gives 8.5 and "abc" gives 12.0.
         */
        @Override
        public Number fromString(String timeStr) {    // takes (strings) HH:MM into double
            final String [] timeParts = timeStr.split(":") ;
            double hr;
            try {
                hr = Double.parseDouble(timeParts[0]);
            }
            catch(Exception e) {hr = 12.0;};
            double min;
            try {
                min = timeParts.length < 2 ? 0.0 : Double.parseDouble(timeParts[1]);
            }
            catch(Exception e) {min = 0.0; };
            return hr + (min/60);
        }

        /**
         * Truncates the fraction to whole minutes and zero-pads both parts, so 8.5 gives "08:30",
         * 13.25 gives "13:15" and 8.999 gives "08:59".
         */
        @Override
        public String toString(Number newTime) {    // formats double to HH:MM
            final double time = newTime.doubleValue();
            final int hr = (int)time;
            final int min = (int)((time - hr) * 60);
            String timeString = hr < 10 ? "0" : "";
                timeString += hr +":";
            if(min > 9)
                timeString += min;
            else
                timeString += "0" + min;
            return timeString;
        }
    }
}

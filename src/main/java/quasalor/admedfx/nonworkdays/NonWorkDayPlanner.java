/*
 * Lets a user mark non-working days for each specialist, or for public holidays, across one year
 * shown as twelve month calendars. Choosing a specialist loads that person's days for the
 * spinner's year into a map keyed by start date, and each month is redrawn with those days as red
 * annotations. For other specialists, public holidays are shown as disabled dates. Clicking a date
 * opens a popup editor on the matching entry, or on a new one for the selected specialist. The
 * editor reports its changes back into the map, and the clicked month is redrawn when the popup
 * closes.
 */
package quasalor.admedfx.nonworkdays;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.TilePane;

import quasalor.admedfx.tables.NonWorkDay;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.schudt.fxcontrols.calendar.CalendarView;
import others.schudt.fxcontrols.calendar.DateAnnotation;

/**
 * Acts as a top-level editor with nothing of its own to save: all persistence goes through the
 * popup editor, so the IEditor methods below are inert.
 */
public class NonWorkDayPlanner<P> extends AbstractEditor<Void> {
	
	@FXML private Node rootNode;
	
	@FXML private Spinner<Integer> yearSpinner;
	@FXML private ListView<Specialist> speciaList;
	@FXML private TilePane monthsPane;
	
	/**
	 * Stays null until initialize sets it, which is what makes the first spinner event return
	 * early.
	 */
	private MultipleSelectionModel<Specialist> specSelection;
	
	private final Specialist PUBLIC = new Specialist("Public Holidays");
	/**
	 * Last year, which is the lowest year the spinner offers.
	 */
	private final int startYear = -1 + Calendar.getInstance().get(Calendar.YEAR);
	
	private final DateFormat longDateDisplay = new SimpleDateFormat("EEE, dd MMM yyyy");
	private final DateFormat shortDateDisplay = new SimpleDateFormat("dd MMM");
	
	/**
	 * Holds the public holidays for the current year; it is refetched only when the previous
	 * selection was none or PUBLIC.
	 */
	private List<NonWorkDay> publicDays;
	
	/**
	 * Maps a start date to its entry, so a clicked calendar date finds its entry only when both
	 * Date values are equal to the millisecond.
	 */
	private Map<Date, NonWorkDay> specDays;
	
	/**
	 * Created on the first click and reused for every popup after that.
	 */
	private NonWorkDayEditor editor;
	
	@FXML private void initialize()
	{

		// Offers last year to next year, for example 2023 to 2025 when the current year is 2024;
		// increment(1) moves the initial value from the minimum up to the current year.
		SpinnerValueFactory.IntegerSpinnerValueFactory values = new SpinnerValueFactory.IntegerSpinnerValueFactory(startYear, startYear + 2);
		values.setWrapAround(true);
		values.increment(1);
		
		// This listener is added before the factory is set, so it fires once now; it returns early
		// because specSelection is still null until it is set below.
		yearSpinner.valueProperty().addListener(this::handleYearChanged);
		yearSpinner.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL);
		yearSpinner.setValueFactory(values);
		
		specSelection = speciaList.getSelectionModel();
		specSelection.selectedItemProperty().addListener(this::handleUserChanged);
		
		speciaList.setItems(FXCollections.observableList(VisionsMap.getAllDoctors()));
		
		// The public-holiday entry is inserted at the top only when at least one doctor exists.
		if (!speciaList.getItems().isEmpty())
			speciaList.getItems().add(0, PUBLIC);
	}
	
	/**
	 * Builds a cell for date columns: public holidays show only day and month, because they are
	 * fetched per year, while specialist days show the weekday and year as well.
	 */
	private TableCell<NonWorkDay, Calendar> dateCellFactory(TableColumn<NonWorkDay, Calendar> param)
	{
		return new TableCell<NonWorkDay, Calendar>() {
			{
				getStyleClass().add("cell-center-alignment");
			};
			
			@Override
			protected void updateItem(Calendar item, boolean empty)
			{
				if (empty)
					setText(null);
				else
				{
					if (specSelection.getSelectedItem() == PUBLIC)
						setText(shortDateDisplay.format(item.getTime()));
					else
						setText(longDateDisplay.format(item.getTime()));
					
				}
				super.updateItem(item, empty);
			}
		};
	}
	
	private void handleYearChanged(ObservableValue<? extends Integer> ob, Integer oldVal, Integer newVal)
	{
		// Nothing is drawn until a specialist is chosen; handleUserChanged then builds the
		// calendars.
		if (newVal < startYear || specSelection == null || specSelection.getSelectedItem() == null)
			return;
		
		createCalendar(newVal);
		// Passing null as the old specialist makes handleUserChanged refetch the public holidays
		// and reset the disabled dates for the new year.
		handleUserChanged(null, null, specSelection.getSelectedItem());
	}

	private void createCalendar(int year)
	{
		ObservableList<Node> monthNodes = monthsPane.getChildren();

		if (!monthNodes.isEmpty())
			monthNodes.clear();

		for (int month = 0; month < 12; month++)
		{
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, 1);
			
			CalendarView calView = new CalendarView(null, cal, false);
			calView.selectedDateProperty().addListener(this::handleDateSelection);
			calView.getStylesheets().add("/styles/assignmentcalendarstyle.css");
			calView.setShowOtherMonthDays(false);
			calView.setMultiCalendarAware();
			calView.setScaleX(.57);
			calView.setScaleY(.55);
			
			// Wrapping in a Group lets the TilePane lay out the scaled bounds instead of the
			// unscaled size.
			monthNodes.add(new Group(calView));
		}
		
		
	}
	
	@SuppressWarnings("deprecation")
	private void handleDateSelection(ObservableValue<? extends Date> ob, Date oldSelection, Date newSelection)
	{
		if (newSelection == null)
			return;
			
		if (editor == null)
		{
			editor = FxmlBase.loadController(NonWorkDayEditor.class);
			editor.setDisposeOnClose(false);
		}
		
		int month;
		
		// An existing entry is edited in place; any other date starts a new entry for the selected
		// specialist.
		if (specDays.containsKey(newSelection))
		{
			NonWorkDay nwd = specDays.get(newSelection);
			
			if (nwd == null)
				return;
			
			month = nwd.getStartTime().get(Calendar.MONTH);
			editor.setData(nwd);
		}
		else
		{
			editor.setData(newSelection, specSelection.getSelectedItem());
			// The public-holiday option in the editor stays enabled only while PUBLIC is selected.
			editor.disablePublic(specSelection.getSelectedItem() != PUBLIC);
			
			Calendar calTemp = Calendar.getInstance();
			calTemp.setTime(newSelection);
			
			month = calTemp.get(Calendar.MONTH);
		}
		
		DragableTitledPanePopup popup = new DragableTitledPanePopup(editor.getTitle(), editor.getView());
		editor.setEditorUpdateListener(this::editorUpdateListener);
		
		// The month is captured now because the popup may be hidden after the selection has
		// changed.
		popup.setOnHidden(event -> updateCalendar(month));
		
		editor.setCloseListener(closeEvent -> popup.hide());
		popup.show(getView().getScene().getWindow());
	}
	
	private void editorUpdateListener(Object data, NotifyType type)
	{
		NonWorkDay nwd = (NonWorkDay)data;
		
		// Any notification other than REMOVE adds the entry or replaces the one with the same
		// start date.
		if (type == NotifyType.REMOVE)
			specDays.remove(nwd.getStartTime().getTime());
		else
			specDays.put(nwd.getStartTime().getTime(), nwd);
	}
	
	private void handleUserChanged(ObservableValue<? extends Specialist> ob, Specialist oldSpec, Specialist newSpec)
	{
		if (newSpec == null)
			return;
		
		int year = yearSpinner.getValue();
		
		// When two entries share a start date, the first is kept instead of toMap throwing.
		specDays = newSpec.getNonWorkingDays(year, newSpec == PUBLIC).stream().collect(Collectors.toMap(nwd -> nwd.getStartTime().getTime(), nwd -> nwd, (first, second) -> first));
		
		if (oldSpec == null || oldSpec == PUBLIC)
			publicDays = PUBLIC.getNonWorkingDays(year, true);
		
		ObservableList<Node> monthNodes = monthsPane.getChildren();
		
		if (monthNodes.isEmpty())
			createCalendar(year);
		
		for (int month = 0; month < 12; month++)
		{
			final int thisMth = month;
			
			// Relies on createCalendar's layout, where every pane child is a Group whose first
			// child is a CalendarView.
			CalendarView calView = (CalendarView)((Group)monthNodes.get(thisMth)).getChildren().get(0);
			
			// For example, going from PUBLIC to a doctor clears nothing and sets that month's
			// holidays as disabled, while going from one doctor to another leaves the disabled
			// dates as they were.
			if (newSpec == PUBLIC)
			{
				calView.getDisabledDates().clear();
			}
			else if (oldSpec == null || oldSpec == PUBLIC)
			{
				calView.getDisabledDates().setAll(publicDays.stream()
															.filter(publicNwd -> publicNwd.getStartTime().get(Calendar.MONTH) == thisMth)
															.map(publicNwd -> publicNwd.getStartTime().getTime())
															.collect(Collectors.toList()));
			}
			
			updateCalendar(month);
		}
	}
	
	private void updateCalendar(int month)
	{
		CalendarView calView = (CalendarView)((Group)monthsPane.getChildren().get(month)).getChildren().get(0);
		
		CalendarView.clearMonthViewSelection();
		
		// Filters by month only, which is enough because specDays holds a single year.
		calView.getAnnotatedDates().setAll(specDays.values().stream()
							.filter(specNwd -> specNwd.getStartTime().get(Calendar.MONTH) == month)
							.map(specNwd -> new DateAnnotation(specNwd.getStartTime().getTime(), specNwd.getDescription(), "annotation-red"))
							.collect(Collectors.toList()));
	}
	
	
	/*
	 * 		---------------------
	 * 			IEditor methods
	 * 		---------------------
	 */

	@Override
	public void setData(Void none)
	{
	}

	@Override
	public boolean isDirty()
	{
		// Always clean and always SAVED, because each change is handled by the popup editor.
		return false;
	}

	@Override
	public IEditor.EditorSaveResult save()
	{
		return IEditor.EditorSaveResult.SAVED;
	}

	@Override
	public String getTitle()
	{
		return "Non Working Days";
	}

	@Override
	public Node getView()
	{
		return rootNode;
	}

	@Override
	protected void doDispose()
	{
		// specDays stays null until a specialist has been selected
		if (specDays != null)
			specDays.clear();
		speciaList.setItems(null);
		specSelection.clearSelection();
		
		// The editor was created with disposeOnClose false, so it has to be disposed here.
		if (editor != null)
			editor.dispose();
		
		editor = null;
	}
}

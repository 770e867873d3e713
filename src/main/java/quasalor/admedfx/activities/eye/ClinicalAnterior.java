/*
 * Extends the checkbox grid with per-eye pressure, hysteresis and score fields filled from an ORA
 * instrument, plus a time shared by both eyes. If ora.ini in the working directory loads any
 * entries, the read button opens a dialog around a SerialComsView; on OK, its text is split into
 * columns and written into the fields. Without that file, the button is disabled and empty time
 * fields get the current clock time on focus change. setOraField clears the flag classes so the
 * inherited checkbox bindings can enable.
 */
package quasalor.admedfx.activities.eye;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;

import quasalor.admedfx.activities.SerialComsView;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.NumberField;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;

public class ClinicalAnterior extends ClinicalAbstract
{
	@FXML private NumberField cciopL, cciopR, oragL, oragR, oraScoreL, oraScoreR, hysteresisL, hysteresisR;
	@FXML private Button readOraBut;
	@FXML TextInputControl firstField;
	@FXML NumberField timeL, timeR;
	
	/**
	 * Shared by both time fields; the focused property's bean is the TextField. An empty field
	 * gets the current time on any focus change. On focus loss, the text is reparsed to normalise
	 * it, so "9:5" becomes "09:05". Text that cannot be parsed gets the "check" class, which
	 * disables its checkbox.
	 */
	private static class HandelSetTime implements ChangeListener<Boolean>
	{
		private final DateFormat timePattern = new SimpleDateFormat("HH:mm");

		@Override
		public void changed(ObservableValue<? extends Boolean> ob, Boolean wasFocused, Boolean focused)
		{
			final ReadOnlyProperty<Boolean> property = (ReadOnlyProperty<Boolean>) ob;
			final TextField field = (TextField) property.getBean();
			if (field.getText().isEmpty())
			{
				field.setText(timePattern.format(new Date()));
				field.getStyleClass().remove("check");
			}
			else if (!focused)
			{
				try
				{
					field.getStyleClass().remove("check");
					final Date timeTest = timePattern.parse(field.getText());
					field.setText(timePattern.format(timeTest));
				}
				catch (ParseException e) { field.getStyleClass().add("check"); }
			}
		}
	}

	private final static Tooltip scoreTip = new Tooltip("ORA Waveform (\"confidence\") score. Higher is better.");
	/**
	 * Column positions in an ORA eye line; DATE and TIME index a two-column date line.
	 */
	private final static int EYE = 0, IOPcc = 1, CH = 2, IOPg = 3, SCORE = 4;
	private final static int DATE = 0, TIME = 1;
	/**
	 * This is decided once for all instances by the static block, so the time listener exists only
	 * when no ORA configuration loaded.
	 */
	private static HandelSetTime setTime;
	private static final Properties ORA_PROPS = new Properties();
	static
	{
        // A missing or unreadable file leaves the properties empty, which disables ORA reading.
        try (FileReader oraFile = new FileReader(System.getProperty("user.dir")+"/ora.ini")) { ORA_PROPS.load(oraFile); }
        catch (IOException e) { /* do nothing ORA_PROPS.isEmpty will be true */ }
        if (ORA_PROPS.isEmpty()) setTime = new HandelSetTime();
        else setTime = null;
	}
	
	@FXML protected void initialize()
	{
		// One time serves both eyes; ORA data sets only timeR, and timeL follows.
		timeL.textProperty().bindBidirectional(timeR.textProperty());
		if (setTime != null)
		{
			timeL.focusedProperty().addListener(setTime);
			timeR.focusedProperty().addListener(setTime);
		}
		if (!ORA_PROPS.isEmpty()) new SerialComsView(); // Instantiate class
		readOraBut.setDisable(ORA_PROPS.isEmpty());
		oraScoreL.setTooltip(scoreTip);
		oraScoreR.setTooltip(scoreTip);
	}
	
	@FXML private void handleReadOra()
	{
		final SerialComsView serialComs = new SerialComsView();
		serialComs.getView().setStyle("-fx-text-fill: blue; -fx-font-weight: bold;");
		((TextArea) serialComs.getView()).setMaxSize(300,114);
		serialComs.setData(ORA_PROPS);
		
		final Action response = DialogWrapper.showCustomDialog(readOraBut.getScene().getWindow(),new BorderPane(serialComs.getView()), 
				"Please press PRINT on the ORA display ....", "Read from ORA instrument", DialogType.NO_ICON, DialogWrapper.OK_CANCEL);
		try
		{
			if (response == DialogAction.OK)
			{
				processSerialData(serialComs.getSerialData());
			}
		}
		finally
		{
			// Disposal runs on cancel and after processing errors; any exception it throws is
			// ignored.
			try { serialComs.dispose(); } catch(Exception e) {}
		}
	}

	private void processSerialData(String data)
	{
		// The split uses runs of two or more horizontal spaces, so single spaces inside a value
		// such as "02:15 PM" stay in one column.
		final Pattern pat = Pattern.compile("\\h{2,}");
		final BufferedReader br = new BufferedReader(new StringReader(data));
		br.lines()
			.map(line -> pat.split(line))
			.forEach(field -> {
				if (field.length > 0)
				{
					// An empty line yields one empty column and reaches the default branch, where
					// it is ignored.
					switch (field[EYE])
					{
						case "(R)":
						case "(OD)":
							// An eye line needs at least five columns, or indexing throws
							// ArrayIndexOutOfBoundsException.
							setOraField(oragR,field[IOPg]);
							setOraField(cciopR,field[IOPcc]);
							setOraField(oraScoreR,field[SCORE]);
							setOraField(hysteresisR,field[CH]);
							break;
						case "(L)":
						case "(OS)":
							setOraField(oragL,field[IOPg]);
							setOraField(cciopL,field[IOPcc]);
							setOraField(oraScoreL,field[SCORE]);
							setOraField(hysteresisL,field[CH]);
							break;
						default:
							if (field.length == 2) // Date Time
							{
								// For example, "02:15 PM" splits into three parts and becomes
								// "14:15", "12:05 AM" becomes "00:05", and "12:40 PM" stays
								// "12:40". A 24-hour "14:15" has two parts and passes through
								// unchanged.
								final String[] part = field[TIME].split("[: ]");
								if (part.length > 2) // 12-hour time with AM or PM
								{
									if (part[2].equals("AM")) field[TIME] = part[0].equals("12") ? "00" : part[0];
									else field[TIME] = (Integer.parseInt(part[0])%12+12)+"";
									field[TIME] += ":"+part[1];
								}
								setOraField(timeR,field[TIME]);
							}
					}
				}
			});
	}
	
	private void setOraField(NumberField numFld, String value)
	{
		// Prompt text marks a field not yet confirmed. The first write clears it together with the
		// flag classes; later writes only set the text.
		if (numFld.getPromptText() != null)
		{
			numFld.getStyleClass().removeAll("unconfirmed","check");
			numFld.setPromptText(null);
		}
		numFld.setText(value);
	}


	/**
	 * Every entry whose key contains "IOP" must be a NumberField, or the cast throws. Hysteresis
	 * and score fields are cleared separately.
	 */
	void clearIOPFields(Map<String, TextInputControl> fieldMap)
	{
		fieldMap.entrySet().stream()
			.filter(en -> en.getKey().contains("IOP"))
			.forEach(en -> setOraField((NumberField) en.getValue(), ""));
		setOraField(hysteresisL,"");
		setOraField(hysteresisR,"");
		setOraField(oraScoreL, "");
		setOraField(oraScoreR, "");
	}
	
	@Override protected String getCheckBoxDescription(String nodeId)
	{
		// Node ids containing "Conjunctive" are shown as "Conjunctiva" in the description.
		return super.getCheckBoxDescription(nodeId).replace("Conjunctive", "Conjunctiva");
	}

	@Override
	protected String getIdBase() { return "Anterior Segment"; }

	@Override
	public void dispose()
	{
		// Releases the shared time binding and listeners before the base class unbinds the
		// checkboxes.
		timeL.textProperty().unbindBidirectional(timeR.textProperty()); 
		if (setTime != null)
		{
			timeL.focusedProperty().removeListener(setTime);
			timeR.focusedProperty().removeListener(setTime);
		}
		super.dispose();
	}
}

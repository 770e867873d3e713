/*
 * Runs a search panel that looks up patients or appointments by one chosen field and lists what it
 * finds. Each radio button in a group carries a query path as its user data, which initialize sets
 * up. toggleChanged changes the input prompts when the choice changes. doSearch turns the typed
 * text into a parameter map on a background Task, and the Task's completion fills the ListView. A
 * custom cell draws each result, a context menu shows the selected record in a draggable HTML
 * popup, and a key shortcut opens a merge dialog for two selected patients.
 */
package quasalor.admedfx.search;

import java.sql.Date;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import quasalor.admedfx.consultation.AppointmentTypeSelector;
import quasalor.admedfx.patient.PatientMerge;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneInterface;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DontCloseSelfTitlePaneEventFilter;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.viewers.SelectionViewAbstract;

import others.controlsfx.dialog.Dialog;
import others.hansolo.enzo.Notifier;
import others.security.DammCheckSum;

public class FindView extends SelectionViewAbstract<Void, CayenneInterface> {
	@FXML Node rootNode;
    @FXML UpperCaseField searchFor1, searchFor2;
    @FXML TitledPane resultsPane, searchOnPane, searchTerm;
    @FXML ListView<CayenneInterface> resultsListView;
    @FXML Slider yearSlider;
    @FXML ToggleGroup radioGrp;
    @FXML RadioButton nameRadio, idRadio, cellRadio, fileRadio, fundRadio;
    @FXML Pane extraOptions;
    @FXML RadioButton appTypeRadio,diagnosisRadio, medRadio;
    private final DateFormat dateDisplay;
    /**
     * Placeholder patient that is put in the results list when a search returns nothing, so the
     * list shows its surname text instead of staying blank.
     */
    public static final Patient NOT_FOUND;

    static {
	    NOT_FOUND = new Patient();
	    NOT_FOUND.writeProperty("surname", "No Matches Found.");
    }
    {
	    // Read once per instance and used for the status text, appointment cells and the date of
	    // birth in the popup.
	    dateDisplay = Settings.getDateFormat();
    }
	@FXML void initialize() {
		// Each user data value is the query path doSearch sends as the parameter key, unless
		// doSearch replaces it for the ICD10 or patient-number cases.
		nameRadio.setUserData("surname");
		idRadio.setUserData("idNo");
		cellRadio.setUserData("telCell");
		fileRadio.setUserData("fileNo");
		fundRadio.setUserData("medNo");
		appTypeRadio.setUserData("description");
		diagnosisRadio.setUserData("diagnosis.description");
		medRadio.setUserData("scripts.items.productName");
		radioGrp.selectedToggleProperty().addListener( this::toggleChanged);
		EventHandler<MouseEvent>
			dontCloseSelf = new DontCloseSelfTitlePaneEventFilter();
		searchOnPane.addEventFilter(MouseEvent.ANY, dontCloseSelf);
		resultsPane.addEventFilter(MouseEvent.ANY, dontCloseSelf);
		resultsListView.setCellFactory(this::getResultsCell);
		resultsListView.setOnContextMenuRequested(new ActivityInfo());
		resultsListView.getSelectionModel().setSelectionMode( SelectionMode.MULTIPLE);
		resultsListView.addEventHandler( KeyEvent.KEY_RELEASED, KE -> {
			// Shortcut plus Shift plus M merges patients, but only for searches whose results are
			// patients, because appointment and medication searches list Appointment items that
			// cannot be cast to Patient.
			if( KE.isShortcutDown() && KE.isShiftDown() && KE.getCode() == KeyCode.M) {
				Toggle searchOn = radioGrp.getSelectedToggle();
				if( searchOn == appTypeRadio || searchOn == medRadio)
					return;
				ObservableList<CayenneInterface> selections =
					resultsListView.getSelectionModel().getSelectedItems();
				// Only the first two selected items are passed on, and any further selections are
				// ignored.
				if( selections.size() > 1) {
					Patient pt0 = (Patient)selections.get(0);
					Patient pt1 = (Patient)selections.get(1);
					showMergeDialog( pt0, pt1);
				}
			}
		});
		// Focus moves only when visibility changes from false to true; the 200 ms delay runs the
		// focus request after the view has been shown.
		rootNode.visibleProperty().addListener( (ob, wasVisible, isVisible) -> {
			if( ! wasVisible && isVisible) {
				DelayedFx.runLater( 200, () -> {
					if( searchFor1.isVisible())
						searchFor1.requestFocus();
					else
						searchFor2.requestFocus();
				});
			}
		});
		// The slider is enabled only for the three searches that call getDateLimit, so a year
		// limit is applied only where it is used.
		yearSlider.disableProperty().bind( appTypeRadio.selectedProperty().or(
			diagnosisRadio.selectedProperty()).or( medRadio.selectedProperty()).not());
	}
	private void toggleChanged( ObservableValue<? extends Toggle> ov, Toggle oldTog, Toggle newTog) {
		// Name and diagnosis searches use both fields, so searchFor1 is shown for initials or an
		// ICD10 code; every other search hides it and unmanages it so it takes no layout space.
		if( newTog == nameRadio || newTog == diagnosisRadio) {
			if( newTog == nameRadio) {
				searchFor1.setPromptText("Initials");
				searchFor2.setPromptText("Type partial Surname and press Enter.");
			} else {
				searchFor1.setPromptText("ICD10");
				searchFor2.setPromptText("OR partial Diagnosis and press Enter.");
			}
			searchFor2.clear();
			searchFor1.setVisible(true);
			searchFor1.setManaged(true);
			searchFor1.requestFocus();
			searchFor1.clear();
		} else {
			searchFor2.setPromptText("Type here and press Enter.");
			searchFor1.setVisible(false);
			searchFor1.setManaged(false);
			searchFor2.requestFocus();
		}
	}
	private void showMergeDialog( Patient pt1, Patient pt2) {
		PatientMerge merger = new PatientMerge();
		Dialog dlg = new Dialog( getView().getScene().getWindow(), merger.getTitle(), true);
		// doSearch fills the list on a background thread, so reselecting the merged patient by
		// patientNo is put off for one second instead of running at once.
		merger.setUpdateListener( (obj,type) -> {
			doSearch();
			DelayedFx.runLater( 1000, () -> {
				String ptNo = ((Patient)obj).getPatientNo();
				ObservableList<CayenneInterface> ptList = resultsListView.getItems();
				for( int ndx=0; ndx < ptList.size(); ++ndx) {
					if( ptNo.equals( ptList.get(ndx).readProperty("patientNo"))) {
						resultsListView.getSelectionModel().clearAndSelect( ndx);
						break;
					}
				}
			});
		});
		merger.setCloseListener( CEL -> dlg.hide());
		dlg.setContent(merger.getView());
		merger.setData( pt1, pt2);
		dlg.show();
	}
    @FXML void doTab() {
    	searchFor2.requestFocus();
    }
    @FXML void doSearch() {
		StatusBar.startProgress();
		StatusBar.setText("Searching:");
		new Thread( new Task<List<CayenneInterface>>() {
			// Stays null for name, ID, cell, file and fund searches, and succeeded uses that to
			// leave the "since" date out of the status text.
			private Date yearLimit=null;
			@Override
			public List<CayenneInterface> call() {
		    	HashMap<String,String> parameters = new HashMap<>();
		    	Toggle searchOn = radioGrp.getSelectedToggle();
		    	String searchField = searchOn.getUserData().toString();
		    	String searchString = searchFor2.getText().trim();
		    	if( searchOn == nameRadio) {
		    		String initials = getInitials();
		    		// The initials and surname together must reach 3 characters, so "J" plus "Sm"
		    		// is accepted; initials become a prefix match, for example "JP%".
		    		if( (initials+searchString).length() < 3)
		    			return null;
		    		else if( ! initials.isEmpty())
		    			parameters.put( "initials", initials+"%");
		    	} else if( searchOn == fileRadio && searchString.startsWith("#") && searchString.length() > 4) {
		    		// "#" followed by a check digit and the base-36 patient number
		    		Long ptNo = Long.parseLong( searchString.substring(2).toLowerCase(), 36);
	    			// For example "#7abc" parses "abc" in base 36 as 10·1296+11·36+12 = 13368 and
	    			// is used only if the checksum digit of 13368 is 7. Otherwise the text is
	    			// searched as a file number. Text that is not base 36 throws, and failed()
	    			// then shows the message.
	    			if( DammCheckSum.calculateCheckSumDigit(ptNo) == searchString.charAt(1) - '0') {
	    				searchField = "patientNo";
	    				searchString = ptNo.toString();
	    			}
	    		} else if( searchOn == diagnosisRadio) {
	    			// A typed ICD10 code takes priority and is matched as a prefix only, while
	    			// diagnosis text gets a leading wildcard so it matches anywhere.
	    			if( ! searchFor1.getText().isBlank()) {
			    		searchField = "diagnosis.icdCode";
			    		searchString = searchFor1.getText().trim();
	    			} else
		    			searchString = "%"+searchString;
		    		yearLimit = getDateLimit();
	    		} else if( searchOn == appTypeRadio) {
	    			// If the typed text is part of one of these three words, including empty text,
	    			// no leading wildcard is added and a fixed suffix is added to the text
	    			// instead.
	    			if( "CONSULTATION".contains( searchString) ||
	    				"KONSULTASIE".contains( searchString) ||
	    				"APPOINTMENT".contains( searchString))
	    				searchString += "SABOTAGE";
	    			else
		    			searchString = "%"+searchString;
		    		yearLimit = getDateLimit();
	    		} else if( searchOn == medRadio) {
	    					searchString = "%"+searchString;
		    		yearLimit = getDateLimit();
	    		}
		    	// The leading "%" added above counts here, so diagnosis, appointment and
		    	// medication searches need 3 typed characters, as does an ICD10 code, while the
		    	// other fields need 4.
		    	if( searchOn != nameRadio && searchString.length() < (searchField == "diagnosis.icdCode" ? 3 : 4))
		    		return null;
	    		// Every search except an exact patient number gets a trailing wildcard, so "Smi"
	    		// becomes "Smi%".
	    		if( searchField != "patientNo")
		    		searchString += "%";
		    	parameters.put( searchField, searchString);
		    	List<CayenneInterface> foundList = null;
		    	// Appointment type and medication searches return appointments; the others,
		    	// diagnosis included, return patients.
		    	if( searchOn == appTypeRadio || searchOn == medRadio)
		    		foundList = Appointment.searchAppointments( parameters, yearLimit);
		    	else
		    		foundList = Patient.searchPatients( parameters, yearLimit);
				if( foundList.size() == 0)
					foundList.add( NOT_FOUND);
			    return foundList;
		  	}
			private Date getDateLimit() {
		    	LocalDate yearLimit = LocalDate.now();
		    	// The slider value is cut to whole years, so 5.7 gives the date exactly five years
		    	// before today.
		    	yearLimit = yearLimit.minusYears( (int)yearSlider.getValue());
		    	return Date.valueOf( yearLimit);
			}
			@Override
			protected void succeeded() {
				List<CayenneInterface> foundList = getValue();
				// A null result means the text was too short for a query, so the user is warned
				// and nothing in the list changes.
				if( foundList == null) {
					StatusBar.setText( "At least 3 characters are required.");
					Notifier.INSTANCE.notifyWarning("Search Notice", "At least 3 characters are required.");
					searchFor2.requestFocus();
				} else {
					resultsListView.setItems( FXCollections.observableList( foundList));
					resultsPane.setExpanded(true);
					// When the only entry is the placeholder, it is shown, but the status text and
					// selection are left alone.
					if( foundList.isEmpty() || foundList.get(0) == NOT_FOUND)
						;
					else {
						StatusBar.setText( 
							"Found "+foundList.size()+" items"+
							(yearLimit == null ? "." : ", since "+dateDisplay.format( yearLimit)+"."));
						// Selecting the first row fires selectedItemProperty, so anything
						// listening sees the first match at once.
						resultsListView.getSelectionModel().select( 0);
						resultsListView.requestFocus();
					}
				}
				StatusBar.stopProgress();
			}
			@Override
			protected void failed() {
				StatusBar.setText( getException().getMessage());
				StatusBar.stopProgress();
			}
	   }, "FindView.doSearch").start();
	}
    // The results cell is only responsible for presentation in the ListView.
    private TextFieldListCell<CayenneInterface> getResultsCell( ListView<CayenneInterface> listView) {
	   return new TextFieldListCell<CayenneInterface>() {
		   @Override
		   public void updateItem( CayenneInterface foundItem, final boolean empty) {
			   // Items that are neither Patient nor Appointment keep the text that
			   // TextFieldListCell gives them.
			   super.updateItem( foundItem, empty);
				if( foundItem != null) {
					if( foundItem instanceof Patient)
						patientItem( (Patient)foundItem);
					else if( foundItem instanceof Appointment)
						appointmentItem( (Appointment)foundItem);
			   } else
				   setText( null);
		   }
		   private void appointmentItem( Appointment aptItem) {
				Patient pt = aptItem.getPatientInfo();
				setText(
					dateDisplay.format( aptItem.getAppointmentDate())+
					(pt == null ? "" : "  "+pt.getFormalName()));
		   }
		   private void patientItem( Patient patientItem) {
			   String fileNo=patientItem.getFileNo();
			   if( fileNo == null)
				   fileNo = "";
			   Date dob = patientItem.getDateOfBirth();
			   if( dob != null) {
				   // With a date of birth the row reads like "Name  (yyyy-mm-dd)   fileNo", using
				   // the SQL date's own text. Without one, the file number is put in brackets, or
				   // left out if empty.
				   setText(
					   	patientItem.getFormalName()+"  ("+dob+")   "+fileNo);
			   } else if( fileNo.isEmpty())
				   setText( patientItem.getFormalName());
			   else
				   setText( patientItem.getFormalName()+"   ["+fileNo+"]");
		   }
	   };
    }
    /**
     * The view needs no input data, so this does nothing.
     */
    @Override
	public void setData(Void data) {
    	;
	}
	public void setTitle( String title) { searchTerm.setText( title);}
	@Override
	public String getTitle() { return "Search";}
	@Override
	public Node getView() { return rootNode;}
	public void clearSelection() {
		resultsListView.getSelectionModel().clearSelection();
		searchFor1.clear();
		searchFor2.clear();
	}
	public ReadOnlyObjectProperty<CayenneInterface> selectedItemProperty() {
		return resultsListView.getSelectionModel().selectedItemProperty();
	}
	public CayenneInterface getSelectedItem() {
		ObservableList<CayenneInterface> selections = resultsListView.getSelectionModel().getSelectedItems();
		// Returns null when nothing or more than one row is selected, so callers act only on one
		// clear choice.
		return selections.size() == 1 ? selections.get(0) : null;
	}
	public void hideExtraOptions() {
		extraOptions.setVisible( false);
		extraOptions.setManaged( false);
	}
   /**
    * Each of these checks compares the group's selected toggle with one button, so they work in
    * the same way as the userData mapping in initialize.
    */
   public boolean isDiagnosisSearch() {
	   if( radioGrp.getSelectedToggle() == diagnosisRadio)
		   return true;
	   return false;
   }
   public boolean isCellNoSearch() {
	   if( radioGrp.getSelectedToggle() == cellRadio)
		   return true;
	   return false;
   }
   public boolean isIdNoSearch() {
	   if( radioGrp.getSelectedToggle() == idRadio)
		   return true;
	   return false;
   }
   public boolean isNameSearch() {
	   if( radioGrp.getSelectedToggle() == nameRadio)
		   return true;
	   return false;
   }
   /**
    * Dots are removed so that "J.P." and "JP" give the same initials.
    */
   public String getInitials() { return searchFor1.getText().replace(".","").trim();}
   public String getDiagnosisCode() { return searchFor1.getText().trim();}
   public String getSearchTerm() {
	   return searchFor2.getText().trim();
   }
   public void setVisible( boolean show) {
	   // Hiding the view first makes an already visible view go through a false to true change, so
	   // the focus listener in initialize runs each time it is shown.
	   if( show)
		   rootNode.setVisible( false);
	   rootNode.setVisible( show);
   }
   //========================================================================
   // The Context Menu private implementation
   private class ActivityInfo implements EventHandler<ContextMenuEvent> {
	  /**
	   * The web view and popup are made on the first request and reused after that; clicking the
	   * page hides the popup.
	   */
	  private DragableTitledPanePopup popup;
	  private AppointmentTypeSelector aptEdit;
	  private TitledPane aptPane;
	  private WebView actInfo;
	  public ActivityInfo() {
	  }
	  @Override
	  public void handle( ContextMenuEvent CME) {
		   if( actInfo == null) {
			   actInfo = new WebView();
			   actInfo.setPrefSize( 440, 306);
			   actInfo.setOnMouseClicked( event -> popup.hide());
			   popup = new DragableTitledPanePopup( "Patient Information", actInfo);
		   }
		   Patient pt;
		   String htmlTxt = "<body bgcolor='GAINSBORO'><H4> Sorry, there is an Error ?!</H4>";
		   CayenneInterface item = resultsListView.getSelectionModel().getSelectedItem();
		   if( item == null)
			   return;
		   // Patient results remove any appointment pane left from an earlier appointment, so the
		   // popup shows only patient details.
		   if( item instanceof Patient) {
			   if( aptPane != null) {
				   popup.remove( aptPane);
				   aptPane = null;
				   aptEdit = null;
			   }
			   pt = (Patient)item;
		   } else if( item instanceof Appointment) {
			   // The appointment editor is loaded and added once, then only given the newly
			   // selected appointment.
			   if( aptPane == null) {
				   aptEdit = FxmlBase.loadController( AppointmentTypeSelector.class);
			   	   aptPane = new TitledPane( "Appointment Information", aptEdit.getView());
			   	   popup.add( aptPane);
			   }
			   Appointment apt = (Appointment)item;
			   pt = apt.getPatientInfo();
			   aptEdit.setData( apt);
		   } else
			   return;
		   // Used when an appointment has no linked patient; the error text set above is shown
		   // only if this line is never reached.
		   htmlTxt = "<body bgcolor='cadetblue'><H4> No Patient Information Found.</H4>";
		   if( pt !=  null)
				htmlTxt = 
				"<body bgcolor='GAINSBORO'><H4>"+
				pt.getTitle()+" &#160;"+pt.getInitials()+" &#160;"+pt.getSurname()+
				"</H4><hr><blockquote>"+
				"Gender: &#160;<b>"+pt.getGender()+
				"</b><br>Language: &#160;<b>"+(pt.getLanguage() != null ? pt.getLanguage() : "")+
				"</b><br>Home Telephone: &#160;<b>"+pt.getTelHome()+
				"</b><br>Work Telephone: &#160;<b>"+pt.getTelWork()+
				"</b><br>Cellphone: &#160;<b>"+pt.getTelCell()+
				"</b><br>Date of Birth: &#160;<b>"+(pt.getDateOfBirth() != null ? dateDisplay.format(pt.getDateOfBirth()) : "")+
							" </b>&#160; ("+pt.getAge()+")"+
				"<br>Principal Member: &#160;<b>"+ (pt.getMainMember() != null ? pt.getMainMember() : "")+
				"</b><br>Medical Insurance: &#160;<b>"+(pt.getMedicalScheme() != null ? pt.getMedicalScheme().getSchemeName() : "")+
				"</b><br>Medical Number: &#160;<b>"+(pt.getMedNo() != null ? pt.getMedNo() : "")+
				"</b></blockquote><hr>"+
				"<H4>Patient's File No: &#160;"+(pt.getFileNo() == null ? "None" : pt.getFileNo());
		   actInfo.getEngine().loadContent( htmlTxt);
		   // The popup is tied to the window of the search field each time it is shown.
		   popup.show( searchFor2.getScene().getWindow());
	  }
   }
}

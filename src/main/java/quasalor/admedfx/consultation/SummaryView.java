/*
 * Builds an HTML summary of one appointment and its patient (referral, earlier notes, diagnoses,
 * allergies and medications) and shows it in a WebView. setData gathers the referral, builds the
 * page with the helper methods, and loads it on the FX thread, creating the WebView on the first
 * load. Buttons in the page call JavaScript alert with a keyword, and handleAlert turns that
 * keyword into a selection notification carrying ptHolder, ptReference or ptAddTC. A load-state
 * listener catches navigation to MORE_MEDS_LINK and opens a popup table. update rebuilds the view
 * when related data changes, and dispose detaches the alert handler, load listener and T&C
 * subscription.
 */
package quasalor.admedfx.consultation;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import quasalor.admedfx.allergies.PatientAllergyNotes;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.BlobMetaInterface;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.CorrespondenceNew;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.NoteMeta;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientAllergyOrCondition;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PrescriptionMeta;
import quasalor.admedfx.tables.PrescriptionMetaItem;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.viewers.SelectionViewAbstract;

/**
 * Appointment/patient viewer shown as the Summary view/tab. 
 * Displays the referral, past medical history, allergies and medications.
 *
 */

public class SummaryView extends SelectionViewAbstract<Appointment, ActivityWrapper<?>> {
	/**
	 * Holds a placeholder label until the first load puts the WebView in its centre.
	 */
	private final BorderPane bp = new BorderPane(new Label("Creating Summary ...."));
	/**
	 * Returned by getView; its scene window also owns the medications popup.
	 */
	private final StackPane sp = new StackPane(bp);
	/**
	 * Null until the first setData reaches the FX thread; dispose and medsListPopup rely on it
	 * being set by then.
	 */
	private WebEngine htmlEngine;
	/**
	 * Kept so dispose can remove the same listener instance that was added.
	 */
	private ChangeListener<Worker.State> medsPopup;
	private ActivityWrapper<Patient> ptHolder;
	private ActivityWrapper<?> ptReference, ptAddTC;
	/**
	 * Set by getPreviousAppointmentsAdminNotes during each build and read by update to decide
	 * whether to refresh the patient's appointment list.
	 */
	private boolean isNotLastAppointment;
	/**
	 * Together these identify the current VisionsMap subscription; both are needed to remove it.
	 */
	private String tcListenerID, tcTopicID;
	private final DateFormat timeDisplay = new SimpleDateFormat("HH:mm");
	private final DateFormat dateDisplay = Settings.getDateFormat();
	/**
	 * COMPLAINT_MARGIN is a float, so it is appended as "200.0", giving a right margin of
	 * "200.0px".
	 */
	private static final float REMINDER_WIDTH = 150f, REMINDER_INSET = 40f, COMPLAINT_MARGIN = 200f;
    /**
     * Used both as the href of the full-list link and as the location that medsListPopup compares
     * against, ignoring case.
     */
    private static final String MORE_MEDS_LINK = "http://moreMedsList/";
    /**
     * Unsigned T&Cs are not shown for appointments dated before this day.
     */
    private static final Date POPIA_START = Date.valueOf("2021-07-01");

	@Override
	public void setData(Appointment app) {
		// An appointment with no client id leaves whatever page is already shown.
		if (app.getClient_id().isEmpty()) {
			return;			
		}
	
		Patient pt = app.getPatientInfo();
		// The wrapper is created only on the first call that gets this far and is kept on later
		// calls.
		if (ptHolder == null) {
			ptHolder = new ActivityWrapper<>(pt, null, ActivityEnum.PATIENT_DETAIL);
		}
		
		Date aptDate = app.getAppointmentDate();
		Specialist doc = app.getSpecialistInfo();
		Optional<ImageMeta> referralImg = app.getReferenceImage();
		Reference referralPers = null;
		String referralText = null;
		// Reset on every call so a referral from an earlier appointment is not offered for this
		// one.
		ptReference = null;
		
		// With no referral image, the first note whose description starts with "refer" or
		// "verwysing" (case-insensitive) becomes the referral; a null description is treated as
		// empty and never matches.
		if (!referralImg.isPresent()) {
			for (NoteMeta refNote : app.getNotes()) {
				String text = refNote.getDescription();
				text = (text == null ? "" : text.toLowerCase());
				if (text.startsWith("refer") || text.startsWith("verwysing")) {
					referralText = refNote.getDescription();
					referralPers = app.getReferralPerson();		
					ptReference = new ActivityWrapper<>(refNote, app, ActivityEnum.NOTE);
					break;
				}
			}
		} else {		
			ImageMeta referralMeta = referralImg.get();
			ActivityEnum actType = ActivityEnum.IMAGE_VIEW;
			// Images whose group starts with "Infinotes" open as an INFINOTE activity instead of
			// an image view.
			if(referralMeta.getGroup().startsWith("Infinotes")) {
				actType = ActivityEnum.INFINOTE;
			}
			ptReference = new ActivityWrapper<>(referralMeta, app, actType);
			referralText = referralMeta.getDescription();
			referralPers = app.getReferralPerson();	
		}
	
		/* 
		 * Construct the HTML view ... done using multiple StringBuilder appends for readability.
		 */
		String title = getFullName(pt);
		StringBuilder htmlTxt = new StringBuilder(2048);

		/*
		 * Patient Info and top half
		 */

		htmlTxt.append("<html><body><H3>").append(title);
		// The alert keyword is what handleAlert receives through the engine's onAlert handler.
		htmlTxt.append(" &#160; <input type='button' onclick=\"alert('ptDetails')\" value='Details'/>");
		htmlTxt.append(new StringBuilder(" &#160; Age: ").append(pt.getAge()).toString());
		htmlTxt.append(hasAllergies(pt) ? " &#160; <small><font color='Crimson'>(Has one or more allergies / conditions !)</font></small>" : "");
		htmlTxt.append("</H3><hr color='LightSkyBlue'>");
        
		htmlTxt.append("<H3>");
		// Any exception while adding the doctor, description or times is swallowed, so the heading
		// keeps what was appended before it and is still closed below.
		try {
		htmlTxt.append(doc != null ? new StringBuilder(escapeHtml(doc.getSurname())).append(" &#160;").append(escapeHtml(doc.getInitials())).append(" &#160;").
				append(escapeHtml(doc.getTitle())).append("&#160; - &#160;").toString() : "");
		htmlTxt.append(escapeHtml(app.getDescription())).append("&#160; - &#160;").append(dateDisplay.format(aptDate));
		htmlTxt.append(new StringBuilder(" &#160; ").append(app.getTimeFrom()).append(" - ").append(timeDisplay.format(app.getTimeTo())).toString());
        } catch (Exception e) {}
		htmlTxt.append("</H3>");		
		htmlTxt.append("<div style='margin-right: ").append(COMPLAINT_MARGIN).append("px;'>");
		htmlTxt.append(getComplaint(app));
		htmlTxt.append("</div><BR><hr color='LightSkyBlue'>");

		/*
		 * TC's and Referral Info
		 */
		
		htmlTxt.append("<table cellspacing='0' border='0' cellpadding='0' width='100%'><tr>");
		// The referral heading turns DodgerBlue only when a referral wrapper exists.
		htmlTxt.append(new StringBuilder("<td width='65%'><H3 style='margin-bottom: 0;'><font color='").append(ptReference == null ? "Black" : "DodgerBlue").toString());
		htmlTxt.append("'>Referral &#160; <input type='button' onclick=\"alert('ptReferral')\" value=\" ");
		htmlTxt.append(ptReference != null ? new StringBuilder("View ").append(escapeHtml(referralText)).toString() : "None");
		htmlTxt.append(" \"/></font>");
		htmlTxt.append(referralPers != null ? new StringBuilder(" &nbsp <small>").append(escapeHtml(referralPers.getFormalName())).append("</small>").toString() : "");
		htmlTxt.append("</H3></td>");		
		// This call also manages the T&C signing subscription, so that subscription only changes
		// while the setting is on.
		if(Settings.getValue(Settings.BooleanValue.REQUIRE_PATIENT_TandCs)) {
			htmlTxt.append(getTandCsSigned(pt, app));						
		}
		htmlTxt.append("</tr></table><hr color='LightSkyBlue'>");

		/*
		 * Previous Summary + Management notes
		 */
		
		htmlTxt.append("<H3>Previous Summary & Management");
		// The heading opened above is closed inside the helper, after it has added the date and
		// author.
		htmlTxt.append(getPreviousAppointmentsAdminNotes(pt, aptDate));
		htmlTxt.append("<hr color='LightSkyBlue'>");

		/*
		 * ICD diagnosis history
		 */
		
		htmlTxt.append("<H3>Diagnosis History</H3>");
		htmlTxt.append("<ol>").append(getDiagnosisItems(pt)).append("</ol>");
		htmlTxt.append("<hr color='LightSkyBlue'>");

		/*
		 * Allergies/Conditions + Medication 
		 */
		
		htmlTxt.append("<table cellspacing='0' border='0' cellpadding='0'>");
		htmlTxt.append("<tr> <th><H3>Allergies & Conditions</H3></th> <td> &#160; &#160; &#160; </td> <td><H3>Medication Summary</H3></td> </tr>");
		htmlTxt.append("<tr></tr>");
		htmlTxt.append("<tr valign='top'>");
		htmlTxt.append("<td><ol>").append(getAllergyItems(pt)).append("</ol></td>");
		htmlTxt.append("<td></td>");
		htmlTxt.append("<td><ol>").append(getMedicationItems(pt)).append("</ol></td>");
		htmlTxt.append("</tr>");
		htmlTxt.append("</table>");
		
		/*
		 * end of report
		 */

		htmlTxt.append("</body></html>");
		
		// WebView must be created and used on the FX application thread; the finished builder is
		// captured by the lambda.
		Platform.runLater(() -> {
			if (htmlEngine == null) {				
				final WebView aptSummary = new WebView();
				aptSummary.setContextMenuEnabled(false);
				htmlEngine = aptSummary.getEngine();
				htmlEngine.setOnAlert(this::handleAlert);		// used for extra buttons 
				// The method reference is stored as it is added so dispose can remove that exact
				// instance.
				htmlEngine.getLoadWorker().stateProperty().addListener(medsPopup = this::medsListPopup);
				bp.setCenter(aptSummary);			
			}

			// Each call replaces the whole page, so the state of any earlier page is lost.
			htmlEngine.loadContent(htmlTxt.toString());
		});				
	}
	
	/**
	 *  First name with different colour, to draw attention 
	 *  If first name is only a single intial try combine with next name
	 */

	public String getFullName(Patient pt) {
		// Null or blank first names fall back to the escaped formal name without colouring.
		if (pt.getNames() == null || pt.getNames().isBlank()) {			
			return escapeHtml(pt.getFormalName());
		}
		
		// Splitting on single spaces joins a short first token with the next, e.g. "J P" becomes
		// "J P", "Ann Marie" becomes "Ann Marie" (3 letters), but "Anna Marie" stays "Anna".
		String[] firstNames = pt.getNames().trim().split(" "); 
		
		if (firstNames[0].length() < 4 && firstNames.length > 1) {
			// join multi initials 
			firstNames[0] = firstNames[0]  + " " + firstNames[1];										
		}
		
		String fullName = (pt.getTitle() != null ? escapeHtml(pt.getTitle())  + " &#160;" : "") ;
		fullName += "<font color='DodgerBlue'>" + escapeHtml(firstNames[0]) + "</font> &#160;";  
		fullName += escapeHtml(pt.getSurname());
		return  fullName;
	}

	/**
	 * String.valueOf turns null into "null" and other objects into their toString text, which
	 * getAllergyItems relies on; e.g. "O'Neil & Co" becomes "O&#39;Neil &amp; Co".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getComplaint(Appointment app) {
        // A null admin throws on the first getter and, like any other exception here, ends in the
        // deleted message.
        try {
            AppointmentAdmin admin = app.getAdmin(); 
            return "<B><font color='SlateGrey'>Complaint: </font></B>" + 
                        (admin.getComplaintPrime() == null ? "" : escapeHtml(admin.getComplaintPrime())) + "<BR>" +
                        (admin.getComplaintSec()  == null ? "" : escapeHtml(admin.getComplaintSec()));
        } catch (Exception e) { }
        return "<B><font color='MediumBlue'>This appointment has been Deleted !</font></B>";
    }

	/**
     * Adds the T&C's signed status, or a button to add them if not signed.
     * While the appointment is editable, listens for the patient signing so the view updates.
     * @param pt
     * @param apt
     * @return HTML
     */

	private String getTandCsSigned(Patient pt, Appointment apt) {
		Date aptDate = apt.getAppointmentDate(); 
        // Any earlier subscription is removed first, so repeated rebuilds do not stack listeners
        // on the topic.
        if (tcListenerID != null) {
            VisionsMap.removeMessageListener(tcTopicID, tcListenerID);
        }

        // Only editable appointments subscribe; a message on the topic rebuilds the view for this
        // same appointment.
        if (Settings.isEditable(aptDate)) {	
            tcTopicID = "PatienT&Cs:" + pt.getPatientNo();
            tcListenerID = VisionsMap.addMessageListener(tcTopicID, msg -> setData(apt));	
        }
		
		String TCSigned = "<td width='120px'><H3 style='margin-bottom: 0;'>";
		if(pt.isTandCsSigned()) {
			TCSigned += "<font color='Green'>T&C's Signed</font></H3></td>";
			TCSigned += "<td><input type='checkbox' checked disabled></td>";
		} else {			
			// An unsigned appointment before POPIA_START yields no cell at all, not even the
			// signed-status column.
			if (aptDate.before(POPIA_START)) {
				return "";		// disregard pre POPIA
			}
			// A new correspondence object in the "T&Cs" group is created on each unsigned build
			// and handed to listeners when the button is clicked.
			CorrespondenceNew addTC = CayenneUtils.newObject(CorrespondenceNew.class);
			addTC.setGroup("T&Cs");
			ptAddTC = new ActivityWrapper<>(addTC, apt, ActivityEnum.IMAGE_PDF_ADD);
			
			TCSigned += "<button onclick=\"alert('ptT&Cs')\"><font color='Crimson'>T&C's NOT Signed ?</font></button></H3></td>";
		}
		
		return TCSigned;
	}
	
	private String getPreviousAppointmentsAdminNotes(Patient pt, Date aptDate) {
		// The caller leaves the heading open. This default closes it when no earlier appointment
		// has notes. When notes are found, the loop below replaces it, so the date and author land
		// inside the heading before the loop closes it.
		String prevAdminNotes = "</H3>";
		// count rises for each appointment that is neither skipped for a missing admin nor the one
		// that ends the loop; e.g. a later appointment, then this one, then an earlier one with
		// notes gives count 2.
		int count = 0;
		
		for (Appointment prevApt : pt.getPreviousAppointments()) {
			// Only appointments dated strictly before this one can supply notes.
			if (prevApt.getAppointmentDate().before(aptDate)) {
				AppointmentAdmin prevAdmin = prevApt.getAdmin();
				if (prevAdmin == null) {
					continue;
				}
				String summary = prevAdmin.getSummary();
				String management = prevAdmin.getManagement();
				// The first earlier appointment in list order with any summary or management text
				// supplies the notes, and the loop stops there.
				if (summary != null || management != null) {
					prevAdminNotes = new StringBuilder(" (").append(dateDisplay.format(prevApt.getAppointmentDate())).append(")").toString();
					if (prevApt.getSpecialistInfo() != null) {
						prevAdminNotes +=  new StringBuilder(" by ").append(escapeHtml(prevApt.getSpecialistInfo().getFormalName())).toString();
					}
					prevAdminNotes +=  "</H3><P>";
					prevAdminNotes += summary != null ? escapeHtml(summary) : "";
					prevAdminNotes += summary != null && management != null ? "</P><P>" : "";   // split up in case one or the other blank
					prevAdminNotes += management != null ? escapeHtml(management) : ""; 
					break;
				}
			}
			count++;
		}
		// isNotLastAppointment is true only when more than one appointment was counted.
		isNotLastAppointment = (count > 1);
		// The closing paragraph tag is always added, even after the default "</H3>".
		return prevAdminNotes + "</P>";
	}
	
	/**
	 * 	 Lists distinct consecutive diagnoses, stopping after the appointment where more than five are listed
	 * @param pt
	 * @return HTML
	 */
	
	private String getDiagnosisItems(Patient pt) {
		
		// Each list item is left open so a repeat count can be added before it is closed when a
		// different code arrives; e.g. codes A, A, B give one item for A ending " [x2 consecutive
		// visits]</li>", then an item for B.
		String prevCode = "", diagnosisItems = "";
		int repeat = 1, diagCnt = 0;
		
		for (Appointment prevApp : pt.getPreviousAppointments()) {															
			for (PatientDiagnosis diagnosis : prevApp.getDiagnosis()) {
				if (diagnosis.getIcdCode().equals(prevCode)) {
					repeat++;
					continue;
				}
				if (repeat > 1) {
					diagnosisItems += " &nbsp [x" + repeat + " consecutive visits]</li>";
				}
				prevCode = diagnosis.getIcdCode();
				
				diagnosisItems += new StringBuilder("<li>").append(dateDisplay.format(diagnosis.getAppointDate())).append(" &nbsp ").
						append(diagnosis.getDescription() == null ? "" : escapeHtml(diagnosis.getDescription())).append(" (")	.append(escapeHtml(prevCode)).append(") ").append(escapeHtml(diagnosis.getLocation())).toString();
				repeat = 1;
				diagCnt++;
			}
			// The limit is checked only after a whole appointment, so its remaining diagnoses are
			// still listed; e.g. 4 items, then 3 more in the next appointment, shows 7 before the
			// pointer to the Previous tab.
			if (diagCnt > 5) {
				if (repeat > 1) {
					diagnosisItems += " &nbsp [x" + repeat + " consecutive visits]";
				}
				diagnosisItems += "</li>" + "Click the <B>Previous Tab</B> to see a full list under <B>Diagnosis</B> on the right." ;
				return diagnosisItems;
			}
		}
		
		if (diagnosisItems.isEmpty()) {
			return "<font color='SlateGrey'> None Found </font>";
		}
		// The last open item gets its repeat count and is closed after the loop.
		if (repeat > 1) {
			diagnosisItems += " &nbsp [x" + repeat + " consecutive visits]";
		}
		diagnosisItems += "</li>";
		return diagnosisItems;
	}

	private boolean hasAllergies(Patient pt) {
		// A single entry marked unknown suppresses the warning, even when other entries are real
		// allergies.
		List<PatientAllergyOrCondition> algList = pt.getAllergies();
		if (algList.size() > 0 && algList.stream().noneMatch(ac -> ac.isUnknown()))   // else 'unknown'  
			return true;
		return false;
	}
	
	private String getAllergyItems(Patient pt) {
		String allergyItems = "";
		for (PatientAllergyOrCondition allergy : pt.getAllergies()) {
			// Allergies and conditions are told apart only by colour.
			String colour = allergy.isAllergy() ? "MediumVioletRed" : "MediumBlue";
			allergyItems += new StringBuilder("<li><B><font color='").append(colour).append("'>").append(escapeHtml(allergy)).append("</font></B></li>").toString();
		}
		if (allergyItems.isEmpty()) {
			return "<font color='SlateGrey'> No Allergies or Conditions Found </font>";
		}
		return new StringBuilder("<small>").append(allergyItems).append("</small>").toString();
	}
	
    /**
     * Unique medications from approved scripts, with a link to the full list once more than three are counted
     * @param pt
     * @return HTML
     */
	
	private String getMedicationItems(Patient pt) { 	
		StringBuilder medications = new StringBuilder();
		Set<String> uniqueItems = new HashSet<>();
		int medsCnt = 0;
		
		outerloop:
		for (Appointment prevApp : pt.getPreviousAppointments()) {
			
			for (PrescriptionMeta script : prevApp.getScripts()) {									// get any medications ... 
				// A script counts as approved when it has a document id and its status starts with
				// 'A'; the same test is used in medsListPopup.
				if (script.getDoc_id() != null && script.getDocStatus().charAt(0) == 'A' ) {						// from approved scripts ...
					
					for (PrescriptionMetaItem item : script.getItems()) {
						String itemName = item.getProductName();
						if (itemName == null) {
							continue;
						}
						// HashSet.add returns false for a repeated product name, so each name is
						// listed once, with the date of the first script found.
						if (uniqueItems.add(itemName)) {				// easy way to check uniqueness!   
							medications.append(new StringBuilder("<li>").append(dateDisplay.format(script.getScriptDate())).append(" - ").
									append(escapeHtml(itemName)).append(" : ").append(escapeHtml(item.getDosage())).toString());
							if (item.getRepeat() > 1) {
								medications.append(new StringBuilder(" (").append(item.getRepeat()).append("X)").toString());
							}
							medications.append("</li>");
						}
						// Every named item is counted, duplicates included; e.g. one product in
						// four scripts lists one line and then the full-list link.
						if (++medsCnt > 3) {							
							// Clicking the link navigates the WebView to MORE_MEDS_LINK, which
							// medsListPopup picks up.
							medications.append("<a href='").append(MORE_MEDS_LINK).append("'>Click here for a full list.</a>");
							break outerloop; 	
						}
					}						
				}
			}
		}
		
		if (medications.length() == 0) {
			return "<font color='SlateGrey'> None </font>";
		}
		else {
			return new StringBuilder("<small>").append(medications.toString()).append("</small>").toString();
		}
	}
	
	private void handleAlert(WebEvent<String> event) {
		// Keywords come from the alert calls in the page; other alert text is ignored.
		switch (event.getData()) {
		case "ptReferral":
			// With no referral, the None button does nothing.
			if (ptReference != null) {
				notifySelectionListeners(ptReference);
			}
			break;
		case "ptDetails":
			notifySelectionListeners(ptHolder);
			break;
		case "ptT&Cs":
			notifySelectionListeners(ptAddTC);
			break;
		}				
	}
	
    /**
     * WebEngine State change listener 
     * @param obValue
     * @param oldState
     * @param newState
     */

    private void medsListPopup(ObservableValue<? extends Worker.State> obValue, Worker.State oldState, Worker.State newState) {
        // Acts only when the load worker enters SCHEDULED while the engine location equals
        // MORE_MEDS_LINK; every other state change returns at once.
        if (htmlEngine.getLocation().compareToIgnoreCase(MORE_MEDS_LINK) != 0 || newState != Worker.State.SCHEDULED) {
            return;
        }

        List<PrescriptionMetaItem> scriptItems = new ArrayList<>();

        // Takes the patient from ptHolder; an empty item gives an empty list, so the popup shows
        // an empty table.
        for (Appointment prevApp : ptHolder.getItem().map(pt -> pt.getPreviousAppointments()).orElseGet(ArrayList::new)) {
            for (PrescriptionMeta script : prevApp.getScripts()) {
                // Unlike the summary list, every item of every approved script is shown, with no
                // de-duplication or limit.
                if (script.getDoc_id() != null && script.getDocStatus().charAt(0) == 'A') {
                    scriptItems.addAll(script.getItems());
                }
            }
        }

        TableColumn<PrescriptionMetaItem, String> dateCol = new TableColumn<>("Date");
        // PropertyValueFactory looks up each named property on PrescriptionMetaItem by reflection,
        // through a property method or getter.
        dateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        TableColumn<PrescriptionMetaItem, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("productName"));
        TableColumn<PrescriptionMetaItem, String> repeatCol = new TableColumn<>("Repeat");
        repeatCol.setCellValueFactory(new PropertyValueFactory<>("repeat"));
        repeatCol.setPrefWidth(54);
        TableColumn<PrescriptionMetaItem, String> dosageCol = new TableColumn<>("Dosage");
        dosageCol.setCellValueFactory(new PropertyValueFactory<>("dosage"));

        TableView<PrescriptionMetaItem> medsList = new TableView<>();
        medsList.getColumns().addAll(dateCol, nameCol, repeatCol, dosageCol);
        medsList.setItems(FXCollections.observableList(scriptItems));      
        medsList.setPrefWidth(660);

        DragableTitledPanePopup popup = new DragableTitledPanePopup("Previous Medications", medsList);
        // The popup closes when focus leaves it, and the click that hides it still reaches the
        // window below.
        popup.setConsumeAutoHidingEvents(false);
        popup.setAutoHide(true);
        // Needs sp to be attached to a scene with a window.
        popup.show(sp.getScene().getWindow());
    }
	
	@Override
	public String getTitle() {
		return "Summary";
	}

	@Override
	public Node getView() {
		return sp;
	}
	
	/**
	 * if the patient's appointment was clicked, update not needed; just 
	 * setData for appropriate appointment. If its an admin/management (AppointmentAdmin) update 
	 * then update/reload the next previous appointments if needed 
	 * and setData for appropriate appointment.
	 */

	public void update(Appointment app, Object data) {
		// A changed appointment just rebuilds the page.
		if (data instanceof Appointment) { 
			setData(app);		
		}
		else if (data instanceof AppointmentAdmin || data instanceof PatientAllergyNotes) { // appointmentsInfo updated, but nextPrevApps are just refs to patients		
            // The patient's cached appointment list is refreshed only when the last build counted
            // more than one appointment.
            if (isNotLastAppointment) {
                Patient pt = app.getPatientInfo();
                if (pt != null) {
                    pt.refreshNextPrevAppointmentsRetrieval();
                }
            }
            setData(app);
		}
        else if (data instanceof BlobMetaInterface) {    // eg. new ToC's added or other Patient Image/PDF
        	String group = ((BlobMetaInterface)data).getGroup();
            // Only a T&Cs document, or one with no group, triggers a rebuild; other documents are
            // ignored.
            if (group == null || group.equals("T&Cs")) {
                if (tcListenerID != null) {
                	// Removed before notifying, so this view is rebuilt only by the setData call
                	// below while other open views rebuild through their own listeners.
                	VisionsMap.removeMessageListener(tcTopicID, tcListenerID);    // stop listening for further signing updates
                	VisionsMap.notifyOthers(tcTopicID, "Signature:" + hashCode());  // let other listeners know of the new signature
                	tcListenerID = null;
                }
                setData(app);
            }
        }
	}

	@Override
	public void dispose() {
		// Dropping the wrappers leaves selection listeners nothing to receive from this view.
		ptHolder = null;
		ptReference = null;
		ptAddTC = null;
		if(tcListenerID != null)
			VisionsMap.removeMessageListener(tcTopicID, tcListenerID);
		if (htmlEngine != null) {
			htmlEngine.setOnAlert(null); 
			// The listener removal is posted to the FX thread, where the listener was added.
			Platform.runLater(() -> htmlEngine.getLoadWorker().stateProperty().removeListener(medsPopup)); 
		}
		super.dispose();		
	}
}

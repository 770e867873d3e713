/*
 * Runs the main doctor window: a sidebar of toggle buttons in one toggle group, where each
 * toggle's user data holds the pane it reveals, and a consultation window manager that acts as the
 * hub for selections. The organizer, recent list, search, week planner and message attachment
 * options all feed their selections into that manager. Its own selection then drives the action
 * panel and the messaging attachment. The week planner and letter templates load lazily on first
 * selection, and templates, bulk SMS and settings first ask for the admin password. The window
 * close request is consumed here and passed to the consultation manager to close down.
 */
package quasalor.admedfx;

import java.sql.Date;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import quasalor.admedfx.consultation.ActivityWrapper;
import quasalor.admedfx.consultation.AddActivity;
import quasalor.admedfx.consultation.ConsultationView;
import quasalor.admedfx.forms.HtmlLetters;
import quasalor.admedfx.messaging.MessagingView;
import quasalor.admedfx.nonworkdays.NonWorkDayPlanner;
import quasalor.admedfx.organizer.DayPlanner;
import quasalor.admedfx.organizer.WeekPlanner;
import quasalor.admedfx.recent.RecentView;
import quasalor.admedfx.search.FindView;
import quasalor.admedfx.settings.ComparisonViewEditor;
import quasalor.admedfx.settings.ICD_Management;
import quasalor.admedfx.settings.ImportUpdateView;
import quasalor.admedfx.settings.PreferencesEditor;
import quasalor.admedfx.settings.UserEditor;
import quasalor.admedfx.settings.procedures.ProcedureCodeAssignments;
import quasalor.admedfx.sms.BulkSMS;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.MessageAttachment;
import quasalor.admedfx.tables.MessageInterface;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.UpdateMeta;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.updates.NappiUpdateTask;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.SideBar;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.SelectionViewAbstract;
import quasalor.javafx.viewers.TitlePaneWinManager;
import quasalor.javafx.viewers.ViewSelectionListener;
import quasalor.javafx.viewers.WideView;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.Dialog;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.security.PasswordHash;

/**
 * Also acts as the window close handler, so closing goes through handle() rather than straight to
 * the platform.
 */
public class DocMain implements IView<User>, EventHandler<WindowEvent>{
	@FXML
	private BorderPane rootNode;
	@FXML
	private SideBar sidebar;	
	@FXML
	private ToggleGroup buttonGroup;	
	@FXML
	private ToggleButton calendarBut;
	@FXML
	private ToggleButton planerBut;
	@FXML
	private ToggleButton searchBut;
	@FXML
	private ToggleButton recentBut;
	@FXML
	private ToggleButton actionBut;
	@FXML
	private ToggleButton messagBut;
	@FXML
	private ToggleButton tmplatBut;
	@FXML
	private Pane organizer;
	@FXML
	private Pane search;
	@FXML
	private Pane recent;
	@FXML
	private Pane actions;
	@FXML
	private TitledPane messages;
	@FXML
	private ImageView helpIcon;

	@FXML
	private AddActivity actionsController;
	/**
	 * Package-private. FXML injects it from the nested controller whose fx:id is consultWin,
	 * following the fx:id plus Controller naming rule.
	 */
	@FXML
	TitlePaneWinManager<Appointment, ActivityWrapper<?>> consultWinController;
	@FXML
	private MessagingView messagesController;
	@FXML
	private DayPlanner organizerController;
	@FXML
	private RecentView recentController;
	@FXML
	private FindView searchController;
	
	/**
	 * Created on the first calendar selection and kept from then on; nothing here sets it back to
	 * null.
	 */
	private WeekPlanner week;
	/**
	 * Null until the templates toggle is selected and authentication passes; set back to null
	 * whenever the templates are disposed.
	 */
	private HtmlLetters templates;
	/**
	 * Keeps its default until setData receives a non-null user.
	 */
	private String title = "No Doctor Set";
	/**
	 * Only created when the messages button exists in the FXML.
	 */
	private FadeTransition fader;
	/**
	 * The toggle to fall back to when the consultation selection clears; the action toggle is
	 * never stored here.
	 */
	private Toggle lastActive;
	
	private User currentUser;
	private BulkSMS bulkSms;
	
	@FXML
	private void initialize() {
		// Must be set before the first toggle change, because handleToggleSelection hides
		// lastActive's pane and would fail on a null value.
		lastActive = planerBut;
		ImageView calIcon = new ImageView("/icons/calendar-time.png");
		calendarBut.setTooltip(new Tooltip("Weekly Planner"));
		calendarBut.setGraphic(calIcon);
		// The calendar icon is turned a quarter turn.
		calIcon.setRotate(90);
		
		// handleToggleSelection hides and shows these panes through getUserData; the calendar and
		// template toggles get theirs only when they first load.
		planerBut.setUserData(organizer);
		searchBut.setUserData(search);
		recentBut.setUserData(recent);
		actionBut.setUserData(actions);
		// A new consultation selection opens the action panel. A cleared one returns to lastActive
		// only if the action panel was showing or nothing was selected, so another panel the user
		// picked stays in place.
		consultWinController.addSelectionListener(selection->{
			if(selection != null) {
				actionBut.setSelected(true);
			}else if(actionBut.isSelected() || buttonGroup.getSelectedToggle() == null){
				lastActive.setSelected(true);
			}
		});
		
		Tooltip.install(helpIcon, new Tooltip("Live Support"));
		// One handler instance serves the enter, press and exit events.
		GlowHandler glowHandler = new GlowHandler();
		helpIcon.setOnMouseEntered(glowHandler);
		helpIcon.setOnMousePressed(glowHandler);
		helpIcon.setOnMouseExited(glowHandler);
		
		consultWinController.setTitle("Consultations");
		consultWinController.setItemFactory(ConsultationView::new);
		Text cover = new Text("Consultations");
		cover.setFont(Font.font("Brush Script MT", FontWeight.BOLD, 90));
		Stop[] stops = new Stop[] { 
				new Stop(0, Color.rgb(190, 190, 190)), 
				new Stop(1, Color.rgb(170, 170, 170))};
		cover.setFill(new LinearGradient(0,0,0,1, true, CycleMethod.NO_CYCLE, stops));
		
		Blend blender = new Blend(BlendMode.MULTIPLY);
		blender.setBottomInput(new DropShadow(0, 1,1, Color.rgb(255, 255, 255,0.5)));
		blender.setTopInput(new InnerShadow(5, 2,2,Color.rgb(0, 0, 0,0.7)));
		cover.setEffect(blender);
		
		Label logoutTip = new Label("After login press Ctrl+L 'anytime' to Logout");
		logoutTip.getStyleClass().add("label-italic");
		VBox coverPane = new VBox(0,cover,logoutTip);
		coverPane.setAlignment(Pos.CENTER);
		// Deferred with runLater, so the cover page is set on a later pass of the FX thread rather
		// than during FXML initialization.
		Platform.runLater(()->consultWinController.setCoverPage(coverPane));
		
		// Consultation selections update the action panel and the messaging attachment, and closed
		// consultations are reported to the recent list.
		consultWinController.addSelectionListener(actionsController);
		consultWinController.addSelectionListener(this::setMessagingViewAttachment);
		consultWinController.addClosedListener(recentController);
		// Selections in the recent list and the organizer open consultations; the organizer also
		// resets and shows the action panel.
		recentController.addSelectionListener(consultWinController);
		organizerController.addSelectionListener(consultWinController);
		organizerController.addSelectionListener(this::resetAndShowActionPanel);
		// Search results go through a background load before they reach the consultation manager.
		searchController.addSelectionListener(this::handleSearchSelection);

		// The messages button may be absent from the FXML; when it is, the messages wiring and the
		// fader are skipped.
		if(messagBut != null){
			messagBut.setUserData(messages); 
			messagesController.unreadMessageCountProperty().addListener(
					(ov,oldVal,newVal)->handleMessageAlert(ov, oldVal,newVal));
			messagesController.setAttachmentViewFactory(this::attachmentOptionsFactory);
			fader = new FadeTransition(Duration.millis(700), messagBut);
			// Any status change, including stop(), resets full opacity, so stopping mid-fade never
			// leaves the button dimmed.
			fader.statusProperty().addListener((ChangeListener<Animation.Status>)(ov, oldStatus, newStatus) -> {
				messagBut.setOpacity(1.0);
			});
			// Fades from 1.0 to 0.2 over 700 ms and back, one full pulse every 1.4 s, until
			// stopped.
			fader.setCycleCount(Animation.INDEFINITE);
			fader.setAutoReverse(true);
			fader.setFromValue(1.0);
			fader.setToValue(0.2);}

		buttonGroup.selectedToggleProperty().addListener(
				(ChangeListener<Toggle>)(ov,oldTog,newTog) -> handleToggleSelection(ov,oldTog,newTog));
		// SideBar.minimize is shared static state. Restoring with nothing selected reopens the
		// action panel if consultations are open, otherwise lastActive unless it is the calendar,
		// otherwise the planner. Minimizing clears any selection except the calendar.
		SideBar.minimize.addListener((ChangeListener<Boolean>)(ov,wasMin,isMin)->{
			if(wasMin) {
				if(!isMin && buttonGroup.getSelectedToggle() == null) {
					if(consultWinController.hasOpenPanes()) {
						buttonGroup.selectToggle(actionBut);
					}else {
						if(lastActive != null && lastActive != calendarBut) {
							buttonGroup.selectToggle(lastActive);
						}else {
							buttonGroup.selectToggle(planerBut);
						}
					}
				}
			}else {//was not minimized
				Toggle selected = buttonGroup.getSelectedToggle();
				if(isMin && selected != null && selected != calendarBut) {
					buttonGroup.selectToggle(null);
				}
			}
		});
		// Firing the planner runs handleToggleSelection for the initial state: the organizer is
		// shown and the sidebar is not minimized.
		planerBut.fire();
	}
	
	/**
	 * Clears the action panel's data before showing it.
	 */
	private void resetAndShowActionPanel(Appointment apt) {
		actionsController.setData(null);
		actionBut.setSelected(true);
	}
	
	private void handleToggleSelection(ObservableValue<? extends Toggle> ob, Toggle oldTog, Toggle newTog) {
		// If tmplatBut is the old toggle while templates is still null, authentication failed and
		// no pane was built, so it must not become lastActive.
		if(oldTog != null && oldTog != actionBut && (oldTog != tmplatBut || templates != null)) {//check that templates is not in edit mode, if so do not update lastActive
			lastActive = oldTog;
		}
		if(newTog != null) {
			// On the first calendar selection it minimizes the sidebar, loads the week planner and
			// wires its selections like the organizer's. It also adds the planner's view to the
			// center pane and stores that view as the calendar's user data; later selections reuse
			// it.
			if(newTog == calendarBut && week == null){
				SideBar.minimize.set(true);
				week = FxmlBase.loadController(WeekPlanner.class);
				week.addSelectionListener(this::resetAndShowActionPanel);
				week.addSelectionListener(consultWinController);
				week.setData(currentUser);
				((Pane)rootNode.getCenter()).getChildren().add(week.getView());
				calendarBut.setUserData(week.getView());
			}else if(newTog == tmplatBut && templates == null){
				// After a failed password it reselects the previous toggle, or lastActive when
				// there was none, and returns before any pane switch or sidebar change.
				if(!authenticate("Letter Templates")) {
					if(oldTog == null)oldTog = lastActive;
					((Node)oldTog).requestFocus();//prevent re entry
					oldTog.setSelected(true);
					return;
				}
				// The letters view is split. Its left part goes into the sidebar as the toggle's
				// pane and its center part goes into the root center. The center's visibility is
				// bound to the left's, so the generic hide and show step below drives both.
				templates = new HtmlLetters();
				BorderPane templatesView = (BorderPane) templates.getView();
				Region centerPane = (Region) templatesView.getCenter();
				Node leftPane = templatesView.getLeft();
				sidebar.getChildren().add(leftPane);
				((Pane)rootNode.getCenter()).getChildren().add(centerPane);
				centerPane.visibleProperty().bind((ObservableValue)leftPane.visibleProperty());
				// Minimum width is the root width minus the sidebar container width, for example
				// 1200 minus 300 gives 900.
				centerPane.minWidthProperty().bind(rootNode.widthProperty().
						subtract(((Region)sidebar.getParent()).widthProperty()));
				// Kept in the toggle's properties so the center pane can be found and removed when
				// the templates are disposed.
				tmplatBut.getProperties().put("centerPane", centerPane);
				tmplatBut.setUserData(leftPane);
			}else if(newTog == messagBut){
				// Opening messages ends the unread alert by clearing the sepia effect and stopping
				// the fade.
				messagBut.setEffect(null);
				fader.stop();
			}
			((Node)lastActive.getUserData()).setVisible(false);
			((Node)newTog.getUserData()).setVisible(true);
			if(newTog != tmplatBut) {
				// Leaving templates removes both split parts, unbinds the width, disposes the
				// editor and falls back to the planner; a failure in dispose is only printed.
				if(lastActive == tmplatBut && templates != null) {//should not enter if edit mode ie templates is null
					TitledPane centerPane = (TitledPane) tmplatBut.getProperties().get("centerPane");
					if(centerPane.getContent().getUserData() == null) {//not edit mode, allow dispose
						sidebar.getChildren().remove(tmplatBut.getUserData());
						((Pane)rootNode.getCenter()).getChildren().remove(centerPane);
						tmplatBut.getProperties().remove("centerPane");
						centerPane.minWidthProperty().unbind();
						try {
							templates.dispose();
						} catch (Exception e) {
							e.printStackTrace();
						}
						tmplatBut.setUserData(null);
						lastActive = planerBut;
						templates = null;
					}
				}
			}
		}
		// Deselecting the calendar to nothing restores the sidebar. Otherwise the sidebar is
		// minimized only when nothing or the calendar is selected, for example action to null
		// minimizes.
		if(oldTog == calendarBut && newTog == null) {
			SideBar.minimize.set(false);
		}else {
			SideBar.minimize.set(newTog == null || newTog == calendarBut);
		}
	}
	
	private void handleSearchSelection(Object item) {
		// NOT_FOUND is ignored. Other items load on a new thread, while succeeded and failed run
		// back on the FX thread, as Task specifies.
		if(item == FindView.NOT_FOUND)return;
		Task<Appointment> loader = new Task<Appointment>() {
			@Override
			protected Appointment call() throws Exception {
				// A patient resolves to a chosen appointment, and an appointment passes through
				// only with patient info, otherwise the load fails. Any other type yields null,
				// which is passed on as an empty selection.
				if(item instanceof Patient) {
					return getLastAppointment((Patient)item);
				}else if(item instanceof Appointment) {
					Appointment apt = (Appointment) item;
					if(apt.getPatientInfo() != null) {
						return apt;
					}else {
						throw new Exception("No Patient Found !");
					}
				}
				return null;
			}
			private Appointment getLastAppointment(Patient pt) {
				// With no appointments it builds a placeholder carrying only the patient number
				// and patient. Otherwise it returns the first match in list order, and falls back
				// to the first appointment when nothing matches.
				List<Appointment> aptList = pt.getAppointments(searchController.isDiagnosisSearch());
				if(aptList.size() == 0) {
					Appointment dummy = new Appointment();
					dummy.writePropertyDirectly("client_id", pt.getPatientNo());
					dummy.writePropertyDirectly("patientInfo", pt);
					return dummy;
				}
				if(searchController.isDiagnosisSearch()) {
					String code = searchController.getDiagnosisCode();
					String diagText = searchController.getSearchTerm();
					for(Appointment apt:aptList) {
						for(PatientDiagnosis diag:apt.getDiagnosis()) {
							// A blank code matches on the upper-cased description containing the
							// search term as given; otherwise the ICD code must start with the
							// code, for example J45 matches J45.9.
							if(code.isBlank()) {
								if(diag.getDescription().toUpperCase().contains(diagText)) {
									return apt;
								}
							}else {
								if(diag.getIcdCode().startsWith(code)) {
									return apt;
								}
							}
						}
					}
				}else {
					// Non-diagnosis searches take the first appointment not after now, so for a
					// list of a future then a past visit the past one is chosen.
					Date today = new Date(System.currentTimeMillis());
					for(Appointment apt:aptList) {
						if(!apt.getAppointmentDate().after(today)) {
							return apt;
						}
					}
				}
				return aptList.get(0);
			}
			@Override 
			protected void succeeded() {
				consultWinController.selectionChanged(getValue());
			}
			@Override
			protected void failed() {
				// Shows the exception message in the status bar and stops its progress indicator.
				StatusBar.setText(new StringBuilder("Load Failed: ").append(getException().getMessage()).toString());				
				StatusBar.stopProgress();
			}
		};
		new Thread(loader,"DocMain.handleSearchSelection").start();
	}
	
	@FXML
	private void handleHelpRequest() {
		// Opens the messages panel only when it is not already showing, then switches it to online
		// support.
		if(!messagBut.isSelected()) {
			messagBut.fire();
		}
		messagesController.selectOnlineSupport();
	}
	
	private void handleMessageAlert(ObservableValue<? extends Number> ov, Number oldVal, Number newVal) {
		String buttonText = "Messages";
		int messageValue = newVal.intValue();
		// Reset first, so a count falling to zero leaves a plain button with no effect or fade.
		messagBut.setEffect(null);
		fader.stop();
		if (messageValue > 0) {
			// units hold normal messages, tens hold priority messages
			int normalMessages = messageValue % 10;
			// For example 23 gives 3 normal and 2 priority, a total of 5, the text Messages (5),
			// sepia 0.5, and a fade if the panel is hidden. 7 gives Messages (7), sepia 1 and no
			// fade.
			int priorityMessages = messageValue / 10;
			int total = normalMessages + priorityMessages;
			if(!messagBut.isSelected() && priorityMessages > 0){
				fader.play();
			}
			messagBut.setEffect(new SepiaTone(priorityMessages > 0 ? 0.5 : 1));
			buttonText += " (" + total + ")";
		}
		messagBut.setText(buttonText);
	}
	
	private void setMessagingViewAttachment(ViewSelectionListener<ActivityWrapper<?>> selection) {
		// The selection is cast to ConsultationView to reach its appointment.
		if(selection == null){
			messagesController.setPotentialAttachment(null);// remove any previous attachments
			return;
		}
		String typeName = null;
		String typeLink = null;
		MessageAttachment newAttachment = null;
		Appointment linkedApt = ((ConsultationView)selection).getData();
		if(linkedApt != null) {
			// A dated appointment links as Appointment with date,number. An undated one with a
			// non-empty client id links as Patient. With neither, null is passed, which clears the
			// attachment.
			if(linkedApt.getAppointmentDate() != null) { 
				//without an appointment date only the patient can be linked
				typeLink = linkedApt.getAppointmentDate() + "," + linkedApt.getAppointmentNo();
				typeName = Appointment.class.getSimpleName();
			}else if(!linkedApt.getClient_id().isEmpty()){
				typeLink = linkedApt.getClient_id();
				typeName = Patient.class.getSimpleName();					
			}
			if(typeName != null && typeLink != null) {
				newAttachment = new MessageAttachment(typeName, typeLink);
				newAttachment.setDescription(linkedApt.toString());
			}
		}
		messagesController.setPotentialAttachment(newAttachment);
	}

	/**
	 * Supplied to the messaging view; selections in the options it builds open consultations.
	 */
	private IView<MessageInterface> attachmentOptionsFactory() {
		SelectionViewAbstract<MessageInterface,Appointment> attachmentOptions = new IvoryMessageOptions(currentUser);
		attachmentOptions.addSelectionListener(consultWinController);
		return attachmentOptions;
	}
	
	@Override
	public void setData(User pcUser) {
		// Selecting the planner first moves away from any other panel before the user changes.
		planerBut.setSelected(true);
		// Unlike leaving the templates panel, this disposes them without checking for edit mode.
		if(templates != null) {
			Region centerPane = (Region) tmplatBut.getProperties().remove("centerPane");
			sidebar.getChildren().remove(tmplatBut.getUserData());
			((Pane)rootNode.getCenter()).getChildren().remove(centerPane);
			centerPane.minWidthProperty().unbind();
			try {
				templates.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
			tmplatBut.setUserData(null);
			lastActive = planerBut;
			templates = null;
		}
		// A null user keeps the previous title, but is still passed to the organizer and messages
		// and stored.
		if(pcUser != null){
			title = pcUser.getFormalName();
		}
		organizerController.setData(pcUser);
		messagesController.setData(pcUser);
		currentUser = pcUser;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Node getView() {
		return rootNode;
	}

	@Override
	public void handle(WindowEvent closeEvent) {
		// The close event is always consumed, so the window never closes directly. With templates
		// open they are shown and closed first, and the consultation shutdown runs in their
		// completion callback.
		if(templates != null) {
			tmplatBut.setSelected(true);
			Platform.runLater(()->templates.closeAll(()->{
				actionBut.setSelected(true);
				consultWinController.closeAndExit();
			}));
			closeEvent.consume();
			return;
		}
		// Selecting the action panel switches the view away from a visible week planner before
		// shutdown.
		if(week != null && week.getView().isVisible()) {
			actionBut.setSelected(true);//this forces a selection change to remove week
		}
		consultWinController.closeAndExit();
		closeEvent.consume();
	}
	
	private boolean authenticate(String dlgTitle) {
		// Outside demo mode it returns true only for OK with a non-blank password that validates
		// against the stored settings hash; cancel or blank returns false. Demo mode always
		// passes.
		if(Settings.isNotDemo){
			HBox passBox = new HBox(6);
			passBox.setAlignment(Pos.CENTER_LEFT);
			PasswordField passField = new PasswordField();
			passBox.getChildren().addAll(new Label("Admin Password:"),passField);
			Action response = DialogWrapper.showCustomDialog(
					getView().getScene().getWindow(),
					passBox, dlgTitle, DialogType.WARNING, DialogWrapper.OK_CANCEL);
			if(response == DialogAction.OK){
				String passString = passField.getText();
				if(passString != null && !passString.isBlank()){
					return PasswordHash.validatePassword(passString, Settings.getValue(Settings.StrValue.SETTINGS_PASS));
				}
			}
			return false;
		}
		return true;
	}
	
	@FXML
	private void showBulkSms() {
		// The sidebar is hidden around the dialog only when neither the calendar nor any
		// consultation is showing, and restored on every exit path.
		boolean hideSideBar = !calendarBut.isSelected() && !consultWinController.hasOpenPanes();
		if(hideSideBar){
			WideView.hideSidebar();
		}
		if(!authenticate("Bulk SMS")) {
			if(hideSideBar){
				WideView.showSidebar();
			}
			return;
		}
		// A kept instance is reused, so sent tabs left open reappear.
		if(bulkSms == null){
			bulkSms = FxmlBase.loadController(BulkSMS.class);
			bulkSms.setData(null);
		}
		TabPane p = (TabPane) bulkSms.getView();
		p.setPrefSize(600,428);
		Bounds b = rootNode.localToScreen(rootNode.getCenter().getBoundsInParent());
		// Centers the dialog on the center pane, raised 34 px. For bounds with minY 100 and height
		// 600 this gives 100 + 300 - 214 - 34 = 152, and x is minX plus half the width minus 300.
		double y = b.getMinY() + b.getHeight()/2 - p.getPrefHeight()/2 - 34;
		double x = b.getMinX() + b.getWidth()/2 - p.getPrefWidth()/2;
		Dialog bulkDialog = new Dialog(getView().getScene().getWindow(),"Bulk SMS");
		bulkDialog.getStylesheets().addAll("/styles/base.css","/styles/calendarstyle.css");
		bulkDialog.getStyleClass().add("cross-platform");
		bulkDialog.mastheadProperty().set(bulkSms.getView());
		bulkDialog.setIconifiable(false);
		bulkDialog.setResizable(true);
		bulkDialog.relocate(x,y);
		bulkDialog.show();
		// The steps after show() treat the dialog as closed. Dirty data is saved without asking
		// unless the API tab is open, in which case the user confirms.
		if(bulkSms.isDirty()) {
			Action response = DialogAction.YES;
			if(bulkSms.isApiTabOpen()) {
				response = DialogWrapper.showConfirmDialog(getView().getScene().getWindow(), null,
						"Save changes made to SMS API Settings ?", "Bulk SMS Closed", DialogWrapper.YES_NO);
			}
			if(response == DialogAction.YES) {
				bulkSms.save();
			}
		}
		// Otherwise the next call loads a fresh controller.
		if(!bulkSms.hasOpenSentTabs()){//keep the instance while sent tabs remain open
			bulkSms.dispose();
			bulkSms = null;
		}
		if(hideSideBar){
			WideView.showSidebar();
		}
	}

	@FXML
	private void showSettings(){
		// The same sidebar handling and password gate as bulk SMS.
		boolean hideSideBar = !calendarBut.isSelected() && !consultWinController.hasOpenPanes();
		if(hideSideBar){
			WideView.hideSidebar();
		}
		if(!authenticate("Settings & Preferences")) {
			if(hideSideBar){
				WideView.showSidebar();
			}
			return;
		}
		/**************** Coding ************************/
		Tab proCodeTab = new Tab("Accounts•Activities•Appointments•Images");
		IEditor<?> proCode = FxmlBase.loadController(ProcedureCodeAssignments.class);
		proCodeTab.setContent(proCode.getView());
		proCodeTab.setClosable(false);
		Tab viewsTab = new Tab("Comparison Views");
		ComparisonViewEditor views = FxmlBase.loadController(ComparisonViewEditor.class);
		viewsTab.setContent(views.getView());
		viewsTab.setClosable(false);
		Tab icdCodesTab = new Tab("ICD-10");
		ICD_Management icdEditor = new ICD_Management();
		icdCodesTab.setContent(icdEditor.getView());
		icdCodesTab.setClosable(false);
		Tab nappiTab = new Tab("Nappi");
		nappiTab.setContent(getNappiView());
		nappiTab.setClosable(false);
		Tab nonWorkTab = new Tab("No Work Days");
		NonWorkDayPlanner nonWorkController = FxmlBase.loadController(NonWorkDayPlanner.class);
		nonWorkTab.setContent(nonWorkController.getView());
		nonWorkTab.setClosable(false);
		Tab settingsTab = new Tab(); //text is taken from the preferences editor title
		PreferencesEditor setEditor = new PreferencesEditor();
		setEditor.getView().getStyleClass().add("greyfill");
		setEditor.setData(null);
		settingsTab.setContent(setEditor.getView());
		settingsTab.setText(setEditor.getTitle());
		settingsTab.setClosable(false);
		Tab usersTab = new Tab("Users");
		UserEditor usrEditor = FxmlBase.loadController(UserEditor.class);
		usersTab.setContent(usrEditor.getView());
		usersTab.setClosable(false);		
		TabPane tabs = new TabPane(); 
		// Seven fixed tabs; none can be closed, so each editor stays reachable while the dialog is
		// open.
		tabs.getTabs().addAll(proCodeTab, viewsTab, icdCodesTab, nappiTab, nonWorkTab,settingsTab, usersTab);
		tabs.setPrefSize(770, 507);
		// Centered the same way as bulk SMS, using a 770 by 507 size.
		Bounds b = rootNode.localToScreen(rootNode.getCenter().getBoundsInParent());
		double y = b.getMinY() + b.getHeight()/2 - tabs.getPrefHeight()/2 - 34;
		double x = b.getMinX() + b.getWidth()/2 - tabs.getPrefWidth()/2;
		Dialog settings = new Dialog(getView().getScene().getWindow(),"Ivory Settings");
		settings.getStyleClass().add("cross-platform");
		settings.getStylesheets().add("/styles/base.css");
		settings.mastheadProperty().set(tabs);
		settings.setIconifiable(false);
		settings.setResizable(false);
		settings.relocate(x,y);
		settings.show();
		if(hideSideBar){
			WideView.showSidebar();
		}
		/**************** force save ************************/
		proCode.save();
	}

	private Node getNappiView() {
		// Returns null when the controller fails to load, leaving the Nappi tab empty. Each update
		// task created for a file is given the last update record read here.
		ImportUpdateView nappiCtrl = FxmlBase.loadController(ImportUpdateView.class);
		if(nappiCtrl != null){
			UpdateMeta lastUpdate = UpdateMeta.getLastNappiUpdate();
			nappiCtrl.setData(lastUpdate,
					updateFile->new NappiUpdateTask(updateFile, lastUpdate));
			return nappiCtrl.getView();
		}
		return null;
	}

	/**
	 * Disposes the messaging view and drops the current user.
	 */
	@Override
	public void dispose() {
		messagesController.doDispose();
		currentUser = null;
	}
}

/*
 * Builds the tabbed workspace for one appointment: a TabPane of admin, history, activity and view
 * tabs, with a reminder editor overlaid at the top right of a StackPane. Choosing an activity goes
 * through selectionChanged, which focuses an open tab matched through openActivities or asks
 * getNewActivityTab for a new one; most new tabs start as placeholders and get their editor or
 * viewer from a background Task in succeeded(). Three maps hold the shared bookkeeping:
 * openActivities maps wrappers to tabs, openEditors maps wrappers to editors, and openViews maps
 * tabs to views. tabCloseCleanup, save and dispose unwind these maps. A semaphore of PERMITS
 * guards refresh, tab building and update handling, and dispose takes every permit before tearing
 * the view down.
 */
package quasalor.admedfx.consultation;

import java.io.NotActiveException;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import quasalor.admedfx.activities.Admin;
import quasalor.admedfx.comparison.ComparisonViewer;
import quasalor.admedfx.forms.BaseForm;
import quasalor.admedfx.forms.DB_FORM2FXML;
import quasalor.admedfx.patient.PatientHistoryEditor;
import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.IconManager.IconType;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.IEditor.EditorSaveResult;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;
import quasalor.javafx.editors.UnlockPrompt;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.MultipleViewer;
import quasalor.javafx.viewers.TabAwareViewWrapper;
import quasalor.javafx.viewers.TitlePaneWinItem;
import quasalor.javafx.viewers.WideView;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;

/**
 * Base view for a single Appointment: hosts the admin, history and activity tabs in a
 * {@link javafx.scene.control.TabPane}, with a reminder editor overlaid on top.
 */
public abstract class AppointmentBaseView implements TitlePaneWinItem<Appointment,ActivityWrapper<?>> {
	// Tabs:
	protected final StackPane rootNode = new StackPane();
	/**
	 * Editor layered above the tabs in rootNode. dispose() disposes it and then sets it to null.
	 */
	protected ReminderEditor reminder;
	protected final TabPane tabs;
	protected SummaryView summaryView;
	protected NotifyingEditor<Appointment> adminEditor;
	/**
	 * Empty until getPreviousDetailsPane builds the tree. Some code copes with that through map,
	 * flatMap and ifPresent, but refreshActivities, previousDetails_setData and
	 * retrievingActivityItem call get() and so need the pane built first.
	 */
	protected Optional<PreviousAppointments> prevAppointments;
	/**
	 * Assigned even when the history controller fails to load, so it is non-null once
	 * getPatientHistoryTab has run.
	 */
	protected TabAwareViewWrapper<Appointment> historyEditor;
	protected PreviousActivities prevActivities;
	
	/**
	 * Maps a wrapper to the tab that shows it. Several keys can share one tab: every member of a
	 * multiple-selection view points at the multi-view tab, which is why tabCloseCleanup also
	 * removes entries by value.
	 */
	protected final Map<ActivityWrapper<?>,Tab> openActivities = new HashMap<>();
	/**
	 * Changed from worker threads as well as the FX thread; the multiple-view task removes entries
	 * inside call(). A ConcurrentHashMap rejects null keys, which is why tabCloseCleanup checks
	 * the wrapper for null before removing.
	 */
	protected final Map<ActivityWrapper<?>,IEditor<?>> openEditors = new ConcurrentHashMap<>();
	/**
	 * Keyed by tab rather than wrapper, because viewers such as the comparison view are registered
	 * against the tab that hosts them. It is synchronized because the multiple-view task removes
	 * entries off the FX thread.
	 */
	protected final Map<Tab,IView<?>> openViews = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Shared close-request handler for activity tabs. Consuming the event vetoes the close
	 * whenever tabCloseCleanup returns false, for example when the user cancels the save prompt or
	 * the save reports ERROR.
	 */
	protected final EventHandler<Event> tabClosing;
	/**
	 * Index selected just before the most recent activity tab was added. tabCloseCleanup reselects
	 * it after any close.
	 */
	private int lastTab;
	
	// information:
	protected Appointment thisAppointment;
	/**
	 * Non-null while a patient-details tab is open, so at most one exists. tabCloseCleanup resets
	 * it to null.
	 */
	protected ActivityWrapper<Patient> patientDetailActivity;
	protected ActivityWrapper<Appointment> adminActivity;
	/**
	 * Wrapper of the single multiple-selection tab. Opening another multi view first closes the
	 * one recorded here.
	 */
	private ActivityWrapper<?> multiViewActivity;
	/**
	 * Set to false by refreshActivities when the appointment no longer has a patient. isEditable
	 * combines it with the appointment being present.
	 */
	private boolean editable = true;
	
	// lock management:
	protected final static int PERMITS = 4;
	/**
	 * Ordinary operations call tryAcquire for one permit and give up at once when none is free.
	 * dispose acquires all PERMITS and never releases them, so after disposal every guarded
	 * handler returns immediately.
	 */
	protected final Semaphore busyLock = new Semaphore(PERMITS);
	
	/**
	 * Right-hand margin of the reminder overlay inside rootNode.
	 */
	protected final static double REMINDER_INSET = 40;
	private final WideViewHandler wideViewCheck = new WideViewHandler();
	/**
	 * Refresh handler for clicks on the refresh icon. It is also invoked with null to refresh from
	 * code, such as topic messages or the verification and removal paths.
	 */
	protected EventHandler<MouseEvent> refreshActivities;
	/**
	 * Topic built from the client id in previousDetails_setData. activitySignature tags this
	 * view's own broadcasts, and topicListenerID is needed to unsubscribe.
	 */
	private String activityTopic;
	private String activitySignature;
	private String topicListenerID;
	protected String aptDate;
	/**
	 * Cached by getShortTitle on first use and never recomputed.
	 */
	protected String shortTitle;
	
	public AppointmentBaseView() {
		tabs = new TabPane();
		// Both visibility and the selected tab re-run the wide-view check, so the sidebar follows
		// whichever tab is showing.
		tabs.visibleProperty().addListener(wideViewCheck);
		tabs.getSelectionModel().selectedItemProperty().addListener(wideViewCheck);
		tabs.addEventHandler(KeyEvent.KEY_PRESSED, KE -> {
			if(KE.getCode()==KeyCode.ESCAPE) {
				KE.consume();																//swallow ESCAPE within the tabs
			}
		});
		// Every tab gets a close button, including the admin and history tabs.
		tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
		tabs.getProperties().put("Printable",Boolean.FALSE);
		rootNode.getChildren().add(tabs);
		// The handler is created once and reused for every activity tab, so
		// setOnCloseRequest(null) in cleanup can detach it without affecting other tabs.
		tabClosing = (Event event)->{
			if(!tabCloseCleanup((Tab)event.getSource())) {
				event.consume();
			}
		};
		reminder = new ReminderEditor();
		Node reminderNode = reminder.getView();
		// Pins the reminder to the top right, inset REMINDER_INSET from the right edge so it sits
		// over the tab area rather than replacing it.
		StackPane.setMargin(reminderNode, new Insets(73, REMINDER_INSET, 0, 0));
		StackPane.setAlignment(reminderNode, Pos.TOP_RIGHT);
		rootNode.getChildren().add(reminderNode);
		prevAppointments = Optional.empty();
	}
	
	/**
	 * Loads the admin controller of the given subclass. If loading returns null, a bare "Admin"
	 * tab is returned with nothing registered. On success the wrapper is stored as the tab's user
	 * data and in both maps, so tabCloseCleanup, save and isDirty can reach the editor.
	 */
	protected Tab getAdminEditorTab(Class<? extends Admin> adminEditorClass) {
		Tab adminTab = new Tab("Admin");
		adminEditor = FxmlBase.loadController(adminEditorClass);
		if(adminEditor != null) {
			adminEditor.setEditorUpdateListener(this);
			adminTab.setContent(adminEditor.getView());
			adminActivity = new ActivityWrapper<>(null, null, ActivityEnum.ADMIN);		//wrapper tracks the open tab
			openEditors.put(adminActivity, adminEditor);
			openActivities.put(adminActivity, adminTab);
			adminTab.setUserData(adminActivity);
		}
		return adminTab;
	}
	
	/**
	 * Mirrors the admin tab. The wrapper always pairs the loaded editor with histTab, while the
	 * map entries are made only when the controller actually loaded.
	 */
	protected Tab getPatientHistoryTab() {
		Tab histTab = new Tab("History");
		PatientHistoryEditor ptHistEd = FxmlBase.loadController(PatientHistoryEditor.class);
		historyEditor = new TabAwareViewWrapper<>(ptHistEd,histTab);	//historyEditor needs to be a wrapper either way to track open histTab
		if(ptHistEd != null) {
			ptHistEd.setEditorUpdateListener(this);
			histTab.setContent(ptHistEd.getView());
			ActivityWrapper<Patient> actWrap = new ActivityWrapper<>(null, null, ActivityEnum.PATIENT_HISTORY);
			openEditors.put(actWrap, ptHistEd);
			openActivities.put(actWrap, histTab);
			histTab.setUserData(actWrap);
		}
		return histTab;
	}
	
	/**
	 * Builds two equal-width, non-collapsible panes: the appointment tree and the
	 * previous-activities list, with a refresh icon in the first pane's header. It must run before
	 * refreshActivities, previousDetails_setData or retrievingActivityItem, because all three
	 * dereference prevAppointments.
	 */
	protected Node getPreviousDetailsPane() {
		HBox prevHBox = new HBox();
		prevAppointments = Optional.of(new PreviousAppointments());
		prevAppointments.get().addSelectionListener(this);
		prevActivities = new PreviousActivities();
		prevActivities.addSelectionListener(this);
		TitledPane prevAppPane = new TitledPane("Appointments",prevAppointments.get().getView());
		prevAppPane.setFocusTraversable(false);
		prevAppPane.setCollapsible(false);
		TitledPane prevActPane = new TitledPane("Previous",prevActivities.getView());
		prevActPane.setFocusTraversable(false);
		prevActPane.setCollapsible(false);
		
		// Binding both preferred heights to the HBox makes the panes fill the full height instead
		// of sizing to their content.
		prevAppPane.prefHeightProperty().bind(prevHBox.heightProperty());
		prevActPane.prefHeightProperty().bind(prevHBox.heightProperty());
		prevHBox.getChildren().addAll(prevAppPane,prevActPane);
		HBox.setHgrow(prevAppPane, Priority.ALWAYS);
		HBox.setHgrow(prevActPane, Priority.ALWAYS);
		
		ImageView refresh = IconManager.getIconFor(IconType.REFRESH);
		// The icon is disabled whenever the tree view is disabled, so refresh cannot be clicked
		// mid-load.
		refresh.disableProperty().bind(prevAppointments.get().getView().disabledProperty());
		// Exits silently when no permit is free. A null patient means the appointment was cleared
		// or moved: the view turns non-editable, every open editor is locked, and the user is
		// warned by notification if the view has no scene, or by dialog if it does. Otherwise the
		// patient's appointment retrieval is reset before the tree reloads.
		refreshActivities = ME -> {
			if(!busyLock.tryAcquire())
				return;
			Patient pt = thisAppointment.getPatientInfo();
			setEditable(pt != null);
			if(isEditable()) {
				pt.refreshNextPrevAppointmentsRetrieval();
				prevAppointments.get().setData(pt);
				// Must follow the tree reload, because the activity list is rebuilt from the tree
				// view's current contents.
				prevActivities.setData((TreeView)prevAppointments.get().getView());
				StatusBar.setText("Appointments & Activities Refreshed.");
			}else {
				openEditors.values().forEach(ed->ed.setEditable(false));
				if(getView().getScene()==null) {
					Notifier.INSTANCE.notifyWarning(getShortTitle(), "Appointment has been cleared / moved !?");
				}else {
					
					DialogWrapper.showWarningDialog(getView().getScene().getWindow(), 
							"No open tabs will be saved when this appointment is closed !", 
							"The Appointment has been cleared / moved !?", 
							"Appointment Alert !");
				}
			}
			if(ME != null) {											//null when triggered programmatically
				ME.consume();
			}
			busyLock.release();
		};
		refresh.setOnMouseClicked(refreshActivities);
		GlowHandler glowHandler = new GlowHandler();
		refresh.setOnMouseEntered(glowHandler);
		refresh.setOnMousePressed(glowHandler);
		refresh.setOnMouseExited(glowHandler);
		prevAppPane.setContentDisplay(ContentDisplay.RIGHT);
		prevAppPane.setGraphicTextGap(12);
		prevAppPane.setGraphic(refresh);
		return prevHBox;
	}
	
	/**
	 * Reloads the tree and activity list for the selected appointment's patient, then moves the
	 * cross-view listener to the topic for that client id. The signature joins the activity list's
	 * and this view's hash codes, for example "12345@678". updated(ADD) broadcasts it, so this
	 * view ignores its own message while other listeners on the same topic refresh.
	 */
	protected void previousDetails_setData(Appointment newSelection) {
		prevAppointments.get().setData(newSelection.getPatientInfo());
		prevActivities.setData((TreeView)prevAppointments.get().getView());
		// The previous subscription is removed only when an appointment was already set and a
		// listener id exists.
		if(thisAppointment != null && topicListenerID != null) {
			VisionsMap.removeMessageListener(activityTopic, topicListenerID);
		}
		activityTopic = new StringBuilder( "ActivitiesFor:" )
				.append( newSelection.getClient_id() ).toString();
		activitySignature = new StringBuilder( String.valueOf(prevActivities.hashCode()) )
				.append("@").append(hashCode()).toString();
		// Registration runs off the FX thread. The callback hops back with Platform.runLater
		// because refreshActivities touches controls, and it passes null because there is no mouse
		// event.
		new Thread(()->
			topicListenerID = VisionsMap.addMessageListener(activityTopic, remote->{
				if ( ! remote.getMessageData().equals(activitySignature) ) {
					Platform.runLater(()->refreshActivities.handle(null));
				}
			})
		).start();
	}
	
	@Override
	public Appointment getData() {
		return thisAppointment;
	}

	@Override
	public void selectionChanged(ActivityWrapper<?> newSelection) {
		Tab activityTab = null;
		for(var actEntry : openActivities.entrySet()) {
			if(actEntry.getKey().matches(newSelection)) {
				activityTab = actEntry.getValue();
				break;
			}
		}
		if(activityTab == null) {										// not already open
			activityTab = getNewActivityTab(newSelection);
			if(activityTab == null)
				return;
			if(activityTab.getUserData() == null) {
				activityTab.setUserData(newSelection);
			}else {
				newSelection = (ActivityWrapper<?>)activityTab.getUserData();
			}
			if(!openActivities.containsKey(newSelection)) {
				// Captured before adding, so closing the new tab returns to the tab the user came
				// from.
				lastTab = tabs.getSelectionModel().getSelectedIndex();
				openActivities.put(newSelection, activityTab);
				activityTab.setOnCloseRequest(tabClosing);
				tabs.getTabs().add(activityTab);
			}
		}
		tabs.getSelectionModel().select(activityTab);
	}
	
	/**
	 * Returns null without taking a permit when the view is not editable, the appointment has no
	 * client id, the item fails verification, or no permit is free. Every path after the acquire
	 * releases the permit before returning. MESSAGE selections never produce a tab.
	 */
	private Tab getNewActivityTab(ActivityWrapper<?> newSelection) {
		Tab activityTab = null;
		if(!isEditable()||thisAppointment.getClient_id().isEmpty()) {	//editable is true unless cleared
			return null;
		}
		if(!verifyActivityObject(newSelection)) {
			return null;
		}else if( ! busyLock.tryAcquire()) {			//.tryAcquire prevents deadlock here
			return null; 
		}
		switch(newSelection.getType()) {
		case ACTIVITY_EDITOR:
			activityTab = getActivityEditorTab((ActivityWrapper<Activity>)newSelection);
			break;
		case COMPARISON_VIEW:
			activityTab = getComparisonViewTab(newSelection);
			break;
		case CORRESPONDENCE_OTHER:
			createTabView(newSelection);
			break;
		case MESSAGE:
			busyLock.release();
			return null;
		// Prescriptions and sick notes need certain patient details. When those are missing, the
		// details tab is opened instead, and the original selection is retried once the details
		// are saved.
		case PRESCRIPTION:
		case NEW_SICK_NOTE:
			if(isPatientInfoValid(newSelection.getType())) {
				activityTab = createTabView(newSelection);
			}else {
				activityTab = promptForPatientDetail(newSelection);		// required patientInfo not present
			}
			break;
		case MULTIPLE_SELECTION_VIEW:
			activityTab = getMultipleViewTab((ActivityWrapper)newSelection);
			break;
		case PATIENT_DETAIL:
			// Reuses the open details tab. selectionChanged then finds its user data already set
			// and only selects it.
			if(patientDetailActivity == null) {
				patientDetailActivity = (ActivityWrapper)newSelection;
				activityTab = getPatientDetailsTab(newSelection);
			}else {
				activityTab = openActivities.get(patientDetailActivity);
			}
			break;
		default:
			activityTab = createTabView(newSelection);
			break;
		}
		busyLock.release();
		return activityTab;
	}
	
	/**
	 * Wrappers other than activity editors that have neither an item nor an appointment get this
	 * appointment attached, so the built view has something to show. The tab title is the
	 * formatted date, " - ", then the label.
	 */
	private Tab createTabView(ActivityWrapper<?> newSelection) {
		if(newSelection.getType() != ActivityEnum.ACTIVITY_EDITOR
		&&!newSelection.getItem().isPresent()
		&&!newSelection.getAppointment().isPresent()) {
			newSelection.setAppointment(thisAppointment);
		}
		ActivityEnum acType = newSelection.getType();
		return TabViewBuilder.create()
				.title(new StringBuilder(String.valueOf(newSelection.getFormattedDate()))
				.append(" - ").append(newSelection.getLabel()).toString())
				.className(acType.getClassUrl())
				.fxmlURL(acType.getFxmlUrl())
				.activity(newSelection)
				.editors(openEditors)
				.views(openViews)
				.listener(this)
				.build();
	}

	/**
	 * A wrapper without an item first goes through retrievingActivityItem. If that call redirected
	 * or deferred the selection, or threw, no tab is made. Otherwise a placeholder tab is returned
	 * at once and the controller is loaded on a worker thread.
	 */
	private Tab getActivityEditorTab(ActivityWrapper<Activity> newSelection) {
		StatusBar.startProgress();
		String actLabel = newSelection.getLabel();
		StatusBar.setText(new StringBuilder("Loading ").append(actLabel).append(" Module:").toString());
		if(! newSelection.getItem().isPresent()) {
			try {
				if(retrievingActivityItem(newSelection)) {
					return null;
				}
			}catch (Exception EX) {
				StatusBar.setText(new StringBuilder("Error Loading ").append(actLabel).append(": ")
						.append(EX.getMessage()).toString());
				StatusBar.stopProgress();
				EX.printStackTrace();
				return null;
			}
		}
		Tab activityTab = new Tab();
		activityTab.setContent(new BorderPane(new Label(new StringBuilder("Loading ").append(actLabel).append(" ....").toString())));
		String tabLabel = newSelection.getFormattedDate();
		// With an empty date the title is just the label; otherwise it reads date, " - ", label.
		if(!tabLabel.isEmpty())
			tabLabel = new StringBuilder(String.valueOf(tabLabel)).append(" - ").toString();
		tabLabel = new StringBuilder(String.valueOf(tabLabel)).append(actLabel).toString();
		activityTab.setText(tabLabel);
		new Thread(new Task<NotifyingEditor<Activity>>() {

			@Override
			protected NotifyingEditor<Activity> call() throws Exception {
				Thread.yield();				
				if(ActivityType.getFxmlPackage(actLabel).isPresent()) {
					return (NotifyingEditor<Activity>)FxmlBase.loadController(new StringBuilder(String.valueOf(newSelection.getFxmlPackage()))
					                                                                  .append(".fxml").toString());
				}
				// last resort:
				new DB_FORM2FXML(actLabel);
				return FxmlBase.loadController(BaseForm.class);
			}

			@Override
			protected void succeeded() {
				if(getValue() == null) {
					displayFailure();
					return;
				}
				NotifyingEditor<Activity> ctrl = getValue();
				Appointment targetAppointment = newSelection.getAppointment().orElse(thisAppointment);
				Activity act = newSelection.getItem().orElseGet(()->targetAppointment.getNewActivity(actLabel));
				if(!newSelection.getItem().isPresent()) {
					newSelection.setAppointment(targetAppointment);
					newSelection.setItem(act);
				}
				if(ctrl instanceof IData2) {
					((IData2)ctrl).setData(act, act.getAppointment());
				}else {
					ctrl.setData(act);
				}
				// A controller that reports itself non-editable gets a padlock graphic on its tab.
				if(!ctrl.isEditable()) {
					configureLockedTab(activityTab, ctrl);
				}
				ctrl.setEditorUpdateListener(AppointmentBaseView.this);
				ctrl.setCloseListener(AppointmentBaseView.this);
				activityTab.setContent(ctrl.getView());
				openEditors.put(newSelection, ctrl);
				StatusBar.stopProgress();
				if(ctrl instanceof WideView) {
					DelayedFx.runLater(100, ()->{
						if(((WideView)ctrl).isWideNeeded()) {
							WideView.hideSidebar();
						}
					});
				}
			}

			@Override
			protected void failed() {
				displayFailure();
			}
			// The tab shows the activity label and the status bar shows the FXML package, both
			// followed by " Module Not Found !?".
			private void displayFailure() {
				String errMsg = " Module Not Found !?";
				BorderPane errBp = new BorderPane(new Label(new StringBuilder(String.valueOf(actLabel)).append(errMsg).toString()));
				activityTab.setContent(errBp);
				errMsg = new StringBuilder(String.valueOf(newSelection.getFxmlPackage())).append(errMsg).toString();
				StatusBar.setText(errMsg);
				StatusBar.stopProgress();
			}
		},"AppointmentBaseView.getActivityEditorTab")
		                            	.start();
		
		return activityTab;
	}
	/**
	 * Returns true when the selection has been handled some other way and the caller must not
	 * build a tab. While the tree view is disabled, a worker waits for it to become enabled and
	 * then re-runs selectionChanged. Otherwise it looks for an existing wrapper on the tree, then
	 * for a stored activity of that label. False means none exists, so a new Activity is created
	 * later.
	 */
	private boolean retrievingActivityItem(ActivityWrapper<?> newSelection) {
		if(prevAppointments.map(pv->pv.getView().isDisable()).orElse(false)) {
			new Thread(new Task<Boolean>() {
				@Override
				protected Boolean call() throws Exception {
					while(prevAppointments.map(pv->pv.getView().isDisable()).orElse(false)) {
						Thread.yield();
					}
					return true;
				}
				
				@Override
				protected void succeeded() {
					if(getValue()) {
						selectionChanged(newSelection);
					}else {
						StatusBar.stopProgress();
					}
				}
			},"AppointmentBaseView.retrieveActivityItem_1").start();
			return true;
		}
		String actLabel = newSelection.getLabel();
		// Wrappers without their own appointment are checked against this one.
		Appointment targetAppointment = newSelection.getAppointment().orElse(thisAppointment);			//2nd check target Appointment
		
		// does ActivityWrapper exist but not yet assigned to tree?:
		Optional<ActivityWrapper<?>> existingActivity = prevAppointments.get()
				.findActivityWrapper(targetAppointment, ActivityEnum.ACTIVITY_EDITOR, actLabel);
		// if Activity already open, switch to have tab rebuilt correctly:
		if(existingActivity.flatMap(act->act.getItem()).isPresent()) {
			StatusBar.setText(new StringBuilder("Switched to open/existing ").append(actLabel).append(".").toString());
			selectionChanged(existingActivity.get());
			StatusBar.stopProgress();
			return true;
		}else {
			StatusBar.setText(new StringBuilder("Looking for existing ").append(actLabel).append(".").toString());
			Optional<Activity> dbAct = targetAppointment.checkForActivity(actLabel);			//2nd check for item already existing in DB
			// A stored activity is added to both the tree and the activity list before selection.
			// The recursive selectionChanged then finds a wrapper with an item and builds the tab
			// normally.
			if(dbAct.isPresent()) {
				StatusBar.setText(new StringBuilder("Retrieved existing ").append(actLabel).append(".").toString());
				Optional<ActivityWrapper<?>> actWrap = prevAppointments.get().addTreeItem(dbAct.get());
				if(actWrap.isPresent()) {
					prevActivities.addActivity(actWrap.get());
					selectionChanged(actWrap.get());							//and switch now item has been added
					StatusBar.stopProgress();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns a placeholder tab immediately and builds the ComparisonViewer on a worker thread. On
	 * success the viewer goes into openViews under this tab, so tabCloseCleanup disposes it. When
	 * the tree exists, the viewer also receives the tree root's value as its list.
	 */
	private Tab getComparisonViewTab(ActivityWrapper<?> newSelection) {									// should only be called on known valid Tab type
		Tab activityTab = new Tab(new StringBuilder(String.valueOf(newSelection.getLabel())).append(" Comparison").toString());
		BorderPane bp = new BorderPane(new Label("Loading Comparison View ...." ));
		activityTab.setContent(bp);
		new Thread(new Task<ComparisonViewer>() {
			
			@Override
			protected ComparisonViewer call() throws Exception {
				Thread.yield();
				return new ComparisonViewer((ActivityWrapper) newSelection);
			}
			
			@Override
			protected void succeeded() {
				if(getValue() != null) {
					bp.setCenter(getValue().getView());
					openViews.put(activityTab, getValue());						// this auto correct for tab close -|
					prevAppointments.ifPresent(prev->getValue().setData((List)((TreeView)prev.getView()).getRoot().getValue()));
				}
			}
			
			@Override
			protected void failed() {
				String errMsg = new StringBuilder( String.valueOf(newSelection.getLabel()) ).append( " Comparison Load Error !?" ).toString();
				System.err.println(getException().getMessage());
				bp.setCenter(new Label( errMsg ));
				StatusBar.setText(errMsg); 
				StatusBar.stopProgress();
			}
		},"AppointmentBaseView.getComparisonViewTab").start();
		return activityTab;
	}
	
	/**
	 * Keeps at most one multiple-selection tab by removing and cleaning up the current one first.
	 * Each listed wrapper is opened through getNewActivityTab, but those tabs are never added to
	 * the TabPane. Instead each member maps to the shared tab in openActivities, so selecting a
	 * member focuses the multi view. The MultipleViewer itself sits in openEditors under the group
	 * wrapper.
	 */
	@SuppressWarnings("unchecked")
	private Tab getMultipleViewTab(ActivityWrapper<List<ActivityWrapper<?>>> newSelection) {
		if(multiViewActivity != null) {
			Tab multiViewTab = openActivities.get(multiViewActivity);
			tabs.getTabs().remove(multiViewTab);
			tabCloseCleanup(multiViewTab);
		}
		newSelection.setAppointment(thisAppointment);
		multiViewActivity = newSelection;
		final MultipleViewer multiView = new MultipleViewer();
		final Tab multiViewTab = new Tab(newSelection.getLabel());
		multiViewTab.setContent(multiView.getView());
		openEditors.put(newSelection, multiView);
		final List<ActivityWrapper<?>> actList = newSelection.getItem().orElseGet(ArrayList::new);
		// Store the original ActivityWrapper (Map Key) and its corresponding Tab (Map Value)
		final Map<ActivityWrapper<?>,Tab> actTabMap = new LinkedHashMap<>();
		// Counts down once for each member that gets no tab, and on each content change of a built
		// tab. For example, three members with one refused start at 3, drop to 2 at once, and
		// reach 0 after the other two placeholders are replaced.
		CountDownLatch count = new CountDownLatch(actList.size());
		actList.forEach(actWrap->{
			Tab activityTab = getNewActivityTab(actWrap);
			if(activityTab == null) {
				count.countDown();
			}else {
				activityTab.contentProperty().addListener((ChangeListener)(ob, ov, nv)->count.countDown());
				openActivities.put(actWrap, multiViewTab);
				actTabMap.put(actWrap, activityTab);					//Map of ActivityWrapper(Key) / Tab(Value)
			}
		});
		new Thread(new Task<Void>() {
			private Map<String, IView<?>> dataMap = new LinkedHashMap<>();		// Map of Views to pass to MultiViewer

			// After the loads finish, each member's view is moved out of openViews, or its editor
			// out of openEditors, in list order, so the multi view owns them. AbstractEditor
			// members have hideOkCancel called.
			@Override public Void call() {
				try {count.await();} catch (InterruptedException e) {}
				for(var actTab : actTabMap.entrySet()) {
					Tab tabView = actTab.getValue();
					// remove views & editor from tab controls and use the retrieved viewer to build the dataMap:
					IView<?> view = openViews.remove(tabView);
					if(view != null) {
						addView(view.getTitle(), view);
					}else {
						IEditor<?> editor = openEditors.remove(actTab.getKey());
						if(editor != null) {
							addView(tabView.getText(), editor);
							if(editor instanceof AbstractEditor)
								((AbstractEditor<?>)editor).hideOkCancel();
						}
					}
				}
				return null;
			}
			// Keeps names unique by suffixing, so repeated "Report" entries become "Report",
			// "Report (2)" and "Report (3)".
			private void addView(String name, IView<?> view) {
				String viewName = name; int count = 2;
				while ( dataMap.containsKey(viewName) ) {
					viewName = new StringBuilder( String.valueOf(name) ).append( " (" ).append( count ).append( ")" ).toString();
					count += 1;
				}
				dataMap.put(viewName, view);
			}

			// Runs on the FX thread, so the viewer receives the completed map in one call.
			@Override public void succeeded() {
				multiView.setData(dataMap);
			}
		},"AppointmentBaseView.getMultipleViewTab").start();
		return multiViewTab;
	}
	
	/**
	 * Any exception while reading the details, such as a null patient, yields an error tab with no
	 * user data, so no wrapper or editor is registered for it.
	 */
	protected Tab getPatientDetailsTab(ActivityWrapper<?> newSelection) { /// should only be called on known valid Tab type
		try {
			PatientDetail ptDetail = thisAppointment.getPatientInfo().getDetails();
            return new TabViewBuilder<PatientDetail>(ptDetail)
            		.title("Patient Details")
            		.fxmlURL(ActivityEnum.PATIENT_DETAIL.getFxmlUrl())
            		.activity(newSelection)
            		.editors(openEditors)
            		.listener(this)
            		.build();
		} catch (Exception e) {
			Tab errorTab = new Tab("Patient Details");
			errorTab.setContent(new BorderPane(new Label("Patient Data Not Available !?")));
			return errorTab;
		}
	}

	/**
	 * Warns the user, then opens or reuses the details tab, registering it directly with its
	 * wrapper as user data. A worker then replaces the details editor's update listener: each
	 * update is still forwarded to updated, and once the required info becomes valid the original
	 * selection is reopened and the plain listener is restored.
	 */
	private Tab promptForPatientDetail(ActivityWrapper<?> selection) {		// used for detail items that are mandatory
		DialogWrapper.showWarningDialog(tabs.getScene().getWindow(),
		                               "Please update the Patient's details First.",
		                               "Mandatory Patient Detail Required",
		                               "Missing Information !");
		Tab activityTab = null;
		if ( patientDetailActivity == null ) {
			patientDetailActivity = new ActivityWrapper<>( thisAppointment.getPatientInfo(), null,
			                                                                ActivityEnum.PATIENT_DETAIL );
			activityTab = getPatientDetailsTab(patientDetailActivity);
			openActivities.put( patientDetailActivity, activityTab );
			activityTab.setUserData(patientDetailActivity);
			activityTab.setOnCloseRequest(tabClosing);
			tabs.getTabs().add( activityTab );
		}else {
			activityTab = openActivities.get(patientDetailActivity);
		}
		new Thread(()-> {
			try { Thread.sleep(200); } catch (InterruptedException e1) {}	// attach listener to handle selected activity tab once patient details saved  
			// The editor is looked up only after the pause. If it is not yet registered, no
			// listener is attached.
			NotifyingEditor<?> ptDetail = (NotifyingEditor<?>)openEditors.get(patientDetailActivity);
			if(ptDetail != null) {
				ptDetail.setEditorUpdateListener((data,updateType)->{
					if(isPatientInfoValid(selection.getType())) {
						Platform.runLater(()->selectionChanged(selection));
						ptDetail.setEditorUpdateListener(this::updated);				// auto reverting to AppointmentBaseView.updated(data,updateType)
					}
					updated(data,updateType);
				});
			}
		}).start();
		return activityTab;
	}
	
	/**
	 * Prescriptions delegate to the patient's mandatory-script check. Sick notes need a non-blank
	 * ID number. Any other type returns false.
	 */
	private boolean isPatientInfoValid(ActivityEnum actType) {
		if(actType == ActivityEnum.PRESCRIPTION)
			return thisAppointment.getPatientInfo().hasMandatoryScriptInfo();
		if(actType == ActivityEnum.NEW_SICK_NOTE) {
			String idNo = thisAppointment.getPatientInfo().getDetails().getIdNo();
			if(idNo==null||idNo.isBlank()) {							// as soon as there's any text in this field after save ...
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces the tab graphic with a padlock label. UnlockPrompt handles clicks on it, and the
	 * tooltip asks for a double click.
	 */
	protected void configureLockedTab(Tab tab, IEditor<?> ctrl) {
		ImageView padLock = IconManager.getIconFor(IconType.LOCKED);
		Label iconLabel = new Label();
		iconLabel.setOnMouseClicked(new UnlockPrompt(ctrl, padLock));
		iconLabel.setTooltip(new Tooltip("Double Click to Unlock."));
		iconLabel.setGraphic(padLock);
		tab.setGraphic(iconLabel);
	}

	/**
	 * A deleted patient shows only the formal name. Otherwise the date of birth and file number
	 * are appended when present, each after two spaces, with the file number in brackets; for
	 * example, name "A B", no birth date and file "42" give "A B  (42)". Without a patient,
	 * aptDate and the description are shown.
	 */
	@Override
	public String getTitle() {
		Patient pt = thisAppointment.getPatientInfo();
		if(pt!=null) {
			if(pt.isDeleted()) {
				return pt.getFormalName();
			}
			String dobStr = "";
			Date dob = pt.getDateOfBirth();
			if(dob!=null)
				dobStr = new StringBuilder(  "  " ).append(dob.toString()).toString();
			String fileNo = pt.getFileNo();
			if(fileNo==null||fileNo.isEmpty()) {
				fileNo ="";
			}else {
				fileNo = new StringBuilder( "  (" ).append(pt.getFileNo()).append(")").toString();
			}
			return new StringBuilder( String.valueOf(pt.getFormalName()) )
								.append( dobStr )
								.append( fileNo )
								.toString();
		}else {
			return new StringBuilder( String.valueOf(aptDate) ).append( " " )
								.append( thisAppointment.getDescription() ).toString();
		}
	}
	
	@Override
	public String getShortTitle() {
		if ( shortTitle == null ) {
			Patient pt = thisAppointment.getPatientInfo();
			if ( pt != null ) {
				shortTitle = new StringBuilder( String.valueOf(pt.getFormalName()) ).append( "  -  " )
												 .append( aptDate ).toString();
			} else {
				shortTitle = new StringBuilder( String.valueOf(aptDate) ).append( " " ).toString();
				Time aptTime = thisAppointment.getTimeFrom();
				if(aptTime!=null) {
					shortTitle += new SimpleDateFormat( "HH:mm" ).format(aptTime);
				}
				shortTitle += " Cleared";
			}
		}
		return shortTitle;
	}
	@Override
	public Node getView() {
		return rootNode;
	}

	/**
	 * A non-editable view saves nothing. An explicit save calls save on every editable dirty
	 * editor without prompting and returns SAVED without inspecting the results. An implicit save
	 * prompts for each dirty editor with its tab selected: Cancel or a closed dialog returns
	 * ERROR, Yes saves, and an ERROR from the save stops the loop.
	 */
	@Override
	public EditorSaveResult save(boolean explicitly) throws NotActiveException{
		if ( ! isEditable() ) {
			return EditorSaveResult.NOT_SAVED;
		}
		boolean allSaved = explicitly;
		if(explicitly) {
			for (IEditor<?> editor : openEditors.values()) {
				if(editor.isEditable()&&editor.isDirty()) {
					editor.save();
				}
			}
		}else {
			allSaved = true;
			Iterator<Map.Entry<ActivityWrapper<?>, IEditor<?>>> it = openEditors.entrySet().iterator();
			while(it.hasNext()) {
				Entry<ActivityWrapper<?>, IEditor<?>> openEntry = it.next();
				Tab tab = openActivities.get(openEntry.getKey());
				IEditor<?> editor = openEntry.getValue();
				if(editor != null&&editor.isEditable()&&editor.isDirty()) {
					// A prompt needs a visible window, so an off-screen view throws
					// NotActiveException carrying its title and lets the caller decide.
					if(getView().getScene() == null||!getView().isVisible()) {
						throw new NotActiveException(getTitle());
					}
					if(tab!=null) {
						tabs.getSelectionModel().select(tab);
					}
					Action option = DialogWrapper.showConfirmDialog(getView().getScene().getWindow(),
																null,
					                                       new StringBuilder( "Save changes made to: " ).append( editor.getTitle() ).toString(),
					                                       new StringBuilder( "Saving / Closing " ).append( getTitle() ).toString(),
					                                       DialogWrapper.YES_NO_CANCEL);
					if(option == DialogAction.CLOSED||option == DialogAction.CANCEL){
						return EditorSaveResult.ERROR;
					}
					if(option == DialogAction.YES) {
						switch (editor.save()) {
						case SAVED:
							StatusBar.setText(new StringBuilder( String.valueOf(editor.getTitle()) ).append( " Saved." ).toString());
							break;
						case SAVING_ON_THREAD:
							StatusBar.setText(new StringBuilder( String.valueOf(editor.getTitle()) ).append( " is saving ..." ).toString());
							break;
						case ERROR:
							return EditorSaveResult.ERROR;
						}
					}else if(option == DialogAction.NO) {
						// Choosing No discards. A closable tab is removed and its editor disposed
						// and dropped through the iterator, which the concurrent map allows during
						// iteration. The admin editor is reloaded from the appointment. Any other
						// case leaves the result NOT_SAVED.
						if(tab!=null&&tab.isClosable()) {
							tabs.getTabs().remove(tab);
							openActivities.remove(openEntry.getKey());
							tab.setOnCloseRequest(null);
							tab.setGraphic(null);
							try { editor.dispose(); }catch(Exception EX) {System.err.println("===================================");EX.printStackTrace();}
							it.remove();
						}else
						if(editor == adminEditor) {
							adminEditor.setData(thisAppointment);
						}else
						if(editor == historyEditor) {
							historyEditor.setData(thisAppointment);
						}else {										// hopefully not needed ... 
							allSaved = false;
						}
					}
				}
			}
		}
		if(allSaved) {
			return EditorSaveResult.SAVED;
		}else {
			return EditorSaveResult.NOT_SAVED;
		}
	}
	/**
	 * Removes the tab's wrapper from both maps before prompting. If the user cancels or the save
	 * reports ERROR, both entries are put back and false is returned, so the close handler vetoes
	 * the close. For the multi-view tab, every member mapped to it is dropped by value. Tabs
	 * without an editor have their view removed from openViews and disposed.
	 */
	private boolean tabCloseCleanup(Tab tabObj) {
		ActivityWrapper<?> act = (ActivityWrapper<?>) tabObj.getUserData();
		IEditor<?> editor = act==null ? null : openEditors.remove(act);
		openActivities.remove(act);
		if(act == patientDetailActivity) {
			patientDetailActivity = null;
		}
		if(act == multiViewActivity) {
			openActivities.entrySet().removeIf(open->open.getValue()==tabObj);
			multiViewActivity = null;
		}
		if(editor!=null) {
			if(editor.isEditable()&&editor.isDirty()) {
				tabs.getSelectionModel().select(tabObj);
				Action option = DialogWrapper.showConfirmDialog( getView().getScene().getWindow(),
				                                                null,
				                                                new StringBuilder( "Save " ).append( editor.getTitle() ).toString(),
				                                                new StringBuilder( "Closing " ).append( editor.getTitle() ).toString(),
				                                                DialogWrapper.YES_NO_CANCEL);
				if(option == DialogAction.YES) {
					switch (editor.save()) {
					case SAVED:
						StatusBar.setText(new StringBuilder( String.valueOf(editor.getTitle()) ).append( " Saved." ).toString());
						break;
					case SAVING_ON_THREAD:
						StatusBar.setText(new StringBuilder( String.valueOf(editor.getTitle()) ).append( " is saving ..." ).toString());
						break;
					case ERROR:
						openActivities.put(act, tabObj); 			//restore as was
						openEditors.put(act, editor);
						return false;
					}
				} else if (option == DialogAction.NO) {
					// fall through to call dispose(), without save
				} else { // CANCEL, CLOSED, etc    
					openActivities.put( act, tabObj ); //restore as was
					openEditors.put( act, editor );
					return false;
				}
			}
			try {
				editor.dispose();
			}catch(Exception EX) {
				EX.printStackTrace();
			}
		}else {
			IView<?> view = openViews.remove(tabObj);				// this action will also auto correct for tab close in controller -|
			if(view!=null) {
				try {
					view.dispose();
				}catch(Exception EX) {
					EX.printStackTrace();
				}
			}
		}
		if(act != null) {
			String text = act.getLabel();
			// Labels built from a missing value, which contain the text "null", produce no status
			// message.
			if(text!=null&&!text.isEmpty()&&!text.contains( "null" )) {
				StatusBar.setText(new StringBuilder(String.valueOf(text)).append( " Closed." ).toString());
			}
		}
		// Returning to lastTab and clearing content, handler and graphic leaves the closed tab
		// holding no reference to its editor or view.
		tabs.getSelectionModel().select(lastTab);
		tabObj.setContent(null);
		tabObj.setOnCloseRequest(null);
		tabObj.setGraphic(null);
		return true;
	}
	/**
	 * An empty result means the item could not be checked, and false means it was deleted. A
	 * deleted item is taken off the tree and the activity list; if the wrapper never had an item,
	 * a full refresh runs instead. Either way no tab is opened.
	 */
	private boolean verifyActivityObject(ActivityWrapper<?> actWrap) {
		String label = actWrap.getLabel();
		Optional<Boolean> verified = actWrap.verifyActivityItem();
		if( ! verified.isPresent() ) {
			Notifier.INSTANCE.notifyError(label, "There is a Network or Database Problem !");
			StatusBar.setText("Network or Database Error !?");
			return false;
		}else if ( ! verified.get() ) {
			StatusBar.setText( "Item no longer available." );
			Notifier.INSTANCE.notifyError( label , "This item has been Deleted by a User !" );
			if ( prevAppointments.isPresent() ) {
				if ( ! actWrap.getItem().isPresent() ) {
					refreshActivities.handle(null);
				} else {
					prevAppointments.get().removeTreeItem(actWrap.getItem().get());
					prevActivities.removeActivity(actWrap);
				}
			}
			return false;
		}
		return true;
	}
	@Override
	public void updated(Object data, NotifyType type) {
		if(!busyLock.tryAcquire())
			return;
		if(thisAppointment.getAppointmentDate()==null) {		// appointment cleared already
			busyLock.release();
			return;
		}
		Optional<ActivityWrapper<?>> actWrap = Optional.empty();

		switch(type) {
		// An Activity first tries its existing wrapper, and anything else is added to the tree.
		// Existing activities are updated in the list and new objects are added. The broadcast
		// carries this view's signature, so only other listeners on the topic refresh.
		case ADD:
			if(data instanceof Activity) {							//does the object wrapper exist
				actWrap = prevAppointments.flatMap(pv->pv.findItemWrapper(data));
			}
			if(!actWrap.isPresent()) {								//otherwise add the object to the visible PrevAppointments tree
				actWrap = prevAppointments.flatMap(pv->pv.addTreeItem(data));
			}
			actWrap.ifPresent(wrap->{
				StatusBar.setText(new StringBuilder( "Added/Saved: " ).append( wrap.getLabel() ).toString());
				if(data instanceof Activity) {
					prevActivities.updateActivity(wrap);
				}else {
					prevActivities.addActivity(wrap);
				}
			});
			VisionsMap.notifyOthers(activityTopic, activitySignature);
			break;
		
		case REMOVE:
			if(thisAppointment.getClient_id().isEmpty()
			         || data == thisAppointment.getAdmin()) {			// Admin cannot exist on the tree, thus will force a refresh as a workaround
				refreshActivities.handle(null);
				break;
			}
			// When the tree wrapper has no usable label, the text of a matching open tab is used,
			// or an empty new Tab's text if none matches.
			actWrap = prevAppointments.flatMap(pv->pv.removeTreeItem(data));
			actWrap.ifPresent(wrap->{
				String text = wrap.getLabel();
				if(text==null||text.isEmpty()||text.contains("null")){	// fall back to the open tab's text
					text = openActivities.entrySet().stream()
								.filter(entry->entry.getKey().matches(wrap))
								.map(Entry<ActivityWrapper<?>, Tab>::getValue).findFirst()
								.orElseGet(()->new Tab()).getText();
				}
				if(text != null&&!text.isEmpty()) {
					final String actLabel = text;
					// The message is posted after 500 ms rather than immediately.
					DelayedFx.runLater(500, ()->StatusBar.setText(new StringBuilder("Removed: ").append(actLabel).toString()));
				}
				prevActivities.removeActivity(wrap);
			});
			break;
		case UPDATE:
			// Patient detail updates only reload the patient on the appointment; the tree is left
			// alone.
			if(data instanceof PatientDetail) {
				// do nothing for patientInfo update, except refresh the patient object:
				StatusBar.setText("Patient Details Updated.");
				thisAppointment.refreshPatient();
				break;
			}
			actWrap = prevAppointments.flatMap(pv->pv.updateTreeItem(data));
			actWrap.ifPresent(wrap->{
				StatusBar.setText(new StringBuilder( "Updated: " ).append( wrap.getLabel() ).toString());
				prevActivities.updateActivity(wrap);
			});
			break;
		case OPEN_OTHER:
			// Opens the requested item and returns early, skipping the admin and summary
			// notifications.
			if(data instanceof ActivityWrapper) {
				actWrap = Optional.of((ActivityWrapper<?>)data);
			}else {
				actWrap = prevAppointments.flatMap(pv->pv.findItemWrapper(data));
			}
			actWrap.ifPresent(this::selectionChanged);
			busyLock.release();
			return;
		default:
			break;
		}
		if(actWrap.isPresent() && adminEditor instanceof EditorUpdateListener) {		// existence tested above
			((EditorUpdateListener)adminEditor).updated(actWrap.get(), type);		// as all admin objects are ActivityWrappers
		}
		if(summaryView != null && isEditable()) {
			summaryView.update(thisAppointment,data);
		}
		busyLock.release();
	}
	@Override
	public void closeView(IView<?> editor) {
		ActivityWrapper<?> act = null;
		for(var editorEntry : openEditors.entrySet()) {
			if(editorEntry.getValue() == editor) {
				act = editorEntry.getKey();
				break;
			}
		}
		if(act != null) {
			openEditors.remove(act);
			Tab tab = openActivities.get(act);
			if(tab != null) {
				tabs.getTabs().remove(tab);
				tabCloseCleanup(tab);
			}
		}
	}
	
	@Override
	public boolean isEditable() {
		if(!isReadOnly()&& thisAppointment!=null && editable) {
			return true;
		}
		return false;
	}
	@Override
	public boolean isReadOnly() {
		return false;
	}
	@Override
	public boolean setEditable(boolean editable) {
		this.editable = editable;
		return true;
	}
	@Override
	public boolean isDirty() {
		return openEditors.values().stream().anyMatch(IEditor::isDirty);
	}
	@Deprecated
	@Override
	public EditorSaveResult save() {
		try {
			return save(true);
		}catch(NotActiveException ignore) {}
		return EditorSaveResult.SAVED;
	}
	@Override
	public void dispose() {
		StatusBar.setText(new StringBuilder( String.valueOf(getTitle()) ).append( " Closed." ).toString());
		Thread disposeThread = new Thread( new Task<Void>() {
			@Override
			public Void call() {
				VisionsMap.removeMessageListener(activityTopic, topicListenerID);
				busyLock.acquireUninterruptibly(PERMITS);

				System.err.println( "------------------------------" );
				System.err.println( new StringBuilder( "All locks acquired, disposing: " ).append( AppointmentBaseView.this.getTitle() ).toString() );
				System.err.println( "------------------------------" );
				return null;
			}

			@Override
			protected void succeeded() {
				tabs.getTabs().clear();
				tabs.visibleProperty().removeListener(wideViewCheck);
				tabs.getSelectionModel().selectedItemProperty().removeListener(wideViewCheck);
				patientDetailActivity = null;
				multiViewActivity = null;
				adminActivity = null;
				adminEditor = null;
				reminder.dispose();
				openViews.values().stream().forEach(view->{
					try{view.dispose();} catch (Exception EX){System.err.println("===================================");EX.printStackTrace();}
				});
				openViews.clear();
				openEditors.values().stream().forEach(ed->{
					try{ed.dispose();} catch (Exception EX){System.err.println("===================================");EX.printStackTrace();}
				});
				openEditors.clear();
				openActivities.clear();
				prevAppointments = Optional.empty();
				prevActivities = null;
				historyEditor = null;
				summaryView = null;
				reminder = null;
				if(thisAppointment.getPatientInfo() != null)
					thisAppointment.getPatientInfo().dispose();
				thisAppointment = null;
			}
		});
		disposeThread.setName("AppointmentBaseView.dispose()");
		disposeThread.setDaemon(true);
		disposeThread.start();
	}
	/**
	 * On narrow screens the sidebar is always hidden, and while the tabs are hidden it is shown.
	 * Otherwise the selected tab decides: its editor is checked first, then its view, so a view's
	 * result overrides the editor's. A tab with neither leaves the sidebar unchanged.
	 */
	private class WideViewHandler implements InvalidationListener {
		@SuppressWarnings("nls")
		@Override
		public void invalidated(Observable observable) {
			if(WideView.narrowScreen) {
				WideView.hideSidebar();
			}else
			if(tabs.isVisible()) {
				checkTab(tabs.getSelectionModel().getSelectedItem());
			}else {
				WideView.showSidebar();
			}
		}
		private void checkTab(Tab activeTab) {
			if(activeTab!=null) {
				Object actWrap = activeTab.getUserData();
				if(actWrap!=null) {
					checkView(openEditors.get(actWrap));
				}
				checkView(openViews.get(activeTab));
			}
		}
		private void checkView(IView<?> view) {
			if(view==null)
				return;
			if(view instanceof WideView&&((WideView)view).isWideNeeded()) {
				WideView.hideSidebar();
			}else {
				WideView.showSidebar();
			}
		}
	}
}

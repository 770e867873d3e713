/*
 * Shows a patient's previous appointments as a three-level JavaFX tree: a root holding the
 * appointment list, one node per appointment, and one leaf per item of each enabled activity type.
 * setData loads the list on a background thread and installs the root on the FX thread, while the
 * building flag drops overlapping loads. Children are created lazily when first asked for, and
 * building the root's children records dates shared by several appointments in multipleAptSlots.
 * The add, remove, update and find methods walk root, appointment and leaf nodes to keep the tree
 * in step with edits made elsewhere. Selections reach listeners as ActivityWrapper values, either
 * through the base class handlers or through notifySelectionListeners from the right-click menu.
 */
package quasalor.admedfx.consultation;

import java.sql.Date;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DragableTitledPaneStage;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.SelectionViewAbstract;

public class PreviousAppointments extends SelectionViewAbstract<Patient, ActivityWrapper<?>> {
	private final TreeView<Object> tree = new TreeView<>();
	/**
	 * Set while a load started by setData runs; compareAndSet in setData drops every call made
	 * before succeeded or failed resets it.
	 */
	private final AtomicBoolean building = new AtomicBoolean();
	/**
	 * Dates that more than one loaded appointment shares; addTreeItem then matches by appointment
	 * number as well as date.
	 */
	private final Set<Date> multipleAptSlots = new HashSet<>();
	/**
	 * Activity types whose items become leaves under each appointment node.
	 */
	private final EnumSet<ActivityEnum> actTypeSet;
	/**
	 * When true, appointment nodes without any activity leaf are removed after loading; only the
	 * filtering constructor sets it.
	 */
	private boolean removeEmptyApt = false;
	
	/**
	 * Shows every view-and-edit activity type and uses this class's click handler, so right click
	 * opens the context menu. The tree stays disabled, with no root, until a load succeeds.
	 */
	public PreviousAppointments() {
		actTypeSet = ActivityEnum.getViewAndEditActivities();
		tree.setOnMouseClicked(this::mouseClickHandler);
		tree.setDisable(true);
		initTree();
	}

	/**
	 * Shows only the given types and sends every click straight to the base handler, so there is
	 * no context menu. The placeholder String root gives the tree-walking methods an empty child
	 * list instead of a null root before data arrives.
	 */
	public PreviousAppointments(EnumSet<ActivityEnum> activities2Display) {
		actTypeSet = activities2Display;
		removeEmptyApt = true;
		tree.setOnMouseClicked(event -> super.doubleClickHandler(event));
		tree.setRoot(new TreeItem<Object>("Empty"));
		initTree();
	}

	private void initTree() {
		tree.getStyleClass().add("no-border");
		tree.setCellFactory(this::getAppointmentTreeCell);
		tree.setOnKeyPressed(event -> super.enterPressedHandler(event));
	}

	/**
	 * Cells are reused for different tree items, so each update resets graphic, mouse handlers,
	 * width, color and font before styling the new item. The regular font is captured once, from
	 * the first non-empty update.
	 */
	private TreeCell<Object> getAppointmentTreeCell(TreeView<Object> param) {
		return new TreeCell<Object>() {
			private Font defaultFont;
			private Font boldFont;
			
			@Override
			public void updateItem(Object item, boolean empty) {
				super.updateItem(item,empty);
				TreeItem<?> ti = getTreeItem();
				// An empty or detached cell clears everything set below, so a recycled cell shows
				// nothing stale.
				if(empty || ti == null) {
					setOnMouseEntered(null); setOnMouseExited(null);
					setGraphic(null); setText(null);
					return;
				}
				setGraphic(ti.getGraphic());
				// Message leaves get a narrow fixed width and wrap their text only while the mouse
				// is over the cell.
				if(item instanceof ActivityWrapper && ((ActivityWrapper<?>) item).getType() == ActivityEnum.MESSAGE) {
					setOnMouseEntered(event -> setWrapText(true)); 
					setOnMouseExited(event -> setWrapText(false));
					setAlignment(Pos.TOP_LEFT);
					setPrefWidth(100.0);
				} else {
					setPrefWidth(-1.0);
					setOnMouseEntered(null); setOnMouseExited(null);
				}
				if(defaultFont == null)
					defaultFont = getFont();
				// Color and font are reset on every update, so an appointment's bold colored style
				// does not carry over to a reused cell.
				setTextFill(Color.BLACK);
				setFont(defaultFont);
				// Leaves show the wrapper label; root and appointment nodes show the
				// AppointmenTreeItem label from toString.
				if(ti.isLeaf()) {
					if(item instanceof ActivityWrapper)
						setText(((ActivityWrapper<?>) item).getLabel());
					else
						setText(String.valueOf(item));
				} else {
					setText(ti.toString());
					// An appointment whose type has a color is drawn bold in that web color, e.g.
					// a type color of #ff0000 gives bold red text.
					if(item instanceof Appointment) 
						((Appointment) item).getAppointmentType().filter(type -> type.getColor() != null)
								.ifPresent(type -> {
									if(boldFont == null)
										boldFont = Font.font(getFont().getFamily(),FontWeight.BOLD,getFont().getSize());
									setTextFill(Color.web(type.getColor()));
									setFont(boldFont);
								});
				}
			}
		};
	}
	
	/**
	 * The selected item, not the clicked one, decides the menu. Root and leaves are excluded, so
	 * only appointment nodes reach the cast to Appointment.
	 */
	private void mouseClickHandler(MouseEvent event) {
		if(event.getButton() == MouseButton.SECONDARY) {
			TreeItem<Object> ti = tree.getSelectionModel().getSelectedItem();
			if(ti != null && ! ti.isLeaf() && ti != tree.getRoot() )
				showContextMenu((Node) event.getTarget(),(Appointment) ti.getValue());
		} else
			super.doubleClickHandler(event);
	}
	
	/**
	 * A fresh menu is built per click. Once it hides, the listener clears the handlers and user
	 * data that refer to the appointment and then removes itself.
	 */
	private void showContextMenu(Node treeCell, Appointment aptNode) {
		ContextMenu ctxMenu = new ContextMenu();
		// The click that auto-hides the menu is passed on to the tree rather than consumed.
		ctxMenu.setConsumeAutoHidingEvents(false);
		ctxMenu.setPrefSize(100.0, 120.0);
		ctxMenu.setAutoHide(true);
		addContextMenuActivityItems(ctxMenu, aptNode);
		addContextMenuActionItems(ctxMenu, aptNode);
		ctxMenu.getItems().add(new SeparatorMenuItem());
		MenuItem aptTypeItem = new MenuItem("Change Type");
		aptTypeItem.setOnAction(new EditAppointmentType(aptNode));
		ctxMenu.getItems().add(aptTypeItem);
		ctxMenu.showingProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ob, Boolean wasShow, Boolean isShow) {
				// Runs on the change from true to false, that is, when the menu hides.
				if(wasShow) {
					aptTypeItem.setOnAction(null);
					ctxMenu.getItems().forEach(item -> item.setUserData(null));
					ctxMenu.showingProperty().removeListener(this);
					ctxMenu.setOnAction(null);
				}
			}
		});
		ctxMenu.show(treeCell, Side.BOTTOM, 100.0, 0.0);
	}

	/**
	 * Item actions bubble up to the ContextMenu, so one handler on the menu serves every create
	 * entry. It sends a wrapper holding no item, only the appointment and the type from the
	 * clicked item's user data.
	 */
	private void addContextMenuActionItems(ContextMenu ctxMenu, Appointment aptNode) {
		for(ActivityEnum at : ActivityEnum.getCreateActivities()) {
			MenuItem mItem = new MenuItem(at.getName());
			// Disabled state is read once at build time; later changes to the property do not
			// reach this item.
			mItem.setDisable(at.disabledProperty().get());
			ctxMenu.getItems().add(mItem); 
			mItem.setUserData(at);
		}
		ctxMenu.setOnAction(event -> {
			Object userData = ((MenuItem) event.getTarget()).getUserData();
			// Items whose user data is not an ActivityEnum, such as "Change Type" and the Add Activity
			// entries, are ignored here.
			if(!(userData instanceof ActivityEnum)) return;
			ActivityWrapper<Appointment> actWrap = new ActivityWrapper<>(null,aptNode,(ActivityEnum)userData);
			notifySelectionListeners(actWrap);
		});
	}

	/**
	 * Lists each activity type flagged isAddActivity. The submenu handler maps the chosen
	 * ActivityType to an ActivityEnum, falling back to ACTIVITY_EDITOR when none matches, and
	 * labels the wrapper with the type's name.
	 */
	private void addContextMenuActivityItems(ContextMenu ctxMenu, Appointment aptNode) {
		Menu activityItems = new Menu("Add Activity");
		List<ActivityType> actList = VisionsMap.getActivityTypes(true).stream()
				.filter(act -> act.isAddActivity())
				.collect(Collectors.toList());
		for(ActivityType act : actList) {
			MenuItem menuBut = new MenuItem(act.getName());
			activityItems.getItems().add(menuBut);
			menuBut.setUserData(act);
		}	
		activityItems.setOnAction(event -> { 
			Object userData = ((MenuItem) event.getTarget()).getUserData();
			if(userData == null) return;
			ActivityEnum actType = ActivityEnum.getActivityEnumFor(userData).orElse(ActivityEnum.ACTIVITY_EDITOR);
			ActivityWrapper<Appointment> actWrap = new ActivityWrapper<>(null,aptNode,actType);
			actWrap.setLabel(((ActivityType) userData).getName());
			notifySelectionListeners(actWrap);
		});
		ctxMenu.getItems().add(activityItems);
	}

	@Override
	public void setData(final Patient pt) {
    	// A call made while a load is running is ignored, even for another patient.
    	if(! building.compareAndSet(false, true)) return;
    	clear();
    	tree.setDisable(true);
		// For a null patient the flag was just set, so getAndSet(false) returns true. The tree is
		// left cleared and disabled.
		if(pt == null && building.getAndSet(false)) return;
		// Task calls succeeded and failed on the FX application thread, so the tree is changed
		// only there.
		new Thread(new Task<List<Appointment>>() {
			@Override
			protected List<Appointment> call() throws Exception {
				Thread.yield();
				return pt.getPreviousAppointments();
			}
			
			protected void succeeded() {
				// The root's children are built on its first getChildren call, which also refills
				// multipleAptSlots.
				try { tree.setRoot(new AppointmenTreeItem(getValue())); }
				catch(ConcurrentModificationException e) {
					System.err.println("Exception in PreviousAppointments.setData->Getting_Prev_Apt: ConcurrentModificationException");
				}
				if(removeEmptyApt) {
					// Asking each appointment node for its children builds its activity leaves, so
					// this loop loads every appointment before removing the empty ones.
					Iterator<TreeItem<Object>> it = tree.getRoot().getChildren().iterator();
					while(it.hasNext())
						if(it.next().getChildren().size() == 0)
							it.remove();
				}
				// expand the first rows of the tree
				for(int row = 3; row > 0; row--) {
					// Row 0 is the root. Expanding from row 3 down to row 1 keeps the rows above
					// unshifted, so the first three appointment nodes open and not their leaves.
					TreeItem<Object> item = tree.getTreeItem(row);
					if(item != null)
						item.setExpanded(true);
				}
				tree.setDisable(false);
				building.set(false);
			}
			
			// The flag is released, but the tree stays disabled and empty.
			protected void failed() {
				System.err.println("Exception in PreviousAppointments.setData->Getting_Prev_Apt: " + getException());
				building.set(false);
			}
			}, "PreviousAppointments.setData->Getting_Prev_Apt").start();
	}

    /**
     * Files the new item under the appointment node with the same date. If several appointments
     * share that date, the number from appointment.appointmentNo must match too, e.g. an item for
     * number 2 on a shared date skips number 1. Without a match, the wrapper is still returned but
     * has no appointment. The result is empty only when the object has no activity type.
     */
    public Optional<ActivityWrapper<?>> addTreeItem(Object obj) {
    	return ActivityEnum.getActivityEnumFor(obj)
    			.map(actType -> {
    				ActivityWrapper<?> actWrap = null;
    				actWrap = new ActivityWrapper<>(obj,null,actType);
			    	Date aptDate = actType.getDateFrom(obj);
			    	Integer aptNo = null;
			    	if(multipleAptSlots.contains(aptDate))
			    		aptNo = (Integer) CayenneUtils.readNestedProperty(obj, "appointment.appointmentNo");
		    		if(tree.getRoot() != null)
		    			for( TreeItem<Object> ti : tree.getRoot().getChildren() ) {
		    				Appointment appTmp = (Appointment) ti.getValue();
		    				if(appTmp.getAppointmentDate().equals(aptDate) 
		    						&& (aptNo == null || appTmp.getAppointmentNo().equals(aptNo)) ) {
	    						ti.getChildren().add(new AppointmenTreeItem(actWrap,actWrap.getIcon()));
	    						actWrap.setAppointment(appTmp);
		    					break;
		    				}
		    			}
		    		return actWrap;
    			});
	}
    
    /**
     * Removes the first leaf, over all appointments, whose wrapper matchItem reports true, and
     * returns that wrapper.
     */
    public Optional<ActivityWrapper<?>> removeTreeItem(Object removeObj) {
		for( TreeItem<?> aptItem : tree.getRoot().getChildren() )
			for(Iterator<?> it = aptItem.getChildren().iterator(); it.hasNext();) {
				TreeItem<?> ti = (TreeItem<?>) it.next();
				ActivityWrapper<?> actWrap = (ActivityWrapper<?>) ti.getValue();
				if((boolean) actWrap.matchItem(removeObj).orElse(false)) { 
					it.remove();
					return Optional.of(actWrap);
				}
			}
		return Optional.empty();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Optional<ActivityWrapper<?>> updateTreeItem(Object updData) {
		for( TreeItem<?> aptItem : tree.getRoot().getChildren() )
			for (Iterator<?> iterator = aptItem.getChildren().iterator(); iterator.hasNext();) {
	        	TreeItem<?> actItem = (TreeItem<?>) iterator.next();
	        	ActivityWrapper<?> actWrap = (ActivityWrapper<?>) actItem.getValue();
				if((boolean) actWrap.matchItem(updData).orElse(false)) {
					Event.fireEvent(actItem, new TreeItem.TreeModificationEvent(TreeItem.valueChangedEvent(),actItem));
					return Optional.of(actWrap);
				}
	        }
		return Optional.empty();
	}

	
    /**
     * Matches by date only, not appointment number. With no existing leaf, the wrapper built here
     * is returned; it is not in the tree and has no appointment.
     */
    public Optional<ActivityWrapper<?>> findItemWrapper(Object item) {
    	return ActivityEnum.getActivityEnumFor(item).map(actType -> {
	    	ActivityWrapper<?> itemWrap = new ActivityWrapper<>(item,null,actType);
	    	Date itmDate = actType.getDateFrom(item);
			for(TreeItem<?> aptItem : tree.getRoot().getChildren() ) {
				Date aptDate = ((Appointment) aptItem.getValue()).getAppointmentDate();
				if(aptDate.equals(itmDate)) {
					for(Iterator<?> it = aptItem.getChildren().iterator(); it.hasNext();) {
						TreeItem<?> actItem = (TreeItem<?>) it.next();
						ActivityWrapper<?> actWrap = (ActivityWrapper<?>) actItem.getValue();
						if(actWrap.matches(itemWrap))
							return actWrap;
					}
				}
			}
			return itemWrap;
    	});
	}

	/**
	 * Needs equal date and number. A null label accepts any leaf of the given type, so the first
	 * such leaf is returned.
	 */
	public Optional<ActivityWrapper<?>> findActivityWrapper(Appointment apt, ActivityEnum actType, String actLabel) {
		for(TreeItem<?> aptNode : tree.getRoot().getChildren() ) {
			Appointment appTmp = (Appointment) aptNode.getValue();
			if(apt.getAppointmentDate().equals(appTmp.getAppointmentDate()) && apt.getAppointmentNo().equals(appTmp.getAppointmentNo()))
				for(Iterator<?> it = aptNode.getChildren().iterator(); it.hasNext();) {
					TreeItem<?> actNode = (TreeItem<?>) it.next();
					ActivityWrapper<?> actWrap = (ActivityWrapper<?>) actNode.getValue();
					if(actWrap.getType() != actType) continue;
					if(actLabel != null)
						if(! actWrap.getLabel().equals(actLabel))
							continue;
					return Optional.of(actWrap);
				}
		}
		return Optional.empty();
	}
    
    //-------------------------Selection View Methods
	@Override
	protected void handleSelectionEvent(Event event) throws ClassNotFoundException {
		// The placeholder root is a leaf holding a String, so it is no selection.
		TreeItem<Object> ti = tree.getSelectionModel().getSelectedItem();
		if(ti == null || !ti.isLeaf() || ti.getValue() instanceof ActivityWrapper)
			super.handleSelectionEvent(event);
	}

	@Override
	public String getTitle() {
		return "Appointments";
	}

	@Override
	public Node getView() {
		return tree;
	}

	/**
	 * Detaches the tree's handlers and empties the root's child list; the cell factory stays in
	 * place.
	 */
	@Override
	public void dispose() {
		super.dispose();
		tree.setOnMouseClicked(null);
		tree.setOnKeyPressed(null);
		clear();
	}

	/**
	 * Only the root's children go; the root itself, including the placeholder of the filtered
	 * view, remains.
	 */
	private void clear() {
		if(tree.getRoot() != null)
			tree.getRoot().getChildren().clear();
	}
    //---------------------------------------

	private class AppointmenTreeItem extends TreeItem<Object> {
		/**
		 * isRoot and isAppointment are fixed by the value type in the constructor; initialized
		 * lets getChildren build the child list only once.
		 */
		private boolean isRoot, isAppointment,initialized;
		private String label = "Unknown";
		
		public AppointmenTreeItem(Object value) {
			this(value,null);
		}
		
		public AppointmenTreeItem(Object value, Node graphic) {
			super(value,graphic);
			// A List value marks the root, an Appointment an appointment node and an
			// ActivityWrapper a leaf. The root starts expanded so its appointments show at once.
			if(value instanceof List<?>) {
				label = "Appointments";
				setExpanded(true);
				isRoot = true;
			} else if(value instanceof Appointment) {
				refreshAppointmentLabel();
				isAppointment = true;
			} else if(value instanceof ActivityWrapper<?>) {
				label = null;
			}
		}
		
		// children are built lazily on first access
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public ObservableList<TreeItem<Object>> getChildren() {
			// The flag is set before building, so later calls return the current list, including
			// leaves added or removed through the other methods.
			if(! initialized) {
				initialized = true;
				ObservableList<TreeItem<Object>> children;
				// Leaves get an empty list, so their real child list stays empty.
				if(isRoot || isAppointment)
					children = FXCollections.observableArrayList();
				else 
					children = FXCollections.emptyObservableList();
				if( isRoot ) {
					// A date enters the set the second time it is seen, e.g. appointments on dates
					// A, A and B leave only A in the set.
					PreviousAppointments.this.multipleAptSlots.clear();
					Set<Date> uniqueAptTest = new HashSet<>();
					for( Appointment apt : (List<Appointment>) getValue() ) {
						children.add(new AppointmenTreeItem(apt));
						if(! uniqueAptTest.add(apt.getAppointmentDate()) )
							PreviousAppointments.this.multipleAptSlots.add(apt.getAppointmentDate());
					}
				} else if( isAppointment ) {
					Appointment theApt = (Appointment) getValue();
					// Disabled types add nothing. Types come in ActivityEnum declaration order, as
					// EnumSet iterates, and each type's items are added last to first.
					for(ActivityEnum at : actTypeSet) {
						if( at.disabledProperty().get() ) continue;
						List<?> items = at.getItems(theApt);
						for( int ndx = items.size()-1; ndx >= 0; ndx-- ) {
							ActivityWrapper<?> actWrap = new ActivityWrapper<>(items.get(ndx),theApt,at);
							children.add( new AppointmenTreeItem(actWrap,actWrap.getIcon()) );
						}
					}
				}
				super.getChildren().setAll(children);
			}
			return super.getChildren();
		}
		
		@Override
		public boolean isLeaf() {
			// Only root and appointment nodes can have children, so activity leaves never show an
			// expand arrow.
			return (isRoot || isAppointment) ? false: true;
		}
		
		/**
		 * Called again by EditAppointmentType after a type change. The specialist's formal name is
		 * appended only when specialist info is present.
		 */
		public void refreshAppointmentLabel() {
			Appointment appNode = (Appointment) getValue();
			String aptDescription = appNode.getDescription();
			label = new StringBuilder(" ").append( Settings.getDateFormat().format( appNode.getAppointmentDate()) )
					.append(" - ").append( aptDescription ).toString();
			if( appNode.getSpecialistInfo() != null )
				label = new StringBuilder(label).append(" - ")
						.append( appNode.getSpecialistInfo().getFormalName() ).toString();			
		}
		
		public String toString() { return label; }
	}

	/**
	 * Opens the appointment type selector in a popup from the Change Type entry, and takes the
	 * selector's update callback to refresh the tree.
	 */
	private class EditAppointmentType implements EventHandler<ActionEvent>, EditorUpdateListener<Object> {
		private final Appointment aptNode;
		private DragableTitledPaneStage popup;

		public EditAppointmentType(Appointment apt) {
			this.aptNode = apt;
		}


		/**
		 * The popup is owned by this view's window. Hiding it, by an update or by the user,
		 * disposes the selector.
		 */
		public void handle(ActionEvent event) {
			AppointmentTypeSelector aptEdit = FxmlBase.loadController(AppointmentTypeSelector.class);
			((Region) aptEdit.getView()).setPadding(new Insets(12.0));
			aptEdit.setEditorUpdateListener(this);
			aptEdit.setData(aptNode);
			popup = new DragableTitledPaneStage(PreviousAppointments.this.getView().getScene().getWindow(),
					"Change Appointment Type", aptEdit.getView());
			popup.getScene().getStylesheets().add("/styles/base.css");
			popup.setOnHidden(closed -> aptEdit.dispose());
			popup.show();
		}

		@Override
		public void updated(Object newData, NotifyType type) {
			for( TreeItem<?> aptItem : tree.getRoot().getChildren() ) {
				if( aptItem.getValue() != aptNode ) continue;
				if(aptItem instanceof AppointmenTreeItem)
					((AppointmenTreeItem) aptItem).refreshAppointmentLabel();
				Event.fireEvent(aptItem, new TreeItem.TreeModificationEvent(TreeItem.valueChangedEvent(),aptItem));
				break;
			}
			popup.hide();
		}
	}
}

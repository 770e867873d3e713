/*
 * Binds the text input controls of an FXML pane tree to properties of a Cayenne data object,
 * matching each control's id to a property name. The FXML initialize collects the controls into
 * fieldMap, then runs the subclass initialize. setData fills the controls from the object and, on
 * its first call, records mandatory fields and maximum lengths. Focus listeners keep the
 * observable validFields set current, and saveCheck disables apply and OK until every mandatory
 * control is filled. isDirty compares control text with stored values and fills dirtyMap, which
 * save then writes back, so isDirty must run before save.
 */
package quasalor.javafx.editors;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.cayenne.PersistenceState;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.robot.Robot;

import quasalor.admedfx.tables.CayenneItem;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.javafx.StatusBar;

public abstract class AbstractDBObjectEditor<T extends CayenneItem> extends NotifyingEditor<T> implements Initializable {

	@FXML
	protected Pane rootNode;

	/**
	 * Property name to trimmed control text for each field that differs from the stored value;
	 * rebuilt by isDirty and read by save.
	 */
	protected Map<String, Object> dirtyMap;
	protected Map<String, TextInputControl> fieldMap;
	protected Map<String, Integer> fieldLen;
	protected List<TextInputControl> mandatoryList;
	/**
	 * Mandatory controls that currently hold non-blank text; saveCheck compares its size with
	 * mandatoryList's.
	 */
	protected ObservableSet<Control> validFields;

	protected T data;

	/**
	 * Shared by every editor instance and created lazily by the first setData call.
	 */
	protected static Tooltip MANDATORY_TIP;
	protected static Tooltip NEEDED_TIP;
	protected static final String MANDATORY_STYLE = "mandatory";
	protected static final String NEEDED_STYLE = "needed";
	protected static final String CHECK_STYLE = "check";

	/**
	 * Controls with either of these ids, compared case-insensitively, are never added to fieldMap.
	 */
	public final static String NO_DB_FIELD = "NO_DB_FIELD";
	public final static String MANUAL_DB_FIELD = "MANUAL_DB_FIELD";

	@Override
	public final void initialize(URL location, ResourceBundle resources) {
		// fieldMap is built before the subclass initialize runs, so subclasses can use it there.
		fieldMap = new HashMap<>();
		if (rootNode != null) {
			processPane(rootNode);
		} else {
			rootNode.toString();
		}

		initialize();

		// Enter outside a TextArea is replayed as Tab to move focus. Tab inside a TextArea without
		// the shortcut key is replayed as Ctrl+Tab, so focus leaves the area instead of inserting
		// a tab.
		rootNode.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			private Robot eventRobot;
			{
				// Robot creation is deferred to the JavaFX application thread.
				Platform.runLater(() -> eventRobot = new Robot());
			}

			@Override
			public void handle(KeyEvent KV) {
				switch (KV.getCode()) {
				case ENTER:
					if (!(KV.getTarget() instanceof TextArea)) {
						eventRobot.keyPress(KeyCode.TAB);
						eventRobot.keyRelease(KeyCode.TAB);

						KV.consume();
					}
					break;
				case TAB:
					if ((KV.getTarget() instanceof TextArea) && !KV.isShortcutDown()) {
						eventRobot.keyPress(KeyCode.CONTROL);
						eventRobot.keyPress(KeyCode.TAB);
						eventRobot.keyRelease(KeyCode.TAB);
						eventRobot.keyRelease(KeyCode.CONTROL);
						KV.consume();
					}
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Recurses through nested Panes and the Pane content of each TabPane tab; controls inside
	 * other container types are not reached. With a repeated id, the control visited later
	 * replaces the earlier one.
	 */
	private void processPane(Pane container) {
		for (Node nd : container.getChildren()) {

			if (nd instanceof TextInputControl) {
				String nodeID = nd.getId();

				if (nodeID == null) {
					for (String ndName : fieldMap.keySet()) {
						System.out.println(ndName);
					}
					System.out.println("The next Field after the above has no CSS id set and throws a NPE.");
				}

				if (!(nodeID.equalsIgnoreCase(NO_DB_FIELD) || nodeID.equalsIgnoreCase(MANUAL_DB_FIELD)))
					fieldMap.put(nodeID, (TextInputControl) nd);
				continue;
			}
			if (nd instanceof TabPane) {
				for (Tab t : ((TabPane) nd).getTabs()) {
					if (t.getContent() instanceof Pane)
						processPane((Pane) t.getContent());
				}
				continue;
			}
			if (nd instanceof Pane) {
				processPane((Pane) nd);
			}
		}
	}

	protected abstract void initialize();

	protected abstract void postSetData(T dbDataObj);

	protected abstract boolean isDirty(T dbDataObj);

	protected abstract boolean preSave();

	@Override
	public final void setData(T dbDataObj) {

		if (dbDataObj == null)
			throw new NullPointerException();

		// A previous, different object loses its unsaved changes; setting the same object again
		// keeps them.
		if (data != null && data != dbDataObj)
			data.rollbackChanges();

		this.data = dbDataObj;

		String fieldName;
		Object dbFieldVal;
		String textVal;

		if (dirtyMap != null)
			dirtyMap.clear();
		boolean buildMandatory = false;

		// The first call builds the mandatory list, length limits and validFields; later calls
		// reuse them and only clear validFields.
		if (mandatoryList == null) {
			validFields = FXCollections.observableSet();
			mandatoryList = new ArrayList<>();
			fieldLen = new HashMap<>();
			buildMandatory = true;
		} else {
			validFields.clear();
		}

		for (Map.Entry<String, TextInputControl> aFld : fieldMap.entrySet()) {

			fieldName = aFld.getKey();

			TextInputControl txtCtrl = aFld.getValue();

			if (CayenneUtils.isValidProperty(dbDataObj, fieldName)) {

				dbFieldVal = dbDataObj.readProperty(fieldName);

				if (dbFieldVal != null) {
					textVal = dbFieldVal.toString();
				} else {
					// A null value for a dotted name such as "customer.name" is read again through
					// the nested path; "Not Specified !" is shown only if that read is also null.
					boolean isNested = fieldName.indexOf('.') > 0;

					if (isNested) {
						dbFieldVal = dbDataObj.readNestedProperty(fieldName);

						if (dbFieldVal != null) {
							textVal = dbFieldVal.toString();
						} else
							textVal = "Not Specified !";
					} else
						textVal = "";
				}
			} else {
				// Unknown properties skip mandatory and length handling.
				txtCtrl.setText("Unknown DB Field !");
				continue;
			}

			txtCtrl.deleteText(0, txtCtrl.getLength());
			txtCtrl.appendText(textVal);

			if (MANDATORY_TIP == null) {
				MANDATORY_TIP = new Tooltip("This is Mandatory / Compulsory !");
				NEEDED_TIP = new Tooltip("This is Needed / Necessary !");
			}
			if (buildMandatory) {
				if (CayenneUtils.isMandatoryProperty(dbDataObj, fieldName))
					addMandatoryField(txtCtrl);

				fieldLen.put(fieldName, CayenneUtils.getPropertyLength(dbDataObj, fieldName));
			} else {
				// addMandatoryField first removes the control, so this reapplies style and
				// validity for the new text without duplicating the list entry or the listener.
				if (mandatoryList.contains(txtCtrl))
					addMandatoryField(txtCtrl);
			}
		}
		if (buildMandatory)
			validFields.addListener((SetChangeListener.Change<? extends Control> c) -> saveCheck());

		postSetData(dbDataObj);

		saveCheck();
	}

	@Override
	/**
	 * Switches the currently used data object to a new object. The old data
	 * object is not rolled back.
	 */
	public void switchData(T newData) {
		if (newData == null)
			throw new NullPointerException();

		data = newData;
	}

	/**
	 * Calling removeMandatory first keeps the control listed once and its focus listener attached
	 * once.
	 */
	protected void addMandatoryField(TextInputControl txtCtrl) {

		removeMandatory(txtCtrl);

		mandatoryList.add(txtCtrl);
		txtCtrl.focusedProperty().addListener(mandatoryChecker);

		if (txtCtrl.getText().isBlank()) {
			txtCtrl.getStyleClass().add(MANDATORY_STYLE);
			txtCtrl.setTooltip(MANDATORY_TIP);
		} else
			validFields.add(txtCtrl);
	}

	protected void removeMandatory(TextInputControl txtCtrl) {
		txtCtrl.setTooltip(null);
		txtCtrl.getStyleClass().remove(MANDATORY_STYLE);
		txtCtrl.focusedProperty().removeListener(mandatoryChecker);
		mandatoryList.remove(txtCtrl);
		validFields.remove(txtCtrl);
	}

	/**
	 * A single listener instance is kept so removeMandatory can detach exactly what
	 * addMandatoryField attached.
	 */
	private ChangeListener<Boolean> mandatoryChecker = (ob, wasFocused, isFocused) -> mandatoryCheck(ob, wasFocused, isFocused);

	protected void mandatoryCheck(ObservableValue<? extends Boolean> ob, Boolean wasFocused, Boolean isFocused) {
		ReadOnlyProperty<? extends Boolean> prop = (ReadOnlyProperty<? extends Boolean>) ob;
		// The bean of a focusedProperty is the control that owns it.
		TextInputControl txtCtrl = (TextInputControl) prop.getBean();
		if (isFocused) {
			txtCtrl.getStyleClass().removeAll(MANDATORY_STYLE, NEEDED_STYLE);
		} else {
			if (txtCtrl.getText().isBlank()) {
				Tooltip tip = txtCtrl.getTooltip();

				// A blank field whose tooltip is not MANDATORY_TIP, such as a subclass tooltip,
				// gets the needed style; otherwise it is marked mandatory.
				if (tip != null && tip != MANDATORY_TIP) {
					txtCtrl.getStyleClass().add(NEEDED_STYLE);
				} else {
					txtCtrl.getStyleClass().add(MANDATORY_STYLE);
					txtCtrl.setTooltip(MANDATORY_TIP);
				}
				validFields.remove(txtCtrl);
			} else {
				validFields.add(txtCtrl);
			}
		}
	}

	protected void saveCheck() {
		boolean invalid;

		// Example: three mandatory controls with two filled gives sizes 2 and 3, so both buttons
		// are disabled.
		invalid = (validFields.size() != mandatoryList.size());
		if (applyBut != null)
			applyBut.setDisable(invalid);
		if (okBut != null)
			okBut.setDisable(invalid);
	}

	@Override
	public final boolean isDirty() {
		String dbTextVal;

		dirty = false;

		if (dirtyMap != null)
			dirtyMap.clear();
		else
			dirtyMap = new HashMap<>();

		dbTextVal = "";

		for (Map.Entry<String, TextInputControl> aFld : fieldMap.entrySet()) {
			dbTextVal = "";
			if (!CayenneUtils.isValidProperty(data, aFld.getKey()))
				continue;
			Object dbFieldVal = data.readProperty(aFld.getKey());
			if (dbFieldVal != null) {
				dbTextVal = dbFieldVal.toString();
			} else {
				boolean isNested = aFld.getKey().indexOf('.') > 0;
				if (isNested) {
					dbFieldVal = data.readNestedProperty(aFld.getKey());

					if (dbFieldVal != null) {
						dbTextVal = dbFieldVal.toString();
					}
				}
			}

			String guiTextVal = aFld.getValue().getText();
			// The comparison ignores case, so a case-only edit is not detected. Example: stored
			// "Smith", typed "smith " differs by the trailing space, so "smith" is recorded.
			if (!guiTextVal.equalsIgnoreCase(dbTextVal)) {
				dirtyMap.put(aFld.getKey(), guiTextVal.trim());
			}
		}

		if (dirtyMap.size() > 0)
			dirty = true;

		// Each call starts from false; within this method dirty is then only ever set to true.
		if (isDirty(data) && !dirty)
			dirty = true;

		// A MODIFIED persistence state counts as dirty even when no control text differs.
		if (!dirty) {
			if (data.getPersistenceState() == PersistenceState.MODIFIED)
				dirty = true;
		}

		return dirty;
	}

	@Override
	public EditorSaveResult save() {
		int state;

		if (!preSave())
			return EditorSaveResult.ERROR;

		// A mandatory control that still carries the mandatory style blocks saving.
		for (TextInputControl input : mandatoryList)
			if (input.getStyleClass().contains(MANDATORY_STYLE))
				return EditorSaveResult.ERROR;

		// A property holder is used because the lambda cannot assign a local variable.
		BooleanProperty maxLenExceeded = new SimpleBooleanProperty(false);

		fieldMap.forEach((fieldId, txtCtrl) -> {
			Integer maxLen = fieldLen.get(fieldId);
			String value = txtCtrl.getText();
			// A missing or non-positive limit means no check. Example: limit 10 with 12 characters
			// flags the control and fails the save.
			if (maxLen != null && maxLen > 0 && value.length() > maxLen) {
				txtCtrl.setTooltip(new Tooltip("Exceeds Maximium Length of " + maxLen));
				txtCtrl.getStyleClass().add(CHECK_STYLE);
				maxLenExceeded.set(true);
			} else {
				txtCtrl.getStyleClass().remove(CHECK_STYLE);
			}
		});

		if (maxLenExceeded.get()) {
			return EditorSaveResult.ERROR;
		}

		dirtyMap.forEach((nodeId, newVal) -> data.writeProperty(nodeId, newVal));

		// The state is captured before data.save(), so the ADD or UPDATE choice reflects what the
		// object was before saving.
		state = data.getPersistenceState();

		try {
			data.save();

			if (state == PersistenceState.NEW) {
				notifyEditorUpdateListener(data, NotifyType.ADD);
			} else if (state == PersistenceState.MODIFIED) {
				data.setPersistenceState(PersistenceState.COMMITTED);
				notifyEditorUpdateListener(data, NotifyType.UPDATE);
			} else
				return EditorSaveResult.NOT_SAVED;

			StatusBar.setText(getTitle() + " Saved.");
			postSetData(data);
		} catch (Exception EX) {
			StatusBar.setText("Saved error: " + EX.getMessage());
			EX.printStackTrace();
			// On failure, pending changes are rolled back, so the object returns to its stored
			// values.
			data.rollbackChanges();
			return EditorSaveResult.ERROR;
		}

		return EditorSaveResult.SAVED;
	}

	@Override
	public Node getView() {
		return rootNode;
	}

	@Override
	protected void doDispose() {
		// A null dirty means isDirty was never called, so nothing is rolled back.
		if (dirty != null) {
			if (dirty)
				data.rollbackChanges();
		}
		super.doDispose();
	}
}

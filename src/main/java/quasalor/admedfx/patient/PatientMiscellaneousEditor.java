/*
 * Edits one patient's miscellaneous values, which are held as a JSON object keyed by field ID and
 * shown in a two-column table of the defined fields. setData(Patient) takes the patient's
 * miscellaneous record and parses its stored text into miscValues. Value cells read from that
 * object and write each commit back into it through a callback. save() compacts the object into
 * the record, saves it, and clears the object's changed flag on success. The Add and Edit buttons
 * open a field-definition dialog, and its notifications either redraw the table or reload the
 * field list.
 */
package quasalor.admedfx.patient;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

import quasalor.admedfx.tables.MiscellaneousField;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientMiscellaneous;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.controlsfx.dialog.Dialog;
import others.ralleytn.simple.json.JSONFormatter;
import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;
import others.ralleytn.simple.json.JSONParser;

public class PatientMiscellaneousEditor extends AbstractEditor<Patient>
{
	private final BorderPane root;
	private final TableView<MiscellaneousField> fieldTable;
	
	/**
	 * Maps field ID strings to values. It is null after doDispose or after a parse failure, and
	 * the value column then shows every cell as empty.
	 */
	private JSONObject miscValues;
	/**
	 * This is the record that save writes into. It is null when no patient is set.
	 */
	private PatientMiscellaneous ptMisc;

	public PatientMiscellaneousEditor()
	{
		miscValues = new JSONObject();
		
		fieldTable = new TableView<>();
		root = new BorderPane(fieldTable);

		TableColumn<MiscellaneousField, String> nameCol = new TableColumn<>("Item Description");
		nameCol.setCellValueFactory(new PropertyValueFactory<>("fieldName"));
		TableColumn<MiscellaneousField, String> valueCol = new TableColumn<>("Item Value");
		// The callback reads the miscValues field each time it runs, so commits go into whatever
		// object setData last parsed.
		valueCol.setCellFactory(new PatientMiscellaneousTableCell((k,v) -> miscValues.update(k, v)));
		// Values are looked up by field ID as a string, so field ID 7 reads key "7".
		valueCol.setCellValueFactory(row -> new SimpleStringProperty(miscValues == null ? null : miscValues.getString(row.getValue().getID() + "")));
		valueCol.setEditable(true);
		fieldTable.getColumns().addAll(nameCol, valueCol);
		fieldTable.setItems(FXCollections.observableList(MiscellaneousField.getFields(false)));
		// A click on a cell or its text starts editing the focused cell straight away. A
		// double-click in the description column also opens the field editor.
		fieldTable.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			// super clunky, but seems to work!
			if(event.getTarget() instanceof TableCell || event.getTarget() instanceof Text) {
				TablePosition<MiscellaneousField, ?> cellPos = fieldTable.getFocusModel().getFocusedCell();
				fieldTable.edit(cellPos.getRow(), cellPos.getTableColumn());
				if(cellPos.getColumn() == 0 && event.getClickCount() > 1) {
					handleEditFieldAction();
				}
			}
		});
		// The placeholder is decided only once, from the field list loaded here.
		if(fieldTable.getItems().isEmpty()) {
			fieldTable.setPlaceholder(new Label("No Fields have been Added yet"));
		}
		fieldTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		fieldTable.getSelectionModel().setCellSelectionEnabled(true);
		fieldTable.setEditable(true);

		applyBut = new Button("Save");
		applyBut.setOnAction(e -> handleApplyAction());

		Button addFieldBut = new Button("Add");
		addFieldBut.setOnAction(e -> handleAddFieldAction());
		Button editFieldBut = new Button("Edit");
		editFieldBut.setOnAction(e -> handleEditFieldAction());
		// Any selection change first disables Edit. The button is re-enabled only if the last
		// added cell is in the description column, so a change that adds no cells leaves it
		// disabled.
		fieldTable.getSelectionModel().getSelectedCells().addListener((ListChangeListener<TablePosition>)chg -> {
			editFieldBut.setDisable(true);
			while(chg.next()) {
				for(TablePosition<MiscellaneousField, ?> cellPos : chg.getAddedSubList()) {
					editFieldBut.setDisable(cellPos.getColumn() != 0);
				}
			}
		});
		editFieldBut.setDisable(true);
		
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		spacer.setMinHeight(0);
		spacer.setPrefHeight(0);

		HBox buttonBox = new HBox(8, addFieldBut, editFieldBut, spacer, applyBut);
		buttonBox.setPadding(new Insets(12, 2, 2, 2));
		root.setBottom(buttonBox);
		
		Label info = new Label("Miscellaneous fields are arbitary items that you can add to a patient's file.\nAll patient's get the same items, and they can be included on the day planner report.");
		info.getStyleClass().add("label-italic");
		info.setPadding(new Insets(6));
		info.setWrapText(true);
		root.setTop(info);

		root.setPadding(new Insets(8, 0, 0, 0));
		root.setPrefSize(440, 300);
	}

	@Override
	public void setData(Patient pt)
	{
		// With no patient, the table shows an empty object and ptMisc is null, so save has no
		// record to write to.
		if(pt != null) {
			ptMisc = pt.getMiscellaneous();
			setData(ptMisc.getData());
		} else {
			setData("{}");
			ptMisc = null;
		}
	}
	
	/**
	 * A null or blank string is treated as an empty object. The parsed text must be a JSON object.
	 */
	void setData(String miscData)
	{
		if(miscData == null || miscData.isBlank()) {
			miscData = "{}";
		}
		try {
			miscValues = (JSONObject) new JSONParser().parse(miscData);
		} catch (JSONParseException ex) {
			ex.printStackTrace();
			miscValues = null;
		}
		// Editing stays enabled only while miscValues holds an object, and it is null after
		// doDispose or when the stored data cannot be parsed.
		setEditable(miscValues != null);
		fieldTable.setEditable(isEditable());
		fieldTable.refresh();
	}
	
	private void handleAddFieldAction()
	{
		showFieldEditor(null);
	}

	private void handleEditFieldAction()
	{
		// With nothing selected, this passes null, which is the same as Add.
		showFieldEditor(fieldTable.getSelectionModel().getSelectedItem());
	}
	
	private void showFieldEditor(MiscellaneousField item)
	{
		MiscellaneousFieldEditor fieldEditor = FxmlBase.loadController(MiscellaneousFieldEditor.class);
		fieldEditor.setEditorUpdateListener(this::fieldUpdateListener);
		fieldEditor.setData(item);
		
		// The dialog's owner is the window showing this editor, so the view must already be in a
		// shown scene.
		Dialog fieldDialog = new Dialog(getView().getScene().getWindow(), fieldEditor.getTitle());
		fieldDialog.getStyleClass().add("cross-platform");
		// Closing the dialog from its frame disposes the field editor. A close requested by the
		// editor itself only hides the dialog.
		fieldDialog.setOnCloseRequest(event -> fieldEditor.dispose());
		fieldEditor.setCloseListener(ignored -> {
			fieldDialog.hide(); // actually close the dialog!
		});

		fieldDialog.setContent(fieldEditor.getView());
		fieldDialog.setIconifiable(false);
		fieldDialog.setResizable(false);
		fieldDialog.show();
	}
	
	private void fieldUpdateListener(Object item, NotifyType type)
	{
		// An update only needs a redraw; any other change reloads the field list
		if(type == NotifyType.UPDATE) {
			fieldTable.refresh();
		} else {
			fieldTable.setItems(FXCollections.observableList(MiscellaneousField.getFields(true)));
		}
	}

	@Override
	public boolean isDirty()
	{
		// Dirtiness comes only from the JSON object's change flag. A null object never counts as
		// dirty.
		if(miscValues != null && miscValues.hasChanged()) {
			return true;
		}

		return false;
	}
	
	@Override
	public IEditor.EditorSaveResult save()
	{
		if(ptMisc == null) {
			// no associated patient
			System.err.println( new JSONFormatter().format(miscValues.compact().toString()));
		} else {
			ptMisc.setData(miscValues.compact().toString());
			// SUCEEDED clears the change flag so isDirty turns false. FAILED and HAS_CHANGED give
			// ERROR. Any other result falls through to NOT_SAVED and leaves the flag set.
			switch(ptMisc.save()) {
				case SUCEEDED -> {
					miscValues.setChanged(false);
					return IEditor.EditorSaveResult.SAVED;
				}
				case FAILED, HAS_CHANGED -> {
					return IEditor.EditorSaveResult.ERROR;
				}
				default -> {
				}
			}
		}
		return IEditor.EditorSaveResult.NOT_SAVED;
	}

	@Override
	public String getTitle()
	{
		return "Pt.Misc.";
	}

	@Override
	public Node getView()
	{
		return root;
	}
	
	@Override
	protected void doDispose()
	{
		// setData must run again before the table can show or edit values.
		miscValues = null;
		ptMisc = null;
	}

}

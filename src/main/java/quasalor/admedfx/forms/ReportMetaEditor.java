/*
 * Edits the name and language of a report template, keeping the values shown at setData time to
 * decide whether anything changed. save refuses a name and language pair already present in the
 * letter list, then writes both into the template and saves it, showing a dialog on either
 * failure.
 */
package quasalor.admedfx.forms;

import java.util.Collections;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.editors.IEditor;

public class ReportMetaEditor implements IEditor<ReportTemplate>{

	@FXML
	private Node rootNode;
	@FXML
	private TextField name;
	@FXML
	private ComboBox<Language> language;

	/**
	 * Requested editability; isEditable reports it only while isReadOnly is false, which it always
	 * is here, so setEditable returns true on every call.
	 */
	private boolean editable = true;
	private ReportTemplate template;
	private Language dbLang;
	private String dbName;

	@FXML
	private void initialize(){
		language.setItems(FXCollections.observableList(VisionsMap.getLanguages()));
	}

	@Override
	public void setData(ReportTemplate data) {
		language.setValue(new Language(data.getLanguage()));
		name.setPrefColumnCount(data.getNameMaxLength());
		name.setText(data.getName());
		// Baseline for isDirty, read back from the controls after they are filled.
		dbLang = language.getValue();
		dbName = name.getText();
		template = data;
	}

	@Override
	public String getTitle() {
		return "Letter Detail";
	}

	@Override
	public Node getView() {
		return rootNode;
	}

	@Override
	public void dispose() throws Exception {

		template = null;
	}

	@Override
	public boolean setEditable(boolean ed) {
		editable = ed;
		if(ed == isEditable()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEditable() {
		return isReadOnly()?false:editable;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isDirty() {

		// Unchanged only when the name matches and a language is chosen with the same name as the
		// stored one; a cleared language counts as a change.
		if(name.getText().equals(dbName) && language.getValue() != null
				&& Objects.equals(dbLang.getName(), language.getValue().getName())) {
			return false;
		}
		return true;
	}

	@Override
	public IEditor.EditorSaveResult save() {

		String newName = name.getText();
		Language newLang = language.getValue();

		// The duplicate check runs before the template is touched, so a rejected save leaves it
		// unchanged.
		if(isDuplicate(newName, newLang)) {
			return IEditor.EditorSaveResult.NOT_SAVED;
		}

		template.setLanguage(newLang.getName());
		template.setName(newName);

		if (template.save() == SaveResult.FAILED) {
			DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(), null,
					"The changes did not Save !?", "Save Error !");
			return IEditor.EditorSaveResult.ERROR;
		}

		return IEditor.EditorSaveResult.SAVED;
	}

	private boolean isDuplicate(String newName, Language newLang) {

		int index;

		ReportTemplate newValues = new ReportTemplate();
		// A missing language is compared as "English".
		newValues.setLanguage(newLang == null?"English":newLang.getName());
		newValues.setName(newName);

		// binarySearch needs the letter list sorted by the same case-insensitive toString order; a
		// non-negative index means a match was found.
		index = Collections.binarySearch(VisionsMap.getLetterList(true), newValues, (a,b) -> a.toString().compareToIgnoreCase(b.toString()));

		if(index > -1) {
			DialogWrapper.showWarningDialog(rootNode.getScene().getWindow(), null,
					newName + " already exists !", "Duplicate Letter Template ?!");
			return true;
		}
		return false;
	}
}

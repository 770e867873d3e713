/*
 * Edits a report text template held as one string, in which plain text alternates with field
 * placeholders of the form {Type:name}, optionally wrapped in [prefix{...}suffix] groups. setData
 * parses the string into a rich text area of plain text and label segments, each label carrying a
 * FieldData. Double-clicking a leaf in the field tree inserts a new label at the caret. Clicking a
 * label in the text loads its settings into the check boxes and text fields, whose handlers write
 * back into that label's FieldData. isDirty serialises the area back into the string format, and
 * save sends that string to listeners.
 */
package quasalor.admedfx.forms;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import quasalor.admedfx.forms.fields.AppointmentFields;
import quasalor.admedfx.forms.fields.FieldData;
import quasalor.admedfx.forms.fields.FieldType;
import quasalor.admedfx.forms.fields.PatientFields;
import quasalor.admedfx.forms.fields.PrescriptionFields;
import quasalor.admedfx.forms.fields.ReferralFields;
import quasalor.admedfx.forms.fields.SickNoteFields;
import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.ActivityTypeOrField;
import quasalor.javafx.CayenneTreeItem;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;
import quasalor.richtext.AbstractSegment;
import quasalor.richtext.LabelSegment;
import quasalor.richtext.StyledSegmentTextArea;
import quasalor.richtext.TextSegment;

import org.fxmisc.richtext.model.Paragraph;

public class ReportFieldEditor extends NotifyingEditor<String> {

	@FXML
	private VBox rootNode;
	@FXML
	private StyledSegmentTextArea richTextArea;
	@FXML
	private TextField customLabel;
	@FXML
	private TextField suffixText;
	@FXML
	private TextField search;
	@FXML
	private CheckBox hideOnEmptyCheckBox;
	@FXML
	private CheckBox resultCheckBox;
	@FXML
	private TreeTableView<ActivityTypeOrField> fieldTree;

	/**
	 * The five built-in field groups; handleTreeSelection compares tree values to these exact
	 * instances by identity, which works because initialize puts the same objects into actList.
	 */
	private final ActivityType PATIENT_ACTIVITY = new PatientFields();
	private final ActivityType REFERRAL_ACTIVITY = new ReferralFields();
	private final ActivityType APPOINTMENT_ACTIVITY = new AppointmentFields();
	private final ActivityType PRESCRIPTION_ACTIVITY = new PrescriptionFields();
	private final ActivityType SICK_NOTE_ACTIVITY = new SickNoteFields();

	private final String SELECTED_STYLE = "summaryViewEditor-item-selected";

	/**
	 * Tree contents: the five built-in groups at indices 0 to 4, followed by the types from
	 * ActivityType.getTypes; each search builds a new root over it.
	 */
	private List<ActivityType> actList;

	/**
	 * Template string as last loaded, with null stored as "", so save reports ADD for a template
	 * that started empty.
	 */
	private String fieldData;
	/**
	 * Serialisation produced by the last isDirty call, null after setData; save reads it straight
	 * after calling isDirty.
	 */
	private String changedData;

	/**
	 * Label in the text area whose FieldData the side controls are editing, or null when none is
	 * selected.
	 */
	private Label selectedItem;

	@FXML
	private void initialize() {

		// The built-in groups are inserted in front so they are listed before the activity types.
		actList = ActivityType.getTypes();
		actList.add(0, APPOINTMENT_ACTIVITY);
		actList.add(1, PATIENT_ACTIVITY);
		actList.add(2, REFERRAL_ACTIVITY);
		actList.add(3, PRESCRIPTION_ACTIVITY);
		actList.add(4, SICK_NOTE_ACTIVITY);

		// The raw List cast lets the ActivityType list be passed where tree items of
		// ActivityTypeOrField are expected.
		fieldTree.setRoot(new CayenneTreeItem<>((List) actList, new String[]{"resultFields"}));

		fieldTree.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
		// The text area is read-only for keyboard input; fields are inserted from the tree.
		richTextArea.addEventHandler(KeyEvent.ANY, event -> event.consume());
	}

	@FXML
	private void handleHideOnEmpty() {
		// Each handler below does nothing without a selected label; after changing its FieldData
		// it resets the label's text from FieldData.toString so the display follows the edit.
		if (selectedItem != null) {
			FieldData data = ((FieldData) selectedItem.getUserData());
			data.setHideOnEmpty(hideOnEmptyCheckBox.isSelected());
			selectedItem.setText(data.toString());
		}
	}

	@FXML
	private void handleResultLabel() {
		if (selectedItem != null) {
			FieldData data = ((FieldData) selectedItem.getUserData());

			// Only switches between RESULT and LABELED_RESULT; other field types ignore the check
			// box, which textMouseClickHandler disables for them.
			switch (data.getFieldType()) {
			case LABELED_RESULT:
				if (!resultCheckBox.isSelected()) {
					data.setFieldType(FieldType.RESULT);
					selectedItem.setText(data.toString());
				}
				break;
			case RESULT:
				if (resultCheckBox.isSelected()) {
					data.setFieldType(FieldType.LABELED_RESULT);
					selectedItem.setText(data.toString());
				}
				break;
			default:
				break;
			}
		}
	}

	@FXML
	private void handleCustomLabel() {
		if (selectedItem != null) {
			FieldData data = ((FieldData) selectedItem.getUserData());
			data.setCustomLabel(customLabel.getText());
			selectedItem.setText(data.toString());
		}

	}

	@FXML
	private void handleSuffixText() {
		if (selectedItem != null) {
			FieldData data = ((FieldData) selectedItem.getUserData());
			data.setSuffix(suffixText.getText());
			selectedItem.setText(data.toString());
		}

	}

	@FXML
	private void textMouseClickHandler(MouseEvent event) {
		int pos;
		int i;
		Parent item = ((Node) event.getTarget()).getParent();

		// The side controls are reset whenever a label was selected, so a click elsewhere or on
		// the same label leaves them blank.
		if(selectedItem != null) {
			hideOnEmptyCheckBox.setSelected(false);
			resultCheckBox.setSelected(false);
			resultCheckBox.setDisable(false);
			customLabel.clear();
			suffixText.clear();
		}

		// Clicking the label already selected, or anything that is not a label, takes the else
		// branch and clears the selection, so a second click toggles it off.
		if ((item != selectedItem) && (item instanceof Label)) {
			resultCheckBox.setSelected(false);

			FieldData data = ((FieldData) item.getUserData());

			switch (data.getFieldType()) {
			// LABELED_RESULT ticks the box and falls through to enable it like RESULT; every other
			// type disables it.
			case LABELED_RESULT:
				resultCheckBox.setSelected(true);
			case RESULT:
				resultCheckBox.setDisable(false);
				break;
			default:
				resultCheckBox.setDisable(true);
			}

			pos = richTextArea.getCaretPosition();
			// Selects the one character before the caret; at caret 0 the post-increment instead
			// selects range 0 to 1.
			i = pos!=0?pos-1:pos++;
			richTextArea.selectRange(i, pos);
			// Horizontal offset of that selection from the clicked label's left edge on screen,
			// clamped to -1..1.
			Optional<Double> diff = richTextArea.getSelectionBounds().map(b -> b.getMinX())
					.map(x -> x - item.localToScreen(item.getBoundsInLocal()).getMinX());

			diff = diff.map(d -> Math.min(1, Math.max(-1, d)));

			// When the offset is a full pixel or more either way, the selection moves one
			// character toward the label. Example: caret 5 selects 4 to 5; if that starts 3 px
			// right of the label, d becomes 1, pos becomes 4 and range 3 to 4 is selected.
			if (diff.filter(d -> (d == 1d) || (d == -1d)).isPresent()) {
				pos -=diff.get();
				richTextArea.selectRange(pos-1, pos);
			}

			hideOnEmptyCheckBox.setSelected(data.isHideOnEmpty());
			customLabel.setText(data.getCustomLabel());
			suffixText.setText(data.getSuffix());
			selectedItem = (Label)((Object)item);
		} else {
			selectedItem = null;
		}
	}

	@FXML
	private void searchActivityFields() {
		String searchTerm = search.getText();
		Predicate<ActivityTypeOrField> filter = null;

		if (!searchTerm.isEmpty()) {
			// The predicate accepts every ActivityType node and accepts other nodes only when
			// their text contains the term, case-sensitively; an empty term leaves the filter
			// null.
			filter = obj -> (!(obj instanceof ActivityType) ? obj.toString().contains(searchTerm) : true);
		}

		fieldTree.setRoot(new CayenneTreeItem<>((List) actList, new String[] { "resultFields" }, filter));
	}

	@FXML
	private void handleTreeSelection(MouseEvent event) {
		FieldType fldTyp = null;
		String text;
		TreeItem<ActivityTypeOrField> item = fieldTree.getSelectionModel().getSelectedItem();

		if (item == null) {
			return;
		}

		// A single click on a field uses its parent group. The result check box is disabled for
		// the appointment, patient and referral groups when no label is selected or the selected
		// label is an APPOINTMENT field.
		if (event.getClickCount() == 1) {
			if (item.isLeaf()) {
				item = item.getParent();
			}

			resultCheckBox.setDisable(
					((item.getValue() == APPOINTMENT_ACTIVITY) || (item.getValue() == PATIENT_ACTIVITY)
							|| (item.getValue() == REFERRAL_ACTIVITY))
							&& ((selectedItem == null)
									|| (((FieldData) selectedItem.getUserData()).getFieldType() == FieldType.APPOINTMENT)));
		} else if ((event.getClickCount() > 1) && item.isLeaf()) {

			// A double click on a leaf inserts a new label; its type comes from the parent group,
			// with prescription and sick note fields both stored as GENERAL and fields of any
			// other activity type stored as a result, labelled when the check box is ticked.
			text = ((ActivityResultField) item.getValue()).getResultName();
			item = item.getParent();

			if (item.getValue() == APPOINTMENT_ACTIVITY) {
				fldTyp = FieldType.APPOINTMENT;
			} else if (item.getValue() == PATIENT_ACTIVITY) {
				fldTyp = FieldType.PATIENT;
			} else if (item.getValue() == REFERRAL_ACTIVITY) {
				fldTyp = FieldType.REFERRAL;
			} else if (item.getValue() == PRESCRIPTION_ACTIVITY) {
				fldTyp = FieldType.GENERAL;
			} else if (item.getValue() == SICK_NOTE_ACTIVITY) {
				fldTyp = FieldType.GENERAL;
			} else if (resultCheckBox.isSelected()) {
				fldTyp = FieldType.LABELED_RESULT;
			} else {
				fldTyp = FieldType.RESULT;
			}

			// The new label takes its hide, label and suffix settings from the side controls as
			// they currently stand.
			FieldData data = new FieldData();
			data.setHideOnEmpty(hideOnEmptyCheckBox.isSelected());
			data.setCustomLabel(customLabel.getText());
			data.setSuffix(suffixText.getText());
			data.setFieldType(fldTyp);
			data.setFieldName(text);
			richTextArea.insert(richTextArea.getCaretPosition(), new LabelSegment(data));
		}
	}

	@Override
	public void setData(String data) {
		String[] segments;
		fieldData = (data == null) ? "" : data;
		// Clearing the area drops all previous labels, so the old selection and serialisation are
		// reset with it.
		richTextArea.clear();
		selectedItem = null;
		changedData = null;

		if (data != null) {

			// Splits before each '[' (kept by the lookahead) and at each ']' (dropped), so every
			// group becomes one piece starting with '['. Example: "Hi [Dr. {Patient:name}, ]."
			// gives "Hi ", "[Dr. {Patient:name}, " and ".".
			segments = data.split("(?=\\[)|\\]");

			for (String segment : segments) {
				if (!segment.isEmpty()) {
					// Text outside a group is parsed with no prefix, no suffix and no hiding.
					if (segment.charAt(0) != '[') {
						processSegment(segment, "", "", false);
					} else {
						String groupPrefix = "";
						int leftBrace = segment.indexOf('{');

						// A '{' at index 1, or none at all, means no prefix; otherwise the text
						// between '[' and '{' becomes the prefix, "Dr. " in the example.
						if (leftBrace < 2) {
							leftBrace = 1;
						} else {
							groupPrefix = segment.substring(1, leftBrace);
						}

						String groupSuffix = "";
						int rightBrace = segment.lastIndexOf('}') + 1;

						// Text after the last '}' becomes the suffix, ", " in the example; with no
						// '}' the range runs to the end of the piece.
						if ((rightBrace > leftBrace) && (rightBrace < segment.length())) {
							groupSuffix = segment.substring(rightBrace);
						}
						if (rightBrace < leftBrace) {
							rightBrace = segment.length();
						}

						// Keeps only the placeholders, "{Patient:name}" in the example, parsed
						// with hiding on because every bracketed group is loaded as hide-on-empty.
						segment = segment.substring(leftBrace, rightBrace);
						processSegment(segment, groupPrefix, groupSuffix, true);
					}
				}
			}
		}
	}

	private void processSegment(String part, String prefix, String suffix, boolean hide) {
		String[] results;

		// A single piece after splitting on braces means there is no placeholder, and the whole
		// part is appended as text.
		results = part.split("[{}]");

		if (results.length != 1) {

			for (String entry : results) {
				if (!entry.isEmpty()) {
					// An entry with exactly one ':' and a non-blank name becomes a label; anything
					// else, including text between placeholders, is appended as plain text without
					// its braces.
					String[] parts = entry.split("[:]");

					if ((parts.length != 2) || parts[1].isBlank()) {
						richTextArea.appendText(entry);
					} else {
						String field = parts[1];
						FieldType fldTyp;

						// Any type containing "Result" is a result, labelled when it starts with
						// "Label"; unknown names fall to APPOINTMENT, which covers the category
						// names isDirty writes for appointment fields.
						if (parts[0].contains("Result")) {
							fldTyp = (parts[0].startsWith("Label")) ? FieldType.LABELED_RESULT : FieldType.RESULT;
						} else {

							switch (parts[0]) {
							case "General":
								fldTyp = FieldType.GENERAL;
								break;
							case "Patient":
								fldTyp = FieldType.PATIENT;
								break;
							case "Referral":
								fldTyp = FieldType.REFERRAL;
								break;
							default:
								fldTyp = FieldType.APPOINTMENT;
								break;
							}
						}
						FieldData data = new FieldData();
						data.setCustomLabel(prefix);
						data.setHideOnEmpty(hide);
						data.setFieldType(fldTyp);
						data.setFieldName(field);
						data.setSuffix(suffix);
						richTextArea.append(new LabelSegment(data));
						// Only the first label in a group gets the prefix; the suffix and hiding
						// go to every label in it.
						prefix = "";
					}
				}
			}
		} else {
			richTextArea.appendText(part);
		}
	}

	@Override
	public boolean isDirty() {
		// Rebuilds the template string from the document on every call and keeps it in changedData
		// for save; paragraphs are joined with "\n".
		changedData = "";
		boolean firstParagraph = true;

		for (Paragraph<String, AbstractSegment<?>, String> p : richTextArea.getDocument().getParagraphs()) {
			if (!firstParagraph) {
				changedData = changedData + "\n";
			}
			firstParagraph = false;
			for (AbstractSegment<?> s : p.getSegments()) {
				if (s instanceof TextSegment) {
					changedData = changedData + s.toString();
				} else {
					FieldData data = ((FieldData) s.getData());
					String prefix = data.getCustomLabel();
					String suffix = data.getSuffix();
					// Brackets are added only when the field hides on empty or has a suffix, so a
					// custom label alone is written as bare text before the placeholder and
					// reloads as plain text.
					if (data.isHideOnEmpty() || !suffix.isEmpty()) {
						prefix = "[" + prefix;
						suffix = suffix + "]";
					}

					switch (data.getFieldType()) {
					case APPOINTMENT: {
						// Appointment fields are written with their category from
						// AppointmentFields in place of a fixed type name.
						String source = AppointmentFields.getCategory(data.getFieldName());
						changedData = changedData + prefix + "{" + source + ":" + data.getFieldName() + "}" + suffix;
					}
						break;
					case GENERAL:
						changedData = changedData + prefix + "{General:" + data.getFieldName() + "}" + suffix;
						break;
					case PATIENT:
						changedData = changedData + prefix + "{Patient:" + data.getFieldName() + "}" + suffix;
						break;
					case LABELED_RESULT:
						changedData = changedData + prefix + "{Label Result:" + data.getFieldName() + "}" + suffix;
						break;
					case REFERRAL:
						changedData = changedData + prefix + "{Referral:" + data.getFieldName() + "}" + suffix;
						break;
					case RESULT:
						changedData = changedData + prefix + "{Result:" + data.getFieldName() + "}" + suffix;
						break;
					default:
						// Any other field type has no string form and throws.
						throw new NoSuchElementException();
					}
				}
			}
		}

		// Dirty when the rebuilt string differs from the loaded one by exact comparison.
		if(fieldData.compareTo(changedData) != 0) {
			return true;
		}

		return false;
	}

	@Override
	public IEditor.EditorSaveResult save() {

		// isDirty must run first because it fills changedData.
		if(!(isDirty())) {
			return IEditor.EditorSaveResult.NOT_SAVED;
		}

		// ADD when the editor was loaded with an empty or null template, UPDATE otherwise.
		NotifyType noticeType = fieldData.isEmpty()?NotifyType.ADD:NotifyType.UPDATE;
		notifyEditorUpdateListener(changedData, noticeType);

		return IEditor.EditorSaveResult.SAVED;
	}

	@Override
	public String getTitle() {
		return "Report Text Field Editor";
	}

	@Override
	public Node getView() {
		return rootNode;
	}

}

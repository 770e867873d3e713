/*
 * Shows one edit clash in a text area and, for some clash kinds, buttons to resolve it. setData
 * reads the style classes on the clashing control to choose the heading and whether the button
 * pane shows. It also records whether the clash kind was recognised. Both button handlers remove
 * the clash style classes from the control, then ask the listener given to setParent to close this
 * view, so setParent must be called before either button is used.
 */
package quasalor.javafx.editors;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;

import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.javafx.viewers.CloseListener;
import quasalor.javafx.viewers.IView;

public class ClashViewer implements IView<ClashAwareEditor.ClashData> {

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextArea clashText;
	@FXML
	private Node buttonPane;

	private CloseListener parent;
	private ClashAwareEditor.ClashData dataInfo;
	private boolean vaild;

	public void setData(ClashAwareEditor.ClashData data) {
		this.dataInfo = data;
		ObservableList<String> styleList = data.ctrl.getStyleClass();
		// Clearing the bottom first keeps buttons from an earlier clash off screen when the viewer
		// is reused; only TO_CHECK, or NOT_SAVED with non-blank text, puts them back.
		rootPane.setBottom(null);
		String heading = "";
		vaild = true;
		if (styleList.contains(ClashAwareEditor.DB_CHANGED)) {
			heading = "Updated by: " + data.user + ", previous content was:\n";
		} else if (styleList.contains(ClashAwareEditor.TO_CHECK)) {
			heading = data.user + " saved:\n";
			rootPane.setBottom(buttonPane);
		} else if (styleList.contains(ClashAwareEditor.NOT_SAVED)) {
			heading = "Your changes to this entry have NOT been saved !\n";
			if (!data.text.isBlank()) {
				heading += "\n" + data.user + " saved:\n";
				rootPane.setBottom(buttonPane);
			}
		} else if (data.ctrl instanceof TableView) {
			heading = "Other users have made the following changes:\n\n";
		} else {
			// No known style class and not a table, so isValid then reports false.
			vaild = false;
		}
		clashText.setText(heading + data.text);
	}

	public void setParent(CloseListener parent) {
		this.parent = parent;
	}

	boolean isValid() {
		return vaild;
	}

	@FXML
	void handleKeepDbUpdate() {
		dataInfo.ctrl.getStyleClass().removeAll(ClashAwareEditor.TO_CHECK, ClashAwareEditor.NOT_SAVED);
		if (dataInfo.ctrl instanceof SpellCheckedStyledTextArea) {
			((SpellCheckedStyledTextArea)dataInfo.ctrl).setText(dataInfo.text);
		}
		else if (dataInfo.ctrl instanceof TextInputControl) {
			((TextInputControl)dataInfo.ctrl).setText(dataInfo.text);
		}
		// else Nothing to handle for TableView !
		parent.closeView(this);
	}

	@FXML
	void handleOverwriteDbUpdate() {
		dataInfo.ctrl.getStyleClass().removeAll(ClashAwareEditor.TO_CHECK, ClashAwareEditor.NOT_SAVED);
		// removeAll drops every copy first, so the control ends with exactly one NOT_SAVED entry.
		dataInfo.ctrl.getStyleClass().add(ClashAwareEditor.NOT_SAVED);
		parent.closeView(this);
	}

	@Override
	public Node getView() {
		return rootPane;
	}

	@Override
	public String getTitle() {
		String id = dataInfo.ctrl.getId();
		// For an id such as notes_2 the title is notes; an id without an underscore is returned
		// whole.
		int pos = id.indexOf('_');
		if (pos > -1) {
			id = id.substring(0, pos);
		}
		return id;
	}

	@Override
	public void dispose() throws Exception { }
}

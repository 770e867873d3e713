/*
 * Mirrors the input controls of one form pane in a list, marks the selected node with a style
 * class, removes it from the pane on Delete, and keeps the selection after a drag move.
 * setData(SelectedNode) maps a form selection to a list entry, loading the right pane when needed.
 * setData(Pane) swaps in a live filtered view of that pane's children and moves the change
 * listener across to it.
 */
package quasalor.admedfx.forms;

import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.util.Callback;

import quasalor.javafx.DragAndDropList;
import quasalor.javafx.viewers.IView;

public class NavigationEditor implements IView<SelectedNode> {

	@FXML private ListView<Node> nodeList;
	private final String NODE_HIGHLIGHT = "red-border";
	/**
	 * Set while setData selects programmatically, so handleSelection leaves the style classes
	 * alone for those selections.
	 */
	private boolean isHighlighted = false;
	private final ListChangeListener<? super Node> moveSelectionHighlight = this::changeListener;
	/**
	 * Stays -1 until the first plain removal and is never reset afterwards, so every later plain
	 * addition selects the added index.
	 */
	private int moveSectionFrom = -1;

	@FXML private void initialize()
	{
		nodeList.setEditable(true);
		// Removes the list's default commit handler, so a finished cell edit does not replace the
		// item in the list.
		nodeList.setOnEditCommit(null);
		nodeList.getSelectionModel().selectedItemProperty().addListener(this::handleSelection);
		nodeList.setTooltip(new Tooltip("Drag & Drop to Rearrange order"));
		nodeList.setOnKeyReleased(this::handleDelete);
		
		new DragAndDropList(nodeList);
	}

	/**
	 * Moves the highlight style class from the previously selected node to the newly selected one.
	 */
	private void handleSelection(ObservableValue<? extends Node> ob, Node oldVal, Node newVal)
	{
		if (isHighlighted)
			return;
		if (oldVal != null)
			oldVal.getStyleClass().remove(NODE_HIGHLIGHT);
		if (newVal != null)
			newVal.getStyleClass().add(NODE_HIGHLIGHT);
	}

	private void handleDelete(KeyEvent keyEvent)
	{
		// Ignored while a cell is being edited, so Delete inside the edit field removes nothing.
		if (keyEvent.getCode() == KeyCode.DELETE && nodeList.getEditingIndex() < 0)
		{
			int selected = nodeList.getSelectionModel().getSelectedIndex();
			if (selected > -1)
			{
				FilteredList<Node> fl = (FilteredList<Node>) nodeList.getItems();
				// The selected index is in filtered coordinates. For example, with children
				// [Label, TextField, TextField], index 1 maps to source index 2, and removing it
				// there takes the node out of the pane.
				selected = fl.getSourceIndex(selected);
				fl.getSource().remove(selected);
			}
		}
	}

	public void setCellFactory(Callback<ListView<Node>, ListCell<Node>> factory)
	{
		nodeList.setCellFactory(factory);
	}

	@Override
	public void setData(SelectedNode data)
	{
		clearSelection();
		if (data == null) // no selection.
			return;
		// For a tab, its content is used in place of the tab.
		Node item = (data.isTab ? data.getTab().getContent() : data.item);
		if (item instanceof Pane)
		{
			setData((Pane)item);
		}
		else if (isLetterControl(item))
		{
			isHighlighted = true;
			// Letter controls are not listed, so their parent is selected instead. This has an
			// effect only if the parent is in the current list.
			nodeList.getSelectionModel().select(item.getParent());
			isHighlighted = false;
		}
		else if (isInputControl(item))
		{
			isHighlighted = true;
			nodeList.getSelectionModel().select(item);
			// An index below 0 means the list shows another pane, so the control's parent pane is
			// loaded first.
			if (nodeList.getSelectionModel().getSelectedIndex() < 0 && item.getParent() instanceof Pane)
			{
				setData((Pane) item.getParent());
				nodeList.getSelectionModel().select(item);	// select again now list populated
			}
			isHighlighted = false;
		}
	}

	public void setData(Pane rootPane)
	{
		if (rootPane instanceof BorderPane)	// assumes tab level or modal dialog level, otherwise could be any level !
			rootPane = (Pane) ((BorderPane)rootPane).getCenter();	// get AnchorPane or Vbox from BorderPane
		// Detaching from the old list first stops changes in the previous pane from moving this
		// list's selection.
		nodeList.getItems().removeListener(moveSelectionHighlight);	// this list changed logic is to enable selection to remain after moving an item.
		// The filter keeps text inputs, check boxes and anchor panes. Because it is a live view of
		// the children, later edits to the pane show up here.
		nodeList.setItems(new FilteredList<>(rootPane.getChildren(), this::isInputControl));
		nodeList.getItems().addListener(moveSelectionHighlight);
	}

	private boolean isInputControl(Node item)
	{
		return (item instanceof TextInputControl || item instanceof CheckBox || item instanceof AnchorPane);
	}

	private boolean isLetterControl(Node item)
	{
		return (item instanceof ReportTextElement || item instanceof Line );
	}

	/**
	 * Select list item if moved and added back.
	 * @param chg
	 */
	private void changeListener(ListChangeListener.Change<? extends Node > chg)
	{
		while (chg.next()) {
			// A move arrives as a removal followed by an addition. For example, removal at index 3
			// records 3 and clears the selection; re-adding at 1 then selects index 1 in the
			// filtered list.
			if (chg.wasRemoved() && !chg.wasReplaced())
			{
				moveSectionFrom = chg.getFrom();	// source
				nodeList.getSelectionModel().clearSelection();
			}
			else if (chg.wasAdded() && !chg.wasReplaced() && moveSectionFrom > -1) // new item added back into list
			{
				nodeList.getSelectionModel().select(chg.getFrom());
			}
		}
	}

	public void clearSelection() {
		nodeList.getSelectionModel().clearSelection();		
	}

	@Override public String getTitle() { return "Field Navigation Editor";	}
	@Override public Node getView() { return nodeList; }
	@Override public void dispose() throws Exception { }

}

/*
 * Joins a media-metadata editor and a file browser, both loaded from FXML, into one editor shown
 * in a split pane. Calls from the host go to both children: setData and switchData2 pass the
 * appointment to each, and save runs the editor before the browser and merges their results.
 * Updates and close requests from either child are passed on to this editor's listeners, and every
 * update also clears the editor.
 */
package quasalor.admedfx.media;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.BlobMetaInterface;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;

public class Browser extends NotifyingEditorData2<BlobMetaInterface, Appointment>{
	
	@FXML Node rootNode;
	
	@FXML BlobMetaEditor editorController;
	@FXML BlobBrowser browserController;
	@FXML SplitPane split;
	
	@FXML
	private void initialize() {
		editorController.setCloseListener(editor -> notifyCloseEditorListener());
		editorController.setEditorUpdateListener(this::propogateUpdate);
		
		// Both children share one save status through these bindings, which doDispose removes
		// before disposing them.
		saveStatus.bindBidirectional(browserController.saveStatus); 
		saveStatus.bindBidirectional(editorController.saveStatus);
		
		// With the browser enabled, a double-click or Enter in its list loads the chosen file into
		// the editor, and the editor's buttons are relabelled for that flow. Otherwise the browser
		// pane is removed and only the editor remains.
		if(!browserController.getView().isDisabled()){
			// The browser's OK button is disabled whenever the editor's Apply button is enabled.
			browserController.okBut.disableProperty().bind(editorController.applyBut.disableProperty().not());
			
			EventHandler<Event> handler = this::browserSelection;  // Track selection action and clear & reload editor if appropriate
			browserController.imageView.setOnMouseClicked(handler);
			browserController.imageView.setOnKeyPressed(handler);
		
			browserController.setEditorUpdateListener(this::propogateUpdate);
			browserController.setCloseListener(editor -> notifyCloseEditorListener());
			editorController.applyBut.setText("Save & Clear");
			editorController.okBut.setText("Save & Close");
			editorController.cancelBut.setVisible(false);
		} else {  // Disable Browser
			split.getItems().remove(browserController.getView());
			split.setDividerPositions(100);
		}
	}
	
	private void browserSelection(Event event){
		if((event instanceof MouseEvent && ((MouseEvent) event).getClickCount() > 1)
		|| (event instanceof KeyEvent && ((KeyEvent) event).getCode() == KeyCode.ENTER)){
			// The editor is cleared on every double-click or Enter, even when nothing is selected.
			// The event source is cast to ListView, so imageView must be one.
			editorController.handleClear();
			@SuppressWarnings("unchecked")
			MediaFile selectedFile = ((ListView<MediaFile>) event.getSource()).getSelectionModel().getSelectedItem();
			if(selectedFile != null)
				editorController.setData(selectedFile);
		}
	}
	
	private void propogateUpdate(Object newData, NotifyType type){
		notifyEditorUpdateListener(newData, type);
		editorController.handleClear();
	}
	
	@Override
	public void setData(BlobMetaInterface item) {
		// Only the two-argument form is supported, because the browser needs the appointment.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setData(BlobMetaInterface item, Appointment apt) {
		editorController.setData(item, apt);
		browserController.setData(apt);
	}

	@Override
	public void switchData2(Appointment apt) {
		browserController.switchData(apt);
		editorController.switchData2(apt);
	}

	@Override
	public boolean isDirty() {
		// Caches the editor's flag in dirty for save to read; the result is true if either child
		// is dirty.
		dirty = editorController.isDirty();
		if(dirty == false && browserController.isDirty() == false) return false;
		else return true;
	}

	@Override
	public IEditor.EditorSaveResult save() {
		// isDirty runs here only while dirty is still null; after that, the flag cached by the
		// last isDirty call is used. An editor error is reported only when that flag is set, and
		// the browser is saved either way.
		if(dirty == null && isDirty() == false) return IEditor.EditorSaveResult.NOT_SAVED;
		IEditor.EditorSaveResult editorResult = editorController.save();
		
		if(dirty){
			if(editorResult == IEditor.EditorSaveResult.ERROR)
				return IEditor.EditorSaveResult.ERROR;
		}
		IEditor.EditorSaveResult browserResult = browserController.save();
		if(browserResult == IEditor.EditorSaveResult.ERROR)
			return IEditor.EditorSaveResult.ERROR;
		
		// A background save in either child gives SAVING_ON_THREAD; every other non-error outcome
		// gives NOT_SAVED.
		if(editorResult == IEditor.EditorSaveResult.SAVING_ON_THREAD
		|| browserResult == IEditor.EditorSaveResult.SAVING_ON_THREAD) 
			return IEditor.EditorSaveResult.SAVING_ON_THREAD;
		else return IEditor.EditorSaveResult.NOT_SAVED;
	}

	@Override
	public String getTitle() {
		return "Add Image / PDF";
	}

	@Override
	public Node getView() {
		return rootNode;
	}

	@Override
	protected void doDispose() {
		saveStatus.unbindBidirectional(browserController.saveStatus);
		saveStatus.unbindBidirectional(editorController.saveStatus);
		browserController.dispose();
		editorController.dispose();
		super.doDispose();
	}
}

/*
 * Edits one note of an appointment using a description text field and an HTML editor page inside a
 * WebView, whose body is fetched on a background task and pushed into the page by script. setData
 * picks either an existing note, editable according to its appointment date, or a new note for a
 * given appointment, then displayData loads the body. The page sends READY, SAVE_DRAFT and
 * DELETE_DRAFT as JavaScript prompts to webPromptHandler. htmlStr is shared between the task and
 * loadContent and is cleared once loaded. save either creates the note through the appointment or
 * saves the existing one, then notifies update listeners.
 */
package quasalor.admedfx.activities;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebView;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.NoteMeta;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.CkEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringEscapeUtils;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;

public class NoteEditor extends NotifyingEditorData2<NoteMeta, Appointment> {

    @FXML
    BorderPane rootNode;
    @FXML
    TextField description;

    private WebView htmlEd;
    private NoteMeta note;
    private Appointment theApt;
    private String htmlStr;

    /**
     * Kept in a field so that doDispose can remove this same listener instance.
     */
    private final ChangeListener<Boolean> descriptionFocus = this::descriptionFocusChanged;
    /**
     * Set when leaving the description turned editing off because the text was empty or too long;
     * it lets the focus listener run again while not editable, so a corrected description can turn
     * editing back on.
     */
    private boolean descriptionSwitchedOff;

    @FXML
    public void initialize() {
        description.focusedProperty().addListener(descriptionFocus);
        // Only okBut is checked, yet both buttons are bound, so they are expected to be present
        // together; each stays disabled while the description is empty or the editor is not
        // editable.
        if (okBut != null) {
            applyBut.disableProperty().bind(description.textProperty().isEqualTo("").or(editableProperty().not()));
            okBut.disableProperty().bind(description.textProperty().isEqualTo("").or(editableProperty().not()));
        }
    }

    /**
     * Acts only on focus loss. With a maximum length of 100, a 120-character text gives a warning,
     * the "check" style and no editing; empty text gives "mandatory" and no editing; valid text
     * restores editing. A note that was locked from the start is never unlocked here.
     */
    private void descriptionFocusChanged(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
        if (isEditable() || descriptionSwitchedOff) {
            if (wasFocused && !isFocused) {
                setEditable(false);
                descriptionSwitchedOff = true;
                // Both style classes are cleared first so that only the one matching the current
                // text remains.
                description.getStyleClass().removeAll("check", "mandatory");
                if (description.getText().isEmpty()) {
                    description.getStyleClass().add("mandatory");
                } else if (description.getText().length() > NoteMeta.getDescriptionMaxLength()) {
                    Notifier.INSTANCE.notifyWarning("Note Editor", "The subject / description is too long !");
                    description.getStyleClass().add("check");
                } else {
                    setEditable(true);
                    descriptionSwitchedOff = false;
                }
            }
        }
    }

    @FXML
    void descriptionAction() {
        // Moving focus to the web editor makes the description lose focus, which runs the
        // validation in descriptionFocusChanged.
        htmlEd.requestFocus();
    }

    @Override
    public void setData(NoteMeta data) {
        setData(data, null);
    }

    @Override
    public void setData(NoteMeta nm, Appointment app) {
        // Reset so that an invalid-description state from earlier data does not carry over.
        descriptionSwitchedOff = false;
        if (nm != null) {
            theApt = nm.getAppointment();
            // Editing is allowed or refused by Settings based on the appointment date of the
            // existing note.
            setEditable(Settings.isEditable(theApt.getAppointmentDate()));
            description.setText(nm.getDescription());
            note = nm;
        } else if (app != null) {
            setEditable(true);
            description.getStyleClass().add("mandatory");
            theApt = app;
            note = null;
        } else {
            // At least one of the two arguments must be non-null.
            throw new NullArgumentException("NoteMeta and Appointment may not both be null !");
        }
        displayData();
    }

    @Override
    public void switchData2(Appointment data) {
        // Only the appointment reference changes, so a note created later by save is attached to
        // this appointment.
        theApt = data;
    }

    // Fire up a 'note' Editor
    private void displayData() {
        // A placeholder label and progress indicator are shown until loadContent or failed stops
        // the progress.
        String msg = "Loading Note";
        rootNode.setCenter(new Label(msg + " ...."));
        StatusBar.setText(msg + ":");
        StatusBar.startProgress();

        Task getDoc = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Thread.yield();
                if (note != null) {
                    htmlStr = note.getNoteData();
                    if (htmlStr == null) {
                        htmlStr = "";
                    } else {
                        // The stored HTML is rewritten here, not on save: apostrophes become
                        // &apos;, newlines are dropped and each backslash-u becomes /u, so
                        // setContents can receive text that differs from getNoteData().
                        htmlStr = htmlStr.replaceAll("'", "&apos;").replaceAll("\n", "").replace("\\u", "/u");
                    }
                } else {
                    // An empty body is what loadContent reports as "New Note".
                    htmlStr = "";
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // With an existing WebView the content is pushed at once; a new page instead calls
                // loadContent later through its READY prompt.
                if (htmlEd != null) {
                    loadContent();
                } else {
                    htmlEd = CkEditor.getWebView("/html/note_editor.html", p -> {
                        return NoteEditor.this.webPromptHandler(p);
                    });
                    // The web editor is disabled whenever the editor is not editable.
                    htmlEd.disableProperty().bind(NoteEditor.this.editableProperty().not());
                    rootNode.setCenter(htmlEd);
                }
            }

            @Override
            protected void failed() {
                StatusBar.setText("Note Error.");
                rootNode.setCenter(new Label(getException().getMessage()));
                getException().printStackTrace();
                StatusBar.stopProgress();
            }
        };

        new Thread(getDoc, "NoteEditor.setData").start();
    }

    private String webPromptHandler(PromptData data) {
        // The prompt's default value carries the command name; unknown commands are ignored.
        switch (data.getDefaultValue()) {
            case "READY":
                // Loading is deferred with runLater so the prompt call returns first.
                Platform.runLater(() -> loadContent());
                break;
            case "SAVE_DRAFT":
                if (isDirty()) {
                    // saved after the prompt has returned: a conflict dialog inside WebKit's prompt can hang
                    Platform.runLater(() -> save());
                }
                break;
            case "DELETE_DRAFT":
                if (note != null) {
                    // asked after the prompt has returned: a modal loop inside WebKit's prompt can hang
                    Platform.runLater(() -> deleteNote());
                }
                break;
        }
        // Null is the answer given back to every prompt.
        return null;
    }

    private void loadContent() {
        if (htmlStr != null) {
            try {
                String status = htmlStr.isEmpty() ? "New Note" : "Note Loaded";
                // escapeJavaScript makes the body safe to place inside the single-quoted script
                // literal.
                htmlEd.getEngine().executeScript("setContents('" + StringEscapeUtils.escapeJavaScript(htmlStr) + "')");
                StatusBar.setText(status + " (" + htmlEd.getEngine().executeScript("version()").toString() + ")");
                // Clearing the body means a later READY prompt finds it null and, if the
                // description is filled in, reports the note as deleted and closes the editor.
                htmlStr = null;
            } catch (Exception EX) {
                StatusBar.setText("Error Loading Note !?");
                // htmlStr is still set here because the failure happened before it was cleared.
                System.err.println(htmlStr);
                EX.printStackTrace();
            }
        } else if (!description.getText().isEmpty()) {
            Notifier.INSTANCE.notifyWarning(description.getText(), "This Document has been Deleted.");
            notifyCloseEditorListener();
        }
        StatusBar.stopProgress();
    }

    @Override
    public String getTitle() {
        if (note == null) {
            return "New Note";
        } else {
            return note.getDescription();
        }
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public boolean isDirty() {
        // The page's own dirty flag counts only when it holds some content.
        String htmlContents = htmlEd.getEngine().executeScript("getContents()").toString();
        if (!htmlContents.isEmpty()) {
            if ((Boolean) htmlEd.getEngine().executeScript("isDirty()")) {
                return true;
            }
        }

        if (note != null) {
            String prevTxt = note.getDescription();
            if (prevTxt == null) {
                prevTxt = "";
            }
            // A stored null description is compared as an empty string.
            if (description.getText().compareTo(prevTxt) != 0) {
                return true;
            }
            return false; // either the note is empty or has not need changed
        } else if (!description.getText().isEmpty()) {
            return true; // processing a new doc
        }
        return false; // either the doc is empty or has not need changed
    }

    @Override
    public EditorSaveResult save() {
        // The same length rules as the focus listener; the save is refused with ERROR and no
        // message.
        if (description.getText().isEmpty() || description.getText().length() > NoteMeta.getDescriptionMaxLength()) {
            return EditorSaveResult.ERROR;
        }

        if (!isEditable()) {
            Notifier.INSTANCE.notifyWarning("Note is Locked !", "The Note was not Saved !");
            return EditorSaveResult.NOT_SAVED;
        }

        // Update Contents
        String htmlContents = htmlEd.getEngine().executeScript("getContents()").toString();
        // Update Data & Notify
        if (note == null) {
            // A new note is created through the appointment and announced with ADD.
            note = theApt.getNewNote(description.getText(), htmlContents);
            notifyEditorUpdateListener(note, NotifyType.ADD);
        } else {
            note.setDescription(description.getText());
            // The outcome of saving the existing note decides which listeners are told and what is
            // returned.
            switch (note.save(htmlContents)) {
                case SUCEEDED:
                    htmlEd.getEngine().executeScript("saved()");
                    notifyEditorUpdateListener(note, NotifyType.UPDATE);
                    break;
                // Listeners first drop the old note and then add the new instance, and the editor
                // switches to that instance so that later saves go to it.
                case SUCCEDED_NEW_INSTANCE:
                    htmlEd.getEngine().executeScript("saved()");
                    notifyEditorUpdateListener(note, NotifyType.REMOVE);
                    notifyEditorUpdateListener(note.getInstance(), NotifyType.ADD);
                    note = note.getInstance();
                    break;
                case FAILED:
                case DUPLICATE_ERROR:
                    Notifier.INSTANCE.notifyError("Save Failed !", "The Note was NOT Saved !?");
                    return EditorSaveResult.ERROR;
                // The warning names the user who saved the other changes; editing is then switched
                // off, so further saves return NOT_SAVED.
                case HAS_CHANGED:
                    DialogWrapper.showWarningDialog(
                            getView().getScene().getWindow(),
                            "Please close Note and Reopen to review the changes.",
                            User.getFormalName(note.getFuser()) + " has saved changes to this Note !",
                            "Note Save Conflict !"
                    );
                    setEditable(false);
                    return EditorSaveResult.ERROR;
            }
        }

        return EditorSaveResult.SAVED;
    }

    private void deleteNote() {
        // A read-only editor returns without asking.
        if (isReadOnly()) {
            return;
        }

        Action option = DialogWrapper.showWarningDialog(
                getView().getScene().getWindow(),
                null,
                "Are you sure you want to delete this note ?",
                "Delete Note !?",
                DialogWrapper.YES_NO
        );

        // After a YES the editor closes, whether or not the delete worked; if it failed, a warning
        // about other changes is shown first.
        if (option == DialogAction.YES) {
            if (note.delete()) {
                notifyEditorUpdateListener(note, NotifyType.REMOVE);
            } else {
                DialogWrapper.showWarningDialog(
                        getView().getScene().getWindow(),
                        "This Note will now close, Reopen to review the changes.",
                        User.getFormalName(note.getFuser()) + " has saved changes to this Note !",
                        "Note Delete Failed !"
                );
            }
            notifyCloseEditorListener();
        }
    }

    @Override
    protected void doDispose() {
        description.setOnAction(null);
        description.focusedProperty().removeListener(descriptionFocus);
        if (htmlEd != null) {
            // Clearing the prompt handler stops the page from calling back into this editor.
            htmlEd.getEngine().setPromptHandler(null);
        }
        if (okBut != null) {
            applyBut.disableProperty().unbind();
            okBut.disableProperty().unbind();
        }

        // The note is closed and released before the base class disposes the rest.
        if (note != null) {
            note.close();
            note = null;
        }

        theApt = null;

        super.doDispose();
    }

}

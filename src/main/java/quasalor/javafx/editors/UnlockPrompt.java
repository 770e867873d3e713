/*
 * Mouse handler that locks and unlocks an editor on a double primary click and keeps a padlock
 * image in step. While the editor is locked, it shows a popup slide lock whose release makes the
 * editor editable. While it is unlocked, it offers to save pending changes and then makes the
 * editor read-only. For AbstractEditor instances, a listener on the editable property also swaps
 * the icon, so changes made elsewhere show too.
 */
package quasalor.javafx.editors;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Popup;

import quasalor.javafx.DialogWrapper;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.jfxtras.control.SlideLock;

public class UnlockPrompt implements EventHandler<MouseEvent> {

	private static final Image unlockedIcon = new Image("/icons/padlock-open.png");
	private static final Image lockedIcon = new Image("/icons/padlock-closed.png");

	private final IEditor<?> editor;
	private final ImageView imgView;
	private Popup unlockPopup;

	public UnlockPrompt(IEditor<?> editor, ImageView view) {
		this.editor = editor;
		this.imgView = view;

		if (editor instanceof AbstractEditor) {
			((AbstractEditor<?>)editor).editableProperty()
				.addListener((observable, oldValue, newValue) ->
					imgView.setImage(newValue  ?  unlockedIcon : lockedIcon));
		}
	}

	@Override
	public void handle(MouseEvent event) {
		if (event.getButton() == MouseButton.PRIMARY
			&& event.getClickCount() > 1) {

			if (!editor.isEditable()) {
				SlideLock slider = new SlideLock("UNLOCK");
				// Only a locked-to-unlocked change acts; the popup field is read when the slider
				// fires, after it has been assigned below.
				slider.lockedProperty().addListener((observable, oldValue, newValue) -> {
					if (oldValue  &&  !newValue) {
						if (editor.setEditable(true)) {
							imgView.setImage(unlockedIcon);
						}
						unlockPopup.hide();
					}
				});
				slider.setPrefSize(180, 40);
				HBox box = new HBox();
				box.getChildren().add(slider);
				box.getStyleClass().add("bevel-grey");
				box.setPadding(new Insets(1, 2, 2, 1));
				unlockPopup = new Popup();
				unlockPopup.getContent().add(box);
				unlockPopup.setAutoHide(true);
				unlockPopup.show(imgView, event.getScreenX(), event.getScreenY() + 4.0);
			} else {
				// Offer to save if dirty, then revert to un-editable
				if (editor.isDirty()) {
					Action option = DialogWrapper.showWarningDialog(imgView.getScene().getWindow(),
							"Do you want to Save the Changes you have made now ?",
							"Locking will prevent changes from being saved !",
							"Changes will be Lost !",
							DialogWrapper.YES_NO_CANCEL);
					// Cancel or closing the dialog leaves the editor editable with its changes; No
					// goes straight on to locking.
					if (option == DialogAction.CANCEL  ||  option == DialogAction.CLOSED) {
						return;
					}
					if (option == DialogAction.YES) {
						// If the save leaves the editor dirty, it stays editable with its changes.
						editor.save();
						if (editor.isDirty()) {
							return;
						}
					}
				}

				// The icon changes only if the editor accepts the switch.
				if (editor.setEditable(false)) {
					imgView.setImage(lockedIcon);
				}
			}
		}
	}
}

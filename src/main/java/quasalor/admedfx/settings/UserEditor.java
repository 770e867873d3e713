/*
 * Edits user accounts in a JavaFX form: a combo box filled on a background thread picks an
 * account, and handleAddUser starts a fresh unsaved one. Focus and selection listeners keep the
 * title, doctor flag, initials, surname and workstation fields consistent, and they mark clashing
 * workstations and doubtful email addresses. A disabled newUser button marks the new-record state,
 * which postSetData and isDirty both read. Signature and letterhead images come from a file or
 * scanner; the letterHeadChanged and signatureChanged flags are 1 when an image is added, -1 when
 * it is removed and 0 when untouched. isDirty and preSave turn the flags, password and doctor
 * state into stored values.
 */
package quasalor.admedfx.settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.UserAccount;
import quasalor.admedfx.tables.UserBlobs;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.IconManager;
import quasalor.javafx.TwainScanner;
import quasalor.javafx.editors.AbstractDBObjectEditor;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.security.PC_User;
import others.security.PasswordHash;

public class UserEditor extends AbstractDBObjectEditor<UserAccount> {

	// Fields injected with help of FXML
	@FXML
	private ComboBox<UserAccount> userCombo;
	@FXML
	private Button newUser;
	@FXML
	private Button delete;
	@FXML
	private TextField title, surname, initials, email, password, workstation, firstname ; 
	@FXML
	private CheckBox doctor;
	@FXML
	private TabPane imageTabs ;
	@FXML
	private ImageView letterHead , signatureBlock;
	@FXML
	private Button loadImage, removeImage, scanImage;
	@FXML
	private ToggleButton clearPassword ;
	// Other Fields
	private int letterHeadChanged, signatureChanged;

	/**
	 * Fetches all users on a worker thread; succeeded runs on the FX thread, so filling the combo
	 * there is allowed. The method ends by calling handleAddUser, so the form opens on a blank new
	 * record.
	 */
	@Override
	protected void initialize() {
		// Load comboBox
		new Thread(new Task<List<UserAccount>>() {
			@Override
			protected List<UserAccount> call() throws Exception {
				return UserAccount.getAllUsers();
			}

			@Override
			protected void succeeded() {
				userCombo.setItems(FXCollections.observableList(getValue()));
			}

		}).start();
		// Doctor specific listeners
		firstname.focusedProperty().addListener((ChangeListener<Boolean>) (ov, wasFocused, isFocused) -> extractInitials(ov, wasFocused, isFocused));
		// Runs on both focus gain and loss, and ticks doctor whenever the title starts with "dr"
		// in any case, e.g. "Dr." or "dr". That change then reaches handleDoctorSelection through
		// the listener below.
		title.focusedProperty().addListener((ChangeListener<Boolean>) (ov, wasFocused, isFocused) -> doctor.setSelected(title.getText().toLowerCase().startsWith("dr")));
		doctor.selectedProperty().addListener((ChangeListener<Boolean>) (ov, wasSelected, isSelected) -> handleDoctorSelection(ov, wasSelected, isSelected) );
		// PC Issue specific listeners
		workstation.focusedProperty().addListener((ChangeListener<Boolean>) (ov, wasFocused, isFocused) -> checkLoginName(ov, wasFocused, isFocused) );
		// Email listener
		email.focusedProperty().addListener((ChangeListener<Boolean>) (ov, wasFocused, isFocused) -> checkEmail(ov, wasFocused, isFocused));
		// Letter image editors
		removeImage.setGraphic(IconManager.getIconFor(IconManager.IconType.DELETE));
		removeImage.setTooltip(new Tooltip("Remove selected header/footer or signature"));
		loadImage.setGraphic(IconManager.getIconFor(IconManager.IconType.FOLDER));
		loadImage.setTooltip(new Tooltip("Load header/footer or signature image"));
		scanImage.setGraphic(IconManager.getIconFor(IconManager.IconType.IMAGE_ADD));
		scanImage.setTooltip(new Tooltip("Scan header/footer or signature"));
		// The scan button shows only when the os.name property begins with "Windows".
		scanImage.setVisible(System.getProperty("os.name").startsWith("Windows" ) );
		// Clear Password
		clearPassword.selectedProperty().addListener((ChangeListener<Boolean>) (ov, wasSelected, isSelected) -> clearPasswordIndicator(ov, wasSelected, isSelected) ) ;
		clearPassword.setGraphic(IconManager.getIconFor(IconManager.IconType.CLEAR));
		clearPassword.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		clearPassword.setTooltip(new Tooltip("Clear Password"));
		clearPassword.setCursor(Cursor.HAND);
		handleAddUser();
	}

	private void extractInitials(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
		// Acts only when focus leaves firstname and initials is still empty. It splits on runs of
		// spaces and appends each first letter, e.g. "John  Paul" gives "JP". A leading space
		// yields an empty token, which the inner check skips.
		if (wasFocused && initials.getText().isEmpty() && !firstname.getText().isBlank() ) {
			for ( String aName : firstname.getText().split(" +"))
				if ( !aName.isEmpty() )
					initials.appendText(aName.substring(0, 1));
		}
	}

	private void checkLoginName(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
		String pcId = workstation.getText().strip() ;
		// On losing focus with VISIONS_PRESENT set, the old warning is cleared first. A non-empty
		// id is flagged only if it differs from the record's own workstation and is not unique.
		// The else branch runs only on gaining focus: for a non-doctor with an empty field, it
		// pre-fills the computer name and user if no account holds it.
		if ( wasFocused && Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
			workstation.setTooltip(null);
			workstation.getStyleClass().remove("mandatory");
			if ( !pcId.isEmpty() && !pcId.equals(data.getWorkstation()) ) {
				if ( UserAccount.isUniqueLogin(pcId) == false) {
					workstation.setTooltip(new Tooltip("This PC profile is already allocated."));
					workstation.getStyleClass().add("mandatory");
				}	
			}
		} else if (!wasFocused && !doctor.isSelected() && pcId.isEmpty() ) {
			pcId = PC_User.getComputerNameAndUser();
			if ( UserAccount.isUniqueLogin(pcId) )
				workstation.setText(pcId);
		}
	}

	/**
	 * Runs on every focus change. A strict InternetAddress.parse failure shows the parser message
	 * and adds the "check" style, then returns.
	 */
	private void checkEmail(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
		email.setTooltip(null);
		email.getStyleClass().remove("check");
		String address = email.getText().trim();
		try {
			InternetAddress.parse(address, true);
		} catch (AddressException EX) {
			email.setTooltip(new Tooltip(EX.getMessage()));
			email.getStyleClass().add("check");
			return;
		}
		final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
				"\\b[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})\\b", Pattern.CASE_INSENSITIVE);
		for ( String part : EMAIL_ADDRESS_PATTERN.split(address)) {

			if (!part.isEmpty() && (part.indexOf(", ") < 0 ) ) {
				part = part + " ?";
				email.getStyleClass().add("check");
				email.setTooltip(new Tooltip(part));
				break;
			}
		}
	}

	private void clearPasswordIndicator(ObservableValue<? extends Boolean> ov, Boolean wasSelected,Boolean isSelected) {
		// While selected, the password field is locked and emptied, and isDirty will store an
		// empty password. Deselecting restores the record id as the prompt.
		if ( isSelected ) {
			clearPassword.setEffect(new SepiaTone());
			password.setPromptText("Clear password");
			password.setEditable(false);
			password.setText(null);
		} else {
			password.setPromptText((data != null) ? data.getId() : null );
			password.setEditable(true);
			clearPassword.setEffect(null);
		}

	}

	/**
	 * Replaces the record with a new UserAccount. The disabled newUser button is the new-record
	 * marker checked by postSetData and isDirty.
	 */
	@FXML
	void handleAddUser() {
		// Go to new record state
		setData(CayenneUtils.newObject(UserAccount.class));
		userCombo.getSelectionModel().clearSelection();
		newUser.setDisable(true);
		delete.setDisable(true);
	}

	@FXML
	void handleDeleteUser() {
		// Confirm Choice
		Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
				"Are you sure you want to delete this User !?", getTitle(), DialogWrapper.YES_NO);
		if (response == DialogAction.YES) {
			// Save record state
			UserAccount deleteUser = data;
			// The record is soft-deleted by setting status "D" and saving. data is set to null
			// before handleAddUser swaps in a new record, and then the old entry is dropped from
			// the combo list.
			data = null;
			// Perform delete
			deleteUser.setFstatus("D");
			deleteUser.save();
			// Show handle add
			handleAddUser();
			// Remove from combo
			userCombo.getItems().remove(deleteUser);
			userCombo.show();
		}
	}

	@FXML
	void handleDisplayUser() {
		// Choosing any entry leaves the new-record state. An empty selection only disables delete
		// and keeps the current record.
		newUser.setDisable(false);
		UserAccount selected = userCombo.getValue();
		workstation.getStyleClass().remove("mandatory");
		if (selected != null)
			setData(selected);
		else
			delete.setDisable(true);
	}

	void handleDoctorSelection(ObservableValue<? extends Boolean> ov, Boolean wasSelected, Boolean selected) {
		// Selecting makes surname mandatory and proposes "Dr." only for a blank title. With
		// VISIONS_PRESENT and a blank workstation, it proposes this computer's name and user when
		// unique, and it marks the field mandatory either way.
		if ( selected ) {
			addMandatoryField(surname);
			// Suggest a title if it's not already selected.
			if ( title.getText().isBlank() )
				title.setText("Dr.");
			// Check if a login exists. If not then set new one
			if ( Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT) && workstation.getText().isBlank() ) {
				String pcId = PC_User.getComputerNameAndUser();
				if ( UserAccount.isUniqueLogin(pcId) )
					workstation.setText(pcId);
				addMandatoryField(workstation);
			}
		} else {
			removeMandatory(surname) ;
			// Remove title if it is a 'Doctor'
			if ( title.getText().startsWith("Dr") )
				title.clear();

			if ( workstation.getText().isBlank() )
				removeMandatory(workstation);
		}
		// These buttons follow wasSelected, so they are enabled after ticking doctor and disabled
		// after unticking. Images can therefore be edited only for doctors.
		removeImage.setDisable(wasSelected);
		loadImage.setDisable(wasSelected);
		scanImage.setDisable(wasSelected);
	}

	@FXML
	void handleScanImage() {
		// Runs the image update through Platform.runLater, so the scanner's BufferedImage is
		// converted and shown on the FX application thread.
		TwainScanner scanner = new TwainScanner(scanImage, (bufImg) ->
		Platform.runLater(() -> showImage(SwingFXUtils.toFXImage(bufImg, null ) ) )
				);
		scanner.acquire();
	}

	@FXML
	void handleLoadImage() {
		FileChooser fc = new FileChooser();
		fc.setTitle("Open Image File");
		// Only bmp, jpg and png files are offered. Any exception while building the Image is
		// swallowed, so nothing is shown.
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Import Files", "*.bmp", "*.jpg", "*.png"));
		File imageFile = fc.showOpenDialog(getView().getScene().getWindow());
		if (imageFile != null) {
			try {
				showImage( new Image(imageFile.toURI().toString()) );
			} catch (Exception e) {
			}
		}
	}

	private void showImage(Image newImage) {
		// The target view is whichever tab is selected. Its fit width is capped at the pane width
		// minus 12, e.g. a 900px image in a 600px pane displays at 588. The flag is then set to 1
		// (added).
		Tab selectedTab = imageTabs.getSelectionModel().getSelectedItem();
		ScrollPane scrollTab = (ScrollPane) selectedTab.getContent();
		ImageView view = (ImageView) scrollTab.getContent();
		view.setImage(newImage);
		double imgWidth = newImage.getWidth();
		double maxWidth = imageTabs.getWidth() - 12;
		view.setFitWidth(Math.min(imgWidth, maxWidth));
		if (view == signatureBlock) signatureChanged = 1;
		else if ( view == letterHead ) letterHeadChanged = 1;		
	}

	@FXML
	void handleRemoveImage() {
		Tab selectedTab = imageTabs.getSelectionModel().getSelectedItem();
		ScrollPane scrollTab = (ScrollPane) selectedTab.getContent();
		ImageView view = (ImageView) scrollTab.getContent();
		// Removing from an empty view does nothing. After a YES answer the flag becomes -1, which
		// preSave writes as null.
		if (view.getImage() == null) return;
		// Confirm Choice
		Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Are you sure you want to remove this image ?", "Confirm Remove " + selectedTab.getText() , DialogWrapper.YES_NO);
		if (response == DialogAction.YES) {
			if (view == signatureBlock) signatureChanged = -1;
			else if ( view == letterHead ) letterHeadChanged = -1;
			view.setImage(null);
		}		
	}

	@Override
	protected void postSetData(UserAccount dbDataObj) {
		// Firing clearPassword, rather than setting it, lets its listener restore the field. The
		// title is saved first because toggling doctor may clear a "Dr" title or insert "Dr."; it
		// is then restored after doctor has been matched to the record. The image flags are reset
		// because the freshly loaded images are not edits.
		password.setText(null);
		password.setPromptText(dbDataObj.getId());
		if ( clearPassword.isSelected() ) clearPassword.fire();
		String loadedTitle = title.getText();
		if ( doctor.isSelected() ) doctor.fire();
		if ( dbDataObj.isDoctor() ) doctor.fire() ;
		title.setText(loadedTitle);
		letterHeadChanged = signatureChanged = 0;
		new Thread(new Task<UserBlobs>() {
			@Override
			protected UserBlobs call() throws Exception {
				return dbDataObj.getLetterDecorations() ;
			}

			@Override
			protected void succeeded() {
				if ( getValue() != null ) {
					double maxWidth = imageTabs.getWidth() - 12  ;
					Image imgTmp = getImage(getValue().getSignature());
					double imgWidth = (imgTmp != null) ? imgTmp.getWidth() : -1 ;
					// When there is no image, the width is -1, so min() gives -1; a fit width of
					// zero or less makes ImageView use the image's own width.
					signatureBlock.setFitWidth(Math.min(imgWidth, maxWidth));
					signatureBlock.setImage(imgTmp);
					imgTmp = getImage(getValue().getLetterHead());
					imgWidth = (imgTmp != null) ? imgTmp.getWidth() : -1 ;
					letterHead.setFitWidth(Math.min(imgWidth, maxWidth));
					letterHead.setImage(imgTmp);
				} else {
					signatureBlock.setImage(null);
					letterHead.setImage(null);
				}
			}
			
			private Image getImage(byte[] imageData) {
				if (imageData != null) {
					return new Image(new ByteArrayInputStream(imageData));
				}
				return null;
			}

			@Override
			protected void failed() {
				signatureBlock.setImage(null);
				letterHead.setImage(null);
			} 

		}).start();
		// Update ComboBox
		if ( newUser.isDisabled() ) {
			// In the new-record state, the saved user is inserted in sorted order. binarySearch
			// needs the list ascending and returns -(insertion point)-1 when absent, e.g. -3
			// inserts at index 2. An existing entry is not added again.
			ObservableList<UserAccount> userList = userCombo.getItems();
			int pos = Collections.binarySearch(userList, dbDataObj);
			if ( pos < 0 )
				userList.add(-(pos + 1), dbDataObj);
		}
		setEditable(true);
		newUser.setDisable(!isEditable());
		delete.setDisable(!isEditable());
	}

	@Override
	protected boolean isDirty(UserAccount dbDataObj) {
		// Records doctor changes in dirtyMap as "Y" or "N". Image changes count only when doctor
		// is ticked and nothing else has yet marked the record dirty.
		boolean retVal = false;
		if ( dbDataObj.isDoctor() != doctor.isSelected() ) {
			dirtyMap.put("isDoctor", doctor.isSelected() ? "Y" : "N");
			retVal = true;
		}
		if ( ! retVal && doctor.isSelected() )
			retVal = (signatureChanged != 0 || letterHeadChanged !=  0);
		// Clear password if requested
		if ( clearPassword.isSelected() ) {
			dirtyMap.put("password", "");
			retVal = true ;
		} else {
			// Use Password Hash Class to store password
			String passString = password.getText();
			// A typed password is stored as a PasswordHash hash. If hashing fails, the stack trace
			// is printed and the password is left out of dirtyMap.
			if (passString != null && !passString.isEmpty()) {
				try {
					String hash = PasswordHash.createHash(passString);
					dirtyMap.put("password", hash);
					retVal = true ;
				} catch (NoSuchAlgorithmException | InvalidKeySpecException EX) {
					EX.printStackTrace();
				}
			}
		}
		// If new user set blank fields to blank
		if ( newUser.isDisabled() && !doctor.isSelected() && dirty &&
				Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
			// For a new non-doctor user with VISIONS_PRESENT and the inherited dirty flag set,
			// empty initials, surname and title are stored as empty strings. These entries do not
			// change the returned value.
			if ( initials.getText().isEmpty() ) 
				dirtyMap.put("initials", "");
			if ( surname.getText().isEmpty() ) 
				dirtyMap.put("surname", "");
			if ( title.getText().isEmpty() ) 
				dirtyMap.put("title", "");
		}
		return retVal;
	}

	@Override
	protected boolean preSave() {
		// Saving stops with a warning when another user has the same first and last name.
		if ( data.isUniqueFirstLast(firstname.getText(),surname.getText()) == false ) {
			DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
					null, "Sorry, this user already exists !", "Save Error !" ) ;
			return false;
		}
		// A positive flag is written only for doctors, while a removal (negative flag) is always
		// written.
		if ( ( signatureChanged > 0 && doctor.isSelected() ) || signatureChanged < 0 )  
			data.getLetterDecorations().setSignature(convertImage2Bytes(signatureBlock.getImage()));
		if ( ( letterHeadChanged > 0 && doctor.isSelected() ) || letterHeadChanged < 0 )  
			data.getLetterDecorations().setLetterHead(convertImage2Bytes(letterHead.getImage()));
		return true;
	}	

	private byte[] convertImage2Bytes(Image fxImage) {
		if ( fxImage == null ) return null;
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		// fromFXImage copies into this same-sized TYPE_INT_RGB buffer, so the image given to the
		// JPEG writer has no alpha channel. A null image yields null. An IOException returns
		// whatever bytes were written, possibly none.
		BufferedImage fixPink = new BufferedImage((int) fxImage.getWidth(), (int) fxImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		try {
			ImageIO.write(SwingFXUtils.fromFXImage(fxImage, fixPink), "jpeg", byteOutput);
		} catch (IOException e) {
		}
		return byteOutput.toByteArray() ;
	}

	@Override
	public String getTitle() {
		// Also used as the title of the delete confirmation dialog.
		return "User Editor";
	}

}

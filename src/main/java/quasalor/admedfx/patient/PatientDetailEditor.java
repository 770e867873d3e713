/*
 * Controller for editing a patient's detail record: spectacles, home and postal addresses,
 * marketing consent, email, medical scheme and a photograph, on top of the fields handled by
 * PatientEditorBase. postSetData fills the controls from a PatientDetail and keeps the shown
 * address and marketing values so isDirty can compare against them and put only changed values
 * into dirtyMap. Focus-loss validators mark a bad field with the "check" style class and store the
 * reason in its user data, and preSave reads those marks to refuse saving. A photo can come from a
 * background load, the file chooser, the clipboard or drag-and-drop; each sets mugshotChanged,
 * which isDirty turns into a JPEG stream on the data object.
 */
package quasalor.admedfx.patient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import quasalor.admedfx.medicalaid.MedicalAidView;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;

import others.hansolo.enzo.Notifier;

/**
 * Fields used but not declared here (dob, age, idNo, medScheme, dirtyMap, data, newScheme,
 * ptDbScheme and others) are inherited from PatientEditorBase.
 */
public class PatientDetailEditor extends PatientEditorBase<PatientDetail>
{
  @FXML private RadioButton noSpecsRadio;
  @FXML private RadioButton hasSpecsRadio;
  @FXML private RadioButton contactLensRadio;
  @FXML private TextArea remarks;
  @FXML private TextArea boxAdrs;
  @FXML private TextArea homeAdrs;
  @FXML private ImageView mugshot;
  @FXML private CheckBox marketing;
  @FXML private TextField email;
  @FXML private Button medClear;

  /**
   * Compared by identity in the mouse handlers and mugshotMagnify, so only a real photo is ever
   * scaled.
   */
  private static final Image PLACE_HOLDER = new Image("/icons/mugshot.png");
  /**
   * Read once when the class loads; checkAddress uses it to limit the last line of a 3- or 4-line
   * address.
   */
  private static final int MAX_POSTCODE_LEN = Settings.getValue(Settings.IntValue.POST_CODE_LENGTH);
  private static final int MAX_CITY_SUBURB_LEN = 30;
  /**
   * Static, so the folder of the last successfully chosen file is reused by every editor instance
   * for the rest of the session.
   */
  private static File mugshotFolder;
  private final ToggleGroup specGrp = new ToggleGroup();
  /**
   * dbAddress, dbPOBox and dbMarketing hold the values as shown right after postSetData; isDirty
   * and addressValidator compare the current control values against them.
   */
  private String dbAddress;
  private String dbPOBox;
  private boolean dbMarketing;
  /**
   * Set by every mugshotRender; reset by postSetData and MugShotTask.succeeded so loading the
   * stored photo does not count as an edit.
   */
  private boolean mugshotChanged;
  /**
   * Remembers whether mouse-enter actually doubled the image, so mouse-exit only halves it in that
   * case.
   */
  private boolean mugshotHoverMagnified;
  private ContextMenu ctxMenu;

  @Override
  protected void initialize()
  {
    // extractDateOfBirth runs on every focus change of the date-of-birth field.
    dob.focusedProperty().addListener((observable, wasFocused, isFocused)
        -> extractDateOfBirth(observable, wasFocused, isFocused));
    age.setFocusTraversable(false); // calculated field

    // Spectacles Radio Buttons
    specGrp.getToggles().add(noSpecsRadio);
    // Adding the three radios to one group makes them mutually exclusive; isDirty identifies the
    // choice by comparing the selected toggle with each button.
    specGrp.getToggles().add(hasSpecsRadio);
    specGrp.getToggles().add(contactLensRadio);

    // Email Address Field Validator
    email.focusedProperty().addListener((observable, wasFocused, isFocused)
      -> emailAddressValidator(observable, wasFocused, isFocused));

    // Home & POBox Address Fields Validator
    ChangeListener<Boolean> validateAddress = (observable, wasFocused, isFocused)
      -> addressValidator(observable, wasFocused, isFocused);
    // One listener instance serves both areas; addressValidator finds the area that lost focus
    // through the property's bean.
    homeAdrs.focusedProperty().addListener(validateAddress);
    boxAdrs.focusedProperty().addListener(validateAddress);

    // Medical Aid PopupView
    medScheme.focusedProperty().addListener(new MedicalAidPopUp());
    // The clear button is visible only while a scheme name is shown.
    medClear.visibleProperty().bind(medScheme.textProperty().isNotEmpty());
    medClear.setGraphic(IconManager.getIconFor(IconManager.IconType.CLEAR));
    medClear.setTooltip(new Tooltip("Clear Medical Scheme"));
    medClear.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    medClear.setCursor(Cursor.HAND);

    // Hover doubles the fit size, e.g. 120x150 becomes 240x300 and exit returns it to 120x150;
    // over the placeholder nothing is scaled and the flag stays false, so exit does not halve.
    mugshot.setOnMouseEntered(ME -> { mugshotHoverMagnified = mugshot.getImage() != PLACE_HOLDER; mugshotMagnify(2); });
    mugshot.setOnMouseExited(ME -> { if (mugshotHoverMagnified) mugshotMagnify(0.5); mugshotHoverMagnified = false; });
    // The placeholder stays until MugShotTask delivers a stored photo, if any.
    mugshot.setImage(PLACE_HOLDER);

    super.initialize();
  }

  /**
   * If the stored record had no scheme there is nothing to remove, so newScheme returns to null;
   * otherwise the CLEAR_SCHEME marker records that the stored scheme is to be cleared.
   */
  @FXML private void clearMedicalScheme()
  {
    if (ptDbScheme == null) newScheme = null;
    else                  newScheme = CLEAR_SCHEME;
    medScheme.clear();
    medOption.clear();
    medPlan.clear();
  }

  /**
   * Fills each control from the loaded record, keeping comparison copies for isDirty; a null or
   * empty gender, language or spectacles value leaves that control as it was.
   */
  @Override protected void postSetData(PatientDetail dbDataObj)
  {
    // Mark ID-No as needed if missing
    String idNoStr = dbDataObj.getIdNo();
    if (idNoStr == null || idNoStr.isBlank())
    {
      // A blank ID number is shown as "needed" instead of as a mandatory error.
      removeMandatory(idNo);
      idNo.getStyleClass().add("needed");
      idNo.setTooltip(NEEDED_TIP);
    }
    // The arguments mimic the focus-loss event the date-of-birth listener receives, so the loaded
    // date is processed as if the user had just left the field.
    extractDateOfBirth(null, true, false);

    // gender field
    String gender = dbDataObj.getGender();
    if (gender != null && !gender.isEmpty())
    {
      // Only the first character counts, in either case: "female" selects the female radio, while
      // an unknown value such as "X" clears the selection.
      switch (gender.charAt(0))
      {
        case 'F': case 'f':
          femaleRadio.setSelected(true);
          break;
        case 'M': case 'm':
          maleRadio.setSelected(true);
          break;
        default:
          genderGrp.selectToggle(null);
          break;
      }
    }

    // language
    String lang = dbDataObj.getLanguage();
    if (lang != null && !lang.isEmpty())
    {
      // A value starting with A or E becomes a Language object; anything else is put into the
      // combo editor as typed text.
      switch (lang.charAt(0))
      {
        case 'A': case 'a':
          language.setValue(new Language("Afrikaans"));
          break;
        case 'E': case 'e':
          language.setValue(new Language("English"));
          break;
        default:
          language.getEditor().setText(lang);
          break;
      }
    }

    // Spectacles
    String spec = dbDataObj.getSpectacles();
    if (spec != null && !spec.isEmpty())
    {
      // Any first character other than C or S, including N, selects the no-spectacles radio.
      switch (spec.charAt(0))
      {
        case 'C': case 'c': contactLensRadio.setSelected(true); break;
        case 'S': case 's': hasSpecsRadio.setSelected(true);    break;
        default           : noSpecsRadio.setSelected(true);     break;
      }
    }

    // Medical Scheme
    newScheme = null;
    // Resetting newScheme drops a selection pending from a previously shown record; ptDbScheme
    // stays for clearMedicalScheme and the popup.
    ptDbScheme = dbDataObj.getMedicalScheme();
    if (ptDbScheme != null)
    {
      medScheme.setText(ptDbScheme.getSchemeName());
      medOption.setText(ptDbScheme.getOptionName());
      medPlan.setText(ptDbScheme.getPlanName());
    }
    else
    {
      medScheme.clear();
      medOption.clear();
      medPlan.clear();
    }
    homeAdrs.setText(dbDataObj.getResidentialAddress());
    // The comparison value is read back from the control so isDirty compares against exactly what
    // the area held after loading.
    dbAddress = homeAdrs.getText();
    // The "needed" mark depends on getPobox, while the area text comes from getPostalAddress.
    if (dbDataObj.getPobox() == null || dbDataObj.getPobox().isBlank())
    {
      boxAdrs.getStyleClass().add("needed");
      boxAdrs.setTooltip(NEEDED_TIP);
    }
    boxAdrs.setText(dbDataObj.getPostalAddress());
    dbPOBox = boxAdrs.getText();
    dbMarketing = dbDataObj.isMarketing();
    marketing.setSelected(dbMarketing);
    surname.requestFocus();

    // Mugshot
    mugshotChanged = false;
    // The photo is reloaded only when the editor is not already dirty, so an unsaved photo on
    // screen is not replaced.
    if (dirty == null || !dirty) // Do not change previous data-object
    {
      // A low-priority daemon thread does not keep the JVM running; Task.succeeded then runs on
      // the FX thread.
      Thread loadMugshot = new Thread(new MugShotTask());
      loadMugshot.setPriority(Thread.MIN_PRIORITY);
      loadMugshot.setDaemon(true);
      loadMugshot.start();
    }
    StatusBar.setText("Patient Details Opened.");
  }

  /**
   * Starts from the base class result and adds spectacles, address, marketing and photo changes to
   * dirtyMap; any change sets the result to true.
   */
  @Override protected boolean isDirty(PatientDetail dbDataObj)
  {
    boolean retVal = super.isDirty(dbDataObj);

    // Spectacles
    if (specGrp.getSelectedToggle() != null)
    {
      String spec = dbDataObj.getSpectacles();
      if (specGrp.getSelectedToggle() == hasSpecsRadio)
      {
        // The stored value is compared by its exact first character; when it differs, the code S,
        // C or N of the selected radio is written.
        if (spec == null || spec.isEmpty() || spec.charAt(0) != 'S')  // Changed to 'Has Specs'
        {
          dirtyMap.put("spectacles", "S");
          retVal = true;
        }
      }
      else if (specGrp.getSelectedToggle() == contactLensRadio)
      {
        if (spec == null || spec.isEmpty() || spec.charAt(0) != 'C')   // Changed to 'Cont Lens'
        {
          dirtyMap.put("spectacles", "C");
          retVal = true;
        }
      }
      else if (specGrp.getSelectedToggle() == noSpecsRadio)
      {
        if (spec == null || spec.isEmpty() || spec.charAt(0) != 'N') // Changed to 'No Specs'
        {
          dirtyMap.put("spectacles", "N");
          retVal = true;
        }
      }
    }

    // Addresses
    if (homeAdrs.getText().compareTo(dbAddress) != 0)
    {
      // split drops trailing empty lines, so "12 Main Rd\nCape Town\n" gives two lines. Three
      // lines map to street, city and code with an empty suburb, e.g. "12 Main Rd\nCape
      // Town\n8001"; fewer are padded with nulls stored as ""; four lines add the suburb second;
      // lines past the fourth are ignored.
      String[] home = homeAdrs.getText().split("\\n");
      // A flagged address is not written to dirtyMap but still makes the result true, so preSave
      // can report it.
      if (!homeAdrs.getStyleClass().contains("check"))
      {
        if (home.length <= 3)
        {
          if (home.length < 3) home = Arrays.copyOf(home, 3);
          dirtyMap.put("residential", home[0] == null ? "" : home[0]);
          dirtyMap.put("residentialSuburb", "");
          dirtyMap.put("residentialCity", home[1] == null ? "" : home[1]);
          dirtyMap.put("residentialCode", home[2] == null ? "" : home[2]);
        }
        else
        {
          dirtyMap.put("residential", home[0] == null ? "" : home[0]);
          dirtyMap.put("residentialSuburb", home[1] == null ? "" : home[1]);
          dirtyMap.put("residentialCity", home[2] == null ? "" : home[2]);
          dirtyMap.put("residentialCode", home[3] == null ? "" : home[3]);
        }
      }
      retVal = true;
    }
    if (boxAdrs.getText().compareTo(dbPOBox) != 0)
    {
      // Same line mapping as the home address, applied to the postal fields.
      String[] pobox = boxAdrs.getText().split("\\n");
      if (!boxAdrs.getStyleClass().contains("check"))
      {
        if (pobox.length <= 3)
        {
          if (pobox.length < 3) pobox = Arrays.copyOf(pobox, 3);
          dirtyMap.put("pobox", pobox[0] == null ? "" : pobox[0]);
          dirtyMap.put("poboxSuburb", "");
          dirtyMap.put("poboxCity", pobox[1] == null ? "" : pobox[1]);
          dirtyMap.put("poboxCode", pobox[2] == null ? "" : pobox[2]);
        }
        else
        {
          dirtyMap.put("pobox", pobox[0] == null ? "" : pobox[0]);
          dirtyMap.put("poboxSuburb", pobox[1] == null ? "" : pobox[1]);
          dirtyMap.put("poboxCity", pobox[2] == null ? "" : pobox[2]);
          dirtyMap.put("poboxCode", pobox[3] == null ? "" : pobox[3]);
        }
      }
      retVal = true;
    }
    if (marketing.isSelected() != dbMarketing)
    {
      dirtyMap.put("marketing", marketing.isSelected());
      retVal = true;
    }

    // Mugshot
    if (mugshotChanged)
    {
      // If saving the photo throws, the exception is swallowed and the photo alone does not make
      // the record dirty.
      try { mugshotSave(); retVal = true; } catch (IOException e) {}
    }
    return retVal;
  }

  /**
   * Acts only on focus loss; clears any earlier error, then validates only when the text differs
   * from the loaded value, so an unchanged address is never flagged.
   */
  private void addressValidator(ObservableValue<? extends Boolean> ov,
                      Boolean wasFocused, Boolean isFocused)
  {
    if (wasFocused && !isFocused)
    {
      // The bean of a focused property is the node that owns it, here the TextArea that lost
      // focus.
      ReadOnlyProperty<? extends Boolean> property = (ReadOnlyProperty) ov;
      TextArea field = (TextArea) property.getBean();
      field.getStyleClass().remove("check");     // Reset PreviousError
      field.setTooltip(null);
      String dbValue;
      if (field == boxAdrs) dbValue = dbPOBox; else dbValue = dbAddress;
      if (field.getText().compareTo(dbValue) != 0) checkAddress(field);
    }
  }

  /**
   * One or two lines pass unchecked; more than four fail; with three or four, the last line must
   * fit MAX_POSTCODE_LEN, the one before it 30 characters, and with four the second line too.
   * Later checks overwrite earlier reasons, so the last failure's message is kept.
   */
  private boolean checkAddress(TextArea area)
  {
    String[] addressLine = area.getText().split("\\n");
    int lastLine = addressLine.length;
    String reason = null;
    if (lastLine > 4) reason = "There are too many lines !";
    else if (lastLine > 2)
    {
      lastLine --;
      if (addressLine[lastLine] != null && addressLine[lastLine].length() > MAX_POSTCODE_LEN)
        reason = "Postal Code is too long !";
      lastLine --;
      if (addressLine[lastLine] != null && addressLine[lastLine].length() > MAX_CITY_SUBURB_LEN)
        reason = "City Name (2nd last line) is too long !";
      if (addressLine.length == 4 && addressLine[1] != null
                && addressLine[1].length() > MAX_CITY_SUBURB_LEN)
        reason = "Suburb / City Name (2nd line) is too long !";
    }

    if (reason != null)
    {
      area.getStyleClass().add("check");     // Indicate perceived Error
      area.setTooltip(new Tooltip(reason));
      // The reason is kept in user data for preSave's error notification.
      area.setUserData(reason);
      return false;
    }
    else area.getStyleClass().remove("check"); // remove perceived Error
    return true;
  }

  @Override protected boolean preSave()
  {
    // Dots are stripped first, e.g. "J.P." becomes "JP", even if saving is then refused.
    initials.setText(initials.getText().replace(".", ""));
    // A record deleted by a merge makes the editor read-only and blocks saving.
    if (data.isDeleted())
    {
      Notifier.INSTANCE.notifyError("Patient Info:"
        , "This Detail record was deleted after merge !");
      setEditable(false);
      return false;
    }
    // Fields are checked in a fixed order and only the first flagged one is reported.
    if (dob.getStyleClass().contains("check"))
    {
      Notifier.INSTANCE.notifyError("Patient Info:"
        , "Please correct Date of Birth !");
      return false;
    }
    if (homeAdrs.getStyleClass().contains("check"))
    {
      Notifier.INSTANCE.notifyError("Patient Info: Please correct Home address"
        , homeAdrs.getUserData().toString());
      return false;
    }
    if (boxAdrs.getStyleClass().contains("check"))
    {
      Notifier.INSTANCE.notifyError("Patient Info: Please correct Postal address"
        , boxAdrs.getUserData().toString());
      return false;
    }
    if (email.getStyleClass().contains("check"))
    {
      Notifier.INSTANCE.notifyError("Patient Info: Please correct email address"
        , email.getUserData().toString());
      return false;
    }
    return true;
  }

  private void emailAddressValidator(ObservableValue<? extends Boolean> ov,
                                     Boolean wasFocused, Boolean isFocused)
  {
    if (wasFocused && !isFocused)
    {
      email.setTooltip(null);
      email.getStyleClass().remove("check");
      String emailAdr = email.getText();
      if (!emailAdr.isEmpty() && !emailAdr.equalsIgnoreCase(data.getEmail()))
        try
        {
          InternetAddress.parse(emailAdr, true);
          final Pattern EMAIL_ADDRESS_PATTERN =
            Pattern.compile("\\b[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})\\b",
                Pattern.CASE_INSENSITIVE);
          String[] matches  = EMAIL_ADDRESS_PATTERN.split(emailAdr);
          for (String part : matches)
          {
            if (!part.isEmpty() && part.indexOf(", ") < 0)
            {
              part = part + " ? ";
              email.getStyleClass().add("check");
              email.setTooltip(new Tooltip(part));
              email.setUserData(part);
              break;
            }
          }
        }
        catch (AddressException EX)
        {
          email.getStyleClass().add("check");
          email.setTooltip(new Tooltip(EX.getMessage()));
          email.setUserData(EX.getMessage());
        }
    }
  }

  @Override public String getTitle() { return "Patient Detail"; }

  /**
   * The menu is built once; if it is already showing it is hidden and then shown again at the new
   * click point.
   */
  @FXML private void mugshotContextMenu(ContextMenuEvent CME)
  {
    if (ctxMenu == null)
    {
      MenuItem paste = new MenuItem("Paste Image");
      paste.setOnAction(AE -> mugshotPaste());
      ctxMenu = new ContextMenu(paste);
    }
    else if (ctxMenu.isShowing()) ctxMenu.hide();
    ctxMenu.show(mugshot, CME.getScreenX(), CME.getScreenY());
  }

  /**
   * A copied file takes priority over image data, and only the first file is used; a load error is
   * reported and nothing is rendered.
   */
  private void mugshotPaste()
  {
    Image pasteImage = null;
    Clipboard board = Clipboard.getSystemClipboard();
    if (board.hasFiles())
    {
      try { pasteImage = mugshotLoad(board.getFiles().get(0)); }
      catch (Exception EX)
      {
        Notifier.INSTANCE.notifyError("Paste Error !", EX.getMessage());
        StatusBar.setText(EX.getMessage());
      }
    }
    else if (board.hasImage()) pasteImage = board.getImage();
    if (pasteImage != null)
    {
      ((Stage) getView().getScene().getWindow()).toFront();
      mugshotRender(pasteImage);
    }
  }

  /**
   * Without files or image data no transfer mode is accepted, so the drop is refused.
   */
  @FXML private void mugshotDragOver(DragEvent DE)
  {
    Dragboard db = DE.getDragboard();
    if (db.hasFiles() || db.hasImage())
      DE.acceptTransferModes(TransferMode.COPY_OR_MOVE);
  }

  /**
   * The drop is reported complete even when loading the file failed.
   */
  @FXML private void mugshotDragDropped(DragEvent DE)
  {
    Image droppedImage = null;
    Dragboard db = DE.getDragboard();
    if (db.hasFiles())
    {
      try { droppedImage = mugshotLoad(db.getFiles().get(0)); }
      catch (Exception EX)
      {
        Notifier.INSTANCE.notifyError("Drop Error !", EX.getMessage());
        StatusBar.setText(EX.getMessage());
      }
    }
    else if (db.hasImage()) droppedImage = db.getImage();
    if (droppedImage != null)
    {
      ((Stage) getView().getScene().getWindow()).toFront();
      mugshotRender(droppedImage);
    }
    DE.setDropCompleted(true);
  }

  /**
   * The filter lists every suffix ImageIO can read plus "*.j2k", sorted; the chooser is not opened
   * when the view has no scene.
   */
  @FXML private void mugshotFileChooser(MouseEvent ME)
  {
    if (ME.getButton() != MouseButton.PRIMARY) return;  // Only Left Button

    List<String> imageFormats = new ArrayList<>();
    for (String format : ImageIO.getReaderFileSuffixes())
      if (!format.isEmpty()) imageFormats.add("*." + format);
    imageFormats.add("*.j2k");
    Collections.sort(imageFormats);

    FileChooser fc = new FileChooser();
    fc.getExtensionFilters().add(
        new FileChooser.ExtensionFilter(">", imageFormats));
    if (mugshotFolder != null) fc.setInitialDirectory(mugshotFolder);
    fc.setTitle("Open Image File");
    if (getView().getScene() == null) return;
    File blobFile = fc.showOpenDialog(getView().getScene().getWindow());
    if (blobFile != null)
    try
    {
      mugshotFolder = blobFile.getParentFile();
      mugshotRender(mugshotLoad(blobFile));
    }
    catch (Exception EX)
    {
      String msg = "Image Load Error";
      Notifier.INSTANCE.notifyError(msg, EX.getMessage());
      StatusBar.setText(msg + ".");
    }
  }

  /**
   * The extension is the text after the last dot, or the whole name if there is none; the listed
   * types load through a file URI, others through ImageIO, and an unreadable file throws
   * IOException.
   */
  private Image mugshotLoad(File imageFile) throws IOException
  {
    String fileName = imageFile.getName();
    String extension = fileName.substring(fileName.lastIndexOf('.') +1);
    switch (extension.toLowerCase())
    {
      case "gif" :  case "jpeg" : case "bmp"  :
      case "jpg" :  case "png"  :
        return new Image(imageFile.toURI().toString());
      default:
        BufferedImage readImage = ImageIO.read(imageFile);
        if (readImage == null) throw new IOException("Unsupported image format: " + fileName);
        return SwingFXUtils.toFXImage(readImage, null);
    }
  }

  /**
   * A null image, as from a record without a photo, leaves the current image and the changed flag
   * alone.
   */
  private void mugshotRender(Image newImage)
  {
    if (newImage != null)
    {
      mugshot.setImage(newImage);
      mugshot.setOpacity(1.0);
      mugshotChanged = true;
    }
  }

  /**
   * Doubling the fit size before the snapshot stores a JPEG at twice the displayed size; the
   * snapshot is copied into an RGB buffer without alpha before writing. If writing throws, the
   * halving is skipped and the view stays enlarged.
   */
  private void mugshotSave() throws IOException
  {
    mugshotMagnify(2);
    Image fxImage = mugshot.snapshot(null, null);
    BufferedImage  fixPink = null;
    final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    fixPink = new BufferedImage((int)fxImage.getWidth()
                               ,(int)fxImage.getHeight()
                               ,BufferedImage.TYPE_INT_RGB);
    ImageIO.write(SwingFXUtils.fromFXImage(fxImage, fixPink)
                 ,"jpg", byteOutput); // writes full magnification image
    data.setMugshotStream(byteOutput);
    mugshotMagnify(0.5);
  }

  /**
   * Multiplies both fit dimensions by the factor; callers pair 2 with 0.5 to get back to the
   * original size.
   */
  private void mugshotMagnify(double x) // Used to create high resolution jpg image
  {
    if (mugshot.getImage() != PLACE_HOLDER)
    {
      mugshot.setFitHeight(mugshot.getFitHeight()*x);
      mugshot.setFitWidth(mugshot.getFitWidth()*x);
    }
  }

  /**
   * call reads the stored stream off the FX thread; succeeded shows the result and clears
   * mugshotChanged so the load is not taken as an edit.
   */
  private class MugShotTask extends Task<Image>
  {
    @Override protected Image call() throws Exception
    {
      InputStream imageStream = data.getMugshotStream();
      if (imageStream != null) return new Image(imageStream);
      else   return null;
    }

    @Override protected void succeeded()
    {
      mugshotRender(getValue());
      mugshotChanged = false;
    }
  }

  /**
   * On each focus gain shows the medical aid picker beside the scheme field, loading its
   * controller and popup the first time. A selection hides the popup, stores newScheme and fills
   * the scheme, option and plan fields; hiding moves focus to the medical aid number.
   */
  private class MedicalAidPopUp implements ChangeListener<Boolean>
  {
    private MedicalAidView medViewCtrl;
    private DragableTitledPanePopup popup;

    @Override public void changed(ObservableValue<? extends Boolean> observable
                                 ,Boolean wasFocused, Boolean isFocused)
    {
      if (isFocused)
      {
        if (medViewCtrl == null)
        {
          medViewCtrl = FxmlBase.loadController(MedicalAidView.class);
          popup = new DragableTitledPanePopup(medViewCtrl.getTitle(), medViewCtrl.getView());
          popup.setOnHidden(event -> medAidNo.requestFocus());
          popup.disableDragable();
          medViewCtrl.addSelectionListener(newSelection ->
          {
            popup.hide();
            newScheme = newSelection;
            medScheme.setText(newSelection.getSchemeName());
            if (medOption != null)
            medOption.setText(newSelection.getOptionName());
            if (medPlan != null)
            medPlan.setText(newSelection.getPlanName());
          });
        }
        if (medViewCtrl != null)
        {
          Scene scene   = rootNode.getScene();
          Window win    = scene.getWindow();
          Point2D nodeCoord = medScheme.localToScene(0, 0);
          // Window, scene and node offsets give the field's screen position; subtracting 12 and 25
          // pixels places the popup just up and left of it.
          double popX = Math.round(win.getX() + scene.getX()+nodeCoord.getX() - 12);
          double popY = Math.round(win.getY() + scene.getY()+nodeCoord.getY() - 25);
          popup.show(medScheme, popX, popY);
          // The picker is given the stored scheme on every show, not a selection made since
          // loading.
          medViewCtrl.setData(ptDbScheme);
        }
      }
    }
  }
}

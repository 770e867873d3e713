/*
 * Edits one stored or new image or PDF that belongs to an appointment, with content loaded by
 * opening a file, dropping, pasting, scanning or taking a screen snapshot. Bitmaps pass through
 * processImage into showImage, which puts an ImageView inside a Group inside a ScrollPane; PDFs
 * are rendered one page at a time when the pager spinner's index changes. The fields blobInfo,
 * pdf, rawImage, blobFile and extension, and the flags isNew, blobChanged and isPdfProp, are
 * shared by the dirty check that enables OK and Apply and by the background SaveTask. handleClear
 * resets the editor to an empty drop target, and setData loads an existing record on a worker
 * thread.
 */
package quasalor.admedfx.media;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import javax.imageio.ImageIO;

import quasalor.admedfx.reference.ReferenceDialog;
import quasalor.admedfx.settings.procedures.ImageGroupEditor;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.BlobMetaInterface;
import quasalor.admedfx.tables.BlobNewInterface;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.admedfx.tables.CorrespondenceNew;
import quasalor.admedfx.tables.ImageGroup;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.ImageNew;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.IconManager.IconType;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.ScreenSelectionSnapshot;
import quasalor.javafx.StatusBar;
import quasalor.javafx.TwainScanner;
import quasalor.javafx.WiaScanner;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;
import quasalor.swing.ImagePanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.PDFRenderer;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;
import jfxtras.scene.control.ListSpinner;
import jfxtras.scene.control.ListSpinnerIntegerList;

/**
 * The first type parameter is the record being edited; the second is the owning appointment, given
 * through setData(meta, apt) or switchData2 and used to create, list and delete records.
 */
public class BlobMetaEditor extends NotifyingEditorData2<BlobMetaInterface, Appointment> {
	@FXML BorderPane rootNode;
	@FXML SafeTextField description;
	@FXML ChoiceBox<ImageGroup> group;
	@FXML Button addgroup, chgReference, rotateL, rotateR, print, disksave, delete, openfile, scan, snapshot, clear;
	@FXML ChoiceBox<BlobMetaInterface> imageChoice;
	@FXML ListSpinner<Integer> pager;
	@FXML ToggleButton zoomBut;
	private ScrollPane scroll;
	private ImageView imgView;
	private ContextMenu ctxMenu;
	private Group viewGroup;
	/**
	 * Shared by showImage, handleZoom and scaleAndcenter; 1.0 is natural size, and each zoom step
	 * multiplies or divides it by 1.1.
	 */
	private double zoomScale = 1.0d;
	/**
	 * blobChanged marks content that differs from what is stored; isNew is true from handleClear
	 * until save creates a record; isPdfProp selects the PDF paths for paging, printing, disk
	 * export and saving.
	 */
	private final BooleanProperty blobChanged = new SimpleBooleanProperty(false), isNew = new SimpleBooleanProperty(false), isPdfProp = new SimpleBooleanProperty(false);
	private PDFRenderer pdfPages;
	/**
	 * Rendered pages indexed from zero, sized to the page count when a PDF loads; null entries are
	 * rendered on first view and then reused.
	 */
	private Image[] pgImage;
	private PDDocument pdf;
	/**
	 * The file the current content came from, or null for pasted, scanned, dropped-image or
	 * snapshot content; while it is set and the image is unrotated, SaveTask stores the file's own
	 * bytes instead of re-encoding.
	 */
	private File blobFile;
	/**
	 * Lowercase suffix without the dot, e.g. "jpeg" for "Photo.JPEG", or "pdf"; copied to a new
	 * record on save.
	 */
	private String extension;
	/**
	 * rawImage holds the last bitmap given to processImage and is the first choice for the pixels
	 * SaveTask encodes.
	 */
	private BufferedImage rawImage, greyImage;
	/**
	 * blobInfo is the record being shown; newMeta is the meta object announced to listeners for a
	 * record created through a BlobNewInterface or a MediaFile wrapper, so later updates and
	 * removals name the same object.
	 */
	private BlobMetaInterface blobInfo, newMeta;
	private Appointment theApt;
	private ScreenSelectionSnapshot scrnSnapshot;
	private static final Image CAMERA_ICON = new Image("/icons/camera.png");
	/**
	 * Static, so it applies to every editor: once TWAIN delivers an image where WIA found no
	 * scanner, later scans go straight to TWAIN for the rest of the run.
	 */
	private static boolean useTwain = false;
	/**
	 * Static last folder used by the open dialog, shared across editors so the next dialog starts
	 * there.
	 */
	private static File currentFolder;

	/**
	 * Sets icons and tooltips, wires the group list, the change and save bindings and the pager;
	 * it runs when the FXML is loaded, before any setData call.
	 */
	@SuppressWarnings("Convert2Lambda")
	@FXML
	void initialize() {
		addgroup.setTooltip(new Tooltip("Add new image type"));
		addgroup.setGraphic(IconManager.getIconFor(IconType.ADD));
		chgReference.setTooltip(new Tooltip("Reference Contact"));
		chgReference.setGraphic(IconManager.getIconFor(IconType.CONTACT));
		rotateL.setGraphic(IconManager.getIconFor(IconType.ROTATE_LEFT));
		rotateR.setGraphic(IconManager.getIconFor(IconType.ROTATE_RIGHT));
		zoomBut.setGraphic(IconManager.getIconFor(IconType.ZOOM));
		disksave.setGraphic(IconManager.getIconFor(IconType.SAVE));
		delete.setGraphic(IconManager.getIconFor(IconType.DELETE));
		print.setGraphic(IconManager.getIconFor(IconType.PRINT));
		group.getStyleClass().add("mandatory");
		group.setItems(FXCollections.observableList(VisionsMap.getImageGroups(true)));
		// fromString turns a stored group name back into a list entry: it strips a leading "PDF "
		// and returns the first group whose name starts with the rest, so "PDF Letters" selects
		// "Letters", and null gives null.
		group.setConverter(new StringConverter<ImageGroup>() {
			@Override
			public String toString(ImageGroup imgGrp) {
				return imgGrp == null ? null : imgGrp.getName();
			}

			@Override
			public ImageGroup fromString(String string) {
				if (string != null) {
					if (string.startsWith("PDF ")) {
						string = string.substring(4);
					}
					for (ImageGroup imgGrp : group.getItems()) {
						if (imgGrp.getName().startsWith(string)) {
							return imgGrp;
						}
					}
				}
				return null;
			}
		});
		// Fires on every group change: it toggles the "mandatory" style and shows the reference
		// button only for reference groups.
		group.getSelectionModel().selectedItemProperty().addListener( (Observable property) -> {
			group.getStyleClass().remove("mandatory");
			String groupName = "";
			final ImageGroup value = ((ReadOnlyObjectProperty<ImageGroup>)property).getValue();
			if (value != null) {
				groupName = value.getName().toLowerCase();
			} else {
				group.getStyleClass().add("mandatory");
			}
			// The lowercase check matches names starting with "verwysing" or "reference" in any
			// case; for a new item, choosing such a group opens the reference dialog straight
			// away.
			if (theApt != null && (groupName.startsWith("verwysing") || groupName.startsWith("reference"))) {
				if (isNew.get()) {
					// let user select reference person.
					handleChangeReference();
				}
				chgReference.setManaged(true);
				chgReference.setVisible(true);
			} else {
				chgReference.setManaged(false);
				chgReference.setVisible(false);
			}
		});
		// Recomputes isDirty whenever the description text, the group selection or blobChanged
		// changes; any exception thrown during that check counts as no changes.
		final BooleanBinding hasChanges = new BooleanBinding() {
			{
				this.bind(description.textProperty(), group.getSelectionModel().selectedItemProperty(), blobChanged);
			}
			@Override protected boolean computeValue() {
				try {
					return isDirty();
				} catch (Exception ignored) {
					return false;
				}
			}
		};
		// A new item can be saved once it has content; an existing one once anything differs. OK
		// and Apply are enabled only when the editor is also editable.
		final BooleanBinding canSave = isNew.and(blobChanged).or(isNew.not().and(hasChanges));
		applyBut.disableProperty().bind(editableProperty().and(canSave).not());
		okBut.disableProperty().bind(editableProperty().and(canSave).not());
		// The pager index drives page rendering through pageChanger; -1 is set before new items
		// are loaded, and the listener ignores it.
		pager.indexProperty().addListener( this::pageChanger );
		pager.setStringConverter(new IntegerStringConverter());
		// The pager takes space and is shown only in PDF mode.
		pager.managedProperty().bind(isPdfProp);
		pager.visibleProperty().bind(isPdfProp);
		// validated does not require a group for a PDF, so the mandatory style is dropped while in
		// PDF mode and restored on leaving it if no group is selected.
		isPdfProp.addListener( (ob, was, is) -> {
			group.getStyleClass().remove("mandatory");
			if (!is && group.getSelectionModel().getSelectedIndex() == -1) {
				group.getStyleClass().add("mandatory");
			}
		});
	}

	/**
	 * If an image is shown, it moves the current scroll pane to the lower half of a vertical split
	 * and sets scroll to null, so showImage builds a fresh ScrollPane and ImageView for the upper
	 * half. The lower copy is scrolled to 90% of its range. In the finally block, only the new
	 * upper pane goes back into the centre, so the new view becomes current and its rotation is 0.
	 */
	@FXML
	private void handleChangeReference() {
		Node centerPane = rootNode.getCenter();
		if (imgView != null) {
			final ScrollPane bottomScroll = scroll;
			scroll = null;
			showImage(imgView.getImage());
			centerPane = rootNode.getCenter();
			SplitPane split = new SplitPane(centerPane, bottomScroll);
			split.setOrientation(Orientation.VERTICAL);
			rootNode.setCenter(split);
			bottomScroll.setVvalue(bottomScroll.getVmax() * 0.9d);
		}
		try {
			ReferenceDialog refDialog = new ReferenceDialog();
			final Reference referralPers = theApt.getReferralPerson();
			if (referralPers != null) {
				refDialog.setData(referralPers);
			}
			// A null result or the same object leaves everything as it was. A different reference
			// sets the description to its formal name and is saved on the appointment at once,
			// apart from this editor's own save.
			final Reference newRef = refDialog.showAndWait(getView().getScene().getWindow());
			if (newRef != null && newRef != referralPers) {
				description.setText(newRef.getFormalName());
				theApt.setReferralPerson(newRef);
				theApt.save();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			rootNode.setCenter(centerPane);
		}
	}

	@FXML
	void handleAddGroup() {
		final ImageGroupEditor newGrp = FxmlBase.loadController(ImageGroupEditor.class);
		// The group list is reloaded only when the dialog returns OK and the new group saves.
		// Replacing the items lets the new group be picked at once.
		Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(), newGrp.getView(), newGrp.getTitle(), DialogType.INPUT, DialogWrapper.OK_CANCEL);
		if (response == DialogAction.OK && newGrp.isDirty()) {
			if (newGrp.save() == IEditor.EditorSaveResult.SAVED) {
				group.setItems(FXCollections.observableList(VisionsMap.getImageGroups(true)));
			}
			try { newGrp.dispose(); } catch (Exception ex) {ex.printStackTrace();}
		}
	}

	@FXML
	void handleRotateLeft() {
		if (imgView != null) {
			// Left turns step 0, -90, -180, -270 and then back to 0, while right turns step 0, 90,
			// 180, 270, 0; mixing them moves along the same scale, e.g. -90 followed by a right
			// turn gives 0.
			if (imgView.getRotate() != -270) {
				imgView.setRotate(imgView.getRotate() - 90);
			} else {
				imgView.setRotate(0);
			}
			// For images, blobChanged follows whether the view is turned, since SaveTask writes a
			// turned copy. For PDFs the turn affects only the view and is never saved.
			if (!isPdfProp.get()) {
				blobChanged.set(imgView.getRotate() != 0);
			}
			// Focus goes to the scroll pane so the + and - keys reach its zoom filter.
			scroll.requestFocus();
			scaleAndcenter();
		}
	}

	@FXML
	void handleRotateRight() {
		if (imgView != null) {
			if (imgView.getRotate() != 270) {
				imgView.setRotate(imgView.getRotate() + 90);
			} else {
				imgView.setRotate(0);
			}
			if (!isPdfProp.get()) {
				blobChanged.set(imgView.getRotate() != 0);
			}
			scroll.requestFocus();
			scaleAndcenter();
		}
	}

	@FXML
	void handleZoomToggle() {
		if (scroll != null) {
			// With the toggle on, handleZoom zooms on a plain wheel turn instead of only when the
			// shortcut key is held; the tooltip tells the user this.
			if (zoomBut.isSelected()) {
				scroll.setTooltip(new Tooltip("Zoom in / out with + / - or mouse scroll wheel."));
			} else {
				scroll.setTooltip(null);
			}
			scroll.requestFocus();
		}
	}

	@FXML
	void handlePrint() {
		// A PDF prints as the whole document through PDFBox's Pageable. An image is converted to
		// an AWT image and printed through ImagePanel as the Printable, with the editor title
		// passed to it.
		if (isPdfProp.get()) {
			try {
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPageable(new PDFPageable(pdf));
				if (job.printDialog()) {
					job.print();
					StatusBar.setText("PDF Printed.");
				}
			} catch (PrinterException | OutOfMemoryError ex) {
				Notifier.INSTANCE.notifyError("PDF Print Error", ex.getMessage());
				StatusBar.setText("PDF Print Error.");
			}
		} else if (imgView != null) {
			ImagePanel imgPanel;
			try {
				// The conversion is done before the print dialog opens, so a failed conversion
				// shows an error without asking for a printer.
				imgPanel = new ImagePanel(SwingFXUtils.fromFXImage(imgView.getImage(), null));
				imgPanel.setReference(getTitle());
			} catch (Exception | OutOfMemoryError ex) {
				Notifier.INSTANCE.notifyError("Error converting image.", ex.getMessage());
				ex.printStackTrace();
				return;
			}
			final PrinterJob prnJob = PrinterJob.getPrinterJob();
			if (prnJob.printDialog()) {
				prnJob.setPrintable(imgPanel);
				try {
					prnJob.print();
					StatusBar.setText("Image Printed.");
				} catch (Exception | OutOfMemoryError ex) {
					Notifier.INSTANCE.notifyError("Image Print Error", ex.getMessage());
					StatusBar.setText("Image Print Error.");
					ex.printStackTrace();
				}
			}
		}
	}

	@FXML
	void handleSavetoDisk() {
		if (isPdfProp.get()) {
			if (pdf != null) {
				FileChooser fc = new FileChooser();
				fc.setTitle("Save PDF to Disk");
				fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
				final File pdfFile = fc.showSaveDialog(getView().getScene().getWindow());
				if (pdfFile != null) {
					try {
						String pdfPath = pdfFile.getAbsolutePath();
						// The ".pdf" suffix is added when the user typed a name without it, e.g.
						// "letter" is saved as "letter.pdf".
						if (!pdfPath.endsWith(".pdf")) {
							pdfPath = pdfPath + ".pdf";
						}
						pdf.save(pdfPath);
						StatusBar.setText("PDF Saved to Disk as: " + pdfFile.getName());
					} catch (IOException ex) {
						Notifier.INSTANCE.notifyError("PDF Save to Disk Error", ex.getMessage());
						StatusBar.setText("PDF Save to Disk Error.");
					}
				}
			}
		} else if (blobInfo != null) {
			FileChooser fc = new FileChooser();
			fc.setTitle("Save Image to Disk");
			fc.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("JPG File", "*.jpg"),
					new FileChooser.ExtensionFilter("PNG File", "*.png"));
			fc.setInitialFileName(description.getText());
			File imgFile = fc.showSaveDialog(getView().getScene().getWindow());
			if (imgFile != null) {
				try {
					// The type comes from the chosen filter's first pattern: "*.png".substring(2)
					// is "png".
					final String imageType = fc.getSelectedExtensionFilter().getExtensions().get(0).substring(2);
					String imgPath = imgFile.getAbsolutePath();
					// The suffix test ignores case, so "scan.JPG" is kept as it is, while "scan"
					// becomes "scan.jpg".
					if (!imgPath.toLowerCase().endsWith(imageType)) {
						imgFile = new File(imgPath + "." + imageType);
					}
					// ImageIO.write returns false when it has no writer for this image and format,
					// e.g. some images with an alpha channel as JPEG; this is turned into an
					// IOException, and the notice then suggests another type.
					if (!ImageIO.write(SwingFXUtils.fromFXImage(imgView.getImage(), null), imageType, imgFile)) {
						throw new IOException("Couldn't save Image as " + imageType.toUpperCase() + " !?");
					}
					StatusBar.setText("Image Saved to Disk as: " + imgFile.getName());
				} catch (IOException ex) {
					// The suggestion is shown for 14 seconds, and the previous popup lifetime is
					// put back afterwards so other notices are unaffected.
					final Duration prevLifeTime = Notifier.INSTANCE.getPopupLifeTime();
					Notifier.INSTANCE.notifyError("Image Save to Disk Error", ex.getMessage());
					Notifier.INSTANCE.setPopupLifetime(Duration.seconds(14));
					Notifier.INSTANCE.notifyInfo("Image Save Suggestion", "Try an alternative image save type.");
					Notifier.INSTANCE.setPopupLifetime(prevLifeTime);
					StatusBar.setText("Image Save to Disk Error.");
				}
			}
		}
	}

	@FXML
	void handleDelete() {
	Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
			"Are you sure you want to delete this image ?", "Confirm Delete", DialogWrapper.YES_NO);
		// The stored record is deleted and listeners get REMOVE; newMeta is preferred because it
		// is the object that was announced with ADD. If anything fails, the editor stays open with
		// an error notice.
		if (response == DialogAction.YES) {
			try {
				blobInfo.delete();
				if (newMeta != null) {
					notifyEditorUpdateListener(newMeta, NotifyType.REMOVE);
				} else {
					notifyEditorUpdateListener(blobInfo, NotifyType.REMOVE);
				}
				// The record is also taken out of the appointment's in-memory image list before
				// the editor asks to be closed.
				theApt.getImages().remove(blobInfo);
				notifyCloseEditorListener();
			} catch (Exception ex) {
				Notifier.INSTANCE.notifyError("Delete Failed !?", "Please try again, or close and reopen.");
				ex.printStackTrace();
			}
		}
	}

	@FXML
	void handleScan() {
		if (useTwain) {
			// TWAIN previously succeeded where WIA failed
			handleTwainScan();
		} else {
			// WIA is tried first; the NO_SCANNERS sentinel sent to its callback triggers the TWAIN
			// fallback, and any other result, including null, goes to processImage.
			WiaScanner scanner = new WiaScanner(scan, (BufferedImage bufImg) -> {
				if (bufImg == WiaScanner.NO_SCANNERS) {
					handleTwainScan();
				} else {
					processImage(bufImg);
				}
			});
			rootNode.getCenter().requestFocus();
			scanner.acquire();
		}
	}

	/** @noinspection DeprecatedIsStillUsed*/
	@Deprecated
	private void handleTwainScan() {
		// A null image from TWAIN is ignored. A non-null one, when WIA was the primary driver,
		// makes TWAIN the primary driver for all editors from then on.
		TwainScanner scanner = new TwainScanner(scan, (BufferedImage bufImg) -> {
			// The callback hands the image to the FX thread because processImage changes scene
			// nodes and properties.
			Platform.runLater( () -> {
				if (bufImg != null) {
					if (!useTwain) {
						System.err.println("Scanner Exception: WIA failed but TWAIN succeeded !?");
						System.err.println("Switching primary scanner driver to TWAIN.");
						useTwain = true;
					}
					processImage(bufImg);
				}
			});
		});
		scanner.acquire();
	}

	@FXML
	void handleTakeSnapshot() {
		// The snapshot helper and its listener are made once per editor, and the advice dialog is
		// shown only then. Answering no still keeps the helper, so the next click takes the
		// snapshot without asking again.
		if (scrnSnapshot == null) {
			scrnSnapshot = new ScreenSelectionSnapshot();
			scrnSnapshot.imageSnappedProperty().addListener(( ob, oldImage, newImage) -> {
				// add new image
				processImage(newImage);
			});
			final Action response = DialogWrapper.showConfirmDialog(getView().getScene().getWindow(),
					"1. If possible it's far better to save/export and then import the image.\n" +
					"2. For best results the image to be captured should be displayed at its highest zoom level without pixelation !",
					"Is the image currently at the desired level of detail ?",
					"Screen Selection Snapshot", DialogWrapper.YES_NO);
			if (response != DialogAction.YES) {
				return;
			}
		}
		scrnSnapshot.takeSnapshot(getView().getScene().getWindow());
	}

	@FXML
	void handleOpenFile() {
		List<String> imageFormats = new ArrayList<>();
		// The filter lists every suffix ImageIO can read, skipping empty ones, plus j2k and pdf;
		// PDFs are read through PDFBox.
		for (String format : ImageIO.getReaderFileSuffixes()) {
			if (!format.isEmpty()) imageFormats.add("*." + format);
		}
		imageFormats.add("*.j2k");
		imageFormats.add("*.pdf"); // read through PDFBox
		Collections.sort(imageFormats);
		FileChooser fc = new FileChooser();
		fc.getExtensionFilters().add(
				new FileChooser.ExtensionFilter(">", imageFormats)
		);
		if (currentFolder != null) {
			fc.setInitialDirectory(currentFolder);
		}
		fc.setTitle("Open Image File");
		// With no scene the dialog is not shown, and blobFile keeps any earlier value. An
		// exception while showing the dialog ends the method quietly.
		if (getView().getScene() != null) {
			try {
				blobFile = fc.showOpenDialog(getView().getScene().getWindow());
			} catch (Exception e) {
				return;
			}
		}
		if (blobFile != null) {
			try {
				StatusBar.startProgress();
				StatusBar.setText("Loading:");
				currentFolder = blobFile.getParentFile();
				final String fileName = blobFile.getName();
				// Content shown from a MediaFile is cleared first, so the opened file is handled
				// as a new item.
				if (blobInfo instanceof MediaFile) {
					handleClear();
				}
				if (fileName.toLowerCase().endsWith(".pdf")) {
					openPdfFile(blobFile);
				} else {
					processImage(loadImage(blobFile));
					StatusBar.setText("Image Loaded: " + fileName);
					isPdfProp.set(false);
				}
				// The description becomes the file name without its last suffix, e.g.
				// "xray.01.png" becomes "xray.01".
				final int extPos = fileName.lastIndexOf('.');
				description.setText(fileName.substring(0, extPos));
			} catch (Exception | OutOfMemoryError ex) {
				final String msg = "Image / PDF Load Error";
				Notifier.INSTANCE.notifyError(msg, ex.getMessage());
				StatusBar.setText(msg + ".");
			} finally {
				StatusBar.stopProgress();
			}
		} else {
			openfile.requestFocus();
		}
	}

	private BufferedImage loadImage(final File imgFile) throws IOException {
		final String fileName = imgFile.getName();
		// Records the suffix before reading, so a later save of an unrotated image can label the
		// copied file bytes with it.
		extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		// ImageIO.read returns null when no reader matches; processImage then shows the "No Image
		// Provided" label.
		return ImageIO.read(imgFile);
	}

	private void processImage(BufferedImage newImage) {
		// Replacing a shown PDF that has a record with a bitmap deletes that record, tells
		// listeners, and clears the editor, so the bitmap is saved later as a new image.
		if (isPdfProp.get() && blobInfo != null) {
			blobInfo.delete();
			notifyEditorUpdateListener(blobInfo, NotifyType.REMOVE);
			handleClear();
		}
		// Null content clears blobChanged and shows the placeholder; otherwise the bitmap is shown
		// and marked as changed.
		if (newImage != null) {
			showImage(SwingFXUtils.toFXImage(newImage, null));
			blobChanged.set(true);
		} else {
			blobChanged.set(false);
			showImage(null);
		}
		rawImage = newImage;
		// Focus moves to the next field the user still needs: the description when a group is
		// already chosen, else the group list.
		if (group.getSelectionModel().getSelectedIndex() > -1) {
			description.requestFocus();
		} else {
			group.requestFocus();
		}
	}

	private void openPdfFile(final File pdfFile) throws IOException {
		// Any earlier document is closed before it is replaced.
		if (pdf != null) {
			pdf.close();
		}
		pdf = PDDocument.load(pdfFile);
		pdfPages = new PDFRenderer(pdf);
		int pgCnt = pdf.getDocumentCatalog().getPages().getCount();
		// The -1 index comes before the new items so pageChanger ignores the reset instead of
		// rendering a page of the old document.
		pager.setIndex(-1);
		pgImage = new Image[pgCnt];
		// An empty PDF leaves nothing to save; the group is cleared because a PDF may be saved
		// without one.
		blobChanged.set(pgCnt > 0);
		group.getSelectionModel().clearSelection();
		if (pgCnt > 0) {
			// Opening a PDF over a stored image deletes that image's record first. pdf is held
			// aside during handleClear, which would close it, and blobChanged is set again because
			// handleClear resets it.
			if (!isPdfProp.get() && blobInfo != null) {
				// remove inserted image if not new pdf
				blobInfo.delete();
				// notify listeners of the removal
				notifyEditorUpdateListener(blobInfo, NotifyType.REMOVE);
				final PDDocument loadedPdf = pdf;
				pdf = null;
				handleClear();
				pdf = loadedPdf;
				blobChanged.set(true);
			}
			final ListSpinnerIntegerList pdfSpinList = new ListSpinnerIntegerList(1, pgCnt);
			pager.setItems(FXCollections.observableList(pdfSpinList));
			pager.setPostfix("/" + pgCnt);
			isPdfProp.set(true);
			extension = "pdf";
			// Moving to the first page changes the index from -1 to 0, which makes pageChanger
			// render and show page 1.
			pager.first(); // will cause showImage
			description.requestFocus();
			StatusBar.setText("PDF Loaded: " + pdfFile.getName());
		}
	}

	@FXML
	void handleClear() {
		// Resets every piece of state to that of a new, empty item; the PDF is closed before the
		// reference to it is dropped.
		isNew.set(true);
		isPdfProp.set(false);
		blobChanged.set(false);
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException ignored) {}
		}
		if (blobInfo != null) {
			blobInfo.close();
			blobInfo = null;
		}
		greyImage = null;
		rawImage = null;
		newMeta = null;
		pdf = null;
		blobFile = null;
		// One PasteFromClipboard serves as both the key handler for Ctrl or Cmd+V and the context
		// menu of the placeholder button.
		final PasteFromClipboard handlePaste = new PasteFromClipboard();
		final Button dndLabel = new Button("Open, Paste, Scan, or Select an Image / PDF");
		dndLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		dndLabel.getStyleClass().add("action-button");
		dndLabel.setOnDragDropped( this::dragDropped );
		dndLabel.setOnDragOver( this::dragOver );
		dndLabel.setOnKeyPressed(handlePaste);
		dndLabel.setContextMenu(handlePaste);
		dndLabel.setAlignment(Pos.CENTER);
		rootNode.setCenter(dndLabel);
		imgView = null;
		group.getSelectionModel().clearSelection();
		description.clear();
		delete.setVisible(false);
		delete.setManaged(false);
		disksave.setVisible(false);
		disksave.setManaged(false);
		// re-enable buttons
		activateButton(clear, IconManager.getIconFor(IconType.CLEAR));
		activateButton(openfile, IconManager.getIconFor(IconType.FOLDER));
		activateButton(scan, IconManager.getIconFor(IconType.IMAGE_ADD));
		activateButton(snapshot, new ImageView(CAMERA_ICON));
		snapshot.setTooltip(new Tooltip("Screen selection snapshot"));
		// Scanning is enabled only when the os.name property starts with "Windows".
		scan.setDisable(!System.getProperty("os.name").startsWith("Windows"));
		scan.setTooltip(new Tooltip("Scan image or document"));
		clear.setTooltip(new Tooltip("Clear"));
	}

	private void activateButton(final Button but, final ImageView icon) {
		but.setGraphic(icon);
		but.setManaged(true);
		but.setVisible(true);
	}

	@Override
	public void setData(final BlobMetaInterface imgMeta, final Appointment apt) {
		theApt = apt;
		// A null record clears the editor for a new item. For an existing image, not a PDF, in an
		// appointment with two or more images, imageChoice is filled with them in reverse list
		// order so the user can switch, and each switch clears the editor and loads the chosen
		// one.
		if (imgMeta != null) {
			setData(imgMeta);
			if (!isNew.get() && !isPdfProp.get()) {
				final List<ImageMeta> imgList = theApt.getImages();
				final int size = imgList.size();
				final boolean multipleImages = size > 1;
				imageChoice.setManaged(multipleImages);
				imageChoice.setVisible(multipleImages);
				if (multipleImages) {
					List<ImageMeta> reverseList = new ArrayList<>(size);
					// list the images in reverse order
					for (int i = size-1; i >= 0; i--) {
						reverseList.add(imgList.get(i));
					}
					imageChoice.getItems().addAll(reverseList);
					imageChoice.getSelectionModel().select(imgMeta);
					imageChoice.getSelectionModel().selectedItemProperty().addListener( (ob, oldImage, newImage) -> {
						handleClear();
						setData(newImage);
					});
				}
			}
		} else {
			handleClear();
		}
	}

	@Override
	public void switchData2(final Appointment data) {
		theApt = data;
	}

	@SuppressWarnings("Convert2Lambda")
	@Override
	public void setData(final BlobMetaInterface data) {
		// New records only clear the editor and preselect their group by name, matched through the
		// converter.
		if (data instanceof CorrespondenceNew || data instanceof ImageNew) {
			handleClear();
			group.getSelectionModel().select(group.getConverter().fromString(data.getGroup()));
		} else {
			// PDF mode is taken from the record type, so the loader below knows whether to build
			// pages or a bitmap.
			if (data instanceof CorrespondenceMeta) {
				isPdfProp.set(((CorrespondenceMeta)data).isPdf());
			} else if (data instanceof MediaFile) {
				isPdfProp.set(((MediaFile)data).isPdf);
			} else {
				isPdfProp.set(false);
			}
			// select the group after a 125ms delay
			DelayedFx.runLater(125, () -> group.getSelectionModel().select(group.getConverter().fromString(data.getGroup())) );
			final String message = "Loading " + (isPdfProp.get() ? "PDF" : "Image");
			rootNode.setCenter(new Label(message + " ...."));
			// A MediaFile with no meta yet counts as changed content, so it can be saved at once.
			// Other records take their editable state from the appointment date.
			if (data instanceof MediaFile) {
				// set the wrapper container
				newMeta = ((MediaFile)data).getBlobMeta();
				blobChanged.set(newMeta == null);
			} else {
				setEditable(Settings.isEditable(theApt.getAppointmentDate()));
				delete.disableProperty().bind(editableProperty().not());
				disksave.setDisable(false);
				print.setDisable(false);
				blobChanged.set(false);
				newMeta = null; // safety
			}
			description.setText(data.getDescription());
			extension = data.getExtension();
			isNew.set(false);
			blobInfo = data;
			// load data
			StatusBar.startProgress();
			StatusBar.setText(message + ":");
			// The stream is read and decoded on a worker thread. succeeded and failed run on the
			// FX thread and are the only places that change the view.
			new Thread(new Task<Image>() {
				private final double MEGABYTE = 1048576d;
				private final Runtime runtime = Runtime.getRuntime();

				@SuppressWarnings("ConstantConditions")
				@Override protected Image call() throws Exception {
					Thread.yield();
					// A null stream fails the task with a message that failed() shows in the
					// centre.
					final InputStream dataStream = blobInfo.getBlobStream();
					if (dataStream == null) {
						throw new NullPointerException("Sorry, No Image Present !");
					}
					if (isPdfProp.get()) {
						loadPdfPages(dataStream);
					} else {
						// Formats listed here, and an empty extension, are decoded by JavaFX's
						// Image; any other, e.g. "tif", goes through ImageIO and is converted.
						switch (blobInfo.getExtension()) {
							case "jpg":
							case "jpeg":
							case "png":
							case "bmp":
							case "gif":
							case "":
								return new Image(dataStream);
							default:
								return SwingFXUtils.toFXImage(ImageIO.read(dataStream), null);
						}
					}
					return null;
				}

				private void loadPdfPages(final InputStream dataStream) throws IOException {
					pdf = PDDocument.load(dataStream);
					pdfPages = new PDFRenderer(pdf);
					// Pager changes are posted to the FX thread. Platform.runLater runs them in
					// posting order, and the task's succeeded callback is posted after call
					// returns, so the items are in place before pager.first().
					Platform.runLater(() -> pager.setIndex(-1));
					final int pgCnt = pdf.getDocumentCatalog().getPages().getCount();
					pgImage = new Image[pgCnt];
					if (pgCnt > 0) {
						final ListSpinnerIntegerList pdfSpinList = new ListSpinnerIntegerList(1, pgCnt);
						Platform.runLater(() -> {
							pager.setItems(FXCollections.observableList(pdfSpinList));
							pager.setPostfix("/" + pgCnt);
						});
					}
				}

				@Override protected void succeeded() {
					if (isPdfProp.get()) {
						// For a PDF the progress bar keeps running until pageChanger's task has
						// shown page 1.
						pager.first(); // will cause showImage
					} else {
						showImage(getValue());
						StatusBar.setText(message + " Completed.");
						StatusBar.stopProgress();
						scroll.requestFocus();
					}
				}

				@Override protected void failed() {
					if (isPdfProp.get()) {
						isPdfProp.set(false);
					}
					rootNode.setCenter(new Label(getException().getMessage()));
					StatusBar.setText(message + " Error.");
					StatusBar.stopProgress();
					// MEGABYTE is 1024 * 1024, so a total memory of 536870912 bytes prints as 512
					// MB.
					final double totalMemory = runtime.totalMemory() / MEGABYTE;
					final double usedMemory = totalMemory - (runtime.freeMemory() / MEGABYTE);
					System.err.println("Memory Status: " + (int) usedMemory + " MB / " + (int) totalMemory + " MB ");
					getException().printStackTrace();
				}
			}, "BlobMetaEditor.setData").start();
		}
	}

	@SuppressWarnings("JavaDoc")
	private void showImage(final Image fxImage) {
		// The view, group and scroll pane are built once and reused; they are rebuilt when
		// handleClear or handleChangeReference has set either one to null.
		if (imgView == null || scroll == null) {
			imgView = new ImageView();
			imgView.setCursor(Cursor.OPEN_HAND);
			imgView.setOnContextMenuRequested(this::copyToClipboard);
			viewGroup = new Group(imgView);
			scroll = new ScrollPane();
			scroll.setContent(viewGroup);
			// filter all events so zoom works regardless of focus
			scroll.addEventFilter(Event.ANY, this::handleZoom);
			scroll.setPannable(true);
		}
		if (fxImage != null) {
			imgView.setImage(null);
			// A view not laid out yet, as in the tabs MultipleViewer borrows, has no width; its
			// preferred width stands in.
			final double width = rootNode.getWidth() > 0 ? rootNode.getWidth() : rootNode.prefWidth(-1);
			// An image wider than the pane is fitted to it: a landscape image 3000 wide in a
			// 1000-wide pane gets (1000-11)/3000 ≈ 0.33, while a portrait image 2000x3000 gets
			// 660/2000 = 0.33, i.e. 66% of the pane.
			if (fxImage.getWidth() > width) {
				// wide image
				if (fxImage.getWidth() < fxImage.getHeight()) {
					zoomScale = (width * 0.66d) / fxImage.getWidth();
				} else {
					zoomScale = (width - 11) / fxImage.getWidth();
				}
			} else if (!isPdfProp.get()) { // retain zoom level between PDF pages
				zoomScale = 1.0d;
			}
			// Scaling the node leaves its layout size unchanged, so the group is shifted by hand
			// to centre the scaled width. With an 800-wide image at 1.0 in a 1000-wide pane the
			// shift is (1000-800-11)/2 = 94.5.
			imgView.setScaleX(zoomScale);
			imgView.setScaleY(zoomScale);
			final double newWidth = fxImage.getWidth() * zoomScale;
			viewGroup.setTranslateX(((width - newWidth - 11) / 2));
			// Each new image starts unturned, so a page change or a reload drops any turn the user
			// made.
			imgView.setRotate(0);
			imgView.setImage(fxImage);
			rootNode.setCenter(scroll);
			zoomBut.requestFocus();
		} else {
			// With no image, export and print are disabled and PDF mode is left, so later saves
			// and page changes do not use a document that is not shown.
			StatusBar.stopProgress();
			rootNode.setCenter(new Label("No Image Provided !?"));
			disksave.setDisable(true);
			print.setDisable(true);
			isPdfProp.set(false);
			imgView = null;
		}
	}

	@Override
	public String getTitle() {
		final ImageGroup imgGroup = group.getValue();
		final String blobType = isPdfProp.get() ? "Pdf" : "Image";
		// Gives e.g. "Pdf - Letters - Discharge note", using the group's toString, or "Image -
		// scan" with no group.
		return blobType + " - " + (imgGroup == null ? "" : imgGroup + " - ") + description.getText();
	}

	@Override
	public Node getView() {
		return rootNode;
	}

	@Override
	public boolean isDirty() {
		// A new item is dirty as soon as it has content. An existing one needs both a view and a
		// record before any field is compared.
		if (isNew.get() && blobChanged.get()) {
			return true;
		}
		if (imgView != null && blobInfo != null) {
			boolean retVal = false;
			// The comparison is exact, and save trims the text, so added trailing spaces alone
			// mark the item dirty.
			if (!description.getText().equals(blobInfo.getDescription())) {
				retVal = true;
			}
			final ImageGroup selectedGrp = group.getValue();
			if (selectedGrp != null) {
				if (blobInfo.getGroup() == null) {
					retVal = true;
				} else {
					// A stored "PDF " prefix is ignored and the match is by prefix: a stored "PDF
					// Letters" matches a selected "Letters". With no group selected, the group
					// never counts as a change.
					String blobGrp = blobInfo.getGroup();
					if (blobGrp.startsWith("PDF ")) {
						blobGrp = blobGrp.substring(4);
					}
					if (!selectedGrp.getName().startsWith(blobGrp)) {
						retVal = true;
					}
				}
			}
			if (blobChanged.get()) {
				retVal = true;
			}
			return retVal;
		} else {
			return false;
		}
	}

	private boolean validated() {
		String message = null;
		// A PDF needs only a non-blank description; an image needs a group and a shown view, and
		// each case shows the first problem found.
		if (isPdfProp.get()) {
			if (description.getText().isBlank()) {
				message = "Please provide a description";
			}
		} else if (group.getValue() == null) { // no selected item
			message = "Please select an image type / group";
		} else if (imgView == null) { // no image
			message = "Please load/paste/scan an image/pdf";
		}
		if (message != null) {
			Notifier.INSTANCE.notifyWarning("PDF / Image NOT Saved !", message);
			return false;
		}
		return true;
	}

	@Override
	public IEditor.EditorSaveResult save() {
		// With nothing shown there is nothing to write, and the result is NOT_SAVED rather than
		// ERROR.
		if (imgView == null) {
			return IEditor.EditorSaveResult.NOT_SAVED;
		}
		if (isEditable() && validated()) {
			StatusBar.startProgress();
			StatusBar.setText("Saving Image / PDF:");
			// The first save creates the record from the appointment, as correspondence for a PDF
			// or an image otherwise, and copies the extension; isNew is cleared at once so a
			// repeat save updates the same record.
			if (isNew.get()) {
				isNew.set(false);
				if (isPdfProp.get()) {
					blobInfo = theApt.getNewCorrespondence();
				} else {
					blobInfo = theApt.getNewImage();
				}
				blobInfo.setExtension(extension);
			}
			// Group and description are set here on the FX thread; the content bytes are written
			// by SaveTask.
			final ImageGroup selectedGrp = group.getValue();
			if (selectedGrp != null) {
				blobInfo.setGroup(selectedGrp.getName());
			} else if (isPdfProp.get()) {
				blobInfo.setGroup("");
			} else {
				blobInfo.setGroup("Unknown");
			}
			blobInfo.setDescription(description.getText().trim());
			new Thread(new SaveTask(),"BlobMetaEditor.save").start();
			// The SaveTask constructor has already set SAVING_ON_THREAD, so that is what callers
			// get back; the final SAVED or ERROR appears later in saveStatus.
			return saveStatus.get();
		} else {
			return IEditor.EditorSaveResult.ERROR;
		}
	}

	/**
	 * Writes the content to the record off the FX thread and then saves the record. Its succeeded
	 * and failed callbacks tell listeners and the status bar on the FX thread.
	 */
	private class SaveTask extends Task<Void> {
		public SaveTask() {
			saveStatus.set(IEditor.EditorSaveResult.SAVING_ON_THREAD);
		}

		@Override
		protected Void call() throws Exception {
			// For a MediaFile only a turned image is re-encoded; otherwise its bytes are kept as
			// they are.
			if (blobInfo instanceof MediaFile) {
				if (!isPdfProp.get() && imgView.getRotate() != 0) {
					ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
					final BufferedImage saveImage = rotateImage(SwingFXUtils.fromFXImage(imgView.getImage(), null));
					// JPEG is tried first and PNG as a fallback, each into the same buffer; the
					// extension records which one worked.
					if (ImageIO.write(saveImage, "jpg", byteOutput)) {
						blobInfo.setExtension("jpg");
					} else if (ImageIO.write(saveImage, "png", byteOutput)) {
						blobInfo.setExtension("png");
					} else {
						throw new IOException("Couldn't save Rotated image as either JPG or PNG !?");
					}
					((MediaFile)blobInfo).setBlob(byteOutput.toByteArray());
				}
				// else NOOP
			} else if (blobChanged.get()) {
				// blobChanged is cleared through the FX thread at the start, because it feeds the
				// bindings on OK and Apply.
				Platform.runLater(() -> blobChanged.set(false));
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
				if (isPdfProp.get()) {
					// PDF
					pdf.save(byteOutput);
					((CorrespondenceNew)blobInfo).setBlob(byteOutput.toByteArray());
				} else {
					// IMAGE
					BufferedImage saveImage = greyImage != null ? greyImage : rawImage;
					// A turned image is always re-encoded, and clearing blobFile sends it down the
					// encoding path below. Only an unturned file with no grey image keeps its
					// original bytes and extension.
					if (imgView.getRotate() != 0) {
						if (saveImage == null) {
							saveImage = SwingFXUtils.fromFXImage(imgView.getImage(), null);
						}
						saveImage = rotateImage(saveImage);
						blobFile = null;
					} else if (blobFile != null && greyImage == null ) {
						byte[] imgBytes = Files.readAllBytes(blobFile.toPath());
						// An empty file is treated as if there were no file, so the shown pixels
						// are encoded instead.
						if (imgBytes != null && imgBytes.length != 0) {
							if (blobInfo instanceof ImageNew) {
								((ImageNew)blobInfo).setBlob(imgBytes);
							} else {
								blobInfo.setExtension(extension);
								((ImageMeta)blobInfo).setImageBytes(imgBytes);
							}
						} else {
							blobFile = null;
						}
					}
					// This encodes whenever the file bytes were not used, trying JPEG first and
					// then PNG.
					if (blobFile == null || greyImage != null) {
						if (ImageIO.write(saveImage, "jpg", byteOutput)) {
							blobInfo.setExtension("jpg");
						} else if (ImageIO.write(saveImage, "png", byteOutput)) {
							blobInfo.setExtension("png");
						} else {
							throw new IOException("Couldn't save Image as either JPG or PNG !?");
						}
						if (blobInfo instanceof ImageNew) {
							((ImageNew)blobInfo).setBlob(byteOutput.toByteArray());
						} else {
							((ImageMeta)blobInfo).setImageBytes(byteOutput.toByteArray());
						}
					}
				}
			}
			// Runs for every record type, so group and description changes are saved even when the
			// content is not.
			blobInfo.save();
			return null;
		}

		private BufferedImage rotateImage(final BufferedImage saveImage) {
			int width = saveImage.getWidth(), height = saveImage.getHeight();
			// The view angle becomes quarter turns: -270 gives -3 and 270 gives 3, which the next
			// step turns into 1 and -1.
			int quadrant = (int) imgView.getRotate() / 90;
			// three quarter turns equal one quarter turn the other way
			if (Math.abs(quadrant) == 3) {
				quadrant = -quadrant / 3;
			}
			// The turn is about the image centre; half turns keep width and height, so they need
			// no offset.
			final AffineTransform rotate = AffineTransform.getQuadrantRotateInstance(quadrant, width/2d, height/2d);
			if (Math.abs(quadrant) == 1) {
				// For a quarter turn the result is moved onto a canvas with width and height
				// swapped: a 400x300 image gets an offset of 50 and a 300x400 output. The halving
				// is integer division, so 401x300 also gives 50.
				final float offset = (((width - height) / 2) * Math.signum(quadrant));
				rotate.translate(offset, offset);
				final int swap = height;
				height = width;
				width = swap;
			}
			final AffineTransformOp rotateOp = new AffineTransformOp(rotate, null);
			return rotateOp.filter(saveImage, new BufferedImage(width, height, saveImage.getType()));
		}

		@Override
		protected void succeeded() {
			// The first save of a new record tells listeners ADD with its meta and keeps that meta
			// in newMeta; later saves from the same editor send UPDATE with that same object.
			if (blobInfo instanceof BlobNewInterface) {
				if (newMeta == null) {
					newMeta = ((BlobNewInterface)blobInfo).getBlobMeta();
					notifyEditorUpdateListener(newMeta, NotifyType.ADD);
				} else {
					notifyEditorUpdateListener(newMeta, NotifyType.UPDATE);
				}
			} else {
				notifyEditorUpdateListener(blobInfo, NotifyType.UPDATE);
			}
			// This is what callers see after the SAVING_ON_THREAD returned by save.
			saveStatus.set(IEditor.EditorSaveResult.SAVED);
			StatusBar.stopProgress();
		}

		@Override
		protected void failed() {
			getException().printStackTrace();
			// An ERROR in saveStatus together with the notice tells the user the record was not
			// written.
			saveStatus.set(IEditor.EditorSaveResult.ERROR);
			Notifier.INSTANCE.notifyError("Image / PDF Save Error !", getException().getMessage());
			StatusBar.setText("Image / PDF Save Error.");
			StatusBar.stopProgress();
		}
	}

	@Override
	protected void doDispose() {
		// Removes the bindings made in initialize and closes the record and the PDF; the page
		// cache and images are dropped.
		super.doDispose();
		rootNode.setCenter(null);
		group.disableProperty().unbind();
		pager.managedProperty().unbind();
		pager.visibleProperty().unbind();
		okBut.disableProperty().unbind();
		applyBut.disableProperty().unbind();
		if (blobInfo != null) {
			blobInfo.close();
			blobInfo = null;
		}
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException ignored) {}
		}
		if (pdfPages != null) {
			pdfPages = null;
		}
		if (pgImage != null) {
			pgImage = null;
		}
		greyImage = null;
		rawImage = null;
		scrnSnapshot = null;
		theApt = null;
	}

	/**
	 * Drops of files or images are accepted, and the handling is left to dragDropped.
	 */
	private void dragOver(DragEvent dragEvent) {
		final Dragboard db = dragEvent.getDragboard();
		if (db.hasFiles() || db.hasImage()) {
			dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		}
	}

	private void dragDropped(DragEvent dragEvent) {
		BufferedImage droppedImage = null;
		Dragboard db = dragEvent.getDragboard();
		// Only the first dropped file is used. A PDF opens in PDF mode directly; other files go
		// through loadImage, and a failure clears blobFile.
		if (db.hasFiles()) {
			try {
				blobFile = db.getFiles().get(0);
				if (blobFile.getName().toLowerCase().endsWith(".pdf")) {
					openPdfFile(blobFile);
				} else {
					droppedImage = loadImage(blobFile);
				}
			} catch (Exception | OutOfMemoryError ex) {
				Notifier.INSTANCE.notifyError("Drop Error !", ex.getMessage());
				StatusBar.setText(ex.getMessage());
				blobFile = null;
			}
		} else if (db.hasImage()) {
			final Image fxImage = db.getImage();
			// Dropped image content is copied into an RGB buffer with no alpha channel, which the
			// JPEG path in SaveTask can write.
			final BufferedImage fixPink = new BufferedImage((int)fxImage.getWidth(),(int)fxImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			droppedImage = SwingFXUtils.fromFXImage(fxImage, fixPink);
			blobFile = null;
		}
		// After a PDF opens, PDF mode is on and the page is already shown, so no bitmap is
		// processed. A failed image drop passes null, which shows the placeholder.
		if (!isPdfProp.get()) {
			((Stage)getView().getScene().getWindow()).toFront();
			processImage(droppedImage);
		}
		dragEvent.setDropCompleted(true);
	}

	/**
	 * Renders and shows one PDF page per index change. Outside PDF mode the index selects an item
	 * from imageChoice instead.
	 */
	private void pageChanger(final ObservableValue<? extends Number> ov, final Number oldPg, final Number newPg) {
		final int pgNo = newPg.intValue();
		if (pgNo < 0) { // ignore reset event
			return;
		}
		// Without a PDF, the index selects the item at that position in imageChoice.
		if (!isPdfProp.get()) {
			// switch to another image
			setData(imageChoice.getItems().get(pgNo));
			return;
		}
		StatusBar.startProgress();
		StatusBar.setText("Getting PDF Page " + (pgNo+1) + ":");
		getView().setCursor(Cursor.WAIT);
		new Thread( new Task<Image>() {
			@Override protected Image call() throws Exception {
				Thread.yield();
				// Pages are cached, so returning to a page shows it without rendering again. A
				// scale of 2.0 renders at twice PDFBox's 72 DPI base, i.e. 144 DPI.
				if (pgImage[pgNo] == null ) {
					pgImage[pgNo] = SwingFXUtils.toFXImage( pdfPages.renderImage(pgNo, 2.0f), null);
				}
				return pgImage[pgNo];
			}

			// The status text is 1-based, e.g. index 0 is shown as "Page 1".
			@Override protected void succeeded() {
				showImage(getValue());
				getView().setCursor(Cursor.DEFAULT);
				StatusBar.setText("PDF Page Displayed.");
				StatusBar.stopProgress();
			}

			@Override protected void failed() {
				getView().setCursor(Cursor.DEFAULT);
				Notifier.INSTANCE.notifyError("PDF Page Error !", getException().getMessage());
				StatusBar.setText("Error getting PDF page: " + getException().getMessage());
				getException().printStackTrace();
				StatusBar.stopProgress();
			}
		}, "BlobMetaEditor.PageChanger.changed").start();
	}

	/**
	 * The menu is built once, so its "Page" or "Image" label stays as it was when first opened.
	 * Copy always takes the image shown when it is clicked, and any open menu is hidden before it
	 * is shown again at the click point.
	 */
	private void copyToClipboard(final ContextMenuEvent menuEvent) {
		if (ctxMenu == null) {
			final String type = isPdfProp.get() ? "Page" : "Image";
			final MenuItem copy = new MenuItem("Copy " + type);
			copy.setOnAction( actionEvent -> {
				Notifier.INSTANCE.notifyInfo(null, type + " copied to clipboard.");
				final javafx.scene.input.Clipboard board = Clipboard.getSystemClipboard();
				final ClipboardContent content = new ClipboardContent();
				content.putImage(imgView.getImage());
				board.setContent(content);
			});
			ctxMenu = new ContextMenu();
			ctxMenu.getItems().add(copy);
		}
		if (ctxMenu.isShowing()) {
			ctxMenu.hide();
		}
		ctxMenu.show(imgView, menuEvent.getScreenX(), menuEvent.getScreenY());
	}

	/** @noinspection UnusedAssignment*/
	private void handleZoom(final Event zoomEvent) {
	  // Added as a filter on the scroll pane, so it sees events before the image nodes. A click
	  // gives the pane focus so key events reach it; + (numpad or "=") and - zoom by 1.1 each,
	  // e.g. 1.0 to 1.1 to 1.21.
	  if (zoomEvent instanceof MouseEvent) {
		  if (zoomEvent.getEventType() == MouseEvent.MOUSE_CLICKED) {
			  ((ScrollPane) zoomEvent.getSource()).requestFocus();
		  }
	  } else if (zoomEvent instanceof KeyEvent) {
		  switch (((KeyEvent) zoomEvent).getCode()) {
			  case MINUS:
			  case SUBTRACT:
				  zoomScale /= 1.1;
				  zoomEvent.consume();
				  scaleAndcenter();
				  break;
			  case ADD:
			  case EQUALS:
				  zoomScale *= 1.1;
				  zoomEvent.consume();
				  scaleAndcenter();
				  break;
		  }
	  } else if (zoomEvent instanceof ScrollEvent) {
		  final ScrollEvent scrollEvent = (ScrollEvent) zoomEvent;
		  // The wheel zooms only with the shortcut key held or the zoom toggle on; otherwise the
		  // event is left for normal scrolling.
		  if (scrollEvent.isShortcutDown() || zoomBut.isSelected()) {
			  if (scrollEvent.getDeltaY() > 0f) {
				  zoomScale *= 1.1;
			  } else if (scrollEvent.getDeltaY() < 0f) {
				  zoomScale /= 1.1;
			  }
			  scaleAndcenter();
			  scrollEvent.consume();
		  }
	  }
	}

	/**
	 * Applies zoomScale and centres the image across the viewport; for example, a scaled width of
	 * 600 in a 900-wide viewport shifts the group by 150. When the image is wider it is
	 * left-aligned so panning can reach both edges.
	 */
	private void scaleAndcenter() {
		imgView.setScaleX(zoomScale);
		imgView.setScaleY(zoomScale);
		// Bounds in the parent include scale and rotation, so a turned portrait image is centred
		// by its turned width.
		final double newWidth = imgView.getBoundsInParent().getWidth();
		final double scrollWidth = scroll.getViewportBounds().getWidth();
		if (newWidth < scrollWidth) {
			viewGroup.setTranslateX(((scrollWidth - newWidth) / 2));
		} else {
			viewGroup.setTranslateX(0);
		}
	}

	/**
	 * Paste for the empty placeholder, started by the context menu item or by Ctrl or Cmd+V. It
	 * reads the AWT system clipboard, which offers both copied file lists and image data.
	 */
	private class PasteFromClipboard extends ContextMenu implements EventHandler<KeyEvent> {
		private final KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);

		public PasteFromClipboard() {
			super();
			final MenuItem paste = new MenuItem("Paste Image / PDF");
			paste.setOnAction(actionEvent -> handlePaste());
			getItems().add(paste);
		}

		@Override public void handle(final KeyEvent keyEvent) {
			if (ctrlV.match(keyEvent)) {
				handlePaste();
			}
		}

		@SuppressWarnings("unchecked")
		private void handlePaste() {
			BufferedImage pasteImage = null;
			final java.awt.datatransfer.Clipboard board = Toolkit.getDefaultToolkit().getSystemClipboard();
			try {
				// File lists take priority over image data, and only the first file is used; PDFs
				// open in PDF mode, other files load through loadImage.
				if (board.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
					blobFile = ((List<File>)board.getData(DataFlavor.javaFileListFlavor)).get(0);
					if (blobFile.getName().toLowerCase().endsWith(".pdf")) {
						openPdfFile(blobFile);
					} else {
						pasteImage = loadImage(blobFile);
					}
				} else if (board.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
					// Image data is cast to BufferedImage, and a null result is reported as a
					// paste error.
					pasteImage = (BufferedImage) board.getData(DataFlavor.imageFlavor);
					Objects.requireNonNull(pasteImage, "No Image found on Clipboard !?");
					blobFile = null;
				}
			} catch (Exception | OutOfMemoryError ex) {
				Notifier.INSTANCE.notifyError("Paste Error !", ex.getMessage());
				StatusBar.setText(ex.getMessage());
				blobFile = null;
			}
			// As with drops, after a PDF paste the page is already shown, so only bitmaps go to
			// processImage, with the window brought to the front.
			if (!isPdfProp.get() && pasteImage != null) {
				((Stage)getView().getScene().getWindow()).toFront();
				processImage(pasteImage);
			}
		}
	}

}

/*
 * Lists the report images from the database behind fixed pseudo-entries and shows a popup preview
 * for the entry the user clicks. initialize fills the list on a background thread. Each single
 * click builds a fresh ImageElement through a different path for each entry kind.
 * showPreview(String) then wraps that element in a popup whose insert button passes the last
 * clicked entry to the selection listeners. getSelectedImage hands that same preview element back,
 * resized for a template, so it is only meaningful after a preview has been built.
 */
package quasalor.admedfx.forms;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.StatusBar;
import quasalor.javafx.TwainScanner;
import quasalor.javafx.viewers.SelectionViewAbstract;

public class ImageSelector extends SelectionViewAbstract<Void, ImageMeta> {

	@FXML private ListView<ImageMeta> imageList;
    /**
     * The pseudo-entries are never saved; showPreview tells them apart from database rows by
     * identity (==), so their descriptions only matter for display.
     */
    private final ImageMeta EXTERNAL_IMAGE = new ImageMeta();
    private final ImageMeta IMAGE_SCAN;
    private final ImageMeta PERSONAL_HEADER, SIGNATURE_BLOCK, LETTER_HEAD, LETTER_FOOTER;

    private ImageElement imagePreview;
    private ImageMeta prevSelect;
    
	public ImageSelector() {
		EXTERNAL_IMAGE.setDescription("***  Import External Image  ***");
		IMAGE_SCAN = new ImageMeta();
		IMAGE_SCAN.setDescription("***  Scan External Image  ***");
		PERSONAL_HEADER = new ImageMeta();
		PERSONAL_HEADER.setDescription("***  User Header / Footer  ***");
		SIGNATURE_BLOCK = new ImageMeta();
		SIGNATURE_BLOCK.setDescription("***  User Signature  ***");
		LETTER_FOOTER = new ImageMeta();
		LETTER_FOOTER.setDescription("***  Letter Footer  ***");
		LETTER_HEAD = new ImageMeta();
		LETTER_HEAD.setDescription("***  Letter Head  ***");
	}

    @FXML
    private void initialize() {
        imageList.addEventHandler(MouseEvent.MOUSE_CLICKED, this::doubleClickHandler);
        imageList.addEventHandler(KeyEvent.KEY_TYPED, this::enterPressedHandler);

        // The database read runs off the FX thread. succeeded() runs on the FX thread, so the list
        // view is only touched there.
        new Thread(new Task<ObservableList<ImageMeta>>() {
			@Override
			protected ObservableList<ImageMeta> call() throws Exception {
				List<ImageMeta> dbList = VisionsMap.getReportImages();
				// Each add(0, …) pushes the earlier ones down, so the list starts EXTERNAL_IMAGE,
				// PERSONAL_HEADER, SIGNATURE_BLOCK, followed by the database images. The returned
				// list must accept insertion.
				dbList.add(0, SIGNATURE_BLOCK);
				dbList.add(0, PERSONAL_HEADER);
				dbList.add(0, EXTERNAL_IMAGE);
				return FXCollections.observableList(dbList);
			}
			@Override
			protected void succeeded() {
				imageList.setCellFactory((list) -> new ImageMetaCell());
		        // Whether an edit is cancelled here or committed in fromString, list editing is
		        // switched off again.
		        imageList.setOnEditCancel((event) -> imageList.setEditable(false));
				imageList.setItems(getValue());
			}
        }).start();
    }

    @Override
    public void setData(Void none) 
    {
    }
    
    @FXML
    private void showPreview(MouseEvent event)
    {
    	if (event.getClickCount() > 1)
    		return;	// later clicks of a double click are handled by doubleClickHandler
       	ImageMeta meta = imageList.getSelectionModel().getSelectedItem();
       	prevSelect = meta;	// kept as a field for the insert button handler.
       	if (meta == null)
       	{
       		return;
      	}
		// A new preview element is created on every click, replacing the previous one.
		// getSelectedImage returns whichever element was built last.
		imagePreview = new ImageElement();
       	imagePreview.setPadding(new Insets(12));
       	imagePreview.setText(meta.getDescription());
       	// This is the default type. The header and signature branches overwrite it after
       	// setImageRef(String, int) has set its own.
       	imagePreview.setImageType("Image");

       	if (meta == EXTERNAL_IMAGE)
       	{
       		FileChooser fc = new FileChooser();
       		fc.setTitle("Import Letter Image");
       		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif", "*.bmp"));
       		fc.setSelectedExtensionFilter(fc.getExtensionFilters().get(0));
       		// Returns null when the dialog is cancelled, and then no popup is shown.
       		File imageFile = fc.showOpenDialog(getView().getScene().getWindow());
       		if (imageFile != null)
       		{
       			// The image is loaded only if the file exists; otherwise the popup shows just the
       			// description text.
       			imagePreview.setImageRef(imageFile);
       			showPreview(imageFile.getName());
       		}
       	}
       	else if (meta == IMAGE_SCAN)
       	{
       		// Placeholder button; the scanned image is not used yet.
       		TwainScanner scanner = new TwainScanner(new Button("Dummy"), (bufImg) -> {
       			Platform.runLater(() -> {
       			});
       		});
       		scanner.acquire();
       	}
       	else if (meta == LETTER_HEAD || meta == LETTER_FOOTER)
       	{
       		// nothing to preview
       	}
       	else if (meta == PERSONAL_HEADER)
       	{
    		// Renders the text at 115 points as the label's graphic and stores a JPEG snapshot of
    		// it as user data.
    		imagePreview.setImageRef("User Header/Footer", 115);
    		imagePreview.setImageType("Personnel Header");
       		showPreview("User Header/Footer");
       	}
       	else if (meta == SIGNATURE_BLOCK)
       	{
       		imagePreview.setImageRef("Signature", 55);
       		imagePreview.setImageType("Signature");
       		showPreview("Signature");
       	}
       	else
       	{
	    	try {
	       		// Loads the blob synchronously, scaled down to fit 600×450 with its ratio kept.
	       		// Exceptions not caught inside setImageRef end up on the status bar.
	       		imagePreview.setImageRef(meta);
	    		showPreview(meta.getDescription());
	    	}
	    	catch (Exception ex) {
	    		StatusBar.setText(ex.getMessage());
	    	}
	    }
    }

    /**
     * Builds the popup: the preview element above an insert button, centred, with 12 px padding
     * below.
     */
    private void showPreview(String imageName)
    {
   		Button insert = new Button("Insert image into template");
		VBox content = new VBox(0, imagePreview,  insert);
		content.setPadding(new Insets(0, 0, 12, 0));
		content.setAlignment(Pos.CENTER);
		DragableTitledPanePopup preview = new DragableTitledPanePopup(imageName, content);
		preview.show(getView().getScene().getWindow());
		preview.setConsumeAutoHidingEvents(false);
		insert.setOnAction((event) -> {
			// prevSelect is read when the button is pressed, so it is the entry clicked most
			// recently, not necessarily the one this popup was opened for.
			notifySelectionListeners(prevSelect);
			preview.hide();
		});
    }

    /**
     * configureForTemplate binds the image to the label's preferred size, fixes that size to the
     * current layout size and removes padding. The Optional is empty until an entry has been
     * previewed.
     */
    public Optional<Label> getSelectedImage() {
    	if (imagePreview != null)
    		imagePreview.configureForTemplate();
        return Optional.ofNullable(imagePreview);
    }

    // ------------------ IView Interface

	@Override public String getTitle() { return "Image Selector"; }
	@Override public Node getView() { return imageList; }

    /**
     * Shows each entry by description, with " ?" for a null or empty one. A committed edit renames
     * the entry and saves it.
     */
    private class ImageMetaCell extends TextFieldListCell<ImageMeta> {

        public ImageMetaCell() {
            setConverter(new StringConverter<ImageMeta>() {

                @Override
                public String toString(ImageMeta meta) {
                    // Runs on every render, so only entries whose isEditable() is true can have
                    // their cell enter editing.
                    setEditable(meta.isEditable());
                    String name = meta.getDescription();
                    if (name == null || name.isEmpty()) {
                        name = " ?";
                    }
                    return name;
                }

                @Override
                public ImageMeta fromString(String newName) {
                    imageList.setEditable(false);
                    ImageMeta meta = getItem();
                    meta.setDescription(newName);
                    meta.save();
                    return meta;
                }
            });
        }
    }

}

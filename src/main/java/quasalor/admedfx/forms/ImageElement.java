package quasalor.admedfx.forms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.ImageNew;

/**
 * Label that shows an image as its only graphic. imageRef holds either a file URI or a database ID
 * as text. externalImage is set only while the image comes from a file that has not yet been
 * imported.
 */
public class ImageElement extends Label {
	private String imageType, imageRef;
	private File externalImage;
	private boolean fit;
	private Task<Image> pendingLoad; // only the latest setImageRef(String) load may apply its result

	public ImageElement()
	{
		super();
	}

	public void setImageType(String type)
	{
		imageType = type;
	}

	public String getImageType()
	{
		return imageType;
	}

	/**
	 * Set the image from an external file reference.
	 * @param fileRef
	 */
	public void setImageRef(File fileRef)
	{
		// A missing file changes nothing, so isExternalImage() stays false; the failed() fallback
		// in setImageRef(String) relies on this.
		if (fileRef.exists()) {
			pendingLoad = null;
			imageRef = fileRef.toURI().toString();
			// fit is false until setImageRef(String) has run on this element, so a file loaded
			// directly is capped at 600x450.
			setImage(new Image(imageRef), fit);
			externalImage = fileRef;
		}
	}

	public void setImageRef(ImageMeta ref)
	{
		pendingLoad = null;
		try {
			// A load error is only printed; imageRef is still set and ref is still closed
			// afterwards.
			setImage(new Image(ref.getBlobStream()), false);
			setUserData(ref.getImageBytes());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The database ID as text, e.g. ID 42 gives "42".
		imageRef = "" + ref.getID();
		ref.close();
	}

	/**
	 * Called to set the image from an existing LetterImage field.<br>
	 * This method will first search the database for the image then if that fails, it will try to load the file with no directory prefix, then if still not found it will try to load from the /temp directory.
	 * @param ref the name of the database image or file.
	 */
	public void setImageRef(final String ref)
	{
		// Task runs on its own minimum-priority thread; succeeded() and failed() run on the FX
		// application thread.
		pendingLoad = new Task<Image>() {
			private String dbRef;

			@Override
			protected Image call() throws Exception {
				ImageMeta meta = ImageMeta.getMetaFor(ref);
				if (meta != null) {
					try {
						dbRef = "" + meta.getID();
						return new Image(meta.getBlobStream());
					}
					finally {
						meta.close();
					}
				}
				// No database record ends in failed(), which runs the file fallback.
				throw new IOException("No database image: " + ref);
			}

			@Override
			protected void succeeded()
			{
				if (pendingLoad != this) return;
				imageRef = dbRef;
				setImage(getValue(), true);
			}

			@Override
			protected void failed()
			{
				if (pendingLoad != this) return;
				// Database lookup failed so try from file, then from the temp sub-directory.
				setImageRef(new File(ref));
				// The temp directory is tried only for bare names: "logo.png" tries "logo.png"
				// then "temp/logo.png", while "img/logo.png" is tried only as given.
				if (!isExternalImage() && !ref.contains("/")) {
					setImageRef(new File("temp/" + ref));
				}
			}

		};
		Thread imageLoader = new Thread(pendingLoad);
		imageLoader.setName("ImageElement.setImageRef");
		imageLoader.setPriority(Thread.MIN_PRIORITY);
		imageLoader.start();
		fit = true;
	}

	/**
	 * Set the image based on text
	 *
	 * @param description
	 * @param size
	 */

	public void setImageRef(String description, int size) {

		Text txt = new Text(description);
		txt.setFont(Font.font("Brush Script MT", FontWeight.BOLD, size));
		
		// The proportional gradient runs top to bottom over the text bounds, from lighter to
		// darker grey.
		Stop [] stops = new Stop [] { new Stop(0, Color.rgb(190, 190, 190)), new Stop(1, Color.rgb(170, 170, 170)) };
		txt.setFill(new LinearGradient(0, 0, 0, 1.0, true, CycleMethod.NO_CYCLE, stops));
		
		Blend blender = new Blend(BlendMode.MULTIPLY);
		blender.setBottomInput(new DropShadow(0.0, 1, 1, Color.rgb(255, 255,  255, 0.5) ));
		blender.setTopInput(new InnerShadow(5, 2, 2, Color.rgb(0, 0, 0, 0.7)));
		txt.setEffect(blender);
		setImageType(description);

		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		setGraphic(txt);
		
		// a scene is needed before the label can be snapshotted
		Scene sc = new Scene(new BorderPane(this));
		try {
			BufferedImage buffer = null;
			// Snapshot must run on the FX application thread.
			WritableImage image = this.snapshot(null, null);

			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			// Plain RGB with no alpha channel, so the image can be written as JPEG; transparent
			// areas are flattened. Sizes are truncated to whole pixels.
			buffer = new BufferedImage((int) image.getWidth(), (int) image.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			ImageIO.write(SwingFXUtils.fromFXImage(image, buffer), "jpg", byteOutput);			
			// User data holds the encoded image bytes, as in the other image sources.
			this.setUserData(byteOutput.toByteArray());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		imageType = description;
	}
	
	
	/**
	 * A null image leaves the current graphic unchanged. When bound, the view follows the label's
	 * preferred size without keeping its ratio. Otherwise the image is scaled down into 600x450
	 * keeping its ratio: 1200x300 shows as 600x150, and 900x900 as 450x450.
	 */
	private void setImage(Image theImage, boolean bind2PrefSize)
	{
		if (theImage == null)
			return;
		ImageView iv = new ImageView();
		if (bind2PrefSize)
		{
			iv.fitHeightProperty().bind(prefHeightProperty());
			iv.fitWidthProperty().bind(prefWidthProperty());
		}
		else // fit to max dimensions.
		{
			if (theImage.getHeight() > 450)
				iv.setFitHeight(450);
			if (theImage.getWidth() > 600)
				iv.setFitWidth(600);
			iv.setPreserveRatio(true);
		}
		iv.setImage(theImage);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		setGraphic(iv);
	}

	public void configureForTemplate()
	{
		if (getGraphic() == null)
			return;
		// Read before the graphic and padding change; before any layout both are 0.
		double height = getHeight();
		double width = getWidth();
		if (getGraphic() instanceof ImageView)
		{
			setImage(((ImageView)getGraphic()).getImage(), true);
		}
		setPadding(new Insets(0));
		// Fixing the preferred size to the old laid-out size keeps the bound image at the size it
		// was shown.
		setPrefSize(width, height);
	}

	/**
	 * Import the image from an external file, if external has been set.
	 * @throws IOException 
	 */
	public void importImage() throws IOException
	{
		// Does nothing unless the image came from a file. Afterwards imageRef is the new database
		// ID and getImageDbRef() returns it.
		if (externalImage != null)
		{
			ImageNew newImage = CayenneUtils.newObject(ImageNew.class);
			newImage.setBlob(Files.readAllBytes(externalImage.toPath()));
			newImage.setDescription(externalImage.getName());
			newImage.setGroup("Picture");
			newImage.save();
			setUserData(newImage.getBlob());
			imageRef = "" + newImage.getID();
			externalImage = null;
		}
	}

	public boolean isExternalImage() { return (externalImage != null ? true : false ) ; }

	/**
	 * Used when saving the form to match the image in the external database reference.
	 * @return null for an external image, else the database reference.
	 */
	public String getImageDbRef()
	{
		// Null until importImage() has stored the file, so import before saving.
		return (isExternalImage() ? null : imageRef) ;
	}

	/**
	 * @deprecated use getImageDbRef() instead.
	 * @throws IllegalAccessException 
	 */
	@Deprecated
	public String getImageRef() throws IllegalAccessException {
		// Always throws.
		throw new IllegalAccessException("Use getImageDbRef instead !");
	}

	/**
	 * Get the external image file reference, used when saving form to save the image to database.
	 * @return null if image has not been set as external, else the file containing the image.
	 */
	public File getImageFile()
	{
		return externalImage ;
	}
}

/*
 * Represents one image or PDF file on disk as a new blob for an appointment, with JavaFX
 * properties for list display and a preview that loads lazily. The preview starts as a
 * placeholder, and loadImage swaps in the real image once it is ready. PDFs are rendered from
 * their first page, common formats use JavaFX background loading, and other formats go through
 * ImageIO on a worker thread. save copies the file's bytes, or bytes given by setBlob, into a blob
 * created by the appointment, then writes group, description and extension.
 */
package quasalor.admedfx.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.BlobMetaInterface;
import quasalor.admedfx.tables.BlobNewInterface;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

class MediaFile implements BlobNewInterface, Comparable<MediaFile> {

	private Image theImage;
	private final File theFile;
	private Appointment theApt;
	
	final BooleanProperty selectedProp = new SimpleBooleanProperty(false); // Flag of user's selection
	final StringProperty descriptionProp = new SimpleStringProperty();
	final StringProperty groupProp = new SimpleStringProperty();
	final SimpleObjectProperty<Image> imageProp;
	
	private String extension;
	final boolean isPdf;
	private BlobNewInterface newBlob;
	private boolean modifiedToday = false;
	private boolean isSaved = false;
	private byte[] data;

	private static final Image PLACE_HOLDER = new Image("/icons/image-placeholder.png");

	/**
	 * 24 hours in milliseconds, so "today" means within the last 24 hours rather than since
	 * midnight.
	 */
	private static final long DAY_IN_MILLISEC = 86400000;

	public MediaFile(String group, File file, Appointment apt) {
		this.theApt = apt;
		theFile = file;

		String fileName = file.getName();
		int extPos = fileName.lastIndexOf('.');
		// For "scan 1.JPG" the extension is "jpg" and the description is "scan 1".
		extension = fileName.substring(extPos+1).toLowerCase();
		isPdf = extension.equals("pdf");
		setDescription(fileName.substring(0, extPos));

		setGroup(group);
		
		long timespan = System.currentTimeMillis() - file.lastModified();
		modifiedToday = timespan < DAY_IN_MILLISEC ;

		// Start loading image on the second call to get().
		imageProp = new SimpleObjectProperty<Image>(PLACE_HOLDER){ 
			// The first get returns the placeholder, and the second starts loadImage. Later gets
			// never reload, so a refresh must call loadImage directly.
			private int callCount = 0;
			@Override
			 public Image get(){
				++callCount;
				if(callCount == 2)
					loadImage();
				return super.get();
			}
		};
	}

	public void setAppointment(Appointment apt) {
		theApt = apt;
	}
	
	@Override
	public Appointment getAppointment() {
		return theApt;
	}

	@Override
	public void setDescription(String description){
		descriptionProp.set(description);
	}
	
	@Override
	public String getDescription() {
		return descriptionProp.getValue();
	}

	@Override
	public void setExtension(String ext){
		extension = ext;
	}
	
	@Override
	public String getExtension() {
		return extension;
	}

	@Override
	public void setGroup(String group){
		groupProp.set(group);
	}
	
	@Override
	public String getGroup() {
		// PDFs report their group with a "PDF " prefix, and save stores that prefixed value.
		if(isPdf) return "PDF " + groupProp.get();
		else return groupProp.get();
	}

	@Override
	public InputStream getBlobStream() {
		try { return new FileInputStream(theFile);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
	
	byte[] getBytes() throws IOException {
		// Bytes set through setBlob take precedence over the file contents until save clears them.
		if(data != null) return data;
		else return Files.readAllBytes(theFile.toPath());
	}

	void loadImage() {
		if(theImage != null && theImage.isBackgroundLoading()) theImage.cancel();
		if(isPdf) {
			try(PDDocument pdf = PDDocument.load(theFile)){
				// Renders page 0 at scale 2, about 144 DPI, on the calling thread. On an
				// IOException the current image stays.
				theImage = SwingFXUtils.toFXImage(new PDFRenderer(pdf).renderImage(0, 2f), null);
				imageProp.set(theImage);
			} catch (IOException e) {
			}
		} else {
			switch(extension){
			case "bmp":
			case "gif":
			case "jpg":
			case "jpeg":
			case "png":
				theImage = new Image(theFile.toURI().toString(), true);
				theImage.progressProperty().addListener(( ov, oldVal, newVal ) -> {
					// The property changes only once loading reaches 100%.
					if( newVal.doubleValue() == 1.0 ) imageProp.set(theImage);
				});
				break;
			default: 
			    Thread background = new Thread(new Task<Image>(){
					@Override
					protected Image call() throws Exception {
						return SwingFXUtils.toFXImage(ImageIO.read(theFile), null);
					}
					
					@Override
					protected void succeeded(){
						// Task.succeeded runs on the FX application thread, so bound views are
						// updated there.
						imageProp.set(getValue());
					}
			    });
			    background.setPriority(Thread.MIN_PRIORITY);
			    background.setName("MediaFile.loadImage");
			    background.start();
			} 
		}
			
		// Once modifiedToday is true it is never reset.
		if(modifiedToday == false) {
			long timespan = System.currentTimeMillis() - theFile.lastModified();
			modifiedToday = timespan < DAY_IN_MILLISEC;
		}
	}
	
	public boolean wasModifiedToday(){
		return modifiedToday;
	}

	
	@Override
	public void delete() {
	}
	
	@Override
	public void close(){
		if(theImage != null && theImage.isBackgroundLoading()) theImage.cancel();
		descriptionProp.unbind();
		imageProp.unbind();
	}

	@Override
	public void save() {
		// Only the first save of an existing, non-empty file creates the blob: correspondence for
		// PDFs, an image otherwise. A read failure deletes that blob so a later save can retry,
		// and pending bytes are dropped either way.
		if(newBlob == null && theFile.exists() && theFile.length() > 0){ 
			if(isPdf) newBlob = theApt.getNewCorrespondence();
			else newBlob = theApt.getNewImage();
			try {
				newBlob.setBlob(getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				newBlob.delete();
				newBlob = null;
			} finally {
				data = null;
			}
		}
		if(newBlob != null) {
			if(getGroup() != null) newBlob.setGroup(getGroup());
			// Bytes given by setBlob after the blob exists are written on this later save.
			if(data != null) {
				newBlob.setBlob(data);
				data = null;
			}
			newBlob.setDescription(getDescription());
			newBlob.setExtension(extension);
			newBlob.save();
			isSaved = true;
		}
	}
	
	public boolean isSaved() {
		return isSaved;
	}
	
	@Override
	public void setBlob(byte[] bytes) {
		data = bytes;
	}

	@Override
	public BlobMetaInterface getBlobMeta() {
		if(newBlob == null) return null;
		return newBlob.getBlobMeta();
	}
	
	@Override
	public int compareTo(MediaFile other){
		// Orders by description, ignoring case, in descending order. Descriptions that differ only
		// in case compare as 0.
		return -1 * getDescription().compareToIgnoreCase(other.getDescription());
	}
}

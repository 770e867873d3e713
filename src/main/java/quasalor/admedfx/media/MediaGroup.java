/*
 * Holds a named, sorted list of media files from one folder. The list's root folder, folder-name
 * template and file mask are parsed from a path template. setMediaFolder replaces the whole list,
 * while addFile, updateFile and removeFile change single entries. List changes happen on the
 * JavaFX application thread or are deferred to it. The list is a synchronized wrapper, and
 * iteration over it holds its lock.
 */
package quasalor.admedfx.media;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.WatchKey;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import quasalor.admedfx.tables.Appointment;
import quasalor.javafx.DelayedFx;
import quasalor.util.MyFileFilter;

class MediaGroup implements Comparable<MediaGroup> {

	protected final String groupName;
	protected File rootFolder;
	protected String folderTemplate;
	protected String fileMask = DEFAULT_FILE_TYPES;

	protected ObservableList<MediaFile> mediaList;
	protected ObservableList<File> folderList;
	protected boolean autoFound = false;

	protected WatchKey folderWatch;

	private File mediaFolder;
	
	private static final String DEFAULT_FILE_TYPES = "*.(bmp|gif|j2k|jp2|jpeg|jpg|pbm|pcx|pdf|pgm|png|ppm|tif|tiff|wbmp)";

	public MediaGroup(String name) {
		this(name, null);
	}
	
	public MediaGroup(String name, String pathTemplate){
		groupName = name;
		mediaList = FXCollections.observableArrayList(); 
		mediaList = FXCollections.synchronizedObservableList(mediaList);
		
		if(pathTemplate != null){
			int fieldPos = pathTemplate.indexOf('[');
			int extPos = pathTemplate.lastIndexOf('/');
			String root = pathTemplate;
			if(fieldPos > 0) root = pathTemplate.substring(0, fieldPos);
			else if (extPos > 0) root = pathTemplate.substring(0, extPos);
			rootFolder = new File(root);
			
			if(fieldPos > 0 && extPos > 0) {
				if(extPos > fieldPos) folderTemplate = pathTemplate.substring(fieldPos, extPos);
				else folderTemplate = pathTemplate.substring(fieldPos);
			} else folderTemplate = null;
			if(extPos > fieldPos) {
				extPos++;
				if(extPos < pathTemplate.length())
					fileMask = pathTemplate.substring(extPos);
			}
		}
	}

	protected void setMediaFolder(File folder, Appointment apt) {
		mediaFolder = folder;
		// Old entries are closed first, which cancels pending loads and drops their bindings.
		synchronized(mediaList){ for(MediaFile mf: mediaList) mf.close(); }
		// The TreeSet sorts files descending by description. It also keeps only one of any files
		// whose descriptions differ only in case, such as scan.jpg and SCAN.pdf.
		Set<MediaFile> imageFiles = new TreeSet<>();
		FileFilter filter = new MyFileFilter(fileMask);
		File[] fileList = mediaFolder.listFiles(filter);
		// A folder that is missing or can't be listed gives a null listing, which leaves the list
		// empty.
		if(fileList != null && fileList.length > 0){
			for (File imageFile : fileList) {
				if (imageFile.isDirectory() == false){
					MediaFile mf = new MediaFile(groupName, imageFile, apt);
					imageFiles.add(mf);
				}
			}
		}
		if(Platform.isFxApplicationThread()) mediaList.setAll(imageFiles);
		else Platform.runLater(() -> mediaList.setAll(imageFiles));
	}
	
	protected File getMediaFolder(){
		return mediaFolder;
	}
	
	protected void addFileName(String fileName, Appointment apt) {
		addFile(new File(mediaFolder, fileName), apt);
	}

	protected void addFile(File file, Appointment apt) {
		FileFilter filter = new MyFileFilter(fileMask);  // Apply the file mask filter again
		// No duplicate check is made. Off the FX thread the add is deferred through DelayedFx.
		if ( filter.accept(file) && file.exists()) {
			MediaFile newMedia = new MediaFile(groupName, file, apt);
				if(Platform.isFxApplicationThread()) mediaList.add(newMedia);
				else DelayedFx.runLater(5000, ()-> mediaList.add(newMedia));
		}
	}
	
	protected void updateFile(String fileName){
		synchronized(mediaList){
			Iterator<MediaFile> it = mediaList.iterator();
			MediaFile changedMedia = null;
			while(it.hasNext()){
				changedMedia = it.next();
				// Compares against the description, which has no extension, and reloads every
				// matching entry.
				if(changedMedia.getDescription().equals(fileName)){
					changedMedia.loadImage();
				}
			}
		}
	}

	protected void removeFile(String fileName) {
		// The search holds the list lock on a daemon thread. succeeded runs on the FX thread and
		// removes only the first match.
		Thread updateGUI = new Thread(new Task<MediaFile>(){
			MediaFile found = null;
			@Override
			protected MediaFile call() throws Exception {
				synchronized(mediaList){
					Iterator<MediaFile> it = mediaList.iterator();
					while(it.hasNext()){
						MediaFile mf = it.next();
						if(mf.getDescription().equals(fileName)){
							found = mf;
							return found;
						}
					}
				}
				return null;
			}
			
			public void succeeded(){
				if(found != null) mediaList.remove(found);
			}
		});
		updateGUI.setDaemon(true);
		updateGUI.start();
	}

	@Override
	public String toString() {
		return groupName;
	}

	@Override
	public int compareTo(MediaGroup MG) {
		return groupName.compareTo(MG.toString());
	}
}

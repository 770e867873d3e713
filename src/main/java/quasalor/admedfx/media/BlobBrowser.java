/*
 * Shows the media files found in the source folders of an appointment's image categories as a
 * list, and imports the files the user checks. initialize builds one group for each category that
 * has a source folder, plus a Custom group and a Today group, wires the chooser, list cells and
 * drag-and-drop, and starts a daemon thread that turns file-system watch events into group
 * updates. setData stores the appointment and runs FoldersLoadTask off the FX thread to find each
 * group's folder. isDirty gathers the checked files into saveSet; save confirms them in a dialog
 * and hands them to SaveTask on its own thread, which reports each stored blob to the editor
 * listeners. Additions and removals in the listened groups are mirrored into Today, and doDispose
 * closes the watcher, which ends the watch thread.
 */
package quasalor.admedfx.media;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.ImageGroup;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;
import jfxtras.labs.scene.control.Magnifier;

@SuppressWarnings("PackageVisibleField")
public
class BlobBrowser extends NotifyingEditor<Appointment>
  {
//============================= Instance Fields ====================================

    @FXML Node rootNode;

    /**
     * Holds every group, including Custom and Today; selecting one runs choiceChanged, and
     * isDirty, switchData, doDispose and both background workers iterate these items as the full
     * group list.
     */
    @FXML ChoiceBox<MediaGroup>  groupChoice;
    /**
     * Shows the mediaList of the selected group; its cells come from ImageCellFactory and are
     * sized from this view's width.
     */
    @FXML ListView<MediaFile>  imageView;
    /**
     * Its selected state is bound to the Magnifier of every cell, so one toggle turns magnifying
     * on or off everywhere.
     */
    @FXML ToggleButton  magnifyBut;
    @FXML Button  openfile;

    /**
     * Passed to folder filters and new MediaFiles; doDispose nulls it, and FoldersLoadTask.failed
     * checks for that null to stay silent.
     */
    private Appointment  theApt;
    /**
     * customGrp takes files from a chosen folder or from drag-and-drop; todayGrp is filled only by
     * listContentsChange and gets no listener itself, so mirroring into it does not recurse.
     */
    private MediaGroup  customGrp, todayGrp;
    /**
     * Rebuilt by each isDirty call and read by save and SaveTask.
     */
    private Set<MediaFile>  saveSet;
    /**
     * Stays null if the service could not be created; every registration checks for null, and
     * doDispose closes it.
     */
    private WatchService  watcher;

//============================= Constructor Methods ====================================

    @FXML
    private void initialize()
      {
        // Stays disabled unless at least one category has a source folder, because all remaining
        // setup sits inside the size check below.
        rootNode.setDisable(true);

        // One listener instance is attached to every source group and to Custom, so all their
        // changes flow into Today.
        final ListChangeListener<MediaFile>  addRemoveListener= this::listContentsChange;

        // We still need an observable list for using with the ChoiceBox, so ...
          TreeSet<MediaGroup>  groupSources= new TreeSet<>(); // ... the VisionsMap List is copied into this TreeSet,
          // Categories without a source folder get no group at all.
          for (final ImageGroup group : VisionsMap.getImageGroups(false)) { // ... adding path & adding Listener for "Today"
            final String pathTemplate= group.getSourceFolder();
            if (pathTemplate != null && !pathTemplate.isEmpty()) {
              final MediaGroup  media= new MediaGroup(group.getName(), pathTemplate); // ... and TreeSet excludes duplicates
                media.mediaList.addListener(addRemoveListener);
              groupSources.add(media);
            }
          }

        // With no qualifying group, customGrp, todayGrp and watcher remain null and no listeners
        // or cell factory are set.
        if (groupSources.size() > 0) {

            customGrp= new MediaGroup(CUSTOM_GROUP); // ... need these for special handling
              customGrp.mediaList.addListener(addRemoveListener);

            // Add "Today" group for Images modified today
            todayGrp = new MediaGroup("Today");

          // Now attach services to the UI Nodes and their actions
          groupSources.add(customGrp); groupSources.add(todayGrp);
          // choiceChanged also handles selections made from code, by setData, handleOpenFolder and
          // dragOver.
          groupChoice.getSelectionModel().selectedItemProperty().addListener(this::choiceChanged);
          groupChoice.getItems().setAll(groupSources);

          openfile.setGraphic(IconManager.getIconFor(IconManager.IconType.FOLDER));
         magnifyBut.setGraphic(IconManager.getIconFor(IconManager.IconType.MAGNIFY));

          imageView.setPlaceholder(new Label("No Images in this Group"));
          // Cell width follows the list width, so images rescale when the view is resized.
          imageView.setCellFactory(new ImageCellFactory(imageView.widthProperty()));
          imageView.setOnDragDropped(this::dragDropped);
          imageView. setOnDragOver(this::dragOver);

          try {
              // If creation throws, watcher stays null, no watch thread starts, and folders load
              // without live updates; the view is still enabled.
              watcher= FileSystems.getDefault().newWatchService();
            new FolderWatcher().start(); // local inner-class of Thread - not Runnable
          }
        catch (IOException IO) { IO.printStackTrace(); }

          rootNode.setDisable(false); // got this far ? We must be ready now !
      }

    } // initialize()

//========================= Methods: general public ================================

  @Override
  public void setData(final Appointment apt)
    {
      theApt= apt;

      StatusBar.startProgress();
      StatusBar.setText("Finding folders and loading files:");

      // Today is selected first; it fills as the load task adds files to the other groups and the
      // listener copies today's files into it.
      groupChoice.getSelectionModel().select(todayGrp);
        // Daemon so it cannot keep the JVM running; its name carries the appointment's string
        // form.
        final Thread  loadImages= new Thread(new FoldersLoadTask(), "Browser.setData." + apt);
                      loadImages.setDaemon(true);
      loadImages.start();
    }

  @Override
  public void switchData(final Appointment apt)
    {
      // Today's entries are the same objects as in their source groups, so they are updated twice;
      // folders are not reloaded for the new appointment.
      groupChoice.getItems().stream().flatMap( grp -> grp.mediaList.stream()).forEach( mf -> mf.setAppointment(apt));
      theApt= apt;
    }

  @Override
  public boolean isDirty()
    {
      // A TreeSet, so files that compare as equal are collected once and the set keeps MediaFile
      // ordering.
      saveSet= new TreeSet<>(); // recreated at every call ...

      for (final MediaGroup group : groupChoice.getItems()) {
        // Every Today file is also present in its source group, so it would still be collected
        // there.
        if (group == todayGrp) continue; // don't save "today" group, ever ! It is auto generated/from OTHER files

        for (final MediaFile toSave : group.mediaList)
          if (toSave.selectedProp.get()) saveSet.add(toSave);            // ... and only add the ones needing saving
      }

      // Storing the result lets save skip a second scan when isDirty has already run.
      dirty= saveSet.size() > 0;

      return dirty;
    }

  @Override
  public EditorSaveResult save()
    {
      // A null dirty means isDirty never ran, so it is run now; otherwise the saveSet from the
      // last isDirty call is used as is.
      if (dirty == null && !isDirty()) return EditorSaveResult.NOT_SAVED;

      // A single file imports without confirmation; two or more are shown first in a horizontal
      // list.
      if (saveSet.size() > 1) {

        // The dialog list shows each file's category header, so the current header setting is kept
        // for restoring on cancel.
        final boolean  prevShow= showGroupName.get();
        final ListView<MediaFile>  saveList= new ListView<>();

        saveList.setOrientation(Orientation.HORIZONTAL);
        // A fixed width of 220 gives cells 220 - 37 = 183 wide and images 183 - 18 = 165 wide.
        saveList.setCellFactory(new ImageCellFactory(new SimpleDoubleProperty(220.0)));
        saveList.getStylesheets().add("/styles/no_list_highlights.css");
        saveList.getItems().addAll(saveSet);
             showGroupName.set(true);

        final BorderPane contentPane= new BorderPane();
                           contentPane.setCenter(saveList);
                           contentPane.setMaxHeight(330.0); contentPane.setMinWidth(450.0);
        final Action  response= DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
                                contentPane, "Import these " + saveSet.size() + " Files ?",
                                DialogType.NO_ICON, DialogWrapper.OK_CANCEL);

        // Returns without restoring showGroupName, unlike the cancel branch below.
        if (response == DialogAction.NO) {
          return EditorSaveResult.NOT_SAVED;
        }
      else if (response == DialogAction.CLOSED || response == DialogAction.CANCEL) {
          showGroupName.set(prevShow);
          return EditorSaveResult.ERROR;
        }

        // Dialog checkboxes are bound both ways to each file's selectedProp, so the user may have
        // unchecked files; saveSet is rebuilt, and if nothing remains, nothing is imported.
        if (!isDirty()) return EditorSaveResult.NOT_SAVED;
      }

      final Task<Void> saveTask= new SaveTask();
                     // Bound before the thread starts so no progress update is lost;
                     // succeedOrFailed unbinds it.
                     StatusBar.getProgressBar().progressProperty().bind(saveTask.progressProperty());

      new Thread(saveTask, "Browser.save.task").start();

      // The status text reads saveSet's size when this runnable runs on the FX thread.
      Platform.runLater( () -> { StatusBar.startProgress();
                                 StatusBar.setText("Importing "+saveSet.size()
                                                      +" Files:"); });
      // Called on the FX thread, this returns SAVING_ON_THREAD from the SaveTask constructor,
      // because the task's succeeded/failed callbacks can only run later on that thread and set
      // the final status.
      return saveStatus.get();
    }

    @Override
    public String getTitle() { return "Blob Browser"; }

    @Override
    public Node getView() { return rootNode; }

    @Override
  protected void doDispose()
    {
      super.doDispose();

      if (watcher != null) {
        // Closing makes the pending take() in FolderWatcher throw ClosedWatchServiceException,
        // which ends that thread.
        try { watcher.close(); } catch (Exception ignored) { }
              watcher= null; }

      for (final MediaGroup group : groupChoice.getItems()) {
         for (final MediaFile mf : group.mediaList) {
           if (!mf.selectedProp.get()) mf.close(); // being imported will be closed after import
         }
                                  }
      // A load task still running will now report nothing if it fails.
      theApt= null;
    }

//=================================== general private ==================================

    private void choiceChanged(final ObservableValue<? extends MediaGroup> observable,
                               final MediaGroup oldGrp, final MediaGroup newGrp)
      {
        if (newGrp == null) imageView.setItems(null);
        else {

          imageView.setItems(newGrp.mediaList);
            final File  mediaFolder= newGrp.getMediaFolder();
            // Custom and Today mix files from several categories, so each cell shows its category
            // header only for those two groups.
            showGroupName.set(newGrp == customGrp || newGrp == todayGrp);

          // This feedback is needed for auto found folders
          if (mediaFolder != null) StatusBar.setText(" Displaying " +newGrp.mediaList.size()
                                  +" files in "+mediaFolder.getAbsolutePath());

            // Now configure the special groups
          if (newGrp.folderList != null) {
            // folderList is set only when FoldersLoadTask found several folders matching the
            // template; the popup lists them and a click picks one through folderSelection, and it
            // reopens each time the group is selected.
            if (mediaFolder == null)
              StatusBar.setText("Select a folder.");

            final ListView<File>  folderView= new ListView();
                        folderView.setOnMouseClicked(this::folderSelection);
                        folderView.setItems(newGrp.folderList);
                        folderView.setPrefSize(400.0, 100.0);

                        final DragableTitledPanePopup  popup= new DragableTitledPanePopup
                                                             ("Select folder for " + newGrp.groupName,
                                                              folderView);
                                                       popup.show(getView().getScene().getWindow());
          }
        else if (newGrp == customGrp) {
            // Custom prompts only while it has no folder. Other groups whose folder was not auto
            // found prompt every time they are selected, since openFolderPrompt never sets
            // autoFound; Today never prompts.
            if (mediaFolder == null) openFolderPrompt(customGrp);
          }
        else if (newGrp != todayGrp && !newGrp.autoFound)
      openFolderPrompt(newGrp);
        }
      }

    /**
     * Also compared with each file's groupProp in the cells, where it marks files without a
     * category.
     */
    private final String CUSTOM_GROUP= "Custom";

    /** Button Action only */
    @FXML private void handleOpenFolder()
      {
        // With a folder already set, selecting Custom causes no prompt, so one is opened here; if
        // Custom is already selected, selecting it again fires no change, so that case prompts
        // directly as well.
        if (customGrp.getMediaFolder() != null) {
          groupChoice.getSelectionModel().select(customGrp);
          openFolderPrompt(customGrp);
        }
        else if (groupChoice.getValue() == customGrp) openFolderPrompt(customGrp);
        else groupChoice.getSelectionModel().select(customGrp); // selecting prompts for the missing folder
      }

    /** Lets the user pick the media folder of a Group; the custom Group also keeps the parent as its root folder. */
    private void openFolderPrompt(final MediaGroup group)
      {
        // Starts in the group's root folder when it exists; otherwise the user is warned and the
        // chooser opens at its default location.
        DirectoryChooser dc= new DirectoryChooser();
        if (group.rootFolder != null) {
          if (group.rootFolder.exists()) dc.setInitialDirectory(group.rootFolder);
        else {
           String  path= group.rootFolder.getAbsolutePath();
          StatusBar.setText("Folder not found " +path);
          Notifier.INSTANCE.notifyWarning("Folder not found for "+group.groupName,
                                                  path);
        }
      }

      // Blocks until the chooser closes; returns null on cancel, leaving the group unchanged.
      File folder= dc.showDialog(getView().getScene().getWindow());

      if (folder != null) {

        // The wait cursor is reset in both succeeded and failed.
        getView().getParent().setCursor(javafx.scene.Cursor.WAIT);
        new Thread(new Task<Void>() {
                                @Override
                                protected Void call() throws Exception {

                                  Thread.yield(); // slight delay to updating UI with the Wait animation

                                  // For Custom, the parent becomes the next starting point:
                                  // choosing /a/b sets rootFolder to /a.
                                  if (group == customGrp) group.rootFolder= folder.getParentFile();

                                  group.setMediaFolder(folder, theApt);

                                  // only one watched folder per group: drop the previous one
                                  if (watcher != null) {
                                    // A cancelled key no longer matches the group in
                                    // FolderWatcher, so events from the old folder are ignored.
                                    if (group.folderWatch != null) group.folderWatch.cancel();

                                    // An IOException thrown here ends the task in failed, which
                                    // shows its message.
                                    group.folderWatch= folder.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                                                                                         StandardWatchEventKinds.ENTRY_DELETE,
                                                                                         StandardWatchEventKinds.ENTRY_MODIFY);
                                  }
                                  return null;
                                }

          @Override protected void succeeded()
            {
              // Shows this group's list even if another group was selected while the task ran.
              imageView.setItems(group.mediaList);

              StatusBar.setText(" Displaying " +group.mediaList.size()
                                +" files in "+ folder.getAbsolutePath());

              getView().getParent().setCursor(javafx.scene.Cursor.DEFAULT);
            }

          @Override protected void failed()
            {
              StatusBar.setText("Open Folder Error: "+getException().getMessage());
              getView().getParent().setCursor(javafx.scene.Cursor.DEFAULT);
            }

                  },"Browser.openFolderPrompt") .start();
      }
    }

    private void folderSelection(final MouseEvent ME)
      {
        // The source is the popup's folder list; the selection is null when the click hits no row.
        File selectedFolder= ((ListView<File>) ME.getSource()).getSelectionModel().getSelectedItem();
        if (selectedFolder != null) {

          // Applies to whichever group is chosen at click time.
          final MediaGroup group= groupChoice.getValue();
          group.setMediaFolder(selectedFolder, theApt);

          StatusBar.setText("Displaying " +group.mediaList.size()
                   +" files in "+ selectedFolder.getAbsolutePath());
        }
      }

    private void listContentsChange(final ListChangeListener.Change<? extends MediaFile>  chg)
      {
        // A change can hold several segments, so each is processed in turn.
        while(chg.next()) {
          // ONLY used by "today" group, w/o needing any testing !
          if (chg.wasRemoved()) todayGrp.mediaList.removeAll( chg.getRemoved());

          // Only added files modified today are copied into Today.
          if (chg.wasAdded())
            for (final MediaFile addFile : chg.getAddedSubList())
              if (addFile.wasModifiedToday())
                todayGrp.mediaList.add(addFile);
        }
      }

    /** Inspect the given Path and Parent/Appointment as needed, automatically load the files and latest folder ! */
    private class FoldersLoadTask extends Task<Void>
      {
        @Override
        protected Void call() throws Exception
          {
           // Runs on its own thread and visits every group, including Custom and Today.
           for (final MediaGroup group : groupChoice.getItems()) {
             File  rootFolder= group.rootFolder;
            // Clears any multiple-match list left from an earlier call.
            group.folderList = null; // ensure that any previously generated list is deleted !
            if (rootFolder == null || !rootFolder.exists()) continue;

            if (group.folderTemplate != null) {
              // Needs theApt to be set; a null appointment throws here and ends the task in
              // failed.
              final FileFilter folderFilter= new FolderFilter(group.folderTemplate, theApt.getPatientInfo());
              final File[]  foldersFound= rootFolder.listFiles(folderFilter);

              // Only a single match is taken: one folder becomes the media folder; two or more go
              // to folderList for choiceChanged's popup; none leaves the group unloaded.
              rootFolder= null;
              if (foldersFound != null) {
                if (foldersFound.length == 1) rootFolder= foldersFound[0];
              else if (foldersFound.length  > 1) group.folderList= FXCollections.observableArrayList(foldersFound);
              } }

            // Without a template, the root folder itself is loaded.
            if (rootFolder != null) {

              // Marking it stops choiceChanged from prompting for this group's folder.
              group.autoFound= true; // auto folder path via template works !

              group.setMediaFolder(rootFolder, theApt);

              if (watcher != null) {
              if (group.folderWatch != null) group.folderWatch.cancel();
              try { group.folderWatch= rootFolder.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                                                                             StandardWatchEventKinds.ENTRY_DELETE,
                                                                             StandardWatchEventKinds.ENTRY_MODIFY);
                }
              catch (IOException IO) { IO.printStackTrace(); }

            }}}

             return null;
          }

        /**
         * Runs on the FX thread after call returns normally.
         */
        @Override protected void succeeded()
          {
            groupChoice.requestFocus();
            StatusBar.setText("Files and Folders loaded.");
            StatusBar.stopProgress();
          }

        @Override protected void failed()
          {
            if (theApt != null) { // not nice to report when the app goes away !
              Throwable EX= getException();
              StatusBar.setText("Error: "+EX.getMessage());
              StatusBar.stopProgress();
              EX.printStackTrace();
            }
          }
      }

    private class FolderWatcher extends Thread
      {
        private MediaGroup  group= null; // a private handle reused and checked for null
            /**
             * Daemon, so a watcher still blocked in take() cannot keep the JVM alive.
             */
            public FolderWatcher() { setName( getClass().getSimpleName()); setDaemon(true); }

        @Override
        public void run()
          {
                try {
                    while (true) {

                      // Blocks until a watched folder reports events.
                      final WatchKey  key= watcher.take();
                                group= null;

                      // Keys are matched by identity; a key cancelled when its group's folder
                      // changed matches no group, and its events are skipped.
                      for (final MediaGroup item : groupChoice.getItems())
                        if (key == item.folderWatch)  { group= item; break; }

                      if (group != null)
                        for (final WatchEvent<?>  WE : key.pollEvents()) {
                          // An OVERFLOW event means events were lost and carries no file path.
                          if (WE.kind() == StandardWatchEventKinds.OVERFLOW) continue;

                          // The context is a path relative to the watched folder, so only the file
                          // name is passed on.
                          final String  fileName= ((Path) WE.context()).getFileName().toString();

                          if      (WE.kind() == StandardWatchEventKinds.ENTRY_CREATE) group.addFileName(fileName, theApt);
                          else if (WE.kind() == StandardWatchEventKinds.ENTRY_DELETE) group.removeFile(fileName);
                          else if (WE.kind() == StandardWatchEventKinds.ENTRY_MODIFY) group.updateFile(fileName);

                        }
                      // Without a reset the key would deliver no further events for its folder.
                      key.reset();
                    }
      }             catch (ClosedWatchServiceException ignored) {}
              catch (InterruptedException EX) { EX.printStackTrace(); } }
      }

    private void dragOver(final DragEvent DE)
      {
        final Dragboard  db= DE.getDragboard();

        if (db.hasFiles()) {
          // Hovering with files switches to Custom, where dropped files land; selecting it again
          // while already selected fires no change.
          groupChoice.getSelectionModel().select(customGrp);
          DE.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
      }

    private void dragDropped(final DragEvent DE)
      {
        final Dragboard  board= DE.getDragboard();
        // Every dropped file goes into Custom, whatever group was chosen before.
        for (final File droppedFile : board.getFiles())
          customGrp.addFile(droppedFile, theApt);

        DE.setDropCompleted(true);
      }

    /// Import Support
    ///
    private class SaveTask extends Task<Void>
      {
        /**
         * Collects only files that stored successfully with a BlobMeta; succeedOrFailed announces
         * these.
         */
        private final Set<MediaFile>  savedMediaSet= new HashSet<>();

        /**
         * Runs on the calling thread before the task starts, so save can return this status at
         * once.
         */
        public SaveTask() { saveStatus.set(EditorSaveResult.SAVING_ON_THREAD); }

      @Override
      protected Void call() throws Exception
        {
          // Progress counts every file in saveSet: for 3 files it goes 0/3, 1/3, 2/3, 3/3.
          long  count= 0L, total= saveSet.size();

          updateProgress(count, total);

           for (final MediaFile toSave : saveSet) {
            count++;
            // Unchecked or already saved files are skipped but still counted and closed.
            if (toSave.selectedProp.get() && !toSave.isSaved()) {

            // Runs on the task thread; any exception from save ends the whole task in failed.
            toSave.save();

             // very generic condition checking, insufficient for more .. specific types of BlobMeta
            if (toSave.isSaved() && toSave.getBlobMeta() != null) savedMediaSet.add(toSave);
            else Platform.runLater( () -> Notifier.INSTANCE.notifyError("Image / PDF Save Error !",
                                                                                                      toSave.getDescription()));
            }
              updateProgress(count, total);

            // Every file in saveSet is closed here, whether it was saved or not.
            toSave.close(); // import completed, release system resources
          }
            Thread.sleep(500L); // a small delay here is a better feedback
          return null;
        }

      /**
       * Runs on the FX thread once call returns.
       */
      protected void succeeded()
        {
          StatusBar.setText("Imported "+savedMediaSet.size()+" Files Successfully.");
          succeedOrFailed();

          saveStatus.set(EditorSaveResult.SAVED);
        }

      protected void failed()
        {
          StatusBar.setText("Save Failed: "+getException().getMessage());
          succeedOrFailed();

          saveStatus.set(EditorSaveResult.ERROR);
        }

      /**
       * Shared by both outcomes, so after a failure the files stored before the error are still
       * announced.
       */
      private void succeedOrFailed()
        {
          for (final MediaFile savedMedia : savedMediaSet) {
            notifyEditorUpdateListener(savedMedia.getBlobMeta(), NotifyType.ADD);
            // Unchecking keeps a stored file out of the next isDirty result.
            savedMedia.selectedProp.set(false);
          }
          StatusBar.getProgressBar().progressProperty().unbind();
          StatusBar.stopProgress();
        }
      }

    /// The object restyles and controls a standard list cell, for displaying and editing media files
    private class ImageCellFactory implements Callback<ListView<MediaFile>, ListCell<MediaFile>>
      {
        /**
         * List width minus 37; every cell width and image width derives from it.
         */
        private final DoubleBinding  listWidth;

        public ImageCellFactory(final ReadOnlyDoubleProperty widthProp) { super();
             // A list 400 wide gives cells 363 wide and images 345 wide.
             listWidth= widthProp.subtract(37);
          }

        @Override
        public ListCell<MediaFile> call(final ListView<MediaFile> listView)
        {
          return new ListCell<>() {

            private MediaFile  prevMF;
            private final Label  grpName= new Label();
            private final StackPane  stack= new StackPane();
            private final ImageView  imgView= new ImageView();
            private final CheckBox  check= new CheckBox();

            { // header role done for group name, needed only for selected images in SaveSet
              // Used both as bottom and left padding and to narrow the image inside the cell.
              final int margin= 18;
              final BorderPane pane= new BorderPane();
              pane.setPadding(new Insets(12.0, 0.0, margin, margin));

              grpName.setAlignment(Pos.CENTER);
              grpName.setMaxWidth(Double.MAX_VALUE);
              // All cells, in the main list and in the save dialog, share one header-visibility
              // switch.
              grpName.visibleProperty().bind(showGroupName);
              grpName.getStyleClass().add("label-plain");
              grpName.setMnemonicParsing(false);
              pane.setTop(grpName);

              imgView.setCache(true);
              imgView.setPreserveRatio(true);
              imgView.fitWidthProperty().bind(listWidth.subtract(margin));

              final Magnifier  magView= new Magnifier(imgView);
                             magView.activeProperty().bind(magnifyBut.selectedProperty());
                             magView.setScalableOnScroll(true);
              pane.setCenter(magView);

              check.maxWidthProperty().bind(listWidth);
              BorderPane.setAlignment(check, Pos.TOP_CENTER);
              check.setMnemonicParsing(false);
              check.setWrapText(true);
              pane.setBottom(check);

              // The edit icon sits over the top-left corner of the pane.
              stack.getChildren().addAll(pane, getEditIcon());

              stack.prefWidthProperty().bind(listWidth);
              stack.maxWidthProperty().bind(listWidth); // stops horizontal scroll
              // Pinning min, pref and max to the same width keeps every cell exactly as wide as
              // the list allows.
              stack.minWidthProperty().bind(listWidth);
              stack. setAlignment(Pos.TOP_LEFT);
              // Only the stack is shown; the cell's own text stays empty.
              setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            private Node getEditIcon()
            {
              final ImageView  editIcon= IconManager.getIconFor(IconManager.IconType.RENAME);
                                                                  editIcon.addEventHandler( MouseEvent.ANY, new GlowHandler());
                                                                  editIcon.setVisible(false); // <- ie. is hidden
              // The handler sits on the whole cell, so the icon appears while the pointer is
              // anywhere over the cell.
              addEventHandler( MouseEvent.ANY, event -> showEditIconOnHover(editIcon, event));
              editIcon.setOnMouseClicked( event -> editAction(event));

              return editIcon;
            }

            private void editAction(final MouseEvent ME)
            {
              final GridPane  grid= new GridPane();
              grid.getStylesheets().add("/styles/base.css");

              final ComboBox<ImageGroup>  groupCombo= new ComboBox<>();
                 groupCombo.setItems(FXCollections.observableList(VisionsMap.getImageGroups(false)));
                 groupCombo.setMaxWidth(Double.MAX_VALUE);

                 // Preselects the first category whose name starts with the file's current group.
                 final String  currentGrp= prevMF.getGroup();
                 foreach_groups: for (final ImageGroup imgGrp : groupCombo.getItems())
                   if (imgGrp.getName().startsWith( currentGrp))
                     { groupCombo.setValue(imgGrp); break foreach_groups; }

              final TextField  nameField= new SafeTextField(prevMF.getDescription());

              grid.add(new Label("Category:"), 0, 0);
              grid.add(groupCombo, 0, 1);
              grid.add(new Label("Description:"), 1, 0);
              grid.add(nameField, 1, 1);
              grid.setHgap(18.0);
              grid.setVgap(2.0);

              final Action  response= DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
                                             grid, "Edit Category and/or Description", "Edit File Information",
                                            DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL);
              if (response == DialogAction.OK) {
                // Choosing a category also checks the file, so the edit is picked up by the next
                // import.
                if (groupCombo.getValue() != null) { prevMF.setGroup(groupCombo.getValue().toString());
                                                              prevMF.selectedProp.set(true); } // for Import !
                // Trailing whitespace is removed from the description; leading whitespace is kept.
                prevMF.setDescription(nameField.getText().stripTrailing());
              }
            }

            @Override
            public void updateItem(final MediaFile item, final boolean empty)
            {
              // release the bindings of the previous item first
              grpName.textProperty().unbind();
              // Bindings are released before super.updateItem because cells are reused; otherwise
              // a cell would keep showing or changing the previous file.
              imgView.imageProperty().unbind();
              check.disableProperty().unbind();
              check.textProperty().unbind();
              // Bidirectional bindings must be released with the exact property, so the previous
              // file is remembered in prevMF; without this, a click would check the old file too.
              if (prevMF != null) check.selectedProperty().unbindBidirectional(prevMF.selectedProp);

              super.updateItem(item, empty);

              // Empty cells show nothing and drop their reference, so the next updateItem unbinds
              // nothing stale.
              if (empty){ setGraphic(null); prevMF= null; }
            else { prevMF= item;
              // Files in Custom show "Unknown Category"; all others show their group name, updated
              // live.
              grpName.textProperty().bind(new When(item.groupProp.isEqualTo(CUSTOM_GROUP)).then("Unknown Category")
                                                                                          .otherwise(item.groupProp));
              check.disableProperty().bind(item.groupProp.isEqualTo(CUSTOM_GROUP)); // don't import from "Custom"
              check.selectedProperty().bindBidirectional(item.selectedProp);
              // Rebuilt only when descriptionProp changes, e.g. description "Scan" with extension
              // "pdf" shows "Scan (pdf)".
              check.textProperty().bind(Bindings.createStringBinding(() ->
                                                                                 item.getDescription()
                                                                     +" ("+ item.getExtension()+")", item.descriptionProp));

              imgView.imageProperty().bind(item.imageProp);

              setGraphic(stack); }
            }

            private void showEditIconOnHover(final ImageView view, final MouseEvent ME)
            {
              // Other mouse events leave the icon's visibility as it is.
              if (ME.getEventType() == MouseEvent.MOUSE_ENTERED) view.setVisible(true);
              else
              if (ME.getEventType() == MouseEvent.MOUSE_EXITED) view.setVisible(false);
            } };
          }
        }


      /**
       * Set by choiceChanged for Custom and Today and by save for its dialog; bound to every
       * cell's header label.
       */
      private final BooleanProperty  showGroupName= new SimpleBooleanProperty();
  } // class BlobBrowser

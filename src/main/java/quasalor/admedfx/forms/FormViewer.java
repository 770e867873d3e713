/*
 * A JavaFX tool that lists activity forms and letter templates from the database in two tabs and
 * opens a double-clicked entry in an editor shown in the centre pane. Opening runs on a background
 * Task, where a one-permit semaphore keeps editor loading to one item at a time, and the view is
 * placed on the FX thread. Import copies the chosen files into a temp folder, sets the importing
 * flag and passes into create. Create sorts a new item into its list and opens it, with no
 * translation from the database when importing. Editors report changes through updated(), which
 * reloads the affected list.
 */
package quasalor.admedfx.forms;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import quasalor.admedfx.settings.procedures.ActivityTypeEditor;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.ProcedureInterface;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;

/**
 * Form Viewer is a tool to view and edit Activity Forms that are stored in the database.
 * It can also create or view Letter Templates.
 *
 */
public class FormViewer extends Application
{
	// The standard layout of this screen components
	private final BorderPane bp = new BorderPane();
	// Tabs with the two lists
	private Tab formTab;
	private Tab letterTab;
	private TabPane tabs;
	// The two lists of existing elements
	private final ListView<ReportTemplate> letterList = new ListView<>();
	/**
	 * The binary searches in handleCreateAction assume that both lists' items are sorted
	 * case-insensitively.
	 */
	private final ListView<ActivityType> formList = new ListView<>();
	// Only allow one form/letter/template to be edited at a time
	private final Semaphore running = new Semaphore(1);
	/**
	 * Set by handleImportAction, then read and cleared by handleFormSelection so that only the
	 * next form opened skips database translation.
	 */
	private boolean importing = false;

	/**
	 * Application entry point: make sure to close the DataBase at the end
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Application.launch blocks until the window closes, so System.exit runs afterwards. It
		// also runs at once if the user lookup returns null, and then no window opens.
		System.setProperty("hsqldb.reconfig_logging", "false");
		System.setProperty("javafx.userAgentStylesheetUrl", "CASPIAN");
		if (VisionsMap.getUser("demo.user") != null)
			Application.launch(args);
		System.exit(0);	// Force close database
	}

	@Override
	public void start(Stage primaryStage)
	{
		formList.setItems(FXCollections.observableList(VisionsMap.getActivityTypes(true)));
		formList.setOnMouseClicked(event -> handleFormSelection(event));
		formTab = new Tab("Forms", formList);
		formTab.setClosable(false);

		letterList.setItems(FXCollections.observableList(VisionsMap.getLetterList(true)));
		letterList.setOnMouseClicked(event -> handleLetterSelection(event));
		letterTab = new Tab("Letters", letterList);
		letterTab.setClosable(false);

		// The letter tab comes first, so it is the one selected at startup.
		tabs = new TabPane(letterTab, formTab);
		VBox.setVgrow(tabs, Priority.ALWAYS);

		Button importBut = new Button("Import");
		importBut.setOnAction(event -> handleImportAction(event));

		Button createNew = new Button("New");
		createNew.setOnAction(event -> handleCreateAction(event));

		Button editBut = new Button("Rename");
		editBut.setOnAction(event -> handleEditAction(event));

		HBox buttonBox = new HBox(18, importBut, createNew, editBut);
		buttonBox.setPadding(new Insets(6));
		buttonBox.setAlignment(Pos.CENTER);

		bp.setLeft(new VBox(tabs, buttonBox));
		bp.setBottom(StatusBar.getStatusBar());
		bp.getStyleClass().add("greyfill");
		Scene mainScene = new Scene(bp, 1366, 670);
		mainScene.getStylesheets().add("/styles/base.css");
		primaryStage.setScene(mainScene);
		primaryStage.setTitle("Form Viewer");
		primaryStage.show();
		// Notifications appear at the bottom-left of this stage, offset 10 from its edge.
		Notifier.setLocation(primaryStage, Pos.BOTTOM_LEFT);
		Notifier.setOffset_X(10.0);
	}

	/**
	 * Opens the double-clicked form in the form editor.
	 * @param ME
	 */
	private void handleFormSelection(MouseEvent ME)
	{
		// A single click only selects; a double click opens the selected form, and an empty
		// selection gives null, which the task ignores.
		if (ME.getClickCount() > 1)
		{
			handleFormSelection(formList.getSelectionModel().getSelectedItem());
		}
	}

	private void handleFormSelection(ActivityType selectedForm)
	{
		// Taken here on the FX thread and cleared, so the next selection translates from the
		// database again.
		final boolean wasImporting = importing;
		importing = false;
		// Progress is stopped again in succeeded() or failed().
		StatusBar.startProgress();
		new Thread(new Task<IEditor<ActivityType>>()
		{
			@Override
			protected IEditor<ActivityType> call() throws Exception
			{
				if (selectedForm != null)
				{
					Thread.yield();
					// Blocks this worker until no other form or letter editor is being loaded.
					running.acquireUninterruptibly();
					// Imported forms already have their files in the temp folder, so translation
					// is skipped and the quick values start as an empty list.
					if (!wasImporting)
						new DB_FORM2FXML(selectedForm);	// This way the form gets translated
					else	// Initialize quick values as empty
						selectedForm.setFormFlatList(new ArrayList<>());
					FormEditor editor = FxmlBase.loadController(FormEditor.class);
					editor.setEditorUpdateListener((data, type) -> { updated(data, type); });
					editor.setImporting(wasImporting);
					editor.setData(selectedForm);
					running.release();
					return editor;
				}
				return null;
			}

			@Override protected void succeeded()
			{
				// The value is null when no form was selected, and then the centre pane is left
				// unchanged.
				if (getValue() != null)
					bp.setCenter(getValue().getView());
				StatusBar.stopProgress();
			}

			@Override protected void failed()
			{
				StatusBar.setText(getException().getMessage());
				StatusBar.stopProgress();
				// Failure can happen while the permit is held, so it is handed back here to keep
				// later selections from blocking forever.
				running.release();
			}
		}).start();
	}

	private void handleLetterSelection(MouseEvent ME)
	{
		if (ME.getClickCount() > 1)
		{
			handleLetterSelection(letterList.getSelectionModel().getSelectedItem());
		}
	}

	private void handleLetterSelection(ReportTemplate template)
	{
		StatusBar.startProgress();
		new Thread(new Task<IEditor<ReportTemplate>>()
		{
			@Override
			protected IEditor<ReportTemplate> call() throws Exception
			{
				if (template != null)
				{
					Thread.yield();
					running.acquireUninterruptibly();
					HtmlEditor editor = FxmlBase.loadController(HtmlEditor.class);
					// Closing the letter editor clears the centre pane only when it has no unsaved
					// changes.
					editor.setCloseListener(v -> { if (!editor.isDirty()) bp.setCenter(null); });
					editor.setEditorUpdateListener((data, type) -> { updated(data, type); });
					running.release();
					return editor;
				}
				return null;
			}

			@Override protected void succeeded()
			{
				if (getValue() != null)
				{
					bp.setCenter(getValue().getView());
					// Unlike forms, letter data is set here on the FX thread, after the view is in
					// the scene.
					getValue().setData(template);
				}
				StatusBar.stopProgress();
			}

			@Override protected void failed()
			{
				StatusBar.setText(getException().getMessage());
				getException().printStackTrace();
				StatusBar.stopProgress();
				running.release();
			}
		}).start();
	}

	/**
	 * Import the Form or Letter files chosen by the user.
	 * @param AE
	 */
	private void handleImportAction(ActionEvent AE)
	{
		Tab selected = tabs.getSelectionModel().getSelectedItem();
		// Any tab other than the form tab counts as letters.
		String itemType = (selected == formTab) ? "Activity Form" : "Letter Template";
		// Extensions filter, to reduce risk of error.
		FileChooser.ExtensionFilter formExt = new FileChooser.ExtensionFilter("Form Files",
				new String[] { "*.fxml", "*.jpg", "*.png", "*.bmp", "*QuickValues.txt" });
		FileChooser.ExtensionFilter letterExt = new FileChooser.ExtensionFilter("Letter Files",
				new String[] { "*.html" });
		FileChooser fc = new FileChooser();
		fc.setTitle("Select " + itemType + " file to import");
		fc.getExtensionFilters().addAll(formExt, letterExt);
		// The filter matching the active tab is preselected, but the user may switch to the other
		// one.
		fc.setSelectedExtensionFilter((selected == formTab) ? formExt : letterExt);
		List<File> formItems = fc.showOpenMultipleDialog(bp.getScene().getWindow());
		// Copy the files to a temporary location to be read by the UI translator
		if (formItems != null)
			try
			{
				importing = true;
				// The folder is user.dir/temp, created on first use.
				Path folder = Paths.get(System.getProperty("user.dir"), "temp");
				if (Files.exists(folder) == false)
					Files.createDirectory(folder);
				String importName = null;
				for (File item : formItems)
				{
					Path copy;
					if (item.getName().endsWith(".fxml"))
					{
						// The FXML is stored under a fixed name. A second FXML throws before it is
						// copied, and the catch below reports the error.
						copy = folder.resolve((selected == formTab) ? "DbForm.fxml" : "DbReport.fxml");
						if (importName != null)
							throw new RuntimeException("Only one FXML file may be selected !");
						importName = item.getName();
					}
					else if (item.getName().endsWith("QuickValues.txt"))
						copy = folder.resolve("QuickValues.txt");
					else
						copy = folder.resolve(item.getName());
					Files.copy(item.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
					// The copies are deleted when the JVM exits.
					copy.toFile().deleteOnExit();
				}
				if (importName != null)
				{
					// The flag is still set here, so handleFormSelection captures it
					// synchronously. Clearing it afterwards also covers a cancelled name dialog.
					handleCreateAction(importName);
					importing = false;
					return;
				}
				else
					throw new RuntimeException("No FXML file has been selected !");
			}
			catch (Exception EX)
			{
				// Any error clears the flag, so the next selection translates from the database.
				importing = false;
				StatusBar.setText("Import file error: " + EX.getMessage());
				EX.printStackTrace();
			}
	}

	private void handleCreateAction(ActionEvent AE)
	{
		handleCreateAction("");
	}

	/**
	 * Called with an empty name for New, with an FXML file name from import, or with a duplicate
	 * description on retry.
	 */
	private void handleCreateAction(String name)
	{
		Tab selected = tabs.getSelectionModel().getSelectedItem();
		String itemType = (selected == formTab) ? "Activity Form" : "Letter Template";
		// Verify name does not exist
		if (name != null && !name.isEmpty())
			if (name.endsWith(".fxml"))
				name = name.substring(0, name.length() - 5);
			else
				DialogWrapper.showWarningDialog(bp.getScene().getWindow(), null,
						name + " already exists !", "Duplicate " + itemType + " ?!");
		Optional<String> description = DialogWrapper.showInputDialog(bp.getScene().getWindow(), null, null,
		    "Enter a descriptive name for the new " + itemType, name, 40);
		// Cancel or a blank entry creates nothing.
		if (description.isPresent() && !description.get().isBlank())
		{
			if (selected == formTab)
			{
				ActivityType newForm = CayenneUtils.newObject(ActivityType.class);
				newForm.setName(description.get());
				// Make sure the description is not a duplicate
				int index = Collections.binarySearch(formList.getItems(), newForm, (a, b) -> { return a.getName().compareToIgnoreCase(b.getName()); });
				if (index > -1)
					handleCreateAction(description.get());
				else
				{
					// Inserting at the insertion point keeps the list sorted for the next search.
					formList.getItems().add(-(index + 1), newForm);
					formList.getSelectionModel().select(newForm);
					handleFormSelection(newForm);
				}
			}
			else	// Find the language
			{
				// English is preselected among the languages VisionsMap returns; cancelling the
				// choice creates no letter.
				Optional<Language> language = DialogWrapper.showChoiceDialog(bp.getScene().getWindow(), null, null,
						"Letter Language", new Language("English"), VisionsMap.getLanguages());
				if (language.isPresent())
				{
					ReportTemplate newLetter = CayenneUtils.newObject(ReportTemplate.class);
					newLetter.setLanguage(language.get().getName());
					newLetter.setName(description.get());
					// Make sure the description is not a duplicate
					int index = Collections.binarySearch(letterList.getItems(), newLetter, (a, b) -> { return a.toString().compareToIgnoreCase(b.toString()); });
					if (index > -1)
						handleCreateAction(description.get());
					else
					{
						letterList.getItems().add(-(index + 1), newLetter);
						letterList.getSelectionModel().select(newLetter);
						handleLetterSelection(newLetter);
					}
				}
			}
		}
	}

	/**
	 * Rename opens the metadata dialog for the selected item of the active tab. With nothing
	 * selected it does nothing.
	 */
	private void handleEditAction(ActionEvent AE)
	{
		Tab activeTab = tabs.getSelectionModel().getSelectedItem();
		if (activeTab == formTab)
		{
			ActivityType selected = formList.getSelectionModel().getSelectedItem();
			if (selected != null)
				edit(ActivityTypeEditor.class, selected);
		}
		else
		{
			ReportTemplate template = letterList.getSelectionModel().getSelectedItem();
			if (template != null)
				edit(ReportMetaEditor.class, template);
		}
	}

	private void edit(Class<? extends IEditor<? extends ProcedureInterface>> clazz, ProcedureInterface item)
	{
		// The raw cast lets one method edit both item types through the shared ProcedureInterface.
		// A null controller means no dialog opens.
		IEditor<ProcedureInterface> dialogEditor = (IEditor) FxmlBase.loadController(clazz);
		if (dialogEditor != null)
		{
			dialogEditor.setData(item);
			Action response = DialogWrapper.showCustomDialog(bp.getScene().getWindow(), dialogEditor.getView(), dialogEditor.getTitle(),
					DialogType.INPUT, DialogWrapper.OK_CANCEL);
			// Saving happens only after OK with changes. NOT_SAVED reopens the dialog on the same
			// item until it saves or is cancelled, and success reloads the list.
			if (response == DialogAction.OK && dialogEditor.isDirty())
			{
				if (dialogEditor.save() == IEditor.EditorSaveResult.NOT_SAVED)
					edit(clazz, item);	// Try again
				else
					updated(item, NotifyType.UPDATE);
			}
		}
	}

	/**
	 * The listener follows updates in the database while viewing a Form or Letter
	 * @param data
	 * @param type
	 */
	private void updated(Object data, NotifyType type)
	{
		// The runtime type of the data picks which list reloads. Other types leave both lists
		// unchanged.
		if (data instanceof ActivityType)
		{
			formList.setItems(FXCollections.observableList(VisionsMap.getActivityTypes(true)));
		}
		else if (data instanceof ReportTemplate)
		{
			letterList.setItems(FXCollections.observableList(VisionsMap.getLetterList(true)));
		}
	}
}

/*
 * Edits one ImageGroup in a JavaFX form by splitting its stored source-folder string into a base
 * folder, a folder pattern and a file pattern, then joining them again on save. setData fills the
 * fields and records their starting values in the old* fields, which isDirty and save compare
 * against, so it must run before either. A shared focus listener changes the help note for
 * whichever path field has focus, and it normalises the base folder once that field loses focus.
 * The two icon labels open a directory chooser and a folder-pattern wizard whose result is written
 * into the form.
 */
package quasalor.admedfx.settings.procedures;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ImageGroup;
import quasalor.admedfx.tables.SaveResult;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;

import others.controlsfx.dialog.Dialog;

/**
 * ImageGroupEditor: allows editing of an Image Type object.
 * 
 */
public class ImageGroupEditor implements IEditor<ImageGroup>
{

    @FXML
    private VBox rootNode;
    @FXML
    private SafeTextField nameField;
    @FXML
    private SafeTextField baseFolder;
    @FXML
    private TextField folderPattern;
    @FXML
    private TextField filePattern;
    @FXML
    private Label baseIcon;
    @FXML
    private Label patternIcon;

    @FXML
    private Label notes;

    /**
     * Snapshots taken in setData: oldLocation is the raw stored string, while the rest hold
     * trimmed field text that isDirty and save compare against.
     */
    private String oldName;
    private String oldLocation;
    private String oldBase;
    private String oldFolder;
    private String oldFile;

    /**
     * Changed through setEditable; because isReadOnly is always false here, every call stores its
     * argument.
     */
    private boolean editable = true;

    private ImageGroup imgGrp;

    /**
     * Style class name added to the base field while its path triggers the drive-letter warning.
     */
    private final String CHECK = "check";
    private final String ERROR = "mandatory";

    @FXML
    private void initialize()
    {
        // A single listener instance serves all three fields, so its baseWasFocused flag carries
        // over from the base field's focus events to the next focus change on any of them.
        FocusListener focused = new FocusListener();
        baseFolder.focusedProperty().addListener(focused);
        folderPattern.focusedProperty().addListener(focused);
        filePattern.focusedProperty().addListener(focused);

        GlowHandler glow = new GlowHandler();
        baseIcon.setGraphic(IconManager.getIconFor(IconManager.IconType.FOLDER));
        baseIcon.addEventHandler(MouseEvent.ANY, glow);
        baseIcon.setCursor(Cursor.HAND);

        patternIcon.setGraphic(IconManager.getIconFor(IconManager.IconType.TEXT));
        patternIcon.addEventHandler(MouseEvent.ANY, glow);
        patternIcon.setCursor(Cursor.HAND);
    }

    /**
     * Rewrites backslashes as forward slashes, so "C:\img" becomes "C:/img" and gets the warning,
     * while "\\srv\img" becomes "//srv/img" and passes. CHECK is removed first so the warning
     * style clears once the path is acceptable.
     */
    private void checkBaseFolder()
    {
        baseFolder.getStyleClass().remove(CHECK);
        String base = baseFolder.getText().replace('\\', '/');
        baseFolder.setText(base);
        if (!base.isEmpty() && !base.startsWith("//"))
        {
            notes.setText("Avoid drive letters, use network paths instead.");
            baseFolder.getStyleClass().add(CHECK);
        }
    }

    /**
     * Open a DirectoryChooser to get the Base / Root folder.
     */
    @FXML
    void selectBaseFolder()
    {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("The Base / Root folder where these Images are captured.");
        File folder = null;
        // A blank or nonexistent path leaves the chooser at its default start directory.
        String base = baseFolder.getText().trim();
        if (!base.isEmpty())
        {
            folder = new File(base);
        }
        if (folder != null && folder.exists())
        {
            dc.setInitialDirectory(folder);
        }
        // Get the Root folder of where these images are captured.
        folder = dc.showDialog(getView().getScene().getWindow());
        if (folder != null)
        {
            // An absolute path from the chooser may contain backslashes or a drive letter, and
            // checkBaseFolder normalises and flags it.
            baseFolder.setText(folder.getAbsolutePath());
            checkBaseFolder();
        }
    }

    /**
     * Open an ImageFolderPatternWizard in a Dialog and allow the user to build a
     * Folder name pattern.
     */
    @FXML
    void openFolderPatternWizard()
    {
        ImageFolderPatternWizard ifpw = FxmlBase.loadController(ImageFolderPatternWizard.class);
        if (ifpw != null)
        {

            Dialog refDialog = new Dialog(getView().getScene().getWindow(), ifpw.getTitle());
            // When the wizard closes, its pattern replaces the folder pattern field and the dialog
            // hides.
            ifpw.setCloseListener(editor ->
            {
                folderPattern.setText(ifpw.getFolderPattern());
                refDialog.hide();
            });

            File base = null;
            // A blank base folder reaches the wizard as null.
            if (!baseFolder.getText().isBlank())
            {
                base = new File(baseFolder.getText());
            }
            ifpw.setData(base, folderPattern.getText());
            refDialog.getStyleClass().add("cross-platform");
            refDialog.setMasthead(ifpw.getView());
            refDialog.setIconifiable(false);
            refDialog.setResizable(false);
            refDialog.show();

            ifpw.dispose();
        }

    }

    @Override
    public void setData(ImageGroup data)
    {
        imgGrp = data;
        // Fields are cleared first, so null data leaves an empty form for a new group.
        nameField.clear();
        baseFolder.clear();
        folderPattern.clear();
        filePattern.clear();
        oldLocation = null;
        if (imgGrp != null)
        {
            String groupName = imgGrp.getName();
            if (groupName != null)
            {
                groupName = groupName.trim();
            }
            // The name field is disabled only for the group whose trimmed name is exactly "T&Cs".
            nameField.setDisable("T&Cs".equals(groupName));
            nameField.setText(groupName);
            oldName = nameField.getText();

            // Set the baseFolder, folderPattern, and filePattern fields if we
            // have a Source Folder field for this imageGroup.
            //
            oldLocation = imgGrp.getSourceFolder();
            if (oldLocation != null)
            {
                int fieldPos = oldLocation.indexOf('[');
                int extPos = oldLocation.lastIndexOf('/');

                String base = oldLocation;
                if (fieldPos > 0)
                {
                    base = oldLocation.substring(0, fieldPos);
                } else
                {
                    if (extPos > 0)
                    {
                        base = oldLocation.substring(0, extPos);
                    }
                }
                baseFolder.setText(base);

                if (fieldPos > 0 && extPos > 0)
                {
                    if (extPos > fieldPos)
                    {
                        folderPattern.setText(oldLocation.substring(fieldPos, extPos));
                    } else
                    {
                        // If the last slash comes before the '[', the folder pattern runs to the
                        // end of the string and no file pattern is set.
                        folderPattern.setText(oldLocation.substring(fieldPos));
                    }
                }
                if (extPos > fieldPos)
                {
                    extPos++;
                    // A trailing slash leaves the file pattern empty.
                    if (extPos < oldLocation.length())
                    {
                        filePattern.setText(oldLocation.substring(extPos));
                    }
                }
            }
        }
        // Snapshots are taken after parsing and trimmed, so a null group records empty strings.
        oldBase = baseFolder.getText().trim();
        oldFolder = folderPattern.getText().trim();
        oldFile = filePattern.getText().trim();
    }

    @Override
    public String getTitle()
    {
        // Once save creates a group, imgGrp is set and later titles read "Edit".
        String title = " Image / PDF Type";
        if (imgGrp == null)
        {
            title = "New" + title;
        } else
        {
            title = "Edit" + title;
        }
        return title;
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }

    @Override
    public boolean setEditable(boolean ed)
    {
        if (!isReadOnly())
        {
            editable = ed;
        }
        if (ed == editable)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEditable()
    {
        if (!isReadOnly() && editable)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isDirty()
    {
        // DO NOT trim() the field or they become IMPOSSIBLE to edit!
        //
        String newName = nameField.getText();
        // A blank name never counts as dirty, even when other fields have changed.
        if (newName == null || newName.isBlank())
        {
            // This will NOT Save.
            return false;
        }
        // Only the name is trimmed before comparing, so adding a space to any path field makes the
        // form dirty.
        if (!newName.trim().equals(oldName))
        {
            return true;
        }
        if (!folderPattern.getText().equals(oldFolder))
        {
            return true;
        }
        if (!filePattern.getText().equals(oldFile))
        {
            return true;
        }
        if (!baseFolder.getText().equals(oldBase))
        {
            return true;
        }
        return false;
    }

    @Override
    public EditorSaveResult save()
    {
        if (imgGrp == null)
        {
            // A new ImageGroup is created when setData was given null.
            imgGrp = CayenneUtils.newObject(ImageGroup.class);
        }

        String newName = nameField.getText().trim();
        String newBase = baseFolder.getText().trim();
        imgGrp.nameProperty().set(newName);
        if (!newBase.isEmpty())
        {
            String newLocation = newBase + (newBase.endsWith("/") ? "" : "/") + folderPattern.getText().trim() + "/" + filePattern.getText().trim();
            // An unchanged location is not assigned again.
            if (!newLocation.equals(oldLocation))
            {
                imgGrp.setSourceFolder(newLocation);
            }
        } else if (oldBase != null && !oldBase.isEmpty())
        {
            // Blank out the old folder.
            imgGrp.setSourceFolder("");
        }

        SaveResult result = imgGrp.save();
        // Status bar progress is stopped here only for outcomes other than success.
        if (result != SaveResult.SUCEEDED)
        {
            StatusBar.stopProgress();
        }
        // FAILED maps to ERROR and DUPLICATE_ERROR to NOT_SAVED, each after an error dialog, and
        // SUCEEDED or any other result maps to SAVED.
        switch (result)
        {
            case FAILED:
                DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(),
                        null,
                        "The changes did not Save !?",
                        "Save Error !");
                return EditorSaveResult.ERROR;
            case DUPLICATE_ERROR:
                DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(),
                        null,
                        newName + " already exists !",
                        "Save Error: Duplicate Image Type !");
                return EditorSaveResult.NOT_SAVED;
            case SUCEEDED:
            default:
        }
        return EditorSaveResult.SAVED;
    }

    @Override
    public void dispose() throws Exception
    {
        // Do nothing.
    }

    /**
     * Inner class to handle focus on TextFields.
     */
    private class FocusListener implements ChangeListener<Boolean>
    {

        /**
         * Set while the base field has focus, so that the next focus event on any of the three
         * fields runs checkBaseFolder exactly once.
         */
        private boolean baseWasFocused = false;

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean focused)
        {
            // Do the base field check if needed.
            if (baseWasFocused)
            {
                baseWasFocused = false;
                checkBaseFolder();
            }

            // Update the Note description.
            if (baseFolder.isFocused())
            {
                // If focus ends up outside the three fields, none of these branches match and the
                // note keeps its last text.
                notes.setText("The base folder where these images or pdfs are captured.");
                baseWasFocused = true;
            } else if (folderPattern.isFocused())
            {
                notes.setText("The pattern used to find a patient's folder in the base folder.");
            } else if (filePattern.isFocused())
            {
                notes.setText("For example:  *.jpg  or for multiple types:  *.(jpg|bmp|png)");
            }
        }
    }
}

package quasalor.admedfx.settings.procedures;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import quasalor.javafx.editors.AbstractEditor;

/**
 * ImageFolderPatternWizard: builds the pattern by which a patient's folder is found inside an
 * Image Type's base folder, such as "[surname] [initials]". The fields are those the media
 * FolderFilter fills from the patient: [surname], [initials], [title] and [dob:format]. The base
 * folder's sub folders are listed as examples, with a count of those that fit the pattern.
 */
public class ImageFolderPatternWizard extends AbstractEditor<String>
{

    @FXML
    private VBox rootNode;
    @FXML
    private TextField patternField;
    @FXML
    private ListView<String> folderList;
    @FXML
    private Label fitLabel;

    /**
     * The pattern given by setData until Ok saves the edited one.
     */
    private String folderPattern;

    @FXML
    private void initialize()
    {
        patternField.textProperty().addListener((ob, oldText, newText) -> countFits());
    }

    public void setData(File baseFolder, String currentPattern)
    {
        folderPattern = currentPattern == null ? "" : currentPattern;
        String[] folders = null;
        if (baseFolder != null && baseFolder.isDirectory())
        {
            folders = baseFolder.list((dir, name) -> new File(dir, name).isDirectory());
        }
        if (folders == null)
        {
            folders = new String[0];
        }
        Arrays.sort(folders, String.CASE_INSENSITIVE_ORDER);
        folderList.setItems(FXCollections.observableArrayList(folders));
        folderList.setPlaceholder(new Label(baseFolder == null ? "No base folder chosen" : "No folders in " + baseFolder));
        patternField.setText(folderPattern);
    }

    @Override
    public void setData(String currentPattern)
    {
        setData(null, currentPattern);
    }

    public String getFolderPattern()
    {
        return folderPattern;
    }

    /**
     * The field buttons carry their field in their user data and insert it at the caret.
     */
    @FXML
    private void handleInsertField(ActionEvent event)
    {
        String field = ((Button) event.getSource()).getUserData().toString();
        patternField.replaceSelection(field);
        // Taking the focus selects the whole pattern; the caret is put back after the field.
        int caret = patternField.getCaretPosition();
        patternField.requestFocus();
        patternField.positionCaret(caret);
    }

    /**
     * Fields become any text of their kind, a date field its format with digits; a space matches
     * any number of spaces, as in FolderFilter.
     */
    private void countFits()
    {
        String pattern = patternField.getText().trim();
        if (pattern.isEmpty() || folderList.getItems().isEmpty())
        {
            fitLabel.setText(null);
            return;
        }
        String regex = pattern.replace(" ", " *")
                .replace("[surname]", "[a-z'_ -]+")
                .replace("[initials]", "[a-z]{1,4}")
                .replace("[title]", "[a-z]{0,4}");
        regex = Pattern.compile("\\[dob:([^\\]]*)\\]").matcher(regex)
                .replaceAll(match -> match.group(1).replaceAll("[dMy]", "\\\\\\\\d").replace(".", "\\\\."));
        try
        {
            Pattern fit = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            long count = folderList.getItems().stream().filter(name -> fit.matcher(name).matches()).count();
            fitLabel.setText(count + " of " + folderList.getItems().size() + " folders fit this pattern.");
        } catch (PatternSyntaxException ex)
        {
            fitLabel.setText("This pattern cannot be used.");
        }
    }

    @Override
    public String getTitle()
    {
        return "Patient Folder Pattern";
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }

    @Override
    public boolean isDirty()
    {
        return !patternField.getText().trim().equals(folderPattern);
    }

    @Override
    public EditorSaveResult save()
    {
        folderPattern = patternField.getText().trim();
        return EditorSaveResult.SAVED;
    }

    @Override
    protected void doDispose()
    {
        folderList.getItems().clear();
    }
}

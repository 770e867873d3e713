/*
 * Static helpers that show dialogs in two ways. Text dialogs go through getBaseDialog, which fills
 * a Dialogs builder with owner, title, masthead, message and actions, then call one show method
 * such as showConfirm or showTextInput and pass its result back. Node dialogs go through
 * getCustomBaseDialog, which builds a Dialog directly, then set the masthead or content before
 * calling show. Both paths add the same "cross-platform" style class, so the two kinds look alike.
 */
package quasalor.javafx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.Dialog;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.controlsfx.dialog.Dialogs;

/**
 * This class serves as a bridge between the underlying ControlsFX Dialog Class
 * and the rest of our code.
 * 
 */
public class DialogWrapper
{

  /**
   * Used by getBaseDialog in place of a null action list, so the builder always receives a list.
   */
  private static final List<Action> NONE = Collections.emptyList();
  /**
   * Preset action sets that callers can pass as customActions to the confirm, warning and custom
   * dialogs.
   */
  public static final List<Action> OK_CANCEL = Arrays.asList(
      DialogAction.OK, DialogAction.CANCEL );
  public static final List<Action> YES_NO_CANCEL = Arrays.asList(
      DialogAction.YES, DialogAction.NO, DialogAction.CANCEL );
  public static final List<Action> YES_NO = Arrays.asList(
      DialogAction.YES, DialogAction.NO );

  public static <T> Optional<T> showChoiceDialog(
      Window owner, String message, String header, String title,
      T initialChoice, List<T> choices )
  {
    // Passes null actions, so the base dialog gets NONE and only the choice list and initial
    // choice shape the dialog.
    return getBaseDialog( owner, title, header, message, null )
        .showChoices( initialChoice, choices );
  }

  public static Action showConfirmDialog( Window owner, String message,
      String header, String title,
      List<Action> customActions )
  {
    return getBaseDialog( owner, title, header, message, customActions )
        .showConfirm();
  }

  public static void showErrorDialog( Window owner, String message,
      String header, String title )
  {
    getBaseDialog( owner, title, header, message, null ).showError();
  }

  public static Optional<String> showInputDialog( Window owner, String message,
      String header, String title, String initialText, int maxLen )
  {
    // maxLen is passed on to showTextInput together with the starting text.
    return getBaseDialog( owner, title, header, message, null )
        .showTextInput( initialText, maxLen );
  }

  public static Action showWarningDialog( Window owner, String message,
      String header, String title, List<Action> customActions )
  {
    return getBaseDialog( owner, title, header, message, customActions )
        .showWarning();
  }

  /**
   * Same as the overload above with customActions set to null, which getBaseDialog turns into
   * NONE.
   */
  public static Action showWarningDialog( Window owner, String message,
      String header, String title )
  {
    return getBaseDialog( owner, title, header, message, null ).showWarning();
  }

  private static Dialogs getBaseDialog( Window owner, String title,
      String header, String message,
      List<Action> customActions )
  {
    if ( customActions == null )
      customActions = NONE;

    // Each builder call returns the builder, so the chain ends with a configured Dialogs that the
    // public methods then show.
    return Dialogs.create()
        .styleClass( "cross-platform" )
        .owner( owner )
        .title( title )
        .masthead( header ) // Header Text
        .message( message ) // Help Text
        .actions( customActions );
  }

  /**
   * Creates a Dialog with the ability to place any GUI items inside the
   * masthead area of the dialog.
   *
   * @param dlgType Warning or confirmation, etc.
   */
  public static Action showCustomDialog( Window owner,
      Node headerContent,
      String title,
      DialogType dlgType, List<Action> customActions )
  {
    Dialog dlg = getCustomBaseDialog( owner, title, dlgType, customActions );
    // Only the masthead is set from the node, so this overload shows no message or content.
    dlg.setMasthead( headerContent );

    return dlg.show();
  }

  /**
   * Creates a Dialog with the ability to input any GUI items inside the actual
   * "main" part of the dialog.
   *
   * @param dlgType Warning or confirmation, etc.
   */
  public static Action showCustomDialog( Window owner,
      Node messageContent,
      String header,
      String title,
      DialogType dlgType, List<Action> customActions )
  {
    Dialog dlg = getCustomBaseDialog( owner, title, dlgType, customActions );

    dlg.setContent( messageContent );
    // Here the masthead is plain header text, while messageContent fills the main area.
    dlg.setMasthead( header );

    return dlg.show();
  }

  private static Dialog getCustomBaseDialog( Window owner, String title,
      DialogType dlgType,
      List<Action> customActions )
  {
    Dialog dlg = new Dialog( owner, title );
    dlg.getStyleClass().add( "cross-platform" );

    // A null dlgType or a type without an image leaves the dialog with no graphic.
    if ( dlgType != null && dlgType.getImage() != null )
      dlg.setGraphic( new ImageView( dlgType.getImage() ) );

    // setAll replaces any actions the new Dialog already holds, so only the caller's actions
    // appear.
    dlg.getActions().setAll( customActions );

    // Remove unnecessary buttons
    dlg.setIconifiable( false );
    dlg.setResizable( false );
    return dlg;
  }

}

/*
 * Stand-in for the ControlsFX library's Dialogs builder (as this project's copy of it was used),
 * written from its callers in this project: Dialogs.create() with its chained settings, then one
 * show method that opens a modal Dialog and waits for the answer. Without given actions,
 * confirmations offer Yes/No/Cancel and warnings and errors offer OK.
 */
package others.controlsfx.dialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import others.controlsfx.control.Action;

/**
 * Setters record owner, title, masthead, message, style classes and actions, where actions()
 * replaces any earlier list, and build() copies them into a fixed-size Dialog without a minimise
 * button, with the given actions taking the place of the defaults. The input methods put the field
 * under the message label and return a value only when OK is chosen; showException passes the same
 * settings to an ExceptionDialog.
 */
public final class Dialogs
{
    private final List<String> styleClasses = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private Window owner;
    private String title, masthead, message;

    private Dialogs()
    {
    }

    public static Dialogs create()
    {
        return new Dialogs();
    }

    public Dialogs styleClass( String styleClass )
    {
        styleClasses.add( styleClass );
        return this;
    }

    public Dialogs owner( Window owner )
    {
        this.owner = owner;
        return this;
    }

    public Dialogs title( String title )
    {
        this.title = title;
        return this;
    }

    public Dialogs masthead( String masthead )
    {
        this.masthead = masthead;
        return this;
    }

    public Dialogs message( String message )
    {
        this.message = message;
        return this;
    }

    public Dialogs actions( Collection<? extends Action> actions )
    {
        this.actions.clear();
        this.actions.addAll( actions );
        return this;
    }

    public Action showConfirm()
    {
        return build( DialogType.CONFIRMATION.getImage(), DialogAction.YES, DialogAction.NO, DialogAction.CANCEL ).show();
    }

    public Action showWarning()
    {
        return build( DialogType.WARNING.getImage(), DialogAction.OK ).show();
    }

    public Action showError()
    {
        return build( DialogType.icon( Color.web( "#c62828" ), '!' ), DialogAction.OK ).show();
    }

    public Action showException( Throwable exception )
    {
        ExceptionDialog dlg = new ExceptionDialog( owner, title, exception );
        dlg.getStyleClass().addAll( styleClasses );
        dlg.setMasthead( masthead );
        if ( message != null )
            dlg.setContent( message );
        if ( !actions.isEmpty() )
            dlg.getActions().setAll( actions );
        return dlg.show();
    }

    /** The entered text on OK; maxLen above 0 limits its length. */
    public Optional<String> showTextInput( String initial, int maxLen )
    {
        TextField field = new TextField( initial );
        if ( maxLen > 0 )
            field.setTextFormatter( new TextFormatter<String>(
                    change -> change.getControlNewText().length() <= maxLen ? change : null ) );
        return showInput( field ) ? Optional.of( field.getText() ) : Optional.empty();
    }

    /** The chosen item on OK (empty when none was chosen). */
    public <T> Optional<T> showChoices( T initial, Collection<T> choices )
    {
        ComboBox<T> box = new ComboBox<>();
        box.getItems().setAll( choices );
        box.setValue( initial );
        box.setMaxWidth( Double.MAX_VALUE );
        return showInput( box ) ? Optional.ofNullable( box.getValue() ) : Optional.empty();
    }

    private boolean showInput( Node input )
    {
        Dialog dlg = build( DialogType.INPUT.getImage(), DialogAction.OK, DialogAction.CANCEL );
        VBox box = new VBox( 8 );
        if ( message != null )
            box.getChildren().add( new Label( message ) );
        box.getChildren().add( input );
        dlg.setContent( box );
        Platform.runLater( input::requestFocus );
        return dlg.show() == DialogAction.OK;
    }

    private Dialog build( Image icon, Action... defaults )
    {
        Dialog dlg = new Dialog( owner, title );
        dlg.getStyleClass().addAll( styleClasses );
        if ( icon != null )
            dlg.setGraphic( new ImageView( icon ) );
        dlg.setMasthead( masthead );
        dlg.setContent( message );
        dlg.getActions().setAll( actions.isEmpty() ? List.of( defaults ) : actions );
        dlg.setIconifiable( false );
        dlg.setResizable( false );
        return dlg;
    }
}

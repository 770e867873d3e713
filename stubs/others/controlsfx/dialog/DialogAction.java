/*
 * Stand-in for the ControlsFX library's DialogAction (as this project's copy of it was used),
 * written from its callers in this project: a dialog button's action, with JavaFX's ButtonData
 * for its place in the button bar and an optional handler. A handler that consumes the event
 * keeps the dialog open; otherwise a closing or cancel action closes it with itself as result.
 */
package others.controlsfx.dialog;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar.ButtonData;

import others.controlsfx.control.Action;

public class DialogAction extends Action
{
    public static final DialogAction OK = new DialogAction( "OK", ButtonData.OK_DONE, true, false, true, null );
    public static final DialogAction CANCEL = new DialogAction( "Cancel", ButtonData.CANCEL_CLOSE, true, true, false, null );
    public static final DialogAction YES = new DialogAction( "Yes", ButtonData.YES, true, false, true, null );
    public static final DialogAction NO = new DialogAction( "No", ButtonData.NO, true, false, false, null );
    /** What Dialog.show() returns when the window was closed without a button. */
    public static final DialogAction CLOSED = new DialogAction( "Close", ButtonData.CANCEL_CLOSE, true, true, false, null );

    private final ButtonData buttonData;
    private final boolean closing, cancel, isDefault;
    private final Consumer<ActionEvent> handler;

    public DialogAction( String text )
    {
        this( text, ButtonData.OTHER, null );
    }

    public DialogAction( String text, ButtonData buttonData )
    {
        this( text, buttonData, null );
    }

    public DialogAction( String text, ButtonData buttonData, Consumer<ActionEvent> handler )
    {
        this( text, buttonData, true, buttonData.isCancelButton(), buttonData.isDefaultButton(), handler );
    }

    public DialogAction( String text, ButtonData buttonData, boolean isClosing, boolean isCancel,
            boolean isDefault, Consumer<ActionEvent> handler )
    {
        super( text );
        this.buttonData = buttonData;
        this.closing = isClosing;
        this.cancel = isCancel;
        this.isDefault = isDefault;
        this.handler = handler;
    }

    public ButtonData getButtonData()
    {
        return buttonData;
    }

    public boolean isClosing()
    {
        return closing;
    }

    public boolean isCancel()
    {
        return cancel;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    /** Runs the handler; true when the dialog should then close with this action. */
    boolean handle( ActionEvent event )
    {
        if ( handler != null )
            handler.accept( event );
        return !event.isConsumed() && ( closing || cancel );
    }
}

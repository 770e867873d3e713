/*
 * Stand-in for the ControlsFX library's Dialog (as this project's copy of it was used),
 * written from its callers in this project: a modal dialog on JavaFX's own Dialog and its
 * DialogPane (masthead, graphic, content, button bar). show() blocks and returns the chosen
 * Action, or DialogAction.CLOSED when the window was closed or hidden without one.
 * The old "lightweight" flag is accepted and ignored.
 */
package others.controlsfx.dialog;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import others.controlsfx.control.Action;

public class Dialog
{
    private final javafx.scene.control.Dialog<Void> fx = new javafx.scene.control.Dialog<>();
    private final DialogPane pane = fx.getDialogPane();
    private final ObservableList<Action> actions = FXCollections.observableArrayList();
    private final ObjectProperty<Node> masthead = new SimpleObjectProperty<>( this, "masthead" );
    private boolean iconifiable = true, shownBefore;
    private EventHandler<? super Event> onCloseRequest;
    private Action result;

    public Dialog( Window owner, String title )
    {
        this( owner, title, false );
    }

    public Dialog( Window owner, String title, boolean lightweight )
    {
        fx.initOwner( owner );
        setTitle( title );
        fx.setResultConverter( button -> null );
        masthead.addListener( ( ob, ov, nv ) -> pane.setHeader( nv ) );
        // The window's own close request (its X button) goes to the caller's handler; unless
        // that consumes it, the window closes and show() returns CLOSED.
        getWindow().setOnCloseRequest( event -> {
            if ( onCloseRequest != null )
                onCloseRequest.handle( event );
        } );
    }

    /** Shows the dialog and waits until it is closed. */
    public Action show()
    {
        result = null;
        pane.getButtonTypes().clear();
        for ( Action action : actions )
        {
            DialogAction da = action instanceof DialogAction ? (DialogAction) action : null;
            ButtonType type = new ButtonType( action.getText(), da == null ? ButtonData.OTHER : da.getButtonData() );
            pane.getButtonTypes().add( type );
            Button button = (Button) pane.lookupButton( type );
            button.setDefaultButton( da != null && da.isDefault() );
            button.setCancelButton( da != null && da.isCancel() );
            // A filter runs before JavaFX's own button handling, which is always stopped here.
            button.addEventFilter( ActionEvent.ACTION, event -> {
                if ( da == null || da.handle( event ) )
                    setResult( action );
                event.consume();
            } );
        }
        if ( !shownBefore )
            fx.initStyle( iconifiable ? StageStyle.DECORATED : StageStyle.UTILITY );
        shownBefore = true;
        fx.showAndWait();
        return result == null ? DialogAction.CLOSED : result;
    }

    private Stage getWindow()
    {
        return (Stage) pane.getScene().getWindow();
    }

    public void hide()
    {
        getWindow().hide();
    }

    /** Closes the dialog; show() then returns this action. */
    public void setResult( Action action )
    {
        result = action;
        hide();
    }

    public ObservableList<Action> getActions()
    {
        return actions;
    }

    public ObservableList<String> getStyleClass()
    {
        return pane.getStyleClass();
    }

    public ObservableList<String> getStylesheets()
    {
        return pane.getStylesheets();
    }

    public ObjectProperty<Node> mastheadProperty()
    {
        return masthead;
    }

    public void setMasthead( Node node )
    {
        masthead.set( node );
    }

    public void setMasthead( String text )
    {
        masthead.set( null );
        pane.setHeaderText( text );
    }

    public void setGraphic( Node graphic )
    {
        pane.setGraphic( graphic );
    }

    public void setContent( Node content )
    {
        pane.setContent( content );
    }

    public void setContent( String text )
    {
        pane.setContent( null );
        pane.setContentText( text );
    }

    /** For subclasses: content shown under a "Show Details" toggle. */
    protected void setExpandableContent( Node content )
    {
        pane.setExpandableContent( content );
    }

    public void setTitle( String title )
    {
        fx.setTitle( title == null ? "" : title );
    }

    /** Only takes effect before the first show(): without it the window has no minimise button. */
    public void setIconifiable( boolean iconifiable )
    {
        this.iconifiable = iconifiable;
    }

    public void setResizable( boolean resizable )
    {
        fx.setResizable( resizable );
    }

    /** Places the window's top left corner on the screen (otherwise it is centred on its owner). */
    public void relocate( double x, double y )
    {
        fx.setX( x );
        fx.setY( y );
    }

    /** Called with the WindowEvent when the user closes the window; consuming it keeps the window open. */
    public void setOnCloseRequest( EventHandler<? super Event> handler )
    {
        onCloseRequest = handler;
    }
}

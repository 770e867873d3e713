/*
 * Stand-in for the ControlsFX library's Dialog (as this project's copy of it was used),
 * written from its callers in this project: a modal window on JavaFX's own Stage, laid out by
 * JavaFX's DialogPane (masthead, graphic, content, button bar). show() blocks (showAndWait)
 * and returns the chosen Action, or DialogAction.CLOSED when the window is closed.
 * The old "lightweight" flag is accepted and ignored.
 */
package others.controlsfx.dialog;

import java.util.IdentityHashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import others.controlsfx.control.Action;

public class Dialog
{
    private final Window owner;
    private final Pane pane = new Pane();
    private final ObservableList<Action> actions = FXCollections.observableArrayList();
    private final ObjectProperty<Node> masthead = new SimpleObjectProperty<>( this, "masthead" );
    private String title;
    private boolean iconifiable = true, resizable = true;
    private double x = Double.NaN, y = Double.NaN;
    private EventHandler<? super Event> onCloseRequest;
    private Stage stage;
    private Action result;

    public Dialog( Window owner, String title )
    {
        this( owner, title, false );
    }

    public Dialog( Window owner, String title, boolean lightweight )
    {
        this.owner = owner;
        this.title = title;
        masthead.addListener( ( ob, ov, nv ) -> pane.setHeader( nv ) );
    }

    /** Shows the dialog and waits until it is closed. */
    public Action show()
    {
        result = null;
        Stage st = getStage();
        Map<ButtonType, Action> byType = new IdentityHashMap<>();
        pane.getButtonTypes().clear();
        for ( Action action : actions )
        {
            DialogAction da = action instanceof DialogAction ? (DialogAction) action : null;
            ButtonType type = new ButtonType( action.getText(), da == null ? ButtonData.OTHER : da.getButtonData() );
            byType.put( type, action );
            pane.getButtonTypes().add( type );
        }
        byType.forEach( ( type, action ) -> {
            Button button = (Button) pane.lookupButton( type );
            DialogAction da = action instanceof DialogAction ? (DialogAction) action : null;
            button.setDefaultButton( da != null && da.isDefault() );
            button.setCancelButton( da != null && da.isCancel() );
            button.addEventHandler( ActionEvent.ACTION, event -> {
                if ( da == null || da.handle( event ) )
                    setResult( action );
            } );
        } );
        String header = pane.getHeaderText();
        pane.markHeader( pane.getHeader() != null || ( header != null && !header.isEmpty() ) );
        st.setTitle( title == null ? "" : title );
        st.setResizable( resizable );
        // A new stage sizes itself to the scene when first shown (calling sizeToScene() before that
        // leaves it at its minimum height on GTK); later shows keep the size.
        if ( !Double.isNaN( x ) )
        {
            st.setX( x );
            st.setY( y );
        }
        st.showAndWait();
        return result == null ? DialogAction.CLOSED : result;
    }

    private Stage getStage()
    {
        if ( stage == null )
        {
            stage = new Stage( iconifiable ? StageStyle.DECORATED : StageStyle.UTILITY );
            if ( owner != null )
                stage.initOwner( owner );
            stage.initModality( owner != null ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL );
            stage.setScene( new Scene( pane ) );
            stage.setOnCloseRequest( event -> {
                if ( onCloseRequest != null )
                    onCloseRequest.handle( event );
            } );
            pane.expandedProperty().addListener( ( ob, ov, nv ) -> stage.sizeToScene() );
        }
        return stage;
    }

    public void hide()
    {
        if ( stage != null )
            stage.hide();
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
        this.title = title;
        if ( stage != null )
            stage.setTitle( title == null ? "" : title );
    }

    /** Only takes effect before the first show(): without it the window has no minimise button. */
    public void setIconifiable( boolean iconifiable )
    {
        this.iconifiable = iconifiable;
    }

    public void setResizable( boolean resizable )
    {
        this.resizable = resizable;
        if ( stage != null )
            stage.setResizable( resizable );
    }

    /** Places the window's top left corner on the screen. */
    public void relocate( double x, double y )
    {
        this.x = x;
        this.y = y;
        if ( stage != null )
        {
            stage.setX( x );
            stage.setY( y );
        }
    }

    /** Called with the WindowEvent when the user closes the window; consuming it keeps the window open. */
    public void setOnCloseRequest( EventHandler<? super Event> handler )
    {
        onCloseRequest = handler;
    }

    /** JavaFX's DialogPane, with the :header / :no-header states its style sheet looks for. */
    private static final class Pane extends DialogPane
    {
        void markHeader( boolean hasHeader )
        {
            pseudoClassStateChanged( PseudoClass.getPseudoClass( "header" ), hasHeader );
            pseudoClassStateChanged( PseudoClass.getPseudoClass( "no-header" ), !hasHeader );
        }
    }
}

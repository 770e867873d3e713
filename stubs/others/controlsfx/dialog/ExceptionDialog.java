/*
 * Stand-in for the ControlsFX library's ExceptionDialog (as this project's copy of it was used),
 * written from its callers in this project: a Dialog that shows an exception's message, with
 * its stack trace under "Show Details", and an OK button.
 */
package others.controlsfx.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Window;

public class ExceptionDialog extends Dialog
{
    public ExceptionDialog( Window owner, String title, Throwable exception )
    {
        super( owner, title );
        StringWriter trace = new StringWriter();
        exception.printStackTrace( new PrintWriter( trace ) );
        TextArea text = new TextArea( trace.toString() );
        text.setEditable( false );
        text.setPrefSize( 560, 260 );
        setGraphic( new ImageView( DialogType.icon( Color.web( "#c62828" ), '!' ) ) );
        setContent( exception.getMessage() != null ? exception.getMessage() : exception.toString() );
        setExpandableContent( text );
        getActions().add( DialogAction.OK );
    }
}

/*
 * Stand-in for the Enzo library's Notifier under the name and member names this project's copy
 * of it had, written from its callers in this project. It hands every call on to Enzo 0.3.6's
 * eu.hansolo.enzo.notification.Notification.Notifier (an enum, so it cannot be subclassed).
 * Enzo builds a Stage when it is first touched and shows popups, which JavaFX allows only on its
 * application thread; calls from other threads are therefore passed on with Platform.runLater,
 * in the order they were made.
 */
package others.hansolo.enzo;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.stage.Stage;
import javafx.util.Duration;

import eu.hansolo.enzo.notification.Notification;

public final class Notifier
{
    public static final Notifier INSTANCE = new Notifier();

    /** The lifetime last set, so it can be read on any thread; starts at Enzo's default of 5 s. */
    private volatile Duration popupLifetime = Duration.millis( 5000 );

    private Notifier()
    {
    }

    public void notifyInfo( String title, String message )
    {
        onFx( () -> Notification.Notifier.INSTANCE.notifyInfo( title, message ) );
    }

    public void notifyWarning( String title, String message )
    {
        onFx( () -> Notification.Notifier.INSTANCE.notifyWarning( title, message ) );
    }

    public void notifyError( String title, String message )
    {
        onFx( () -> Notification.Notifier.INSTANCE.notifyError( title, message ) );
    }

    public void notifySuccess( String title, String message )
    {
        onFx( () -> Notification.Notifier.INSTANCE.notifySuccess( title, message ) );
    }

    public Duration getPopupLifeTime()
    {
        return popupLifetime;
    }

    /** Enzo keeps the lifetime between 2 and 20 seconds. */
    public void setPopupLifetime( Duration lifetime )
    {
        popupLifetime = lifetime;
        onFx( () -> Notification.Notifier.INSTANCE.setPopupLifetime( lifetime ) );
    }

    /** Popups are placed at this corner of the stage. */
    public static void setLocation( Stage stage, Pos location )
    {
        onFx( () -> Notification.Notifier.setPopupLocation( stage, location ) );
    }

    public static void setOffset_X( double offsetX )
    {
        onFx( () -> Notification.Notifier.setOffsetX( offsetX ) );
    }

    private static void onFx( Runnable call )
    {
        if ( Platform.isFxApplicationThread() )
            call.run();
        else
            try
            {
                Platform.runLater( call );
            } catch ( IllegalStateException noToolkit )
            {
                System.err.println( "Notifier: JavaFX is not running: " + noToolkit.getMessage() );
            }
    }
}

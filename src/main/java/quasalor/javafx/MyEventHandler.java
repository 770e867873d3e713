/*
 * A JavaFX-style event callback whose handle method may throw checked exceptions.
 */
package quasalor.javafx;

import javafx.event.Event;

public interface MyEventHandler<T extends Event> {
    void handle(T event) throws Exception;
}

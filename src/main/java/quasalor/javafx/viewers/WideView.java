package quasalor.javafx.viewers;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Screen;

public interface WideView {
    // define methods of interface to determine if sidebar can be shown/hidden
    boolean narrowScreen =    Screen.getPrimary().getVisualBounds().getWidth() <= 1024;

    /**
     * narrowScreen is set once, when the interface is initialised, from a primary screen width of
     * 1024 or less. It does not follow later screen changes.
     */
    default boolean isWideNeeded() {
        return narrowScreen;
    }
    /**
     * Interface fields are implicitly static, so every implementation shares this one minimize
     * flag.
     */
    final BooleanProperty minimize = new SimpleBooleanProperty(false);
    static void showSidebar() { minimize.set(false); }
    static void hideSidebar() { minimize.set(true); }
}

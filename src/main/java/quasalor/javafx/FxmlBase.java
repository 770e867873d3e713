package quasalor.javafx;

import javafx.fxml.FXMLLoader;

/**
 * Helper class to load an FXML file of '/package/fileName.fxml' format and return its controller
 */
public class FxmlBase {

    /**
     * Absolute paths resolve from the classpath root; relative ones resolve from this class's
     * package.
     */
    private static Class<? extends FxmlBase> thisClass = new FxmlBase().getClass();


    private FxmlBase(){}

    /**
     * Loads the fxml file located at the path of the passed {@link Class} and returns its controller
     * @param clazz of the Object with the '.fxml' file to load
     * @return the FXML controller instance, or null if loading failed
     */
    public static <T> T loadController(Class<T> clazz) {
        // For example, a.b.View gives /a/b/View.fxml. Classes without a canonical name, such as
        // local or anonymous ones, throw here, outside the try.
        return loadController("/" + clazz.getCanonicalName().replace('.', '/') + ".fxml");
    }

    public static <T> T loadController(String fxmlString) {
        try {
            FXMLLoader fxml = new FXMLLoader(thisClass.getResource(fxmlString));
            if (fxml.load() == null) return null;
            // Unchecked, so a controller of another type fails at the caller.
            return fxml.getController();

        } catch (Exception EX) {
            System.err.println("FxmlBase Exception Loading: " + fxmlString);
            EX.printStackTrace();
            return null;
        }
    }
}

/*
 * Stand-in for the ralleytn simple-json library's JSONParseException, written from its callers in
 * this project: the checked exception for text that is not valid JSON.
 */
package others.ralleytn.simple.json;

public class JSONParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONParseException(String message) {
        super(message);
    }

    public JSONParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Text field that upper-cases whatever the parent's checkText returns, optionally sized in
 * columns.
 */
package quasalor.javafx;

public class UpperCaseField extends SafeTextField {
    public UpperCaseField() {}
    public UpperCaseField(int maxNoChars) {
        super();
        setPrefColumnCount(maxNoChars);
    }

    @Override
    protected String checkText(String text, int replaceLen) {
        return super.checkText(text, replaceLen).toUpperCase();
    }
}

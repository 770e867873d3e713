/*
 * Notifying editor that can also take a second kind of data.
 */
package quasalor.javafx.editors;

public abstract class NotifyingEditorData2<T,D2> extends NotifyingEditor<T> implements IData2<T,D2> {

}

package quasalor.javafx;

/**
 * An ADMEDFX Interface that instructs objects of a dialog closing request.
 */
public interface ClosedListener<T>
{

  /**
   * The Method of this interface. The dlgObject is whatever object requested
   * the closure of this dialog.
   */
  public void hasClosed(T dlgObject);

}

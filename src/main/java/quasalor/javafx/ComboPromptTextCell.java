package quasalor.javafx;

import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * Wrapper for a ComboBox cell so it may display the Prompt Text when no value
 * is selected. Also useful to display a String conversion of the object in the
 * ComboBox
 */
public class ComboPromptTextCell <T
    >
    extends ListCell <T>
{

  private ComboBox <T> combo;
  private Function <T, String> convert2Str;

  public ComboPromptTextCell( ComboBox <T> combo )
  {
    this.combo = combo;
  }

  /**
   * 
   * @param combo
   * @param item2Str A function that converts the object to a string. If null, toString() is used. 
   */
  public ComboPromptTextCell( ComboBox <T> combo, Function<T, String> item2Str )
  {
    // With the one-argument constructor convert2Str stays null and toString() is used.
    convert2Str = item2Str;
    this.combo = combo;
  }

  @Override
  protected void updateItem( T item, boolean empty )
  {
    // Null or empty cells show the combo's prompt text, so a cleared selection shows the prompt
    // again.
    if ( item == null || empty )
    {
      setText( combo.getPromptText() );
    } else
    {
      if ( convert2Str == null )
        setText( item.toString() );
      else
        setText( convert2Str.apply( item ) );
    }
    super.updateItem( item, empty );
  }

}

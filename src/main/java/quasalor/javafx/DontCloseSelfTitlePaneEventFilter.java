package quasalor.javafx;

import javafx.event.EventHandler;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * --FrameWork Code--
 * ADMEDFX Extends JFX:
 *
 * The purpose of this event filter is to stop a TitledPane from closing when
 * one of its own content items is clicked.
 *
 * Apply this method to the TitledPane, and apply a suitable "check" to make
 * sure that the filter is only applied when the TitledPane is open.
 *
 * Y is the height above which the filter will be applied. This is designed so
 * that the Titled Pane Heading bar is the only place that the MouseEvent will
 * trigger
 *
 */
public class DontCloseSelfTitlePaneEventFilter
    implements EventHandler<MouseEvent>
{

  @Override
  public void handle( MouseEvent event )
  {
    // Clicks lower than 27 pixels from the top pass through untouched. 27 is the heading-bar
    // height this filter assumes.
    if ( event.getY() > 27 )
    {
      return;
    }

    if ( event.getSource() instanceof TitledPane )
    {
      TitledPane tp = ((TitledPane) event.getSource());

      // A click on an ImageView is not consumed, so the expand/collapse graphic still toggles the
      // pane.
      if ( event.getTarget() instanceof ImageView )
      {
        //Action is expand / collapse
        return; // Close the pane
      }

      // Current status...does source contain that which initiated this event
      if ( tp.isExpanded() )
      {
        // Consuming here stops an expanded pane from collapsing. A collapsed pane still receives
        // the click and can open.
        event.consume(); // Stop the pane from closing.
      }
    }
  }

}

package quasalor.javafx;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.effect.Glow;
import javafx.scene.input.MouseEvent;

/**
 * Handler defaulting to the {@link Glow} Effect.
 * Will apply a glow to the source node during mouse over, and remove the effect on mouse exit or press
 */
public class GlowHandler implements EventHandler <MouseEvent> {

    /**
     * One Glow instance is shared by every node this handler is attached to.
     */
    private final Glow glowEffect = new Glow();

    /**
     * Set the appropriate {@link javafx.scene.effect.Effect} on the source of the given event.
     * Effects shall not be applied if the source is not of type {@link Node}.
     * @param ME used to get source and {@link javafx.event.EventType}
     */
    @Override
    public void handle(MouseEvent ME) {
        if (ME.getEventType() == MouseEvent.MOUSE_ENTERED ) {
            if (ME.getSource() instanceof Node)
                ((Node) ME.getSource()).setEffect(glowEffect);
        } else if (ME.getEventType() == MouseEvent.MOUSE_EXITED) {
            if (ME.getSource() instanceof Node)
                ((Node) ME.getSource()).setEffect(null);
        } else if (ME.getEventType() == MouseEvent.MOUSE_PRESSED) {
            if (ME.getSource() instanceof Node) {
                ((Node) ME.getSource()).setEffect(null);
                // Consumed so the press does not bubble to parents, such as a title pane that
                // would start a move. Release and other event types are ignored.
                ME.consume();
            }
        }
    }
}

/*
 * Stand-in for the project's own copy of the JFXtras slide lock control (beside the agenda it had
 * copied), which this checkout lacks; written from its caller in this project
 * (javafx/editors/UnlockPrompt): the constructor with the text, lockedProperty() and sizing through
 * setPrefSize. A bar showing the text, with a knob the user drags along it: released at the far end
 * of the bar's own width it sets locked to false; released short of that, the knob slides back.
 * Not the library's source.
 */
package others.jfxtras.control;

import javafx.animation.TranslateTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class SlideLock extends Region
{
    private static final double GAP = 2;

    private final BooleanProperty locked = new SimpleBooleanProperty(this, "locked", true);
    private final Label text;
    private final Region knob = new Region();
    /** Where the pointer took hold of the knob, less the knob's offset then. */
    private double grabX;

    public SlideLock(String text)
    {
        this.text = new Label(text);
        getStyleClass().add("slide-lock");
        knob.getStyleClass().add("knob");
        setStyle("-fx-background-color: linear-gradient(#3a3a3a, #6e6e6e); -fx-background-radius: 6;");
        this.text.setStyle("-fx-text-fill: #e6e6e6; -fx-font-weight: bold;");
        knob.setStyle("-fx-background-color: #4a4a4a, linear-gradient(#fdfdfd, #b4b4b4); -fx-background-insets: 0, 1; -fx-background-radius: 5, 4;");
        getChildren().addAll(this.text, knob);

        knob.setOnMousePressed(event -> grabX = event.getSceneX() - knob.getTranslateX());
        knob.setOnMouseDragged(event -> knob.setTranslateX(Math.max(0, Math.min(travel(), event.getSceneX() - grabX))));
        knob.setOnMouseReleased(event -> {
            if (knob.getTranslateX() >= travel())
                locked.set(false);
            else
            {
                TranslateTransition back = new TranslateTransition(Duration.millis(200), knob);
                back.setToX(0);
                back.play();
            }
        });
    }

    public BooleanProperty lockedProperty()
    {
        return locked;
    }

    /** From the knob's place at the bar's start to the bar's far end. */
    private double travel()
    {
        return getWidth() - knob.getWidth() - 2 * GAP;
    }

    @Override
    protected void layoutChildren()
    {
        double height = getHeight() - 2 * GAP, knobWidth = height * 1.5;
        knob.resizeRelocate(GAP, GAP, knobWidth, height);
        text.autosize();
        // the text in the middle of the stretch the knob travels over
        text.relocate(GAP + knobWidth + (getWidth() - knobWidth - 2 * GAP - text.getWidth()) / 2, (getHeight() - text.getHeight()) / 2);
    }
}

/*
 * Drives a side panel that slides in from and out to its left edge by animating its preferred
 * width and horizontal translation together over 250 ms. The stored expanded width is the target
 * for both animations, and the minimize property inherited through WideView drives slideAway and
 * slideIntoView through a listener.
 */
package quasalor.javafx;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import quasalor.javafx.viewers.WideView;

public class SideBar extends StackPane implements WideView{
	final DoubleProperty expandedWidth = new SimpleDoubleProperty(); 
	final Animation hideSidebar = new Transition() {
		{setCycleDuration(Duration.millis(250));}
		
		// Width shrinks from the expanded width to zero while the panel shifts left by the same
		// amount; with an expanded width of 200 and frac 0.25, width is 150 and translateX is -50.
		protected void interpolate(double frac) {
			final double curWidth = expandedWidth.get()*(1.0 - frac);
			setTranslateX(-expandedWidth.get() + curWidth);
			setPrefWidth(curWidth);
		}
	};
	final Animation showSidebar = new Transition() {
		{ setCycleDuration(Duration.millis(250)); }
		
		protected void interpolate(double frac) {
			// Mirror of the hide step: with an expanded width of 200 and frac 0.25, width is 50
			// and translateX is -150, reaching 0 at the end.
			final double curWidth = expandedWidth.get() * frac;
			setTranslateX(-expandedWidth.get() + curWidth);
			setPrefWidth(curWidth);
		}
	};

	public SideBar() {
		setMinWidth(0);
		setMaxHeight(Double.MAX_VALUE);
		// hide the bar once the hide animation has finished, and follow the minimize state
		hideSidebar.onFinishedProperty().set((evt) -> setVisible(false));
		minimize.addListener( (ov, oldVal, newVal) -> {
			if(newVal) slideAway(); else slideIntoView();
		});
	}
	
	/**
	 * Clicks during a running animation are ignored so the two transitions never fight over width
	 * and translation.
	 */
	public void slide() {
		// toggle only when no animation is running
        if(showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (isVisible()) {
                hideSidebar.play();
            } else {
            	setVisible(true);
            	showSidebar.play();
            }
        }	
	}

	public void slideIntoView() {
        // Also runs while a hide is in progress, so stopping it reverses a half-hidden bar instead
        // of waiting for it to vanish.
        if(!isVisible() || hideSidebar.getStatus() == Animation.Status.RUNNING) {
        	hideSidebar.stop();
        	setVisible(true);
        	showSidebar.play();
        }	
	}

	public void slideAway() {
        if (isVisible()) {
            hideSidebar.play();
        }	
	}	
	
	public DoubleProperty expandedWidthProperty() { return expandedWidth; }
	/**
	 * Sets the preferred width directly as well, so the bar shows at full size before any
	 * animation runs.
	 */
	public void setExpandedWidth(double width) {
		expandedWidth.set(width);
		setPrefWidth(width);
	}
	public double getExpandedWidth() { return expandedWidth.get(); }

	@Override
	public boolean isWideNeeded() {
		return false;
	}
}

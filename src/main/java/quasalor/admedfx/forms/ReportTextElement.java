/*
 * A Label carrying one extra boolean flag, read and written through the deleteOnEmpty accessors,
 * which all share the single hideOnEmpty property; the class adds no other behaviour.
 */
package quasalor.admedfx.forms;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;

public class ReportTextElement extends Label {

	private final BooleanProperty hideOnEmpty = new SimpleBooleanProperty();

	public ReportTextElement() {
		super();
	}

	public ReportTextElement(String text) {
		super(text);
	}

	public BooleanProperty deleteOnEmptyProperty() {
		return hideOnEmpty;
	}

	public void setDeleteOnEmpty(boolean b) {
		hideOnEmpty.set(b);
	}

	public boolean getDeleteOnEmpty() {
		return hideOnEmpty.get();
	}
}

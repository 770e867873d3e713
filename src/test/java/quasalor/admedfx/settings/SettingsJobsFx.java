package quasalor.admedfx.settings;

import static quasalor.admedfx.DemoFx.onFx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test support for the settings dialog's tabs: shows a view, finds its controls by label or text. */
public final class SettingsJobsFx
{
	private SettingsJobsFx() {}

	/** Shows the view in a window of the settings dialog's size, with the program's style sheet (call on the FX thread). */
	public static Stage show(Node view)
	{
		Stage stage = new Stage();
		Scene scene = new Scene((Parent) view, 770, 507);
		scene.getStylesheets().add("/styles/base.css");
		stage.setScene(scene);
		stage.show();
		return stage;
	}

	/** Every node under root, tab and scroll contents included. */
	public static List<Node> all(Node root)
	{
		List<Node> nodes = new ArrayList<>();
		walk(root, nodes);
		return nodes;
	}

	private static void walk(Node node, List<Node> nodes)
	{
		nodes.add(node);
		if (node instanceof TabPane)
			for (Tab tab : ((TabPane) node).getTabs())
				if (tab.getContent() != null) walk(tab.getContent(), nodes);
		if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null)
			walk(((ScrollPane) node).getContent(), nodes);
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				walk(child, nodes);
	}

	public static ButtonBase button(Node root, String text)
	{
		for (Node node : all(root))
			if (node instanceof ButtonBase && text.equals(((Labeled) node).getText()))
				return (ButtonBase) node;
		throw new AssertionError("no button " + text);
	}

	/** The first text control after the label with this text. */
	public static TextInputControl fieldAfter(Node root, String label)
	{
		boolean seen = false;
		for (Node node : all(root))
		{
			if (node instanceof Label && label.equals(((Label) node).getText())) seen = true;
			else if (seen && node instanceof TextInputControl) return (TextInputControl) node;
		}
		throw new AssertionError("no field after " + label);
	}

	/** The root of the showing popup window (the day editor, the field picker), or null (call on the FX thread). */
	public static Node showingPopup()
	{
		for (Window window : Window.getWindows())
			if (window instanceof PopupWindow && window.isShowing() && window.getScene() != null)
				return window.getScene().getRoot();
		return null;
	}

	public static Node popupRoot() throws Exception
	{
		return onFx(SettingsJobsFx::showingPopup);
	}
}

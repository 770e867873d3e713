package quasalor.programs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs a program's own main in this (separate) JVM and reports what its first window shows:
 * "TITLE:", then one line per text ("TEXT:"), input ("INPUT:text|prompt"), list item ("ITEM:") and
 * tab ("TAB:"). With --open=NAME it first double-clicks the list item NAME, as a user would.
 * The JVM then ends; a program without a window just runs its main to the end.
 */
public final class ProgramProbe
{
	public static void main(String[] args) throws Exception
	{
		String open = null;
		int first = 0;
		if (args.length > 0 && args[0].startsWith("--open="))
		{
			open = args[0].substring(7);
			first = 1;
		}
		String program = args[first];
		String[] programArgs = Arrays.copyOfRange(args, first + 1, args.length);
		String item = open;
		Thread watcher = new Thread(() -> watch(item));
		watcher.setDaemon(true);
		watcher.start();
		Class<?> main = Class.forName(program, false, ProgramProbe.class.getClassLoader());
		if (Application.class.isAssignableFrom(main))
		{
			// as the java launcher starts an Application: toolkit first, then the class and its main
			Class.forName("com.sun.javafx.application.LauncherImpl")
					.getMethod("launchApplication", String.class, String.class, String[].class)
					.invoke(null, program, "LM_CLASS", programArgs);
		}
		else
		{
			main.getMethod("main", String[].class).invoke(null, (Object) programArgs);
		}
		System.out.println("MAIN RETURNED");
		System.out.flush();
		Runtime.getRuntime().halt(0);
	}

	private static void watch(String open)
	{
		try
		{
			Stage stage = null;
			for (int i = 0; i < 600 && stage == null; i++)
			{
				Thread.sleep(100);
				stage = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
						.map(w -> (Stage) w).findFirst().orElse(null));
			}
			if (stage == null)
			{
				System.out.println("NO WINDOW");
				System.out.flush();
				Runtime.getRuntime().halt(3);
			}
			Thread.sleep(2500);		// let the program's own start-up tasks fill the window
			Stage shown = stage;
			if (open != null)
			{
				onFx(() -> doubleClick(shown.getScene().getRoot(), open));
				Thread.sleep(5000);
			}
			List<String> lines = onFx(() -> {
				List<String> out = new ArrayList<>();
				out.add("TITLE:" + shown.getTitle());
				dump(shown.getScene().getRoot(), out);
				return out;
			});
			lines.forEach(System.out::println);
			System.out.flush();
			Runtime.getRuntime().halt(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Runtime.getRuntime().halt(4);
		}
	}

	private static <T> T onFx(java.util.concurrent.Callable<T> job) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		try
		{
			Platform.runLater(() -> {
				try { result.complete(job.call()); }
				catch (Exception ex) { result.completeExceptionally(ex); }
			});
		}
		catch (IllegalStateException toolkitNotYetStarted)
		{
			return null;
		}
		return result.get(30, TimeUnit.SECONDS);
	}

	private static List<Node> children(Node node)
	{
		List<Node> kids = new ArrayList<>();
		if (node instanceof TabPane)
			((TabPane) node).getTabs().stream().map(Tab::getContent).filter(c -> c != null).forEach(kids::add);
		else if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null)
			kids.add(((ScrollPane) node).getContent());
		else if (node instanceof TitledPane && ((TitledPane) node).getContent() != null)
			kids.add(((TitledPane) node).getContent());
		if (node instanceof Parent)
			((Parent) node).getChildrenUnmodifiable().stream().filter(c -> !kids.contains(c)).forEach(kids::add);
		return kids;
	}

	private static void dump(Node node, List<String> out)
	{
		if (node instanceof Labeled && ((Labeled) node).getText() != null && !((Labeled) node).getText().isBlank())
			out.add("TEXT:" + ((Labeled) node).getText());
		else if (node instanceof TextInputControl)
			out.add("INPUT:" + ((TextInputControl) node).getText() + "|" + ((TextInputControl) node).getPromptText());
		else if (node instanceof ListView)
			((ListView<?>) node).getItems().forEach(i -> out.add("ITEM:" + i));
		if (node instanceof TabPane)
			((TabPane) node).getTabs().forEach(t -> out.add("TAB:" + t.getText()));
		children(node).forEach(c -> dump(c, out));
	}

	private static Object doubleClick(Node node, String itemText)
	{
		if (node instanceof ListView)
		{
			@SuppressWarnings("unchecked")
			ListView<Object> list = (ListView<Object>) node;
			for (Object item : list.getItems())
				if (itemText.equals(String.valueOf(item)))
				{
					list.getSelectionModel().select(item);
					list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
							false, false, false, false, true, false, false, false, false, true, null));
					return item;
				}
		}
		for (Node child : children(node))
			if (doubleClick(child, itemText) != null)
				return child;
		return null;
	}
}

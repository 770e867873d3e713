package quasalor.programs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import quasalor.broadcast.TopicDispatch;

/**
 * Runs a program's own main in this (separate) JVM, as the java launcher does, and reports what its
 * windows show: per window "TITLE:", then one line per text ("TEXT:"), input ("INPUT:text|prompt"),
 * list item ("ITEM:") and tab ("TAB:"). Before that, once the first window is up, it carries out the
 * actions given ahead of the class name, in order, as a user or another workstation would:
 * --open=ITEM (double-click a list item), --fire=TEXT (press the button), --notify=TOPIC|DATA (a
 * broadcast message through the Topic dispatch), --sql=STATEMENT|VALUE... (a database change made
 * elsewhere; the values bind to its ? marks in order), --wait=MS. A program without a window runs its main to the end.
 */
public final class ProgramProbe
{
	/** The demo database of cayenne-Local.xml; in one JVM every connection to it reaches the same data. */
	private static final String DEMO_DB = "jdbc:hsqldb:res:/demo/admed;sql.syntax_mss=true";
	/** How much faster than real time the program's clock runs (a run under libfaketime); --wait is in program time. */
	private static final long SPEED = Long.getLong("probe.speed", 1);

	public static void main(String[] args) throws Exception
	{
		int first = 0;
		while (first < args.length && args[first].startsWith("--"))
			first++;
		List<String> actions = Arrays.asList(args).subList(0, first);
		String program = args[first];
		String[] programArgs = Arrays.copyOfRange(args, first + 1, args.length);
		Thread watcher = new Thread(() -> watch(actions));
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

	private static void watch(List<String> actions)
	{
		try
		{
			List<Stage> stages = null;
			for (int i = 0; i < 600 && (stages == null || stages.isEmpty()); i++)
			{
				pause(100);
				stages = onFx(ProgramProbe::showing);
			}
			if (stages == null || stages.isEmpty())
			{
				System.out.println("NO WINDOW");
				System.out.flush();
				Runtime.getRuntime().halt(3);
			}
			pause(2500);		// let the program's own start-up tasks fill the window
			for (String action : actions)
			{
				String value = action.substring(action.indexOf('=') + 1);
				if (action.startsWith("--open="))
					retry(() -> showing().stream().map(s -> doubleClick(s.getScene().getRoot(), value)).anyMatch(n -> n != null), action);
				else if (action.startsWith("--fire="))
					retry(() -> showing().stream().map(s -> fire(s.getScene().getRoot(), value)).anyMatch(n -> n != null), action);
				else if (action.startsWith("--notify="))
					TopicDispatch.deliver(value.substring(0, value.indexOf('|')), value.substring(value.indexOf('|') + 1));
				else if (action.startsWith("--sql="))
					execute(value.split("\\|"));
				else if (action.startsWith("--wait="))
					Thread.sleep(Long.parseLong(value));
				pause(1000);
			}
			pause(2000);
			List<String> lines = onFx(() -> {
				List<String> out = new ArrayList<>();
				for (Stage shown : showing())
				{
					out.add("TITLE:" + shown.getTitle());
					dump(shown.getScene().getRoot(), out);
				}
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

	/** The list item or button may appear only later (a login after the start-up, a form being built). */
	private static void retry(java.util.concurrent.Callable<Boolean> onFxThread, String action) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (Boolean.TRUE.equals(onFx(onFxThread)))
				return;
			pause(200);
		}
		System.out.println("NOT DONE:" + action);
	}

	private static void pause(long realMillis) throws InterruptedException
	{
		Thread.sleep(realMillis * SPEED);
	}

	private static List<Stage> showing()
	{
		List<Stage> stages = new ArrayList<>();
		Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing() && w.getScene() != null)
				.forEach(w -> stages.add((Stage) w));
		return stages;
	}

	/** Through a connection of its own to the demo database, as another workstation writes to it. */
	private static void execute(String[] statementAndValues) throws Exception
	{
		try (Connection db = DriverManager.getConnection(DEMO_DB, "SA", "");
				PreparedStatement change = db.prepareStatement(statementAndValues[0]))
		{
			for (int i = 1; i < statementAndValues.length; i++)
				change.setString(i, statementAndValues[i]);
			System.out.println("CHANGED:" + change.executeUpdate());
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
		return result.get(30 * SPEED, TimeUnit.SECONDS);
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
		else if (node instanceof Text && ((Text) node).getText() != null && !((Text) node).getText().isBlank()
				&& !(node.getParent() instanceof Labeled) && node.getParent() != null && !(node.getParent().getParent() instanceof Labeled))
			out.add("TEXT:" + ((Text) node).getText());
		else if (node instanceof TextInputControl)
			out.add("INPUT:" + ((TextInputControl) node).getText() + "|" + ((TextInputControl) node).getPromptText());
		else if (node instanceof ListView)
			((ListView<?>) node).getItems().forEach(i -> out.add("ITEM:" + i));
		if (node instanceof TabPane)
			((TabPane) node).getTabs().forEach(t -> out.add("TAB:" + t.getText()));
		children(node).forEach(c -> dump(c, out));
	}

	private static Node doubleClick(Node node, String itemText)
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
					return list;
				}
		}
		for (Node child : children(node))
		{
			Node clicked = doubleClick(child, itemText);
			if (clicked != null)
				return clicked;
		}
		return null;
	}

	private static Node fire(Node node, String text)
	{
		if (node instanceof Button && text.equals(((Button) node).getText()) && !node.isDisabled() && node.isVisible())
		{
			((Button) node).fire();
			return node;
		}
		for (Node child : children(node))
		{
			Node fired = fire(child, text);
			if (fired != null)
				return fired;
		}
		return null;
	}
}

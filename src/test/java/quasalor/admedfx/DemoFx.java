package quasalor.admedfx;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;

import quasalor.admedfx.organizer.AppointmentGenerator;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;

/** Test support: the FX thread, the demo session as the program starts it, dialog answers and row reads. */
public final class DemoFx
{
	private static User user;

	private DemoFx() {}

	/**
	 * Starts the toolkit once, logs in as Demo and, as the program does in demo mode, makes the demo
	 * appointments. Every call logs Demo in again if another test of this JVM left someone else (or
	 * nobody) logged in.
	 */
	public static synchronized User start() throws Exception
	{
		if (user == null)
		{
			try { Platform.startup(() -> { }); } catch (IllegalStateException alreadyStarted) { }
			Platform.setImplicitExit(false);
			quasalor.admedfx.tables.Settings.load(null);
			user = VisionsMap.getUser("Demo");
			if (new Specialist("ALL").getAppointmentCount(Date.valueOf(weekday(8)), false) == 0)
				AppointmentGenerator.createForDemo();
		}
		User current = VisionsMap.getCurrentUser();
		if (current == null || !user.getId().equals(current.getId()))
			user = VisionsMap.getUser("Demo");
		return user;
	}

	/**
	 * Closes every window still showing (stages, dialogs, popups), for a test class's clean-up: a
	 * window left open would otherwise be found by a later test's dialog answers and window scans.
	 */
	public static void closeWindows() throws Exception
	{
		try
		{
			onFx(() -> {
				for (Window win : new java.util.ArrayList<>(Window.getWindows()))
					if (win.isShowing())
						win.hide();
				return null;
			});
		} catch (IllegalStateException toolkitNotStarted) { }
	}

	/** The first Monday-to-Friday day at least the given number of days from today. */
	public static LocalDate weekday(int daysFromToday)
	{
		LocalDate day = LocalDate.now().plusDays(daysFromToday);
		while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY)
			day = day.plusDays(1);
		return day;
	}

	public static <T> T onFx(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	public static void waitFor(BooleanSupplier condition, String what) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			if (onFx(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** Answers the next dialog that shows a button with this text by firing it. */
	public static void answerWith(String buttonText)
	{
		answerWith(buttonText, win -> {});
	}

	/**
	 * Waits for a window holding a button with this text, runs the preparation on it (on the FX
	 * thread) and fires the button. Runs on its own thread, so the caller may open the dialog.
	 */
	public static void answerWith(String buttonText, Consumer<Window> preparation)
	{
		Thread answer = new Thread(() -> {
			for (int i = 0; i < 300; i++)
			{
				try
				{
					Thread.sleep(100);
					if (onFx(() -> {
						for (Window win : Window.getWindows())
							if (win.isShowing() && win.getScene() != null)
								for (Node node : win.getScene().getRoot().lookupAll("*"))
									if (node instanceof ButtonBase && buttonText.equals(((Labeled) node).getText()))
									{
										preparation.accept(win);
										((ButtonBase) node).fire();
										return true;
									}
						return false;
					}))
						return;
				} catch (Exception ex) { return; }
			}
		}, "answer " + buttonText);
		answer.setDaemon(true);
		answer.start();
	}

	/**
	 * Drags the knob of the slide lock that a popup shows with the mouse, as a person does: pressed
	 * on the knob, moved along the bar by this share of the knob's way (1 reaches the bar's far end),
	 * released there, still over the bar.
	 */
	public static void slideLock(double share) throws Exception
	{
		javafx.geometry.Bounds[] lockAndKnob = onFx(() -> {
			for (Window win : Window.getWindows())
				if (win instanceof javafx.stage.PopupWindow && win.isShowing() && win.getScene().getRoot().lookup(".slide-lock") != null)
				{
					Node lock = win.getScene().getRoot().lookup(".slide-lock");
					return new javafx.geometry.Bounds[] { lock.localToScreen(lock.getLayoutBounds()), lock.lookup(".knob").localToScreen(lock.lookup(".knob").getBoundsInLocal()) };
				}
			throw new AssertionError("no slide lock showing");
		});
		double x = lockAndKnob[1].getCenterX(), y = lockAndKnob[1].getCenterY();
		drag(x, y, x + share * (lockAndKnob[0].getWidth() - lockAndKnob[1].getWidth()), y);
		Thread.sleep(500); // the release handled, a short slide's knob back at the start
	}

	/** Drags with the mouse, as a person does: pressed here, moved there in ten steps, released there. */
	public static void drag(double fromX, double fromY, double toX, double toY) throws Exception
	{
		javafx.scene.robot.Robot robot = onFx(javafx.scene.robot.Robot::new);
		onFx(() -> { robot.mouseMove(fromX, fromY); robot.mousePress(javafx.scene.input.MouseButton.PRIMARY); return null; });
		for (int i = 1; i <= 10; i++)
		{
			Thread.sleep(30);
			double x = fromX + i * (toX - fromX) / 10, y = fromY + i * (toY - fromY) / 10;
			onFx(() -> { robot.mouseMove(x, y); return null; });
		}
		Thread.sleep(30);
		onFx(() -> { robot.mouseRelease(javafx.scene.input.MouseButton.PRIMARY); return null; });
	}

	/** Reads one column of the APPOINTMENT row of a date and number, bypassing the object caches. */
	public static Object appointmentColumn(Appointment apt, String column) throws Exception
	{
		return appointmentColumn(apt.getAppointmentDate(), apt.getAppointmentNo(), column);
	}

	public static Object appointmentColumn(Date day, Integer no, String column)
	{
		List<DataRow> rows = rows("select " + column + " as V from APPOINTMENT where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)", "d", day, "n", no);
		return rows.isEmpty() ? null : rows.get(0).get("V");
	}

	public static void execute(String sql, Object... nameValues)
	{
		((org.apache.cayenne.access.DataContext) VisionsMap.getAllDoctors().get(0).getObjectContext()).performNonSelectingQuery(template(sql, nameValues));
	}

	@SuppressWarnings("unchecked")
	public static List<DataRow> rows(String sql, Object... nameValues)
	{
		SQLTemplate query = template(sql, nameValues);
		query.setFetchingDataRows(true);
		return VisionsMap.getAllDoctors().get(0).getObjectContext().performQuery(query);
	}

	private static SQLTemplate template(String sql, Object... nameValues)
	{
		Map<String, Object> parameters = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2)
			parameters.put((String) nameValues[i], nameValues[i + 1]);
		SQLTemplate query = new SQLTemplate(Appointment.class, sql);
		query.setParameters(parameters);
		return query;
	}
}

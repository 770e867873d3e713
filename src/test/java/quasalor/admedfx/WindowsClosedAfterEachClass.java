package quasalor.admedfx;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Window;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test support, registered for every test class (META-INF/services, with extension autodetection in
 * junit-platform.properties). The windows a test opened and left showing are closed after it, and
 * once its class has run every window still showing on the shared JavaFX toolkit is closed, also when
 * a test failed half-way and its own clean-up was not reached. A window left over would otherwise be
 * found by later tests' dialog answers and window scans, or, while it keeps taking the focus back,
 * keep the FX thread busy. Windows a class opened before its tests (in @BeforeAll) stay for them.
 */
public class WindowsClosedAfterEachClass implements BeforeEachCallback, AfterEachCallback, AfterAllCallback
{
	private static final ExtensionContext.Namespace WINDOWS = ExtensionContext.Namespace.create(WindowsClosedAfterEachClass.class);

	@Override
	public void beforeEach(ExtensionContext context) throws Exception
	{
		context.getStore(WINDOWS).put("before", showing());
	}

	@Override
	public void afterEach(ExtensionContext context) throws Exception
	{
		@SuppressWarnings("unchecked")
		List<Window> before = (List<Window>) context.getStore(WINDOWS).get("before");
		try
		{
			DemoFx.onFx(() -> {
				for (Window win : new ArrayList<>(Window.getWindows()))
					if (win.isShowing() && (before == null || !before.contains(win)))
						win.hide();
				return null;
			});
		} catch (IllegalStateException toolkitNotStarted) { }
	}

	@Override
	public void afterAll(ExtensionContext context) throws Exception
	{
		DemoFx.closeWindows();
	}

	/** The windows showing now, or null before the toolkit is started. */
	private static List<Window> showing() throws Exception
	{
		try
		{
			return DemoFx.onFx(() -> new ArrayList<>(Window.getWindows()));
		} catch (IllegalStateException toolkitNotStarted)
		{
			return null;
		}
	}
}

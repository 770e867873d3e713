/*
 * Checks the ICD-10 and Nappi import tabs end to end against a local HTTP server that serves the
 * sample download pages and files, so no outside network is used. Each test starts the demo
 * session, shows a view in its own stage, picks a file from the list the view fills from the page,
 * and polls until the import ends. It then checks the database rows with SQL. The static server is
 * started once before all tests and is shared by both of them.
 */
package quasalor.admedfx.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.rows;
import static quasalor.admedfx.DemoFx.waitFor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.UpdateMeta;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.updates.NappiUpdateTask;
import quasalor.javafx.FxmlBase;

/**
 * Settings, ICD-10 and Nappi tabs: the demo data's last-update rows name the download pages at
 * http://127.0.0.1:8183/; the sample pages and files are src/test/resources/downloads (needs a display).
 */
class ImportUpdateJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * Stays null when another process already holds port 8183; the tests then download from that
	 * server.
	 */
	private static HttpServer server;

	/** Serves the sample download pages on port 8183, answering "Range: bytes=N-" as DownloadService asks; if the port is taken, that server is used. */
	@BeforeAll
	static void downloadPages() throws Exception
	{
		// Goes two levels up from downloads/icd10/index.html to the downloads folder, so a request
		// for /icd10/index.html resolves to that file.
		Path root = Paths.get(ImportUpdateJobsTest.class.getResource("/downloads/icd10/index.html").toURI()).getParent().getParent();
		try
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8183), 0);
		}
		catch (BindException portInUse)
		{
			// The port is taken, so no context is set up here and the tests use whatever already
			// answers on 8183.
			return;
		}
		server.createContext("/", exchange -> serve(exchange, root));
		server.start();
	}

	private static void serve(HttpExchange exchange, Path root) throws IOException
	{
		// The leading slash is dropped so resolve treats the path as relative to root; normalize
		// folds any ".." so the startsWith check below can refuse paths that leave root.
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file))
		{
			// A length of -1 sends the 404 with no body at all.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file);
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only the open-ended form "bytes=N-" sets a start offset; substring(6, length - 1) strips
		// "bytes=" and the trailing dash. With a 1000-byte file, "bytes=400-" gives from 400,
		// header "bytes 400-999/1000", status 206 and 600 bytes sent. "bytes=2000-" is clamped to
		// from 1000, so nothing is sent.
		if (range != null && range.matches("bytes=\\d+-"))
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
		exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
		// Any Range header gets a Content-Range and status 206, even one not in the open-ended
		// form; its offset then stays 0 and the whole file is sent.
		if (range != null)
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data, from, data.length - from);
		}
	}

	/** Picks the file in the download view's list (filled from the web page) and presses Download. */
	@SuppressWarnings("unchecked")
	private static void download(Node view, String fileName) throws Exception
	{
		// The lookup runs on the FX thread; waitFor then polls until the page has been read and
		// the file appears in the list.
		ListView<String> files = (ListView<String>) onFx(() -> view.lookup("#fileList"));
		waitFor(() -> files.getItems().contains(fileName), fileName + " listed on the download page");
		onFx(() -> { files.getSelectionModel().select(fileName); SettingsJobsFx.button(view, "Download").fire(); return null; });
	}

	/** Presses Import / Update, imports the file from the download page and gives the status line once the import has ended. */
	private static String importIcd(ICD_Management icd, String fileName) throws Exception
	{
		onFx(() -> { SettingsJobsFx.button(icd.getView(), "Import / Update").fire(); return null; });
		download(icd.getView(), fileName);
		// The import has ended once the view shows its Browse button again (success) or a label
		// starting "Import Error".
		waitFor(() -> SettingsJobsFx.all(icd.getView()).stream().anyMatch(node -> node instanceof Button && "Browse".equals(((Button) node).getText())
				|| node instanceof Label && ((Label) node).getText().startsWith("Import Error")), "the ICD-10 import of " + fileName + " to end");
		// The status line is the first label whose text starts with "Import ", so it covers
		// "Import Completed." as well as error texts.
		return onFx(() -> SettingsJobsFx.all(icd.getView()).stream().filter(node -> node instanceof Label && ((Label) node).getText().startsWith("Import "))
				.map(node -> ((Label) node).getText()).findFirst().get());
	}

	/**
	 * Rows are keyed by the column aliased C. If a query returns the same key twice, the later row
	 * replaces the earlier one.
	 */
	private static Map<String, DataRow> byCode(String sql)
	{
		Map<String, DataRow> found = new HashMap<>();
		for (DataRow row : rows(sql))
			found.put((String) row.get("C"), row);
		return found;
	}

	@Test
	void theIcdImportOfTheSampleCsvFromTheDownloadPageAddsItsCodesAndUpdatesTheDemoOnes() throws Exception
	{
		// The user is kept so the FUSER column can be checked: each imported code must carry this
		// user's id followed by "@".
		User user = DemoFx.start();
		ICD_Management icd = onFx(() -> new ICD_Management());
		Stage stage = onFx(() -> SettingsJobsFx.show(icd.getView()));
		assertEquals("Import Completed.", importIcd(icd, "ICD-10_MIT_sample.csv"));

		// The pattern H5% covers the sample's H53 and H54 codes; status "I" marks rows the import
		// inserted.
		Map<String, DataRow> codes = byCode("select ICD_CODE as C, ICD_DESC as D, FUSER as U, FSTATUS as S from ICD10 where ICD_CODE like 'H5%'");
		for (String code : new String[] { "H53.0", "H53.1", "H53.2", "H53.4", "H54.0", "H54.2" })
		{
			assertNotNull(codes.get(code), code);
			assertEquals("I", codes.get(code).get("S"));
			assertTrue(((String) codes.get(code).get("U")).startsWith(user.getId() + "@"), "imported by the logged-in user");
		}
		assertEquals("Blindness, binocular", codes.get("H54.0").get("D"));
		assertTrue(rows("select ICD_GROUP as C from ICD10_GROUP where WHO_CHAPTER = 'VII' and GROUP_DESC = 'Visual disturbances and blindness'").size() == 1);
		// H40 and H40.1 are demo codes: the import updates them in their group, keyed as the importer keys it
		List<DataRow> glaucoma = rows("select ICD_GROUP as C, CODE_RANGE as R from ICD10_GROUP where GROUP_DESC = 'Glaucoma'");
		assertEquals(1, glaucoma.size(), "one Glaucoma group");
		// Group code and code range are joined in one string, so a single assertion checks both:
		// group H40 with range H42.
		assertEquals("H40 H42", glaucoma.get(0).get("C") + " " + glaucoma.get(0).get("R"));
		assertEquals("Glaucoma", rows("select SECTION_DESC as D from ICD10_SECTION where ICD_3CODE = 'H40' and ICD_GROUP = 'H40'").get(0).get("D"), "section updated");
		assertEquals("H40", byCode("select ICD_CODE as C, ICD_GROUP as G from ICD10 where ICD_CODE = 'H40.1'").get("H40.1").get("G"));
		assertEquals("ICD-10_MIT_sample.csv", UpdateMeta.getLastIcd10Update().getFileName(), "the update is recorded");

		// back to the codes, then the same file again in this session: the groups the first import added are found
		onFx(() -> { SettingsJobsFx.button(icd.getView(), "Browse").fire(); return null; });
		assertEquals("Import Completed.", importIcd(icd, "ICD-10_MIT_sample.csv"));
		onFx(() -> { stage.close(); return null; });
	}

	@Test
	void theNappiImportFromTheDownloadPageUpdatesTheProductsAndWritesTheLastYearFile() throws Exception
	{
		DemoFx.start();
		File lastYear = new File(System.getProperty("user.dir"), "temp/NappiUpdate.zip");
		// The file is deleted first so that opening it as a zip below proves this run wrote it.
		lastYear.delete();
		// The Nappi tab as DocMain.showSettings builds it.
		ImportUpdateView nappi = onFx(() -> FxmlBase.loadController(ImportUpdateView.class));
		UpdateMeta lastUpdate = UpdateMeta.getLastNappiUpdate();
		// The view is given the last Nappi update and a factory that builds a NappiUpdateTask for
		// the downloaded file.
		onFx(() -> { nappi.setData(lastUpdate, updateFile -> new NappiUpdateTask(updateFile, lastUpdate)); return null; });
		Stage stage = onFx(() -> SettingsJobsFx.show(nappi.getView()));
		download(nappi.getView(), "nappi_sample.zip");
		// The end of the import is detected by the cancel button's text changing to "New Import /
		// Update".
		waitFor(() -> "New Import / Update".equals(((javafx.scene.control.Button) nappi.getView().lookup("#cancelBut")).getText()), "the Nappi import to finish");

		Map<String, DataRow> products = byCode("select PROD_NAPPI as C, PROD_NAME as N, FSTATUS as S from PRODUCT_NAPPI where PROD_NAPPI like '71001%'");
		assertEquals("HYPROMELLOSE 0.3% EYE DROPS", products.get("710011001").get("N"), "renamed");
		assertEquals("U", products.get("710011001").get("S"));
		assertEquals("D", products.get("710012001").get("S"), "discontinued");
		assertEquals("OLOPATADINE 0.1% EYE DROPS", products.get("710013001").get("N"), "added");
		assertEquals("KETOTIFEN 0.025% EYE DROPS", products.get("710014001").get("N"), "added");
		assertTrue(!products.containsKey("710015001") && !products.containsKey("710016001"), "excluded formulation and surgical item skipped");
		try (ZipFile zip = new ZipFile(lastYear))
		{
			assertNotNull(zip.getEntry("NappiData.txt"));
		}
		assertEquals("nappi_sample.zip", UpdateMeta.getLastNappiUpdate().getFileName(), "the update is recorded");
		onFx(() -> { stage.close(); return null; });
	}
}

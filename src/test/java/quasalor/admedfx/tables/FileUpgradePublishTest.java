/*
 * Publishes one file twice through FileUpgrade.updateAll while listening on UDP for the release
 * notice. Each round writes a jar under the working directory's temp/lib and builds a one-entry
 * JSON list describing it. It then calls updateAll, reads the UPDATES row for the test key and
 * waits for the next matching datagram. The second round replaces the stored row and leaves the
 * first version in bak/lib. The channel is opened and bound before the first publish, so neither
 * notice can arrive before anything listens.
 */
package quasalor.admedfx.tables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.query.SQLTemplate;
import org.junit.jupiter.api.Test;

import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;

/**
 * FileUpgrade.updateAll publishes program files into the UPDATES table, backs the replaced
 * file up to the working directory's bak/ (kept), and sends "NewVersionReleased" where the broadcast
 * setting points (127.0.0.1, port 15025, where this test listens).
 */
class FileUpgradePublishTest
{
	/**
	 * UPD_ID of the one row that both publishes write.
	 */
	private static final String KEY = "TEST-REPORTTOOL";

	@Test
	void publishesAFileThenItsNewVersionKeepingTheOldOneAsBackup() throws Exception
	{
		VisionsMap.getUser("Demo");
		// The folder name lib matches the UPD_FOLDER checked below and the "lib/" prefix in each
		// entry's file path.
		Path temp = Paths.get(System.getProperty("user.dir"), "temp", "lib");
		Files.createDirectories(temp);
		// Parses the lastUpdate strings given in each entry.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		try (DatagramChannel broadcast = DatagramChannel.open(StandardProtocolFamily.INET))
		{
			// SO_REUSEADDR is set before bind, so another listener on the same port does not stop
			// the bind.
			broadcast.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			broadcast.bind(new InetSocketAddress(System.getProperty("quasalor.broadcast.address", "127.0.0.1"), 15025));
			// Non-blocking, so receive returns null when nothing is waiting and receive() can keep
			// to its deadline.
			broadcast.configureBlocking(false);

			File first = Files.writeString(temp.resolve("report-tool-1.0.jar"), "version one").toFile();
			// "report-tool-1.0.jar" is split as the assertions show: name "report-tool", version
			// "-1.0" with its hyphen, extension "jar".
			FileUpgrade.updateAll(entry(first, FileUpgrade.getLocal(KEY), "2025-01-10 08:00"), format);

			Map<?, ?> row = storedRow();
			assertEquals("report-tool", row.get("UPD_NAME"));
			assertEquals("-1.0", row.get("UPD_VERSION"));
			assertEquals("jar", row.get("UPD_EXT"));
			assertEquals("lib", row.get("UPD_FOLDER"));
			assertEquals("Released", row.get("UPD_STATUS"));
			assertArrayEquals("version one".getBytes(), (byte[]) row.get("FILEBLOB"));
			assertFalse(first.exists(), "the uploaded file is removed from temp/");
			assertEquals("NewVersionReleased< / >NotifyUsers", receive(broadcast, "NewVersionReleased"));

			File second = Files.writeString(temp.resolve("report-tool-1.1.jar"), "version two").toFile();
			// getLocal is read again here, after the first publish has stored its row.
			FileUpgrade.updateAll(entry(second, FileUpgrade.getLocal(KEY), "2025-02-14 08:00"), format);

			row = storedRow();
			assertEquals("-1.1", row.get("UPD_VERSION"));
			assertArrayEquals("version two".getBytes(), (byte[]) row.get("FILEBLOB"));
			// The backup goes to bak/lib under the old version's file name.
			Path backup = Paths.get(System.getProperty("user.dir"), "bak", "lib", "report-tool-1.0.jar");
			assertEquals("version one", Files.readString(backup), "the replaced file is kept in bak/");
			assertEquals("NewVersionReleased< / >NotifyUsers", receive(broadcast, "NewVersionReleased"));
		}
	}

	private static JSONArray<JSONObject> entry(File file, FileUpgrade local, String lastUpdate)
	{
		// localVersion and downloadVersion hold objects, a FileUpgrade and a File, not strings.
		JSONObject entry = new JSONObject();
		entry.put("file", "lib/" + file.getName());
		entry.put("osArch", "");
		entry.put("status", "Released");
		entry.put("lastUpdate", lastUpdate);
		entry.put("sha256", "0".repeat(64));
		entry.put("localVersion", local);
		entry.put("downloadVersion", file);
		JSONArray<JSONObject> list = new JSONArray<>();
		list.add(entry);
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Map<?, ?> storedRow()
	{
		// Fetched as data rows through a #bind parameter; exactly one row must exist, so the
		// second publish replaces the row rather than adding one.
		SQLTemplate query = new SQLTemplate(FileUpgrade.class,
				"select UPD_NAME, UPD_VERSION, UPD_EXT, UPD_FOLDER, UPD_STATUS, FILEBLOB from UPDATES where UPD_ID = #bind($id)");
		query.setParameters(Map.of("id", KEY));
		query.setFetchingDataRows(true);
		List<DataRow> rows = VisionsMap.getContext().performQuery(query);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/** The next datagram on the broadcast port for the topic (others on this machine may send too). */
	private static String receive(DatagramChannel channel, String topic) throws Exception
	{
		// 1500 bytes per datagram; any longer datagram is cut off at that size.
		ByteBuffer buffer = ByteBuffer.allocate(1500);
		// Gives up five seconds after the call.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			buffer.clear();
			if (channel.receive(buffer) != null)
			{
				// position() is the number of bytes received, so only those are decoded.
				String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
				// Datagrams on other topics are skipped and the wait goes on.
				if (text.startsWith(topic))
					return text;
			}
			else
				Thread.sleep(20);
		}
		// Returns a marker text, so the assertion that follows fails and shows it.
		return "(nothing received)";
	}
}

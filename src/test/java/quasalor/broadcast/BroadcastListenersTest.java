package quasalor.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import quasalor.admedfx.sms.SmsSettings;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.SmsSettingsBase;
import quasalor.programs.ProgramRun;

/**
 * Jobs 82 and 7: what the listeners do with a message from another workstation, handed to them through
 * the Topic dispatch (a loopback broadcast address has no receiver). The settings listeners here; the
 * program's own listeners in a started program (ProgramProbe --notify).
 */
class BroadcastListenersTest
{
	@Test
	void aSettingSavedElsewhereReplacesTheValueHere()
	{
		Settings.load(null);
		String before = Settings.getValue(Settings.StrValue.SMTP_SERVER);
		try
		{
			TopicDispatch.deliver("Settings", "OtherWorkstation=>Smtp Server=>mail.branch.example");
			assertEquals("mail.branch.example", Settings.getValue(Settings.StrValue.SMTP_SERVER));
		}
		finally
		{
			TopicDispatch.deliver("Settings", "OtherWorkstation=>Smtp Server=>" + before);
		}
		assertEquals(before, Settings.getValue(Settings.StrValue.SMTP_SERVER));
	}

	@Test
	void anSmsSettingSavedElsewhereReplacesTheValueHere()
	{
		SmsSettings.load();
		String before = SmsSettingsBase.getValue(SmsSettingsBase.StrValue.BALANCE_FIELD);
		try
		{
			TopicDispatch.deliver(SmsSettings.getTopicID(), "OtherWorkstation=>balanceJsonField=>balance.remaining");
			assertEquals("balance.remaining", SmsSettingsBase.getValue(SmsSettingsBase.StrValue.BALANCE_FIELD));
		}
		finally
		{
			TopicDispatch.deliver(SmsSettings.getTopicID(), "OtherWorkstation=>balanceJsonField=>" + before);
		}
	}

	@Test
	void aNewVersionNoticeShowsTheUpdatePrompt() throws Exception
	{
		ProgramRun run = ProgramRun.of("--fire=OK", "--notify=NewVersionReleased|NotifyUsers", "quasalor.admedfx.AdMed");
		assertTrue(run.has("TITLE:iVory Update"), run::toString);
		assertTrue(run.has("TEXT:Just to let you know a new version of iVory is available."), run::toString);
		assertTrue(run.has("TEXT:Thanks, Got It"), run::toString);
	}

	@Test
	void thePlannerReloadsItsDayWhenAnotherWorkstationChangesIt() throws Exception
	{
		// another workstation books patient 110 into patient 103's slot of today with Dr Doctor (id 1)
		String change = "--sql=update APPOINTMENT set CLEINT_NO = ? where CLEINT_NO = ? and APPOINT_DATE = CURRENT_DATE|110|103";
		ProgramRun unannounced = ProgramRun.of("--wait=5000", "--fire=OK", "--wait=3000", change, "--wait=3000", "quasalor.admedfx.AdMed");
		assertTrue(unannounced.has("CHANGED:1"), unannounced::toString);
		assertTrue(unannounced.has("TEXT:Ms  S  Smith") && !unannounced.has("TEXT:Mrs  T  Mokoena"), unannounced::toString);

		ProgramRun announced = ProgramRun.of("--wait=5000", "--fire=OK", "--wait=3000", change,
				"--notify=Appointments|1:" + LocalDate.now(), "--wait=3000", "quasalor.admedfx.AdMed");
		assertTrue(announced.has("TEXT:Mrs  T  Mokoena") && !announced.has("TEXT:Ms  S  Smith"), announced::toString);
	}

	@Test
	void aHiFromAnotherUserIsAnsweredWithAnAck() throws Exception
	{
		List<String> sent = new ArrayList<>();
		try (DatagramChannel broadcast = DatagramChannel.open(StandardProtocolFamily.INET))
		{
			broadcast.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			broadcast.bind(new InetSocketAddress(System.getProperty("quasalor.broadcast.address", "127.0.0.1"), 15025));
			broadcast.configureBlocking(false);
			Thread listener = new Thread(() -> {
				ByteBuffer buffer = ByteBuffer.allocate(1500);
				while (!Thread.currentThread().isInterrupted())
				{
					try
					{
						buffer.clear();
						if (broadcast.receive(buffer) != null)
							synchronized (sent) { sent.add(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8)); }
						else
							Thread.sleep(10);
					}
					catch (Exception stop)
					{
						return;
					}
				}
			});
			listener.start();
			ProgramRun run = ProgramRun.of("--fire=OK", "--wait=3000", "--notify=Messaging|Hi From:6@OtherWorkstation on JRE 17", "quasalor.admedfx.AdMed");
			listener.interrupt();
			listener.join();
			synchronized (sent)
			{
				assertTrue(sent.stream().anyMatch(m -> m.startsWith("Messaging< / >Hi From:1@")), () -> "the login's roll call: " + sent + "\n" + run);
				assertTrue(sent.stream().anyMatch(m -> m.startsWith("Messaging< / >Ack From:1@")), () -> "the answer to the Hi: " + sent + "\n" + run);
			}
		}
	}
}

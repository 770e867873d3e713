/*
 * Supplies JDBC connection settings held in the JdbcValue constants and decrypts them through
 * SettingsBase. A blank URL or jar location is fetched at run time: a request is published on the
 * "JDBC" broadcast topic, and processJdbcMessage writes the reply into the constant's value field.
 */
package quasalor.jdbc;

import java.sql.Driver;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import quasalor.broadcast.BroadcastManager;
import quasalor.broadcast.Message;
import quasalor.broadcast.Topic;

import others.security.PC_User;
import others.security.SettingsBase;

public class JdbcSettings extends SettingsBase
{
	public enum JdbcValue
	{
		USERNAME("Username", ""),		// Your connection User Name, encrypted
		PASSWORD("Password", ""),		// Your Password, encrypted
		JDBC_JAR("JDBC Jar", ""),		// JDBC Jar location, requested at run-time if blank
		DB_URL("DB URL", "");			// Database endpoint, requested at run-time if blank

		private final	String	name;
		private			String	value;

		JdbcValue(String keyName, String defaultValue)
		{
			value	= defaultValue;
			name	= keyName;
		}
	}

	/**
	 * A fetch failure in getURL propagates to the caller. decrypt returns its own argument when
	 * the checksum fails, so a result identical to key.value means nothing was decrypted; that
	 * case is logged and replaced by an empty string.
	 */
	public static	String	getValue(JdbcValue key)
	{
		String	value	= key.value;
		if (key == JdbcValue.DB_URL && value.isBlank())
		{
			value= getURL(key, PC_User.getComputerName());
		}
		else if(key == JdbcValue.JDBC_JAR && value.isBlank())
		{
			value = getURL(key, "jdbcJar");
		}
		try
		{
			value = decrypt(key.value);
		}
		catch(Exception e)
		{
			// While value still refers to the stored text, an exception is logged the same way and
			// yields an empty string; other throwables are rethrown after logging.
			if(value == key.value)
			{
				System.err.println("DecryptionException for JdbcValue: "+key.name+" -> "+value);
				value = "";
			}
			return value;
		}
		catch(Throwable e)
		{
			if(value == key.value)
			{
				System.err.println("DecryptionException for JdbcValue: "+key.name+" -> "+value);
				value = "";
			}
			throw e;
		}
		if(value == key.value)
		{
			System.err.println("DecryptionException for JdbcValue: "+key.name+" -> "+value);
			value = "";
		}
		return value;
	}

	public static	String	getUrlValue(Driver jdbcDrv)
	{
		if(JdbcValue.DB_URL.value.isBlank())
		{
			// The returned text is ignored because processJdbcMessage has already stored the reply
			// in DB_URL.
			getURL(JdbcValue.DB_URL, jdbcDrv.getClass().getName());
		}
		String	value	= getValue(JdbcValue.DB_URL);
		JdbcValue.DB_URL.value	= "";
		return value;
	}

	private static	String	getURL(JdbcValue jdbc, String forWhat)
	{
		boolean			success = false;
		// The listener releases this zero-permit semaphore on a matching reply; two seconds
		// without one, or an interrupt, leads to the exception below.
		Semaphore		checkPoint = new Semaphore(0);
		Topic			jdbcTopic = BroadcastManager.getInstance().getTopic("JDBC");
		String			id = jdbcTopic.addMessageListener(m -> processJdbcMessage(forWhat, m, checkPoint));
		jdbcTopic.publish(forWhat+" Requests URL");
		try
		{
			success = checkPoint.tryAcquire(02L, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {}

		jdbcTopic.removeMessageListener(id);
		if (!success)
		{
			throw new RuntimeException("No Response from License Server !?");
		}
		return jdbc.value;
	}

	private static	void	processJdbcMessage(String request, Message response, Semaphore checkPoint)
	{
		// Example: after a request by computer name, the reply "Default URL: x" stores x in DB_URL
		// and releases the waiter; replies that match no branch are ignored.
		String[]			data = response.getMessageData().split(" URL: ");

		if(request.equals(PC_User.getComputerName()) && data[0].equals("Default"))
		{
			JdbcValue.DB_URL.value = data[1];
			checkPoint.release();
			return;
		}
		else if(request.equals("jdbcJar") && data[0].equals("jdbcJar"))
		{
			JdbcValue.JDBC_JAR.value = data[1];
			checkPoint.release();
		}
		else if(request.equals(data[0]))
		{
			JdbcValue.DB_URL.value = data[1];
			checkPoint.release();
			return;
		}
	}

	public static	void	disconnectNotification()
	{
		BroadcastManager.getInstance().getTopic("JDBC").publish(PC_User.getComputerName()+" Disconnecting");
	}

}

package quasalor.admedfx.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.cayenne.configuration.server.ServerRuntime;
import org.junit.jupiter.api.Test;

/**
 * Server mode (cayenne-Server.xml) takes its connection from JdbcSettings, which asks the licence
 * server; with none answering, no context can be opened.
 */
class ServerModeTest
{
	@Test
	void serverModeRefusesWithoutLicenceServer()
	{
		ServerRuntime server = new ServerRuntime("cayenne-Server.xml");
		Exception ex = assertThrows(Exception.class, server::getContext);
		Throwable cause = ex;
		while (cause.getCause() != null)
			cause = cause.getCause();
		assertEquals("No Response from License Server !?", cause.getMessage());
		server.shutdown();
	}
}

/*
 * Checks that asking JdbcSettings for the database URL throws a RuntimeException carrying the
 * licence server message when no licence server answers.
 */
package quasalor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import quasalor.jdbc.JdbcSettings.JdbcValue;

class JdbcSettingsTest
{
	@Test
	void serverModeStopsWithoutLicenceServer()
	{
		RuntimeException ex = assertThrows(RuntimeException.class, () -> JdbcSettings.getValue(JdbcValue.DB_URL));
		assertEquals("No Response from License Server !?", ex.getMessage());
	}
}

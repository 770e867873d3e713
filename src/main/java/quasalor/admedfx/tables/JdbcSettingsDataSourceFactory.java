package quasalor.admedfx.tables;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

import javax.sql.DataSource;

import quasalor.jdbc.JdbcSettings;
import quasalor.jdbc.JdbcSettings.JdbcValue;

import org.apache.cayenne.configuration.DataNodeDescriptor;
import org.apache.cayenne.configuration.server.DataSourceFactory;
import org.apache.cayenne.conn.DataSourceInfo;
import org.apache.cayenne.conn.DriverDataSource;
import org.apache.cayenne.conn.PoolDataSource;
import org.apache.cayenne.conn.PoolManager;

/**
 * Data source of the server node (cayenne-Server.xml). The driver jar, the database URL and the
 * login come from JdbcSettings, which asks the licence server for what it does not hold; the
 * driver class and the pool sizes come from the node's data-source. Without an answer from the
 * licence server JdbcSettings throws, so no connection is made.
 */
public class JdbcSettingsDataSourceFactory implements DataSourceFactory {

	@Override
	public DataSource getDataSource(DataNodeDescriptor nodeDescriptor) throws Exception {
		DataSourceInfo info = nodeDescriptor.getDataSourceDescriptor();
		URL driverJar = new File(JdbcSettings.getValue(JdbcValue.JDBC_JAR)).toURI().toURL();
		ClassLoader driverLoader = new URLClassLoader(new URL[] { driverJar }, getClass().getClassLoader());
		Driver driver = (Driver) Class.forName(info.getJdbcDriver(), true, driverLoader).getDeclaredConstructor().newInstance();
		String url = JdbcSettings.getUrlValue(driver);
		String user = JdbcSettings.getValue(JdbcValue.USERNAME);
		String password = JdbcSettings.getValue(JdbcValue.PASSWORD);
		DriverDataSource driverSource = new DriverDataSource(driver, url, user, password);
		return new PoolManager(new PoolDataSource(driverSource), info.getMinConnections(), info.getMaxConnections(), user, password);
	}
}

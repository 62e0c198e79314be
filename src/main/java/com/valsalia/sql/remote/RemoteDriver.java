package com.valsalia.sql.remote;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.EntryFactory;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.common.RemoteService;

import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The client of a server of the driver (row 0 of SQLState.Driver_Infos). A product's driver hands
 * it the URLs that name a server: {@code prefix//host:port/database} goes over a socket to a
 * ChannelServer, {@code prefixrmi://host:port/database} through RMI to an HxttDriverServer. The
 * database is the one a service of the server offers under the same URL.
 */
public class RemoteDriver extends HxttDriver {

	static {
		HxttDriver.register(new RemoteDriver());
	}

	public RemoteDriver() {
		super(SQLState.REMOTE_Offset);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		CacheSettings parsed = HxttDriver.parseConnectionInfo(url);
		if (parsed == null || parsed.rmiHost == null) {
			return null;
		}
		CacheSettings settings = EntryFactory.parseURL(parsed.driverIndex, url.trim(), info);
		Properties props = settings.properties;
		if (props.getProperty("hxtt.jdbc.subprotocol") != null) {
			// a server opens the database itself: row 0 has no database of its own
			throw SQLState.SQLException("No local connection for " + url, SQLState.C_Connection_Exception);
		}
		// what the server's CallInterface.connect reads
		props.setProperty("hxtt.jdbc.subprotocol", SQLState.Driver_Infos[settings.driverIndex][SQLState.Subprotocol_Offset]);
		props.setProperty("hxtt.jdbc.url", settings.name);
		props.setProperty("hxtt.jdbc.databse", settings.database);
		props.setProperty("host", settings.rmiHost);
		props.setProperty("port", String.valueOf(settings.port));
		settings.sqlBytes = url.trim();
		if (settings.type == 3) {
			try {
				RmiDriver driver = (RmiDriver) Naming.lookup(RemoteService.bindName(settings));
				return new RemoteConnectionHandle(driver.connect(settings.sqlBytes, props), settings,
						HxttDriver.getLogger());
			}
			catch (SQLException e) {
				throw e;
			}
			catch (Exception e) {
				throw SQLState.SQLException("Failed to connect to " + url + ": " + e, 655616);
			}
		}
		RemoteChannel channel = RemoteChannel.open(SQLState.TCP_CLIENT, settings.host, settings.port, null,
				DriverManager.getLoginTimeout() * 1000);
		RemoteProtocol protocol = new RemoteProtocol(new byte[0]);
		protocol.attach(channel);
		try {
			return RemoteProtocol.connect(protocol, settings, HxttDriver.getLogger());
		}
		catch (SQLException e) {
			protocol.close();
			throw e;
		}
	}
}

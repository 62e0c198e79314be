/*
 * Builds connections for URLs this driver accepts: the URL and properties become cache settings
 * with a normalized path, and a metadata-backed connection is returned.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.EntryFactory;
import com.valsalia.sql.HxttDriver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends HxttDriver {

    static {
        HxttDriver.register(new EmbeddedDriver());
    }

    public EmbeddedDriver() {
        super(10);
    }

    public Connection connect(String str, Properties properties) throws SQLException {
        // Returning null for an unaccepted URL lets other registered JDBC drivers try it.
        if (!acceptsURL(str)) {
            return null;
        }
        if (properties == null) {
            properties = new Properties();
        }

        CacheSettings settings = EntryFactory.parseURL(driverType, str, properties);
        // An empty path becomes null; otherwise one trailing '/' or '\' is removed, e.g.
        // "C:/data/" becomes "C:/data".
        if (settings.path.length() == 0)
            settings.path = null;
        else if (settings.path.length() > 0) {
            if ((settings.path.charAt(settings.path.length() - 1) == '/')
                    || (settings.path.charAt(settings.path.length() - 1) == '\\'))
            {
                // strip the trailing path separator
                settings.path = settings.path.substring(0, settings.path.length() - 1);
            }
        }
        settings.autoDelete = true;

        AccessDatabaseMetaData connection = new AccessDatabaseMetaData(settings, properties, HxttDriver.getLogger());
        try {
            // Any failure of transaction code 200 is swallowed, so the connection is still
            // returned.
            connection.doTransaction(200, connection);
        } catch (Throwable e) {

        }
        return connection;

    }
}

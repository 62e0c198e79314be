package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.server.ServerRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The registry of a local admin: the services of a properties file (name=url, name_autorun=true,
 * name_log, name_logfile), those marked to run started.
 */
class LocalRegistry extends ServerRegistry {
	LocalRegistry(ConnectionProperties listener, String host, int adminPort, String option, String servicesFile) {
		super(listener, host, adminPort, option);
		if (servicesFile != null) {
			Properties services = new Properties();
			try (InputStream in = new FileInputStream(servicesFile)) {
				services.load(in);
			} catch (IOException e) {
				System.err.println("Failed to read " + servicesFile + ": " + e);
			}
			loadProperties(services);
			applyAutoRun(this);
		}
	}
}

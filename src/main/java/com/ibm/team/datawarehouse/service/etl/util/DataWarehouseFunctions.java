package com.ibm.team.datawarehouse.service.etl.util;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Functions of the data warehouse's loads.
 */
public class DataWarehouseFunctions {

	/**
	 * The URL without its port where the port is the scheme's default (80 for http, 443 for
	 * https); any other text is returned as it is.
	 */
	public static String removeDefaultPort(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url);
			// getPort is -1 when the URL names no port, so such a URL comes back unchanged.
			int port = uri.getPort();
			if (("http".equalsIgnoreCase(uri.getScheme()) && port == 80) || ("https".equalsIgnoreCase(uri.getScheme()) && port == 443)) { //$NON-NLS-1$ //$NON-NLS-2$
				return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), -1, uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
			}
		} catch (URISyntaxException e) {
			// not a URL
		}
		return url;
	}

	/**
	 * Records a run of the resource group in the table MODIFIED_SINCE of the config schema, one
	 * row a resource group: whether it succeeded, and, when it did, its time, from which the next
	 * run reads the changes.
	 */
	public static void setModifiedSince(Connection connection, String configSchema, boolean success, Timestamp time, String resourceGroupId) throws TeamRepositoryException {
		String table = configSchema + ".MODIFIED_SINCE"; //$NON-NLS-1$
		try {
			// The update comes first and an insert follows only when no row matched, so each
			// resource group keeps one row. A failed run leaves MODIFIED_SINCE as it was, so the
			// next run reads from the last successful time.
			PreparedStatement update = connection.prepareStatement(success ? "UPDATE " + table + " SET SUCCESS = ?, MODIFIED_SINCE = ? WHERE RESOURCE_GROUP_ID = ?" //$NON-NLS-1$ //$NON-NLS-2$
					: "UPDATE " + table + " SET SUCCESS = ? WHERE RESOURCE_GROUP_ID = ?"); //$NON-NLS-1$ //$NON-NLS-2$
			int rows;
			try {
				int i = 1;
				update.setInt(i++, success ? 1 : 0);
				if (success) {
					update.setTimestamp(i++, time);
				}
				// i is 3 after a success and 2 after a failure, which matches the placeholders of
				// the chosen statement.
				update.setString(i, resourceGroupId);
				rows = update.executeUpdate();
			} finally {
				update.close();
			}
			if (rows == 0) {
				PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (RESOURCE_GROUP_ID, SUCCESS, MODIFIED_SINCE) VALUES (?, ?, ?)"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					insert.setString(1, resourceGroupId);
					insert.setInt(2, success ? 1 : 0);
					// A first run that fails stores no time, so the column holds null until a run
					// succeeds.
					insert.setTimestamp(3, success ? time : null);
					insert.executeUpdate();
				} finally {
					insert.close();
				}
			}
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}
}

/*
 * Contract for setting database credentials, then obtaining and closing a JDBC connection.
 */
package at.dravavo.connectionmanager;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionManager {
	public Connection getConnection() throws SQLException;
	public void closeConnection();
	public void initializeCredentials(String url, String user, String password);
	/**
	 * The URL alone must carry any user and password.
	 */
	public void initializeCredentials(String urlWithUser);
}

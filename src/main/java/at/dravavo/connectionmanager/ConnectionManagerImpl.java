package at.dravavo.connectionmanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ConnectionManagerImpl implements ConnectionManager{

	private static final org.apache.log4j.Logger logger = Logger
			.getLogger(ConnectionManagerImpl.class);
	
	//singleton Instanz
	private static ConnectionManagerImpl connectionManager = null;
	
	//true wenn die Credentials gesetzt sind
	private boolean initialized = false;
		
	//Variablen, die fur den Aufbau der Verbindung benutzt
	//werden sollen
	private Connection connection = null;
	private DataSource dataSource = null;

	//Default-Credentials
	private static final String DB_URL = "jdbc:hsqldb:mem:test;shutdown=true";
	private static final String DATABASE = "test";
	private static final String USER = "sqluser";
	private static final String PASSWORD = "changeit";
	
	/**
	 * Initial value joins the default URL and database name, giving
	 * "jdbc:hsqldb:mem:test;shutdown=true/test".
	 */
	private String connectionUrl = DB_URL + "/" + DATABASE;
	private String urlWithUser;
	private String user = USER;
	private String password = PASSWORD;

	//privater Konstruktor, damit man nur über getInstance an die Instanz
	//kommen kann
	private  ConnectionManagerImpl(){
	}
	
	public void initializeCredentials(String url, String user, String password) {
		if(url != null){
			// A URL with no user and no password must carry its own credentials or name a JNDI
			// resource; it replaces any earlier user and password only because urlWithUser takes
			// precedence later.
			if(user == null && password == null){
				//url have to be whole, like "jdbc:mysql://localhost:3306/jpa?user=user&password=password"
				connectionManager.urlWithUser = url;	
			}else{
				// If only one of user and password is null, nothing changes and initialized keeps
				// its previous value.
				if(user == null){
					logger.debug("user may not be null");
					return;
				}
				if(password == null){
					logger.debug("password may not be null");
					return;
				}
				connectionManager.connectionUrl = url;
				// Clearing urlWithUser makes getConnection use connectionUrl with the separate
				// user and password.
				connectionManager.urlWithUser = null;
				connectionManager.user = user;
				connectionManager.password = password;	
			}		
			//Credentials gesetzt, also kann die Connection hergestellt werden
			this.initialized = true;
			//eine neue JNDI-Ressource muss neu gesucht werden
			this.dataSource = null;
		}else{
			// A null URL leaves the earlier credentials and initialized state untouched.
			logger.debug("url may not be null");
			return;
		}
		
	}

	public void initializeCredentials(String urlWithUser) {
		this.initializeCredentials(urlWithUser, null, null);
	}
	
	/**
	 * Liefert die Singleton-Instanz des ConnectionManagers zurück
	 * 
	 * @return singleton instance
	 */
	public static synchronized ConnectionManager getInstance() {
		if (connectionManager == null) {
			connectionManager = new ConnectionManagerImpl();
		}
		return connectionManager;
	}
	
	/**
	 * Stellt eine Verbindung zur Datenquelle her wenn nötig
	 * 
	 * @return Verbindung zur Datenquelle
	 */
	public synchronized Connection getConnection() throws SQLException {
		//wirft eine SQLException, wenn die Credentials nicht initialisiert worden sind
		if(! this.initialized){
			String errMsg = "Connection is not initialized! Call initializeConnection(...) with credentials first!";
			logger.debug(errMsg);
			throw new SQLException(errMsg);
		}
		try {
			// A JNDI name containing "java:comp" is looked up as a DataSource instead of being
			// passed to DriverManager; the DataSource is cached, but a new connection is taken
			// from it on every call.
			if (urlWithUser != null && urlWithUser.contains("java:comp")) {
				if (dataSource == null) { //datasource has not been looked up yet - so look it up!
					Context ctx = new InitialContext();
					dataSource = (DataSource) ctx.lookup(urlWithUser);
				} 
				connection = dataSource.getConnection();
				logger.debug("DS Verbindung hergestellt: " +urlWithUser);
			} else if (urlWithUser == null && connectionUrl.contains("java:comp") ) {
				if (dataSource == null) { //datasource has not been looked up yet - so look it up!
					Context ctx = new InitialContext();
					dataSource = (DataSource) ctx.lookup(connectionUrl);
				}
				connection = dataSource.getConnection(user, password);
				logger.debug("DS Verbindung hergestellt: " +connectionUrl + " User: " + user + " Password: ****");
			}
			else if(connection == null || connection.isClosed()){
				if(urlWithUser != null){
					connection = DriverManager.getConnection(urlWithUser);
					logger.debug("Verbindung hergestellt: "+ urlForLog() );
				}else{
						connection = DriverManager.getConnection(connectionUrl, user, password);
						logger.debug("Verbindung hergestellt: "+ connectionUrl + " User: " + user + " Password: ****");
					}
			}
		}catch (SQLException ex) {
			logger.error("Verbindung konnte nicht hergestellt werden : " + urlForLog(), ex);
			// Both SQL and naming failures reach the caller as SQLException, wrapping the original
			// cause.
			throw new SQLException(ex);
		} catch (NamingException e) {
			logger.error("DataSource konnte nicht gefunden werden : " + urlForLog(), e);
			throw new SQLException(e);
		}
		
		return connection;
	}
	
	/**
	 * Schließt die Verbindung zur Datenquelle
	 * 
	 */
	public void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
				logger.debug("Verbindung geschlossen: " + urlForLog());
			}
			else {
				logger.warn("Verbindung war nicht geöffnet: " + urlForLog());
			}
		} catch (SQLException ex) {
			logger.error("Verbindung konnte nicht geschlossen werden!", ex);
		} finally{
			// Runs even when close fails, so getConnection then throws until credentials are set
			// again.
			connection = null;
			this.initialized = false;
		}
	}
	
	//die benutzte URL fürs Log, ein Passwort darin wird durch **** ersetzt
	private String urlForLog() {
		return (urlWithUser != null ? urlWithUser : connectionUrl).replaceAll("(?i)(password=)[^&;]*", "$1****");
	}
	
	public String getUrlWithUser() {
		return urlWithUser;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}

package at.dravavo.connectionmanager;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DAOHelper {

	public enum DATABASE {
		MySQL, HSQLDB, DERBY
	};

	public enum PERSISTANCE_TECHNOLOGY {
		JDBC, JPA, HIBERNATE, INMEMORY
	};

	private static final org.apache.log4j.Logger logger = Logger
			.getLogger(DAOHelper.class);

	// List of all with JDBC persisted tables aka classes. Set them in before
	// createDatabaseAndTables() via setTableClasses()
	private static Class<?>[] tableClasses;

	// the primary key must be only ONE field with TYPE integer
	private static String primKeyColName = "id";

	// connection manager used for creating the database and the tables
	private static ConnectionManager connectionManager;
	
	/**
	 * Throws rather than returning null, so callers never see a null manager.
	 */
	public static ConnectionManager getConnectionManager() throws SQLException {
		if(connectionManager == null){
			String errMsg = "ConnectionManager is not set in DAOHelper";
			logger.debug(errMsg);
			throw new SQLException(errMsg);
		}
		return connectionManager;
	}

	public static void setConnectionManager(
			ConnectionManager connectionManager) {
		DAOHelper.connectionManager = connectionManager;
	}

	public static void setTableClasses(Class<?>[] tableClasses) {
		DAOHelper.tableClasses = tableClasses;
	}

	public static Class<?>[] getTableClasses() {
		return tableClasses;
	}

	// get primary key column name
	private static String getPrimKeyColName(Class<?> clazz) {
		return primKeyColName;
	}

	// get all collumn names from a class
	private static String[] getColNames(Class<?> clazz) {
		Field[] fields = clazz.getDeclaredFields();
		
		String[] fieldNames = new String[fields.length];
		// j counts only kept fields, so skipped fields leave null slots at the end of the array;
		// appendColumns stops at the first null.
		for(int i= 0, j= 0; i < fieldNames.length; i++){
			
			// id column is skipped, it is created as primary key
			if(fields[i].getName().equalsIgnoreCase("id")) continue;
			
			// serialVersionUID field has to be deleted
			if(fields[i].getName().equalsIgnoreCase("serialVersionUID")) continue;
			// List, Set or Map ll be deleted! because these are references to other classes
			if(fields[i].getType().getSimpleName().equals("List") 
					|| fields[i].getType().getSimpleName().equals("Map") 
					|| fields[i].getType().getSimpleName().equals("Set")) continue;
			
			
			
			fieldNames[j++] = fields[i].getName();
		}

		return fieldNames;
	}

	// Get all collumnn types from a field
	// for all supported types see mapSQLType()
	private static String[] getColTypes(Class<?> clazz, DATABASE db) {
		Field[] fields = clazz.getDeclaredFields();
		String[] fieldTypes = new String[fields.length];
		// Like getColNames, skipped fields leave trailing null entries; j advances only for kept
		// fields.
		for(int i= 0, j= 0; i < fieldTypes.length; i++){
			// id column is skipped, it is created as primary key
			if(fields[i].getName().equalsIgnoreCase("id")) continue;
			
			// serialVersionUID field has to be deleted
			if(fields[i].getName().equalsIgnoreCase("serialVersionUID")) continue;
			// List, Set or Map are skipped as in getColNames
			if(fields[i].getType().getSimpleName().equals("List") 
					|| fields[i].getType().getSimpleName().equals("Map") 
					|| fields[i].getType().getSimpleName().equals("Set")) continue;
			
			fieldTypes[j++] = mapSQLType(fields[i].getType(), db);
		}
		return fieldTypes;
	}

	// Map Java type to SQL type
	private static String mapSQLType(Class<?> clazz, DATABASE db) {
		String sqlType = "";
		String strNotNull = " not null";
		String strNull = "";
		String strDefault = " default ";

		// Matches on the simple class name only, so any class with one of these names maps the
		// same way regardless of package.
		switch (clazz.getSimpleName()) {
		// referenced entities are stored as integer keys
		case "Booking":
			sqlType = "integer"+ strNotNull;
			break;
		case "Person":
			sqlType = "integer" + strNotNull;
			break;
		case "Order":
			sqlType = "integer" + strNotNull;
			break;
		case "Customer":
			// falls through
		case "TestCustomer":
			sqlType = "integer" + strNotNull;
			break;
		case "Address":
			// falls through
		case "TestAddress":
			sqlType = "integer" + strNotNull;
			break;
			
		// supported basic Java types
		case "String":
			sqlType = "varchar(255)" + strNull;
			break;
		case "Integer":
			sqlType = "integer" + strNull;
			break;
		case "Character":
		case "char":
			sqlType = "char(1)" + strNull;
			break;
		case "Long":
		case "long":
			sqlType = "bigint" + strNull;
			break;
		case "int":
			sqlType = "integer" + strNull;
			break;
		case "Double":
		case "double":
			sqlType = "double" + strNull;
			break;
		case "boolean":
		case "Boolean":
			// MySQL gets a non-null boolean with default 0; other databases get a plain, nullable
			// boolean.
			if (db == DATABASE.MySQL) {
				sqlType = "boolean" + strNotNull + strDefault + "0";
			} else {
				sqlType = "boolean";
			}
			break;
		case "Date":
			sqlType = "date" + strNull;
			break;
		case "Float":
		case "float":
			sqlType = "float" + strNull;
			break;
		case "Timestamp":
			sqlType = "timestamp" + strNull;
			break;
		case "Time":
			sqlType = "time" + strNull;
			break;
			
		// List, Set and Map are only references to other tables, ignored
		case "List":
		case "Set":
		case "Map":
			// Collection types yield an empty type string.
			break;
		default:
			// Unknown types produce this text, which makes the CREATE TABLE statement fail when
			// executed.
			sqlType = "<not supported type>";
			break;
		}

		return sqlType;
	}

	// create each table with columns, field names, types and primary keys
	// with standard credentials
	public static void createDatabaseAndTables(DATABASE database, String dbName)
			throws SQLException {
		createDatabaseAndTables(database, dbName, "sqluser", "changeit");
	}
	
	// create each table with columns, field names, types and primary keys
	public static void createDatabaseAndTables(DATABASE database, String dbName, String user, String password)
			throws SQLException {
		// Fails early when no table classes were registered via setTableClasses.
		if (tableClasses == null || tableClasses.length == 0) {
			throw new SQLException("No classes to persist set in setTableClasses(), nothing to do!");
		}
		// Only rejects the case where both are null; one null value is passed on.
		if(user == null && password == null) {
			throw new SQLException("User or Password not set");
		}
		// CREATE DATABASE, if MySQL is used
		if(database == DATABASE.MySQL){
			createAndUseDatabase(database, dbName, user, password);
		}

		// Each table is created over its own freshly initialized connection.
		for (Class<?> clazz : tableClasses) {
			createTable(clazz, database, user, password, dbName);
		}

	}

	private static void createTable(Class<?> clazz, DATABASE database, String user, String password, String dbName)
			throws SQLException {
		Connection connection = null;
		Statement stmt = null;
		String connectionUrl = "";
		String[] colNames = getColNames(clazz);
		String[] colTypes = getColTypes(clazz, database);
		StringBuilder cs = new StringBuilder();

		// Each branch builds the statement differently: HSQLDB needs the trailing comma removed,
		// Derby and MySQL end with a primary key clause instead.
		if (DATABASE.HSQLDB == database) {
			// memory is default engine for HSQLDB
			connectionUrl = "jdbc:hsqldb:mem:" + dbName;
			cs.append("create table if not exists " + clazz.getSimpleName() + " (");
			cs.append(getPrimKeyColName(clazz) + " integer identity not null, ");
			appendColumns(colNames, colTypes, cs);
			// remove the trailing comma of the last column
			cs.deleteCharAt(cs.lastIndexOf(","));
			cs.append(")");
		} else if (DATABASE.DERBY == database) {
			// create an in-memory db
			connectionUrl = "jdbc:derby:memory:" + dbName + ";create=true";
			cs.append("create table " + clazz.getSimpleName() + " (");
			cs.append(getPrimKeyColName(clazz)
					+ " integer not null generated always as identity (start with 0, increment by 1), ");
			appendColumns(colNames, colTypes, cs);
			// Derby has no "if not exists", so an existing table surfaces as an SQLException
			// handled below.
			cs.append("primary key (id)");
			cs.append(")");
		} else if (DATABASE.MySQL == database) {
			connectionUrl = "jdbc:mysql://localhost:3306/" + dbName;
			// WARNING!!: id is having type integer
			cs.append("create table if not exists " + clazz.getSimpleName() + " (");
			cs.append(getPrimKeyColName(clazz) + " integer not null auto_increment, ");
			appendColumns(colNames, colTypes, cs);
			cs.append("primary key (" + getPrimKeyColName(clazz) + ")");
			cs.append(")");
		} else {
			// With no database matched, the URL and statement stay empty and the later execution
			// fails.
			logger.error("No valid database selected: " + database);
		}

		try {
			if(getConnectionManager() == null){
				String errMsg = "ConnectionManager is not set in DAOHelper";
				throw new SQLException(errMsg);
			}
			// Closing first resets the shared manager so the new credentials take effect for this
			// database.
			getConnectionManager().closeConnection();
			getConnectionManager().initializeCredentials(connectionUrl, user, password);
			// Uses the field directly; getConnectionManager above already threw if it was unset.
			connection = connectionManager.getConnection();
			
			stmt = connection.createStatement();
			stmt.executeUpdate(cs.toString());
			logger.debug("Table in " + database + " created: " + cs.toString());
		} catch (SQLException ex) {
			logger.debug("SQLState: " + ex.getSQLState());
			logger.debug("Table in " + database + " NOT created: " + cs.toString());

			// in Derby we want to ignore table already exists:
			// Table/View 'PERSON' already exists in Schema 'APP'. SQL
			// State=X0Y32
			if (DATABASE.DERBY == database && ("X0Y32".equals(ex.getSQLState()) ||
// Table 'jpa.person' already exists SQL State=42S01
			"42S01".equals(ex.getSQLState()))) {
				logger.error("Table already exists in Derby, ignored (" + ex.getMessage() + ")");
			} else {
				logger.error("SQLException", ex);
				logger.debug("Command executed: " + cs.toString());
				throw ex;
			}

		} finally {
			// Only the statement is closed here; the connection stays open in the shared manager.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				logger.error("Error: " + e.getMessage(), e);
				throw e;
			}

		}
	}

	private static void appendColumns(String[] colNames, String[] colTypes, StringBuilder cs){
		for (int i = 0; i < colNames.length; i++) {
			// last column is only null -> no field
			if (colNames[i] == null)
				break;
			cs.append(colNames[i] + " " + colTypes[i] + ", ");
		}
	}
	
	// Create the database using MySQL
	private static void createAndUseDatabase(DATABASE db, String dbName, String user, String password)
			throws SQLException {
		Connection con = null;
		Statement stmt = null;
		String createString = null;
		String useString = null;
		String connectionUrl = null;

		if (DATABASE.HSQLDB == db || DATABASE.DERBY == db) {
			// not used, with HSQLDB or Derby the database is created automatically
			// by the connection
		} else if (DATABASE.MySQL == db) {
			// Connects to the server without a database, because the database does not exist yet.
			connectionUrl = "jdbc:mysql://localhost:3306/";
			createString = "create database if not exists " + dbName;
			useString = "use " + dbName;
		} else {
			logger.error("No valid database provider selected: " + db);
		}

		if (createString != null) {
			try {
				if(getConnectionManager() == null){
					String errMsg = "ConnectionManager is not set in DAOHelper";
					throw new SQLException(errMsg);
				}
				getConnectionManager().closeConnection();
				getConnectionManager().initializeCredentials(connectionUrl, user, password);
				con = connectionManager.getConnection();
				
				stmt = con.createStatement();				
				// execute create database
				stmt.executeUpdate(createString);
				
				//set for the next querys the actual database
				stmt.executeUpdate(useString);
				logger.debug("Database " + dbName + " in " + db + " created: " + createString);
			} catch (SQLException ex) {
				logger.error("SQLException", ex);
				throw ex;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e) {
					logger.error("Error: " + e.getMessage(), e);
					throw e;
				}
			}

		}
	}

}

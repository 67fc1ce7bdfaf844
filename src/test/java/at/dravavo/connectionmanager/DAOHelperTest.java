/*
 * Tests DAOHelper's table creation from the Example classes on HSQLDB, Derby and MySQL. After
 * creation, columns() reads the metadata of the connection the manager still holds and compares it
 * with TABLES. In TABLES, Person's List field has no column, its Address field becomes a non-null
 * INTEGER, and each ID is non-null. errorPaths checks the exception messages for no classes, a
 * missing user and a missing manager.
 */
package at.dravavo.connectionmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import at.dravavo.connectionmanager.DAOHelper.DATABASE;

class DAOHelperTest {

	// Person has a List field before its other fields
	private static final List<String> TABLES = List.of("ADDRESS.ID INTEGER NO", "ADDRESS.STREET VARCHAR YES",
			"ADDRESS.LAT DOUBLE YES", "PERSON.ID INTEGER NO", "PERSON.NAME VARCHAR YES", "PERSON.AGE INTEGER YES",
			"PERSON.ACTIVE BOOLEAN YES", "PERSON.ADDRESS INTEGER NO");

	@BeforeEach
	void setUp() {
		// DAOHelper keeps these settings statically, so they are set again before each test
		// because errorPaths changes them.
		DAOHelper.setConnectionManager(ConnectionManagerImpl.getInstance());
		DAOHelper.setTableClasses(new Class<?>[] { Example.Person.class, Example.Address.class });
	}

	@AfterEach
	void close() {
		ConnectionManagerImpl.getInstance().closeConnection();
	}

	// "TABLE.COLUMN TYPE NULLABLE" of the database the connection manager holds
	private static List<String> columns() throws SQLException {
		Connection con = ConnectionManagerImpl.getInstance().getConnection();
		List<String> columns = new ArrayList<>();
		// The "%" table pattern and null column pattern match every column in the current catalog
		// and schema. JDBC orders the rows by table name and then column position, which is why
		// ADDRESS comes before PERSON.
		try (ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), con.getSchema(), "%", null)) {
			while (rs.next()) {
				columns.add(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME") + " "
						+ rs.getString("TYPE_NAME") + " " + rs.getString("IS_NULLABLE"));
			}
		}
		return columns;
	}

	@Test
	void hsqldbTablesWithColumnTypes() throws SQLException {
		DAOHelper.createDatabaseAndTables(DATABASE.HSQLDB, "daohsqldb");
		assertEquals(TABLES, columns());
	}

	@Test
	void derbyCreatesEveryTableAndPassesOverExistingOnes() throws SQLException {
		DAOHelper.createDatabaseAndTables(DATABASE.DERBY, "daoderby");
		// Running a second time on the same database must neither fail nor add columns.
		DAOHelper.createDatabaseAndTables(DATABASE.DERBY, "daoderby");
		assertEquals(TABLES, columns());
	}

	@Test
	void mysqlCreatesDatabaseAndTables() throws SQLException {
		DAOHelper.createDatabaseAndTables(DATABASE.MySQL, "daomysql");
		try {
			// The catalog equals the new database name, so the manager is now connected to it.
			assertEquals("daomysql", ConnectionManagerImpl.getInstance().getConnection().getCatalog());
			List<String> columns = columns();
			// MySQL keeps the names' case and reports INT, so these rows differ from TABLES.
			assertTrue(columns.contains("Address.street VARCHAR YES"), columns.toString());
			assertTrue(columns.contains("Person.address INT NO"), columns.toString());
		} finally {
			// Drops the database even if an assert fails, so the next run starts empty.
			ConnectionManagerImpl.getInstance().getConnection().createStatement().executeUpdate("drop database daomysql");
		}
	}

	@Test
	void errorPaths() {
		DAOHelper.setTableClasses(new Class<?>[0]);
		assertMessage("No classes to persist set in setTableClasses(), nothing to do!", DATABASE.HSQLDB, "sqluser");
		DAOHelper.setTableClasses(new Class<?>[] { Example.Address.class });
		// A null user also means a null password, because assertMessage passes the same value for
		// both.
		assertMessage("User or Password not set", DATABASE.HSQLDB, null);
		DAOHelper.setConnectionManager(null);
		// Every database type must report the missing manager.
		for (DATABASE db : DATABASE.values()) {
			assertMessage("ConnectionManager is not set in DAOHelper", db, "sqluser");
		}
	}

	private static void assertMessage(String message, DATABASE db, String user) {
		SQLException ex = assertThrows(SQLException.class,
				() -> DAOHelper.createDatabaseAndTables(db, "daoerrors", user, user));
		// The database name is the failure message, showing which type failed.
		assertEquals(message, ex.getMessage(), db.toString());
	}
}

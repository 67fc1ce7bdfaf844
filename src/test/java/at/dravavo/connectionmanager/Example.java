package at.dravavo.connectionmanager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.List;

/**
 * Example: creates the tables of Person and Address and prints them.
 * Arguments: DATABASE (HSQLDB, DERBY or MySQL), database name, optional user and password.
 */
public class Example {

	// table classes, the id is created as primary key
	static class Address {
		int id;
		String street;
		double lat;
	}

	static class Person {
		int id;
		String name;
		/**
		 * This field gets no column.
		 */
		List<Address> addresses;
		int age;
		boolean active;
		/**
		 * This becomes a non-null integer column named ADDRESS.
		 */
		Address address;
	}

	public static void main(String[] args) throws Exception {
		// args[0] must match a constant name exactly, otherwise valueOf throws
		// IllegalArgumentException.
		DAOHelper.DATABASE db = DAOHelper.DATABASE.valueOf(args[0]);
		DAOHelper.setConnectionManager(ConnectionManagerImpl.getInstance());
		DAOHelper.setTableClasses(new Class<?>[] { Person.class, Address.class });
		// User and password are used only when both are given, so with three arguments the third
		// is ignored.
		if (args.length > 3) {
			DAOHelper.createDatabaseAndTables(db, args[1], args[2], args[3]);
		} else {
			DAOHelper.createDatabaseAndTables(db, args[1]);
		}

		// the connection manager still holds the connection to the new database
		Connection con = ConnectionManagerImpl.getInstance().getConnection();
		DatabaseMetaData md = con.getMetaData();
		try (ResultSet rs = md.getColumns(con.getCatalog(), con.getSchema(), "%", null)) {
			while (rs.next()) {
				System.out.println(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME") + " "
						+ rs.getString("TYPE_NAME"));
			}
		}
		ConnectionManagerImpl.getInstance().closeConnection();
	}
}

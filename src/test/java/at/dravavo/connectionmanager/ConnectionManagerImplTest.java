/*
 * Tests the connection manager against in-memory HSQLDB databases, with credentials given three
 * ways: a URL with a separate user and password, a URL that carries its own user and password, and
 * a JNDI name. All tests use the object from getInstance(), and the AfterEach close resets it
 * between tests. The tests expect getConnection to fail after closeConnection until credentials
 * are set again.
 */
package at.dravavo.connectionmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectionManagerImplTest {

	private final ConnectionManager cm = ConnectionManagerImpl.getInstance();

	@AfterEach
	void close() {
		cm.closeConnection();
	}

	@Test
	void urlUserAndPassword() throws SQLException {
		// Closing first clears anything an earlier test left, so the first getConnection must
		// throw.
		cm.closeConnection();
		assertThrows(SQLException.class, cm::getConnection);
		// one of user and password missing: still not initialized
		cm.initializeCredentials("jdbc:hsqldb:mem:cm", null, "");
		assertThrows(SQLException.class, cm::getConnection);
		cm.initializeCredentials("jdbc:hsqldb:mem:cm", "SA", null);
		assertThrows(SQLException.class, cm::getConnection);

		// An empty password counts as set; only null counts as missing.
		cm.initializeCredentials("jdbc:hsqldb:mem:cm", "SA", "");
		Connection con = cm.getConnection();
		assertFalse(con.isClosed());
		// A second call returns the same open connection rather than a new one.
		assertSame(con, cm.getConnection());
		cm.closeConnection();
		assertTrue(con.isClosed());
		assertThrows(SQLException.class, cm::getConnection);
	}

	@Test
	void urlWithOwnUserAndPassword() throws SQLException {
		// the password in the URL is not logged, neither on success, close nor error
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender collects everything ConnectionManagerImpl logs, so the asserts below can
		// search that text for the password.
		Logger.getLogger(ConnectionManagerImpl.class).addAppender(appender);
		cm.initializeCredentials("jdbc:hsqldb:mem:own;user=OWNER;password=secret");
		assertEquals("OWNER", cm.getConnection().getMetaData().getUserName());
		cm.closeConnection();
		// The same user with another password makes getConnection throw, so the error path's
		// logging is checked as well.
		cm.initializeCredentials("jdbc:hsqldb:mem:own;user=OWNER;password=wrong");
		assertThrows(SQLException.class, cm::getConnection);
		// Detached before the asserts so that later tests do not log into this writer.
		Logger.getLogger(ConnectionManagerImpl.class).removeAppender(appender);
		assertTrue(log.toString().contains("password=****"));
		assertFalse(log.toString().contains("secret") || log.toString().contains("wrong"));
	}

	@Test
	void jndiDataSource() throws Exception {
		// without a naming provider the lookup fails
		cm.initializeCredentials("java:comp/env/jdbc/test");
		// The naming failure reaches the caller as the cause of an SQLException.
		SQLException ex = assertThrows(SQLException.class, cm::getConnection);
		assertInstanceOf(NamingException.class, ex.getCause());

		// Tomcat's naming, as a container hands it in
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		InitialContext ctx = new InitialContext();
		// Each parent context has to exist before the name can be bound under java:comp/env/jdbc.
		ctx.createSubcontext("java:comp");
		ctx.createSubcontext("java:comp/env");
		ctx.createSubcontext("java:comp/env/jdbc");
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl("jdbc:hsqldb:mem:jndi");
		ds.setUser("SA");
		ds.setPassword("");
		ctx.bind("java:comp/env/jdbc/test", ds);

		assertEquals("jdbc:hsqldb:mem:jndi", cm.getConnection().getMetaData().getURL());
		cm.closeConnection();
		// A user and password given with a JNDI name still resolve through the same bound data
		// source.
		cm.initializeCredentials("java:comp/env/jdbc/test", "SA", "");
		assertEquals("jdbc:hsqldb:mem:jndi", cm.getConnection().getMetaData().getURL());
		// These properties are JVM-wide, so they are cleared for the tests that follow.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.clearProperty(Context.URL_PKG_PREFIXES);
	}
}

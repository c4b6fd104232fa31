/*
 * Reads connection settings once, when the class loads, from db.properties in the working
 * directory. A read failure throws SoltDBException and class initialisation fails. Each call to
 * get opens a new connection from the url, user and pass properties, and the caller must close it.
 * truncate empties the tables it is given in one session.
 */
package com.quaterio.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class ConnectionManager {
	
	private static Properties PROPS = new Properties();
	
	private static final String FOREIGN_KEY_OFF = "SET FOREIGN_KEY_CHECKS=0";
	private static final String FOREIGN_KEY_ON = "SET FOREIGN_KEY_CHECKS=1";
	
	private static final String TRUNCATE_TABLE = "truncate table %s";
	
	static {
		try(Reader reader = Files.newBufferedReader(Paths.get("db.properties"))) {
			PROPS.load(reader);
		} catch (IOException e) {
			throw new SoltDBException(e);
		}
	}
	
	public static Connection get() throws SQLException {
		return DriverManager.getConnection(PROPS.getProperty("url"),
				PROPS.getProperty("user"),
				PROPS.getProperty("pass"));
	}
	
	/**
	 * Foreign key checks are turned off first so that a table other tables refer to can be
	 * truncated, and then turned back on. The setting belongs to the session, so all three steps
	 * share one Statement.
	 */
	public static void truncate(List<String> tables) {
		try(Connection conn = get();
				Statement stmt = conn.createStatement()) {
			
			stmt.execute(FOREIGN_KEY_OFF);
			
			tables.stream().forEach(table -> {
				try {
					stmt.execute(String.format(TRUNCATE_TABLE, table));
				} catch (Exception e) {
					throw new SoltDBException(e); 
				}
			});
			
			stmt.execute(FOREIGN_KEY_ON);
			
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
	}
	
}

/*
 * Reads single integer settings by name over JDBC, opening and closing a new connection on every
 * call. Because the connection closes after each call, the default in-memory H2 database is
 * created anew, and its INIT script rerun, on every call.
 */
package com.fr.plugin.operation.server.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 运维配置库，地址取系统属性 finedb.url，默认内嵌的 H2 内存库
 */
public class FineDB {

	private static final String DEFAULT_URL = "jdbc:h2:mem:finedb;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:finedb.sql'";
	private static final FineDB INSTANCE = new FineDB();

	private FineDB() {
	}

	public static FineDB getInstance() {
		return INSTANCE;
	}

	/**
	 * 0 when the row is missing.
	 */
	public int getInt(String table, String key) {
		// finedb.url is read on every call, so a test can switch databases just by setting the
		// property.
		try (Connection connection = DriverManager.getConnection(System.getProperty("finedb.url", DEFAULT_URL));
			 PreparedStatement statement = connection.prepareStatement("select value from " + table + " where name = ?")) {
			statement.setString(1, key);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getInt(1) : 0;
			}
		} catch (SQLException e) {
			// SQL errors, such as a missing table, reach the caller as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}

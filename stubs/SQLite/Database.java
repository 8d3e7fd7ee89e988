package SQLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for the javasqlite binding (not served by any registry): the members this app calls,
 * with the work handed to org.xerial:sqlite-jdbc.
 */
public class Database {

	private Connection connection;

	public void open(String path) throws Exception {
		try {
			connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, new Properties());
		} catch (SQLException e) {
			throw new Exception(e);
		}
	}

	/** Runs one statement; the callback is never used by this app and may only be null. */
	public void exec(String sql, Object callback) throws Exception {
		get_table(sql, null);
	}

	/** Runs sql with args bound to its ? marks; a query's rows come back as text, NULL as null. */
	public TableResult get_table(String sql, String[] args) throws Exception {
		TableResult result = new TableResult();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; args != null && i < args.length; i++) {
				statement.setString(i + 1, args[i]);
			}
			if (statement.execute()) {
				ResultSet rows = statement.getResultSet();
				int columns = rows.getMetaData().getColumnCount();
				while (rows.next()) {
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = rows.getString(i + 1);
					}
					result.rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new Exception(e);
		}
		return result;
	}

	public void close() throws Exception {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new Exception(e);
		}
	}
}

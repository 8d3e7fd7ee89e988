package SQLite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for javasqlite's query result: each row's columns as text.
 */
public class TableResult {

	public List<String[]> rows = new ArrayList<String[]>();

	public void clear() {
		rows.clear();
	}
}

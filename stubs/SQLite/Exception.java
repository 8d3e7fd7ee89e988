package SQLite;

/**
 * Stand-in for javasqlite's error type, wrapping the sqlite-jdbc error.
 */
public class Exception extends java.lang.Exception {

	public Exception(Throwable cause) {
		super(cause);
	}
}

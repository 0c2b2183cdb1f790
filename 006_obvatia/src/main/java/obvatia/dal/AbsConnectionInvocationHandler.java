package obvatia.dal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

/**
 * Stands between a transaction and its pooled connection: every call goes to the connection, and
 * the statements it makes tell the transaction (IUpdateNotifier) when they changed data, so a
 * release without commit or rollback can be reported. A unique key violation that the database
 * reports under SQL state 23505 (as H2, standing in for Oracle, does) reaches the caller with
 * Oracle's error code 1 (ORA-00001), by which the code recognises it.
 */
public class AbsConnectionInvocationHandler implements InvocationHandler {

	private final IUpdateNotifier notifier;
	/**
	 * Not final: set after construction, and null until then.
	 */
	private Connection connection;

	public AbsConnectionInvocationHandler(IUpdateNotifier notifier) {
		this.notifier = notifier;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result = call(connection, method, args);
		// Every statement is wrapped, so that its executions can report changes.
		if (result instanceof Statement) {
			// The most specific type is chosen first. CallableStatement extends PreparedStatement,
			// so testing PreparedStatement first would hide the callable methods.
			Class<?> type = result instanceof CallableStatement ? CallableStatement.class
					: result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
			// The SQL given to prepareStatement or prepareCall is kept, since a later execute()
			// has no text. createStatement gives null.
			String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new StatementHandler((Statement) result, sql));
		}
		return result;
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Only SQL state 23505 is mapped, to SQL state 23000 with error code 1.
			if (cause instanceof SQLException && "23505".equals(((SQLException) cause).getSQLState())) {
				throw new SQLIntegrityConstraintViolationException(cause.getMessage(), "23000", 1, cause);
			}
			// The reflection wrapper is dropped, so callers see the database's own exception.
			throw cause;
		}
	}

	/**
	 * A statement changed data when an update count came back, or when a prepared or callable
	 * statement that is no plain select ran.
	 */
	private final class StatementHandler implements InvocationHandler {

		private final Statement statement;
		private final String sql;

		StatementHandler(Statement statement, String sql) {
			this.statement = statement;
			this.sql = sql;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result = call(statement, method, args);
			String name = method.getName();
			if (name.equals("executeUpdate") || name.equals("executeLargeUpdate") || name.equals("executeBatch")
					|| name.equals("executeLargeBatch") || (name.equals("execute") && isUpdate(args, result))) {
				// Reached only after the call succeeded; a failed call has thrown already.
				notifier.updateExecuted();
			}
			return result;
		}

		private boolean isUpdate(Object[] args, Object result) {
			String text = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : sql;
			if (text != null) {
				// Text starting with select or with (any case, leading blanks ignored) counts as a
				// read; everything else counts as a change.
				return !text.trim().toLowerCase().startsWith("select") && !text.trim().toLowerCase().startsWith("with");
			}
			// Without text, execute returning false (an update count or no result) counts as a
			// change.
			return Boolean.FALSE.equals(result);
		}
	}
}

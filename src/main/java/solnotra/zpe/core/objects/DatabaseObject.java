/*
 * Exposes a single JDBC connection to ZPE scripts as a Database object whose native methods
 * connect, prepare, run updates and queries, and control transactions. Scripts write SQL with
 * :name placeholders. NamedSql rewrites them to positional question marks and records the names in
 * order, bind later fills each position from a ZPE map by name, and rows and fromJdbc turn results
 * back into ZPE lists, maps, numbers and strings. Statements are DatabaseStatementObject children
 * that reach the connection through requireConnection and report failures through setError. The
 * native methods report failures by storing a message in lastError and returning a fallback value
 * rather than throwing to the script.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Database object wrapping a single live JDBC connection.
 */
public final class DatabaseObject extends ZPEStructure
{
	private static final long serialVersionUID = 1L;
	/**
	 * Native method table shared by all Database instances; connect_Command is registered under
	 * the name _construct rather than connect.
	 */
	private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
		new connect_Command(), new close_Command(), new is_open_Command(),
		new prepare_Command(), new execute_Command(), new query_Command(),
		new begin_Command(), new commit_Command(), new rollback_Command(),
		new get_last_error_Command());

	/**
	 * Null until a connect succeeds, and set back to null by a successful closeInternal;
	 * statements reach it only through requireConnection.
	 */
	private Connection connection;
	/**
	 * Message of the most recent failure. Only a successful connect resets it to empty, so a later
	 * success of another method leaves an earlier message in place.
	 */
	private String lastError = "";

	/**
	 * Creates a database object.
	 *
	 * @param runtime current ZPE runtime.
	 * @param parent parent object wrapper.
	 */
	public DatabaseObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent)
	{
		super(runtime, parent, "Database");
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods()
	{
		return METHODS;
	}

	@Override
	public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects()
	{
		// Registers the DatabaseStatement type with the runtime; prepareStatement builds
		// statements directly, with this object as parent.
		return Map.of("DatabaseStatement", (BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>) DatabaseStatementObject::new);
	}

	/**
	 * Closes any current connection before opening the new one, so a second connect replaces the
	 * first. Null credentials are passed as empty strings. On success lastError is cleared; on
	 * failure the driver's message is kept and false is returned.
	 */
	private synchronized boolean connect(String jdbcUrl, String username, String password)
	{
		closeInternal();
		String u = username == null ? "" : username;
		String p = password == null ? "" : password;
		try
		{
			connection = DriverManager.getConnection(jdbcUrl, u, p);
			lastError = "";
			return true;
		}
		catch (SQLException ex)
		{
			setError(ex);
			return false;
		}
	}

	/**
	 * Returns true when there is nothing to close. If close throws, the reference is kept and the
	 * error recorded, so isOpen may still see the old connection.
	 */
	private synchronized boolean closeInternal()
	{
		if (connection == null)
		{
			return true;
		}
		try
		{
			connection.close();
			connection = null;
			return true;
		}
		catch (SQLException ex)
		{
			setError(ex);
			return false;
		}
	}

	private synchronized boolean isOpen()
	{
		try
		{
			// Both checks are needed, because a connection can end up closed without passing
			// through closeInternal.
			return connection != null && !connection.isClosed();
		}
		catch (SQLException ex)
		{
			setError(ex);
			return false;
		}
	}

	/**
	 * Every statement and transaction call goes through here. With no open connection it throws an
	 * SQLException, and the callers' catch blocks turn its message into lastError.
	 */
	Connection requireConnection() throws SQLException
	{
		if (!isOpen())
		{
			throw new SQLException("Database connection is not open.");
		}
		return connection;
	}

	void setError(Exception exception)
	{
		// Falls back to toString when the exception carries no message, so lastError is never set
		// to null.
		lastError = exception.getMessage() == null ? exception.toString() : exception.getMessage();
	}

	/**
	 * Passing this as parent is what gives the statement its owner. prepare parses the named SQL
	 * and needs an open connection, throwing otherwise.
	 */
	DatabaseStatementObject prepareStatement(String sql) throws Exception
	{
		DatabaseStatementObject statement = new DatabaseStatementObject(ownerRuntime, this);
		statement.prepare(sql);
		return statement;
	}

	/**
	 * Copies the whole result into memory: one map per row, keyed by column label (the alias when
	 * one is given), walking JDBC's 1-based columns. A result with no rows gives an empty list.
	 */
	static ZPEType rows(ResultSet resultSet) throws SQLException
	{
		ResultSetMetaData meta = resultSet.getMetaData();
		int cols = meta.getColumnCount();
		ZPEList out = new ZPEList();
		while (resultSet.next())
		{
			ZPEMap row = new ZPEMap();
			for (int i = 1; i <= cols; i++)
			{
				row.put(new ZPEString(meta.getColumnLabel(i)), fromJdbc(resultSet.getObject(i)));
			}
			out.add(row);
		}
		return out;
	}

	/**
	 * SQL NULL becomes UNDEFINED, and every Number (integer, decimal or float) becomes a double.
	 * Binary columns become Base64 text, and anything else, such as a date, becomes its toString
	 * form.
	 */
	static ZPEType fromJdbc(Object raw)
	{
		if (raw == null)
		{
			return ZPE.UNDEFINED;
		}
		if (raw instanceof Boolean)
		{
			return new ZPEBoolean((Boolean)raw);
		}
		if (raw instanceof Number)
		{
			return new ZPENumber(((Number)raw).doubleValue());
		}
		if (raw instanceof byte[])
		{
			return new ZPEString(Base64.getEncoder().encodeToString((byte[])raw));
		}
		return new ZPEString(raw.toString());
	}

	/**
	 * Fills positions 1..n in the order NamedSql.parse found the names, looking each name up in
	 * params. A name used twice in the SQL fills two positions from the same key. A missing key,
	 * an UNDEFINED value or a null map binds SQL NULL. Numbers bind as doubles, booleans as
	 * booleans and everything else as its string form.
	 */
	static void bind(PreparedStatement statement, List<String> names, ZPEMap params) throws SQLException
	{
		for (int i = 0; i < names.size(); i++)
		{
			ZPEType value = params == null ? null : params.get(new ZPEString(names.get(i)));
			if (value == null || value == ZPE.UNDEFINED)
			{
				statement.setNull(i + 1, Types.NULL);
			}
			else if (value instanceof ZPEBoolean)
			{
				statement.setBoolean(i + 1, ((ZPEBoolean)value).getValue());
			}
			else if (value instanceof ZPENumber)
			{
				statement.setDouble(i + 1, ((ZPENumber)value).doubleValue());
			}
			else
			{
				statement.setString(i + 1, value.toString());
			}
		}
	}

	/**
	 * Result of rewriting named placeholders: sql is the JDBC text with ?, and names has one entry
	 * per ? in position order.
	 */
	static final class NamedSql
	{
		final String sql;
		final List<String> names;

		NamedSql(String sql, List<String> names)
		{
			this.sql = sql;
			this.names = names;
		}

		static NamedSql parse(String source)
		{
			StringBuilder sql = new StringBuilder();
			List<String> names = new ArrayList<>();
			boolean single = false;
			boolean quote = false;
			boolean lineComment = false;
			boolean blockComment = false;
			for (int i = 0; i < source.length(); i++)
			{
				char c = source.charAt(i);
				// At the last position the lookahead is the NUL character, which matches none of
				// the two-character tests.
				char next = i + 1 < source.length() ? source.charAt(i + 1) : '\0';
				if (lineComment)
				{
					sql.append(c);
					if (c == '\n')
					{
						lineComment = false;
					}
					continue;
				}
				if (blockComment)
				{
					sql.append(c);
					if (c == '*' && next == '/')
					{
						sql.append(next);
						i++;
						blockComment = false;
					}
					continue;
				}
				if (!single && !quote && c == '-' && next == '-')
				{
					sql.append(c).append(next);
					i++;
					lineComment = true;
					continue;
				}
				if (!single && !quote && c == '/' && next == '*')
				{
					sql.append(c).append(next);
					i++;
					blockComment = true;
					continue;
				}
				// A quote toggles only when not inside the other kind, so a double quote inside
				// 'text' stays literal, and the reverse holds too. A doubled '' inside a literal
				// toggles twice and leaves the scanner inside it.
				if (c == '\'' && !quote)
				{
					single = !single;
					sql.append(c);
					continue;
				}
				if (c == '"' && !single)
				{
					quote = !quote;
					sql.append(c);
					continue;
				}
				// ":name" becomes a positional "?"; "::" casts are left alone
				if (!single && !quote && c == ':' && next != ':' && (i == 0 || source.charAt(i - 1) != ':') && isIdentifierStart(next))
				{
					// start points just past the identifier's first letter, so the substring from
					// start-1 to end excludes the colon. For example, ":user_id," yields user_id,
					// and scanning resumes at the comma because i is set to end-1 before the
					// loop's increment.
					int start = i + 2;
					int end = start;
					while (end < source.length() && isIdentifierPart(source.charAt(end)))
					{
						end++;
					}
					names.add(source.substring(start - 1, end));
					sql.append('?');
					i = end - 1;
					continue;
				}
				sql.append(c);
			}
			return new NamedSql(sql.toString(), names);
		}

		private static boolean isIdentifierStart(char c)
		{
			return Character.isLetter(c) || c == '_';
		}

		private static boolean isIdentifierPart(char c)
		{
			return Character.isLetterOrDigit(c) || c == '_';
		}
	}

	private static final class connect_Command extends Method
	{
		@Override
		public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj)
		{
			DatabaseObject self = (DatabaseObject)obj;
			String driver = string(vars, "driver");
			String host = string(vars, "host");
			String port = port(vars);
			String database = string(vars, "database");
			// All four parts are required, while username and password may be empty. This early
			// return leaves any existing connection untouched.
			if (driver.isEmpty() || host.isEmpty() || port.isEmpty() || database.isEmpty())
			{
				self.lastError = "Driver, host, port and database are required.";
				return ZPE.UNDEFINED;
			}
			String jdbcUrl = "jdbc:" + driver + "://" + host + ":" + port + "/" + database;
			if (!self.connect(jdbcUrl, string(vars, "username"), string(vars, "password")))
			{
				return ZPE.UNDEFINED;
			}
			// Returning the object itself signals success; failure returns UNDEFINED with the
			// reason in lastError.
			return self;
		}

		@Override public String[] getParameterNames() { return new String[] {"driver", "host", "port", "database", "username", "password"}; }
		@Override public String[] getParameterTypes() { return new String[] {"string", "string", "number", "string", "string", "string"}; }
		@Override public String getName() { return "_construct"; }
		@Override public byte[] returnTypes() { return new byte[] {121}; }
	}

	private static final class close_Command extends Method
	{
		@Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { return new ZPEBoolean(((DatabaseObject)obj).closeInternal()); }
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "close"; }
		@Override public byte[] returnTypes() { return new byte[] {121}; }
	}

	private static final class is_open_Command extends Method
	{
		@Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { return new ZPEBoolean(((DatabaseObject)obj).isOpen()); }
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "is_open"; }
		@Override public byte[] returnTypes() { return new byte[] {121}; }
	}

	private static final class prepare_Command extends Method
	{
		@Override
		public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj)
		{
			try { return ((DatabaseObject)obj).prepareStatement(string(vars, "sql")); }
			catch (Exception e) { ((DatabaseObject)obj).setError(e); return ZPE.UNDEFINED; }
		}
		@Override public String[] getParameterNames() { return new String[] {"sql"}; }
		@Override public String[] getParameterTypes() { return new String[] {"string"}; }
		@Override public String getName() { return "prepare"; }
		@Override public byte[] returnTypes() { return new byte[] {125}; }
		@Override public String getReturnObjectType() { return "DatabaseStatement"; }
	}

	private static final class execute_Command extends Method
	{
		@Override
		public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj)
		{
			try
			{
				// Each call prepares a fresh statement from this sql. A failure at any step
				// returns 0, the same value as an update that touched no rows, so a 0 alone does
				// not show whether the call failed.
				DatabaseStatementObject statement = ((DatabaseObject)obj).prepareStatement(string(vars, "sql"));
				statement.bind(map(vars, "params"));
				return statement.execute();
			}
			catch (Exception e) { ((DatabaseObject)obj).setError(e); return new ZPENumber(0); }
		}
		@Override public String[] getParameterNames() { return new String[] {"sql", "params"}; }
		@Override public String[] getParameterTypes() { return new String[] {"string", "map?"}; }
		@Override public String getName() { return "execute"; }
		@Override public byte[] returnTypes() { return new byte[] {120}; }
	}

	private static final class query_Command extends Method
	{
		@Override
		public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj)
		{
			try
			{
				// On failure the result is an empty list, which looks the same as a query that
				// matched no rows.
				DatabaseStatementObject statement = ((DatabaseObject)obj).prepareStatement(string(vars, "sql"));
				statement.bind(map(vars, "params"));
				return statement.query();
			}
			catch (Exception e) { ((DatabaseObject)obj).setError(e); return new ZPEList(); }
		}
		@Override public String[] getParameterNames() { return new String[] {"sql", "params"}; }
		@Override public String[] getParameterTypes() { return new String[] {"string", "map?"}; }
		@Override public String getName() { return "query"; }
		@Override public byte[] returnTypes() { return new byte[] {122}; }
	}

	private static final class begin_Command extends Method
	{
		/**
		 * Turns auto-commit off, so later statements join one transaction until commit or rollback
		 * turns it back on.
		 */
		@Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { ((DatabaseObject)obj).requireConnection().setAutoCommit(false); return ZPEBoolean.TRUE(); } catch (Exception e) { ((DatabaseObject)obj).setError(e); return ZPEBoolean.FALSE(); } }
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "begin"; }
		@Override public byte[] returnTypes() { return new byte[] {121}; }
	}

	private static final class commit_Command extends Method
	{
		/**
		 * Commits, then restores auto-commit. If commit throws, auto-commit stays off and the
		 * transaction remains open.
		 */
		@Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { DatabaseObject d=(DatabaseObject)obj; d.requireConnection().commit(); d.requireConnection().setAutoCommit(true); return ZPEBoolean.TRUE(); } catch (Exception e) { ((DatabaseObject)obj).setError(e); return ZPEBoolean.FALSE(); } }
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "commit"; }
		@Override public byte[] returnTypes() { return new byte[] {121}; }
	}

	private static final class rollback_Command extends Method
	{
		/**
		 * Rolls back, then restores auto-commit. If rollback throws, auto-commit stays off.
		 */
		@Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { DatabaseObject d=(DatabaseObject)obj; d.requireConnection().rollback(); d.requireConnection().setAutoCommit(true); return ZPEBoolean.TRUE(); } catch (Exception e) { ((DatabaseObject)obj).setError(e); return ZPEBoolean.FALSE(); } }
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "rollback"; }
		@Override public byte[] returnTypes() { return new byte[] {121}; }
	}

	private static final class get_last_error_Command extends Method
	{
		@Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { return new ZPEString(((DatabaseObject)obj).lastError); }
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "get_last_error"; }
		@Override public byte[] returnTypes() { return new byte[] {119}; }
	}

	private abstract static class Method implements ZPEObjectNativeMethod
	{
		/**
		 * Every native method of Database requires permission level 3.
		 */
		@Override public int getRequiredPermissionLevel() { return 3; }
	}

	/**
	 * A missing or UNDEFINED argument reads as an empty string, which connect treats as absent.
	 */
	static String string(HashMap<String, ZPEType> vars, String key)
	{
		ZPEType value = vars.get(key);
		return value == null || value == ZPE.UNDEFINED ? "" : value.toString();
	}

	/**
	 * Anything that is not a map, including an omitted optional params, yields null, and bind then
	 * binds NULL at every position.
	 */
	static ZPEMap map(HashMap<String, ZPEType> vars, String key)
	{
		ZPEType value = vars.get(key);
		return value instanceof ZPEMap ? (ZPEMap)value : null;
	}

	/**
	 * A number is truncated to an integer string, so 5432.0 becomes "5432". Text has commas and
	 * spaces removed, so "5,432" also becomes "5432".
	 */
	static String port(HashMap<String, ZPEType> vars)
	{
		ZPEType value = vars.get("port");
		if (value instanceof ZPENumber)
		{
			return Long.toString(((ZPENumber)value).longValue());
		}
		return value == null || value == ZPE.UNDEFINED ? "" : value.toString().replace(",", "").replace(" ", "");
	}
}

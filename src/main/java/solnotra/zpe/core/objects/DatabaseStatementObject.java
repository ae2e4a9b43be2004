/*
 * Wraps one JDBC PreparedStatement created from a Database object, so a script can bind named
 * parameters and run the statement repeatedly. prepare parses the SQL through
 * DatabaseObject.NamedSql and keeps the placeholder names. bind, execute and query then reuse the
 * statement and hand value conversion to DatabaseObject's static helpers. The statement stays
 * usable until close sets it to null; after that, each of those three calls throws.
 */
package solnotra.zpe.core.objects;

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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One prepared statement on a {@link DatabaseObject}.
 */
public final class DatabaseStatementObject extends ZPEStructure
{
	private static final long serialVersionUID = 1L;
	private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
		new bind_Command(), new execute_Command(), new query_Command(),
		new close_Command(), new is_open_Command());
	/**
	 * Null before prepare and after close; bind, execute and query check it first.
	 */
	private PreparedStatement statement;
	/**
	 * Set only when the parent is a Database. prepare gets the connection through it, and the
	 * native commands write their errors to it.
	 */
	private DatabaseObject owner;

	/**
	 * Creates a database statement object.
	 *
	 * @param runtime current ZPE runtime.
	 * @param parent owning database wrapper.
	 */
	public DatabaseStatementObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent)
	{
		super(runtime, parent, "DatabaseStatement");
		this.owner = parent instanceof DatabaseObject ? (DatabaseObject)parent : null;
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods()
	{
		return METHODS;
	}

	void prepare(String sql) throws Exception
	{
		DatabaseObject.NamedSql parsed = DatabaseObject.NamedSql.parse(sql);
		// The connection is fetched from the owner at prepare time, so preparing fails when the
		// Database is not open.
		this.statement = owner.requireConnection().prepareStatement(parsed.sql);
		// Assigned only after the driver accepts the SQL, so a failed prepare leaves the previous
		// names in place.
		this.names = parsed.names;
	}

	/**
	 * One entry per ? in the statement, in position order; empty until prepare succeeds.
	 */
	private List<String> names = List.of();

	/**
	 * Bound values stay on the statement until bound again, so execute or query can run repeatedly
	 * with the same parameters.
	 */
	void bind(ZPEMap values) throws Exception
	{
		if (statement == null)
		{
			throw new IllegalStateException("Statement is closed.");
		}
		DatabaseObject.bind(statement, names, values);
	}

	ZPEType execute() throws Exception
	{
		if (statement == null)
		{
			throw new IllegalStateException("Statement is closed.");
		}
		// Returns the driver's update count as a number, for example 3 for an UPDATE that changed
		// three rows.
		return new ZPENumber(statement.executeUpdate());
	}

	ZPEType query() throws Exception
	{
		if (statement == null)
		{
			throw new IllegalStateException("Statement is closed.");
		}
		// rows copies every row into ZPE values before try-with-resources closes the result set,
		// so the returned list stays valid afterwards.
		try (ResultSet resultSet = statement.executeQuery())
		{
			return DatabaseObject.rows(resultSet);
		}
	}

	private abstract static class Method implements ZPEObjectNativeMethod
	{
		@Override public int getRequiredPermissionLevel() { return 3; }
	}

	/**
	 * Failures of bind, execute and query are recorded as the owning Database's last error.
	 */
	private static final class bind_Command extends Method { @Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { ((DatabaseStatementObject)obj).bind(DatabaseObject.map(vars, "params")); return ZPEBoolean.TRUE(); } catch (Exception e) { ((DatabaseStatementObject)obj).owner.setError(e); return ZPEBoolean.FALSE(); } } @Override public String[] getParameterNames() { return new String[] {"params"}; } @Override public String[] getParameterTypes() { return new String[] {"map"}; } @Override public String getName() { return "bind"; } @Override public byte[] returnTypes() { return new byte[] {121}; } }
	/**
	 * Returns 0 on failure, the same value as an update that changed nothing; the cause goes to
	 * the owner's last error.
	 */
	private static final class execute_Command extends Method { @Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { return ((DatabaseStatementObject)obj).execute(); } catch (Exception e) { ((DatabaseStatementObject)obj).owner.setError(e); return new ZPENumber(0); } } @Override public String[] getParameterNames() { return new String[0]; } @Override public String[] getParameterTypes() { return new String[0]; } @Override public String getName() { return "execute"; } @Override public byte[] returnTypes() { return new byte[] {120}; } }
	private static final class query_Command extends Method { @Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { return ((DatabaseStatementObject)obj).query(); } catch (Exception e) { ((DatabaseStatementObject)obj).owner.setError(e); return new ZPEList(); } } @Override public String[] getParameterNames() { return new String[0]; } @Override public String[] getParameterTypes() { return new String[0]; } @Override public String getName() { return "query"; } @Override public byte[] returnTypes() { return new byte[] {122}; } }
	/**
	 * Nulls the statement after closing it, so later bind, execute or query calls throw. If close
	 * throws, the reference is kept and false is returned without recording an error.
	 */
	private static final class close_Command extends Method { @Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { DatabaseStatementObject s=(DatabaseStatementObject)obj; if (s.statement != null) s.statement.close(); s.statement=null; return ZPEBoolean.TRUE(); } catch (Exception e) { return ZPEBoolean.FALSE(); } } @Override public String[] getParameterNames() { return new String[0]; } @Override public String[] getParameterTypes() { return new String[0]; } @Override public String getName() { return "close"; } @Override public byte[] returnTypes() { return new byte[] {121}; } }
	/**
	 * Open means prepared, not closed here and not closed by the driver, for example after the
	 * owning connection is closed.
	 */
	private static final class is_open_Command extends Method { @Override public ZPEType run(HashMap<String, ZPEType> vars, ZPEObject obj) { try { return new ZPEBoolean(((DatabaseStatementObject)obj).statement != null && !((DatabaseStatementObject)obj).statement.isClosed()); } catch (Exception e) { return ZPEBoolean.FALSE(); } } @Override public String[] getParameterNames() { return new String[0]; } @Override public String[] getParameterTypes() { return new String[0]; } @Override public String getName() { return "is_open"; } @Override public byte[] returnTypes() { return new byte[] {121}; } }
}

/*
 * Persists and reads the log lines of process job parts in table ABSLOGPROCESSJOBLINE over JDBC,
 * always using the connection held by Transaction. The constructor hands the insert, update and
 * delete SQL to the PDPOChild base and sets LOAD, while create, store and loadInfo receive an
 * already prepared statement and only bind values or read rows. The read methods build their own
 * statements, map each row to an AbsLogProcessJobLine whose part is a new AbsLogProcessJobPart
 * carrying only its ID, pass failures to ExceptionHandlerServer and close resources in finally.
 * getCurrentDBTimestamp reads the database clock and converts it to the database time zone.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDAbsLogProcessJobLine extends PDPOChild<AbsLogProcessJobLine> {

	/**
	 * The column order here must match loadInfo, which skips the first column because the ID is
	 * already on the object.
	 */
	private static final String SELECT =
			"select ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP, ROUTECONTROL_ID "
			+ "from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID = ?";
	
	/**
	 * The seven columns are bound in exactly this order by createOrStore when createOperation is
	 * true.
	 */
	private static final String INSERT = "insert into ABSLOGPROCESSJOBLINE "
			+ "(ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP, ROUTECONTROL_ID) "
			+ "values ( " + getParams( 7 ) + " )";
	
	/**
	 * The key comes last, so createOrStore binds the line ID after the six SET values when
	 * storing.
	 */
	private static final String UPDATE =
			"update ABSLOGPROCESSJOBLINE set ABSLOGPROCESSJOBPART_ID = ?, PRIORITY = ?, MESSAGE = ?, SYSTEMUSER_ID = ?, "
			+ "TIMESTAMP = ?, ROUTECONTROL_ID = ? where ABSLOGPROCESSJOBLINE_ID = ? ";
	
	private static final String DELETE =
			"delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID = ? ";
	
	/**
	 * The always-true condition lets getCollection append " AND " plus the criteria without
	 * checking whether a WHERE clause exists yet.
	 */
	private static final String SELECT_ALL =
			"select ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP, ROUTECONTROL_ID "
			+ "from ABSLOGPROCESSJOBLINE "
			+ "where 0=0 ";



	public PDAbsLogProcessJobLine() {
			
		super(INSERT, UPDATE, DELETE);
		LOAD = SELECT;
	}
	

	@Override
	public ArrayList<AbsLogProcessJobLine> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AbsLogProcessJobLine> al = null;
		
		try {
			
			String sqlStatement = SELECT_ALL;
			final String sqlWhere = getSQLWhere(sc);
			// A null where clause means no criteria, so no variables are bound either; the same
			// null check guards the binding below.
			if ( sqlWhere != null ) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			sqlStatement = sqlStatement.concat(" order by ABSLOGPROCESSJOBLINE_ID ASC ");
			stmt = con.prepareStatement(sqlStatement);
			if ( sqlWhere != null ) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<AbsLogProcessJobLine>();
			
			while ( rs.next() ) {
			
				int index = 1;
				final long id = rs.getLong(index++);
				final AbsLogProcessJobLine abslogprocessjobline = new AbsLogProcessJobLine(id);
				final long id1 = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a line without a part
				// from one whose part ID is 0.
				if ( rs.wasNull() ) {
					abslogprocessjobline.setAbsLogProcessJobPart(null);
				} else {
					abslogprocessjobline.setAbsLogProcessJobPart( new AbsLogProcessJobPart(id1) );
				}
				abslogprocessjobline.setPriority(rs.getInt(index++));
				abslogprocessjobline.setMessage(rs.getString(index++));
				// NULL system user and route control columns are read back as 0 because no wasNull
				// check follows them.
				abslogprocessjobline.setSystemUserID(rs.getLong(index++));
				abslogprocessjobline.setTimestamp(rs.getTimestamp(index++));
				abslogprocessjobline.setRouteControlID(rs.getLong(index++));
				
				al.add(abslogprocessjobline);
			}
			
		} catch (Exception e) {
			
			// If handle returns instead of throwing, the method returns null when the failure came
			// before the list was created, or a partial list otherwise.
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}



	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogProcessJobLine po) throws Exception {
	
		// The same index is used for the bound ID and for reading, so after binding parameter 1 it
		// is 2 and reading starts at ABSLOGPROCESSJOBPART_ID.
		int index = 1;
		
		final AbsLogProcessJobLine abslogprocessjobline = po;
		
		stmt.setLong(index++, abslogprocessjobline.getID() );
	
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				// A missing row becomes an SQLException with vendor code 1403, the same code
				// createOrStore uses when an update touches no row.
				throw new SQLException("", "", 1403);
			}
	
			final long id2 = rs.getLong(index++);
			if ( rs.wasNull() ) {
				abslogprocessjobline.setAbsLogProcessJobPart(null);
			} else {
				abslogprocessjobline.setAbsLogProcessJobPart( new AbsLogProcessJobPart(id2) );
			}
			abslogprocessjobline.setPriority( rs.getInt(index++) );
			abslogprocessjobline.setMessage( rs.getString(index++) );
			abslogprocessjobline.setSystemUserID( rs.getLong(index++) );
			abslogprocessjobline.setTimestamp( rs.getTimestamp(index++) );
			abslogprocessjobline.setRouteControlID(rs.getLong(index++));
	
		} finally {
			DbUtils.close(rs);
		}
	
	}



	@Override
	public void loadDetails(AbsLogProcessJobLine po) throws ServerArchipelException {
		//Nothing to do.
	}



	public long createOrStore( final PreparedStatement stmt, final PersistentObject po, final long sysUserID, final boolean createOperation) throws Exception {
	
		long id = 0;
		int index = 1;
		final AbsLogProcessJobLine abslogprocessjobline = (AbsLogProcessJobLine) po;
	
		if (createOperation) {
			try {
				// The new ID is set on the object before binding, so the caller's object carries
				// the key once the insert succeeds.
				id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOBLINE");
			} catch (final Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			abslogprocessjobline.setID(id);
			stmt.setLong(index++, abslogprocessjobline.getID());
		}
		if ( abslogprocessjobline.getAbsLogProcessJobPart() != null ) {
			stmt.setLong(index++, abslogprocessjobline.getAbsLogProcessJobPart().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, abslogprocessjobline.getPriority());
		stmt.setString(index++, abslogprocessjobline.getMessage());
		// Any value of 0 or above is kept, so only negative IDs such as -1 fall back to the
		// sysUserID passed in.
		if( abslogprocessjobline.getSystemUserID() > -1 ) {
			stmt.setLong(index++, abslogprocessjobline.getSystemUserID());
		} else {
			stmt.setLong(index++, sysUserID);
		}
		
		// The row always gets the current application-server time, on insert and update alike; the
		// object's own timestamp is never written.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		// A route control ID of 0 or below is stored as NULL, which the read methods turn back
		// into 0.
		if ( abslogprocessjobline.getRouteControlID() > 0 ) {
			stmt.setLong(index++, abslogprocessjobline.getRouteControlID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
	
		final int rows = stmt.executeUpdate();
		// Only updates are checked; zero rows means no line with that ID exists. The return value
		// is 0 for updates.
		if (!createOperation && (rows == 0)) {
			throw new SQLException("", "", 1403);
		}
	
		return id;
	}



	@Override
	public long create(PreparedStatement stmt, AbsLogProcessJobLine po, long sysUserID) throws Exception {
		
		return createOrStore(stmt, po, sysUserID, true);
	}



	/**
	 * parentID is not used; the parent comes from the part set on the line itself.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, AbsLogProcessJobLine po, long sysUserID) throws Exception {
		
		return createOrStore(stmt, po, sysUserID, true);
	}



	@Override
	protected void store(PreparedStatement stmt, long parentID, AbsLogProcessJobLine po, long sysUserID) throws Exception {

		createOrStore(stmt, po, sysUserID, false);
	}



	@Override
	public void store(PreparedStatement stmt, AbsLogProcessJobLine po, long sysUserID) throws Exception {

		createOrStore(stmt, po, sysUserID, false);
		
	}



	@Override
	public List<AbsLogProcessJobLine> loadAll(long parentID) throws ServerArchipelException {
		
		return getInfoCollection(parentID);
	}
	
	/**
	 * Returns every line of one part ordered by ID, adding the route number and description found
	 * through the route control.
	 */
	public List<AbsLogProcessJobLine> getInfoCollection(final long parentID) throws ServerArchipelException {
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AbsLogProcessJobLine> al = null;
		AbsLogProcessJobLine abslogprocessjobline = null;
		
		try {
			// Outer joins keep lines that have no route control or whose route control has no
			// route; their route number reads as 0 and the description as null.
			final String sqlStatement =
					"select PJL.ABSLOGPROCESSJOBLINE_ID, "
					+ "      PJL.ABSLOGPROCESSJOBPART_ID, "
					+ "      PJL.PRIORITY, "
					+ "      PJL.MESSAGE, "
					+ "      PJL.SYSTEMUSER_ID, "
					+ "      PJL.TIMESTAMP, "
					+ "      PJL.ROUTECONTROL_ID, "
					+ "      R.ROUTENUMBER, "
					+ "      R.DESCRIPTION "
					+ " from ABSLOGPROCESSJOBLINE PJL "
					+ " left outer join ROUTECONTROL RC "
					+ "   on RC.ROUTECONTROL_ID = PJL.ROUTECONTROL_ID "
					+ " left outer join ROUTE R "
					+ "   on R.ROUTE_ID = RC.ROUTE_ID "
					+ "where ABSLOGPROCESSJOBPART_ID = ? "
					+ "order by ABSLOGPROCESSJOBLINE_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			
			// The fetch size is only a hint and serves as the initial capacity; the list grows as
			// rows are added.
			al = new ArrayList<AbsLogProcessJobLine>(rs.getFetchSize());
			
			while ( rs.next() ) {
			
				int index = 1;
				final long lineID = rs.getLong(index++);
				abslogprocessjobline = new AbsLogProcessJobLine(lineID);
				final long jobID = rs.getLong(index++);
				if ( rs.wasNull() ) {
					abslogprocessjobline.setAbsLogProcessJobPart(null);
				} else {
					abslogprocessjobline.setAbsLogProcessJobPart( new AbsLogProcessJobPart(jobID) );
				}
				abslogprocessjobline.setPriority(rs.getInt(index++));
				abslogprocessjobline.setMessage(rs.getString(index++));
				abslogprocessjobline.setSystemUserID(rs.getLong(index++));
				abslogprocessjobline.setTimestamp(rs.getTimestamp(index++));
				abslogprocessjobline.setRouteControlID(rs.getLong(index++));
				abslogprocessjobline.setRouteNumber(rs.getLong(index++));
				abslogprocessjobline.setRouteDescription(rs.getString(index++));
				
				al.add(abslogprocessjobline);
			}
			
		} catch (final SQLException e) {
			// Only SQLException is caught here, unlike the other read methods, so runtime
			// exceptions pass straight to the caller.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}



	@Override
	protected long getParentID(PersistentObject po) {
		// Throws NullPointerException for a line without a part.
		return ((AbsLogProcessJobLine)po).getAbsLogProcessJobPart().getID();
	}



	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "AbsLogProcessJobLine " + ((AbsLogProcessJobLine)po).getID();
	}



	@Override
	public String getDBColumnByProperty(String property) {
		
		// Only these two properties map to columns; any other name, including a lower-case one,
		// throws IllegalArgumentException.
		if ( property.equals("ABSLOGPROCESSJOBPART") ) {
			return "ABSLOGPROCESSJOBPART_ID";
		} else if (property.equals("PRIORITY")) {
			return "PRIORITY";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
		
	}



	/**
	 * Each optional filter is appended to the SQL and bound in the same order, so the placeholder
	 * count always matches. For example, a null processIdentifier, ID 42 and a null timestamp give
	 * two placeholders: the user at 1 and 42 at 2.
	 */
	public List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser( final long systemUserID,
					                                                           final long latestAbsLogProcessJobLineID,
					                                                           final Timestamp latestJobRunStartTimestamp,
					                                                           final String processIdentifier) throws ServerArchipelException {

		List<AbsLogProcessJobLine> messages = new ArrayList<AbsLogProcessJobLine>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			Connection connection = Transaction.getConnection();
		
			// The pattern wraps processIdentifier in wildcards for a substring match, so any % or
			// _ inside it also acts as a wildcard.
			String sqlStatement = "select ALPJL.ABSLOGPROCESSJOBLINE_ID,\n"
					            + "       ALPJL.MESSAGE,\n"
					            + "       ALPJL.TIMESTAMP,\n"
					            + "       ALPJL.PRIORITY,\n"
					            + "       ALPJL.ABSLOGPROCESSJOBPART_ID,\n"
					            + "       ALPJL.ROUTECONTROL_ID\n"
					            + "  from ABSLOGPROCESSJOBLINE ALPJL\n"
					            + "  join ABSLOGPROCESSJOBPART ALPJP\n"
					            + "    on ALPJP.ABSLOGPROCESSJOBPART_ID = ALPJL.ABSLOGPROCESSJOBPART_ID\n"
					            + " where ALPJL.SYSTEMUSER_ID = ?\n"
					            + (processIdentifier != null ? "   and ALPJP.PROCESSNAME like '%'|| ? ||'%'\n" : "")
					            + (latestAbsLogProcessJobLineID > 0 ? "   and ALPJL.ABSLOGPROCESSJOBLINE_ID > ?\n" : "")
					            + (latestJobRunStartTimestamp != null ? "   and ALPJL.TIMESTAMP >= ?\n" : "")
							    + " order by ALPJL.TIMESTAMP asc";
		
			stmt = connection.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, systemUserID);
			if ( processIdentifier != null ) {
				stmt.setString(index++, processIdentifier);
			}
			// An ID of 0 or below disables the "newer than" filter, so every line of the user is
			// returned, oldest first.
			if ( latestAbsLogProcessJobLineID > 0 ) {
				stmt.setLong(index++, latestAbsLogProcessJobLineID);
			}
			if ( latestJobRunStartTimestamp != null ) {
				stmt.setTimestamp(index++, latestJobRunStartTimestamp);
			}
			
			rs = stmt.executeQuery();
			
			while ( rs.next() ) {
				
				index = 1;
				AbsLogProcessJobLine jobLine = new AbsLogProcessJobLine(rs.getLong(index++));
				jobLine.setMessage(rs.getString(index++));
				jobLine.setTimestamp(rs.getTimestamp(index++));
				jobLine.setPriority(rs.getInt(index++));
				// The inner join on part ID drops lines with a NULL part, so no wasNull check is
				// needed; SYSTEMUSER_ID is not selected and stays unset on these objects.
				jobLine.setAbsLogProcessJobPart(new AbsLogProcessJobPart(rs.getLong(index++)));
				jobLine.setRouteControlID(rs.getLong(index++));
				
				messages.add(jobLine);
			}
			
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return messages;
	}



	public Timestamp getCurrentDBTimestamp() throws ServerArchipelException {
		
		// Two separate queries read the clock and then the zone; the zone is needed to convert the
		// timestamp.
		final Timestamp ts = (Timestamp) selectOneColumnGeneric("select systimestamp from dual", null, Timestamp.class);
		
		// Retrieve DB timezone so ts can be converted into correct timezone:
		final String dbTimeZone = (String) selectOneColumnGeneric( "select DBTIMEZONE from dual", null, String.class); 
		
		try {
			return ABSDateUtils.getTimestampInTimezone( ts, dbTimeZone );
		} catch (Exception e) {
			// If the conversion fails it is only logged, and the raw database timestamp is
			// returned unconverted.
			ExceptionHandlerServer.handleWithLogOnly(e, "Could not retrieve current DB timezone ");
		}
		
		return ts;
	}
}

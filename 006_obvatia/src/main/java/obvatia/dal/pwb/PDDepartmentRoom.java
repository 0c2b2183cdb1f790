/*
 * Maps DEPARTMENTROOM rows to DepartmentRoom objects and back, with each room treated as a child
 * of a department through PDPOChild. Every query takes its connection from
 * Transaction.getConnection(), uses prepared statements, passes exceptions to
 * ExceptionHandlerServer.handle and closes result sets and statements in finally blocks. Writes
 * run through the insert, update and delete SQL handed to the base class, and createOrStore binds
 * their parameters. The before-create and before-store hooks first assign a sequence number, and
 * remove detaches client_link rows before the room is deleted. Further queries build the web room
 * overview with residents, look rooms up by number or department, check for current residents, and
 * filter rooms for a client type.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.DepartmentRoomWeb;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDepartmentRoom extends PDPOChild<DepartmentRoom> {

	/**
	 * The base class receives the insert, update and delete SQL here, and createOrStore binds
	 * parameters in the same column order those strings list.
	 */
	public PDDepartmentRoom()   {  super(getSQLInsert(), getSQLUpdate(), getSQLDelete());  }

	/**
	 * Returns the department's rooms ordered by SEQUENCENUMBER; the inner join to
	 * DISTRIBUTIONPOINT leaves out rooms whose distribution point has no matching row. With no
	 * rows the result is an empty list; al is still null only if an exception is handled before
	 * the list is created.
	 */
	@Override
	public ArrayList<DepartmentRoom> loadAll(long parentID) throws ServerArchipelException  {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<DepartmentRoom> al = null;
		try  {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);  
			stmtLoadAll.setLong(1, parentID);
			
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<DepartmentRoom>();

			while (rs.next())  {
				long id = rs.getLong(1);
				// Column 1 (the ID) is already read, so reading starts at column 2.
				int index = 1;
				index++;
				DepartmentRoom departmentroom = new DepartmentRoom( id );
				
				// getLong returns 0 for SQL NULL, so wasNull is what separates a missing
				// department from an ID of 0.
				long departmentId = rs.getLong(index++);
				if (rs.wasNull())
					departmentroom.setDepartment(null);
				else
					departmentroom.setDepartment( new Department( departmentId ) );
				
				long distributionPointId = rs.getLong(index++);
				if (rs.wasNull())
					departmentroom.setDistributionPoint(null);
				else
					departmentroom.setDistributionPoint( new DistributionPoint( distributionPointId ) );
				
				departmentroom.setRoomNumber(rs.getString(index++));
				departmentroom.setActive( "Y".equals( rs.getString(index++) ) );
				departmentroom.setSequenceNumber(rs.getShort(index++));
				departmentroom.setSystemUserID(rs.getLong(index++));
				// The distribution point is non-null from here on, because the join only returns
				// rows with a non-null DISTRIBUTIONPOINT_ID, and so the setter calls on it below
				// are reached; columns 9 to 11 are DISTRIBUTIONPOINTNUMBER, DESCRIPTION and
				// SORTORDER.
				departmentroom.setTimestamp(rs.getTimestamp(index++));
// additional fields : distributionPointNumber, description, sortOrder
                departmentroom.getDistributionPoint().setDistributionPointNumber( rs.getLong( index++ ) );
				departmentroom.getDistributionPoint().setDescription( rs.getString( index++ ) );
				departmentroom.setSortOrder( rs.getString( index++ ) );


				al.add(departmentroom);
			}

		} catch (Exception e) {
			// When the handler returns instead of throwing, the method still returns the rooms
			// collected so far, or null.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Fills the passed object in place from getSQLSelectOneRecord, keeping the ID it already
	 * carries.
	 */
	@Override
	public void load(DepartmentRoom po) throws ServerArchipelException {
		int index = 1;
		DepartmentRoom departmentroom = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, departmentroom.getID());
			index++;
			
			rs = stmt.executeQuery();
			// A missing row becomes a SQLException with error code 1403, which the catch below
			// passes to the handler; createOrStore raises the same code when an update touches no
			// row.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			
			// This resets index to column 2, skipping the ID column; the increment after the ID
			// bind plays no part in the read positions.
			index = 2;
			
			long departmentId = rs.getLong(index++);
			if (rs.wasNull())
				departmentroom.setDepartment(null);
			else
				departmentroom.setDepartment( new Department( departmentId ) );
			
			long distributionPointId = rs.getLong(index++);
			if (rs.wasNull())
				departmentroom.setDistributionPoint(null);
			else
				departmentroom.setDistributionPoint( new DistributionPoint( distributionPointId ) );
			
			departmentroom.setRoomNumber(rs.getString(index++));
			departmentroom.setActive( "Y".equals( rs.getString(index++) ) );
			// SORTORDER is column 6 here, before SEQUENCENUMBER, matching getSQLSelectOneRecord,
			// while the select-all readers take it from column 11. Reorder the readers together
			// with the SQL.
			departmentroom.setSortOrder( rs.getString( index++ ) );
			departmentroom.setSequenceNumber(rs.getShort(index++));
			departmentroom.setSystemUserID(rs.getLong(index++));
			departmentroom.setTimestamp(rs.getTimestamp(index++));
			
			// Receives the distribution point built above, which is null when DISTRIBUTIONPOINT_ID
			// was NULL.
			genericLoadInfo( departmentroom.getDistributionPoint() );
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Binds one statement for both insert and update. Insert positions: 1 ID, 2 department, 3
	 * distribution point, 4 room number, 5 active, 6 sort order, 7 sequence number, 8 user, 9
	 * timestamp. Update drops the leading ID, shifting 2 to 9 down to 1 to 8, and binds the room
	 * ID last at 9.
	 */
	public long createOrStore( PreparedStatement stmt, long parentID, PersistentObject po,
	        long sysUserID, boolean createOperation ) throws SQLException  {

		long id = 0;

		DepartmentRoom departmentroom = (DepartmentRoom)po;
		int index = 1;

		// The new ID is set on the object before it is bound, so the caller's object carries it
		// after the insert; a failure to fetch it is rethrown as a SQLException with the
		// resource-bundle message.
		if (createOperation)  {
			try {
				id = getTableNextID( Transaction.getConnection(), "DEPARTMENTROOM"  ) ;
			} catch (Exception ex) {			
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID"),ex);
			}
			departmentroom.setID(id);
			stmt.setLong(1, departmentroom.getID() );
			index++;
		}

		// The department column comes from parentID, not from the object's own department.
		stmt.setLong( index++, parentID );
		// A missing distribution point is stored as a NUMERIC null; index advances after the
		// if/else so both branches use the same position.
		if (departmentroom.getDistributionPoint() == null)
			stmt.setNull(index, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index, departmentroom.getDistributionPoint().getID() );

		index++;
		
		stmt.setString( index++, departmentroom.getRoomNumber() );
		stmt.setString( index++, departmentroom.isActive() ? "Y" : "N" );

		stmt.setString( index++, departmentroom.getSortOrder() );

		stmt.setShort( index++, departmentroom.getSequenceNumber() );

		stmt.setLong( index++, sysUserID  );
		// The timestamp is always the current time, not the object's timestamp.
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );

		if (!createOperation)
			stmt.setLong( index++, po.getID() );

		// Only an update checks its row count; zero rows gives the 1403 SQLException. The return
		// value is the new ID on create and 0 on store.
		int rows = stmt.executeUpdate();
		if (!createOperation)
			if (rows == 0)
				throw new SQLException("","", 1403);

		return id;
	}

	/**
	 * All four before-create and before-store hooks apply the same sequence-number rule.
	 */
	@Override
	protected void actionsBeforeStorePO(DepartmentRoom obj) throws ServerArchipelException {
		setDepartmentRoomSequenceNumber( obj );
	}

	@Override
	protected void actionsBeforeStore(DepartmentRoom obj) throws ServerArchipelException {
		setDepartmentRoomSequenceNumber( obj );
	}

	@Override
	protected void actionsBeforeCreatePO(DepartmentRoom obj) throws ServerArchipelException {
		setDepartmentRoomSequenceNumber( obj );
	}
	
	@Override
	protected void actionsBeforeCreate(DepartmentRoom obj) throws ServerArchipelException {
		setDepartmentRoomSequenceNumber( obj );
	}

	/**
	 * Renumbers only when the room has a department and its sequence number is negative, or
	 * positive while the ID is negative; zero is always kept. Example: sequence -1 in a department
	 * whose highest number is 7 becomes 8.
	 */
	private  void setDepartmentRoomSequenceNumber( PersistentObject obj ) throws ServerArchipelException {
		DepartmentRoom departmentroom = (DepartmentRoom)obj;

		if ( ((departmentroom.getSequenceNumber() < 0) || ((departmentroom.getSequenceNumber() > 0) && (departmentroom.getID() < 0)))  &&  departmentroom.getDepartment() != null)
			departmentroom.setSequenceNumber( getMaxSequenceNumberForDepartment( departmentroom.getDepartment().getID() ));
	}


	/**
	 * Returns the ID that createOrStore generated.
	 */
	@Override
	public long create( PreparedStatement stmt, long parentID, DepartmentRoom po, long sysUserID ) throws SQLException  {  
		return createOrStore( stmt, parentID, po, sysUserID, true );  
	}
	
	@Override
	public void store( PreparedStatement stmt, long parentID, DepartmentRoom po, long sysUserID ) throws SQLException  {
		createOrStore( stmt, parentID, po, sysUserID, false );
	}


	@Override
	public long getParentID( PersistentObject po )  {
		DepartmentRoom departmentroom = (DepartmentRoom)po;
		return departmentroom.getDepartment().getID();
	}


	@Override
	public String getErrorMessage( PersistentObject po )  {
		DepartmentRoom departmentroom = (DepartmentRoom)po;
		return "formatted message here";
	}




	/**
	 * Column order read by loadAll and loadAllDepartmentRoomsForClientType: SORTORDER is last
	 * (11), after the two DISTRIBUTIONPOINT columns.
	 */
	private static String getSQLSelectAll()  {
		return "select " 
			+ "A.DEPARTMENTROOM_ID, " 
			+ "A.DEPARTMENT_ID, " 
			+ "A.DISTRIBUTIONPOINT_ID, " 
			+ "A.ROOMNUMBER, " 
			+ "A.ACTIVE, " 
			+ "A.SEQUENCENUMBER, " 
			+ "A.SYSTEMUSER_ID, " 
			+ "A.TIMESTAMP, " 
		        + "B.DISTRIBUTIONPOINTNUMBER, " 
		        + "B.DESCRIPTION, " 
		        + "A.SORTORDER " 
			+ "from DEPARTMENTROOM A, DISTRIBUTIONPOINT B where A.DEPARTMENT_ID = ? and A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID ORDER BY A.SEQUENCENUMBER ASC ";
}

	/**
	 * Column order read by load: SORTORDER sits at 6, between ACTIVE and SEQUENCENUMBER.
	 */
	private static String getSQLSelectOneRecord()  {
		return "select " 
			+ "DEPARTMENTROOM_ID, " 
			+ "DEPARTMENT_ID, " 
			+ "DISTRIBUTIONPOINT_ID, " 
			+ "ROOMNUMBER, " 
			+ "ACTIVE, " 
			+ "SORTORDER, " 
			+ "SEQUENCENUMBER, " 
			+ "SYSTEMUSER_ID, " 
			+ "TIMESTAMP " 
			+ "from DEPARTMENTROOM where DEPARTMENTROOM_ID = ?";
	}

	/**
	 * getParams(9) supplies the value list for the nine listed columns, which createOrStore binds
	 * in this order with the ID first.
	 */
	private static String getSQLInsert()  {
		return  "insert into DEPARTMENTROOM (" 
			+ "DEPARTMENTROOM_ID, " 
			+ "DEPARTMENT_ID, " 
			+ "DISTRIBUTIONPOINT_ID, " 
			+ "ROOMNUMBER, " 
			+ "ACTIVE, " 
			+ "SORTORDER, " 
			+ "SEQUENCENUMBER, " 
			+ "SYSTEMUSER_ID, " 
			+ "TIMESTAMP " 
			+ ") values ( " + getParams( 9 ) + " )";
	}

	/**
	 * The ID placeholder comes last, so an update binds nine parameters with the room ID at
	 * position 9.
	 */
	private static String getSQLUpdate()   {
		return  "update DEPARTMENTROOM set " 
			+ "DEPARTMENT_ID = ?, " 
			+ "DISTRIBUTIONPOINT_ID = ?, " 
			+ "ROOMNUMBER = ?, " 
			+ "ACTIVE = ?, " 
			+ "SORTORDER = ?, " 
			+ "SEQUENCENUMBER = ?, " 
			+ "SYSTEMUSER_ID = ?, " 
			+ "TIMESTAMP = ? "
			+ " where DEPARTMENTROOM_ID = ? ";
	}

	private static String getSQLDelete()   {
		return  "delete from DEPARTMENTROOM where DEPARTMENTROOM_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo()  {
		return "select SYSTEMUSER_ID, TIMESTAMP from DEPARTMENTROOM where DEPARTMENTROOM_ID = ? for update ";
	}
	
	/**
	 * Returns null when no room matches; if several match, the last row read wins. Only the ID and
	 * the given room number are filled in.
	 */
	public DepartmentRoom getDepartmentByNumber( long departmentID, String roomNumber )  throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DepartmentRoom dep = null;	
		String sqlStatement = null;
		try  {
			sqlStatement = " select d.DEPARTMENTROOM_ID from DEPARTMENTROOM d where d.DEPARTMENT_ID = ? and d.ROOMNUMBER = ? ";
			stmt = con.prepareStatement( sqlStatement );
			
			stmt.setLong(1, departmentID );
			stmt.setString(2,  roomNumber );
			rs = stmt.executeQuery();
			while (rs.next())  {
				dep = new DepartmentRoom( rs.getLong( 1 ) );
				dep.setRoomNumber( roomNumber );
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dep;
	}
	
	/**
	 * True as soon as one resident of the room belongs to a client whose DATEINACTIVE is after
	 * today; otherwise false.
	 */
	public boolean existsClientResident( long roomID )  throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		java.sql.Date currentDate = Date.valueOf( LocalDate.now() );	
		try  {
			sqlStatement = "select 1 from clientresident clr,client cl where cl.client_id = clr.client_id and clr.departmentroom_id = ? and cl.dateinactive > ?";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, roomID );
			stmt.setDate( 2, currentDate );
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Builds one DepartmentRoomWeb per room for a customer. The left joins give one row per
	 * current resident, or a single row with null client columns for an empty room, and
	 * consecutive rows of the same room are merged. status -1 keeps every room, and 1 keeps
	 * occupied rooms; 0 keeps rooms that stay unoccupied. Returns null when nothing is collected.
	 */
	public ArrayList<DepartmentRoomWeb> getDepartmentRoomsForWeb(long customerID, long departmentID,int status, boolean activeOnly )  throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<DepartmentRoomWeb> al = null;
		try  {
			sqlStatement="select dproom.departmentroom_id,dproom.roomnumber, clientNumbers.clientnumber, clientNames.name,dep.department_id,dp.distributionpoint_id,dp.distributionpointnumber,dp.description,dep.active,dep.description,dep.departmentnumber,dproom.active\n" +
									    "  from departmentroom dproom    \n" +
									    "       left outer join   (select cl.clientnumber, clr.departmentroom_id, cl.customer_id, CL.CLIENT_ID\n" +
									    "          from clientresident clr, client cl\n" +
									    "         where cl.client_id = clr.client_id\n" +
									    "           and cl.dateinactive > ?) clientNumbers on  clientNumbers.departmentroom_id = dproom.departmentroom_id\n" +
									    "      left outer join (select cl.name, clr.departmentroom_id, cl.customer_id, CL.CLIENT_ID\n" +
									    "          from clientresident clr, client cl\n" +
									    "         where cl.client_id = clr.client_id\n" +
									    "           and cl.dateinactive > ?) clientNames on  clientNames.departmentroom_id = dproom.departmentroom_id  and  CLIENTNAMES.CLIENT_ID = CLIENTNUMBERS.CLIENT_ID,\n" +
									    "           department dep,\n" +
									    "           distributionpoint dp\n" +
									    " where dep.department_id = dproom.department_id\n" +
									    "   and dproom.distributionpoint_id = dp.distributionpoint_id\n" +
									    "   and dep.customer_id = ?\n" +
									    "   and dp.department_id = dp.department_id\n"
									    ;
			// These optional clauses decide the placeholder count: the department filter adds a
			// fourth parameter only when departmentID is above -1.
			if (activeOnly) {
				sqlStatement += " and dproom.active ='Y'";
			}
			if (departmentID > (-1)) {
				sqlStatement += "and dep.department_id=? \n";
			}
			sqlStatement += "order by dproom.roomnumber,  CLIENTNUMBERS.CLIENTNUMBER";				
			
			stmt = con.prepareStatement( sqlStatement );
			// Both subqueries compare DATEINACTIVE with today, and the customer ID follows as the
			// third parameter.
			stmt.setDate( 1, Date.valueOf( LocalDate.now() )  ); 
			stmt.setDate( 2, Date.valueOf( LocalDate.now() )  ); 
			stmt.setLong( 3, customerID );
			if (departmentID > (-1)) {
				stmt.setLong( 4, departmentID );
			}
			rs = stmt.executeQuery();
			// A row's room is looked up in the list through contains/indexOf on a new
			// DepartmentRoomWeb with the row's room ID, so merging depends on that class's equals.
			while (rs.next())  {
				 DepartmentRoomWeb dep = new DepartmentRoomWeb( rs.getLong( 1 ) );
					//room already in the list: this row holds a further resident of the same room
					if (al != null && al.contains( dep )) {
						dep = al.get( al.indexOf( dep ) );
						final String clientNum = rs.getString( 3 );
						final String clientName = rs.getString( 4 );
						// Each further resident raises the count and marks the room occupied.
						if (clientNum != null) {							
							dep.setNumberOfClients( dep.getNumberOfClients()+1 );
							dep.setStatus( 1 );	
							//only unoccupied rooms are wanted, so drop the occupied one
						    if (status == 0 && dep.getStatus() == 1)
						    	al.remove( dep );			
							//append the second resident to the room						
							else if (dep.getNumberOfClients() == 2) {
								// Only the second resident is appended. With residents C1, C2 and
								// C3, the count ends at 3 and clientId reads "C1 , C2".
								dep.setClientId(dep.getClientId() + " , " + clientNum);
								dep.setClientName(dep.getClientName()+ " , " +clientName);
							}
						}
					}	else {	
						// The list is created on the first row only, which is why an empty result
						// returns null, not an empty list.
						if (al == null)
							al = new ArrayList<DepartmentRoomWeb>();
						//fill up room information in first row
						dep.setNumberOfClients( 1 );
						dep.setRoomNumber( rs.getString( 2 ) );
						//check is resident exists in this room
						final String clientNum = rs.getString( 3 );
						final String clientName = rs.getString( 4 );
						if (clientNum != null) {
							dep.setClientId( clientNum );
							dep.setClientName( clientName );
							dep.setNumberOfClients( 1 );
							dep.setStatus( 1 );
						}
						final long department = rs.getLong( 5 );
						dep.setDepartment( new Department( department ) );
						final long distribution = rs.getLong( 6 );
						dep.setDistributionPoint( new DistributionPoint( distribution ) );
						dep.getDistributionPoint().setDistributionPointNumber( rs.getLong( 7 ) );
						dep.getDistributionPoint().setDescription( rs.getString( 8 ) );
						dep.getDepartment().setActive( "Y".equals( rs.getString(9) ) );
						dep.getDepartment().setDescription( rs.getString( 10 ) );
						dep.getDepartment().setNumber(rs.getLong( 11 ) );
						dep.setActive("Y".equals( rs.getString(12) ));
		
						// A room filtered out here is not in the list, so its next row takes this
						// branch again and is re-judged. With status 1, an empty room is never
						// added; with status 0, a room whose row carries a client is skipped.
						if (status == -1 || status == dep.getStatus())
							al.add( dep );
					}
				}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;	
	}	
	
	/**
	 * Returns only active rooms, ordered by room number, with the department set from the
	 * argument; no rows gives an empty list.
	 */
	public ArrayList<DepartmentRoom> getDepartmentRoomsByDepartment( long departmentID )  throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<DepartmentRoom> al = null;
		try  {
			sqlStatement = "select DPROOM.DEPARTMENTROOM_ID, DPROOM.ROOMNUMBER from DEPARTMENTROOM DPROOM where DPROOM.DEPARTMENT_ID = ? and DPROOM.ACTIVE = 'Y' order by DPROOM.ROOMNUMBER";
			stmt = con.prepareStatement( sqlStatement );
			
			stmt.setLong(1, departmentID );

			rs = stmt.executeQuery();
			al = new ArrayList<DepartmentRoom>(); 
			while (rs.next())  {
				DepartmentRoom dep = new DepartmentRoom( rs.getLong( 1 ) );
				dep.setDepartment( new Department ( departmentID ) );
				dep.setRoomNumber( rs.getString(2) );

				al.add(dep );
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;	
	}
	
	/**
	 * Clears the room reference in client_link and stamps those rows with the current user and
	 * time.
	 */
	private void removeLink( long id )  throws ServerArchipelException  {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try  {
			sqlStatement = "update client_link set DEPARTMENTROOM_ID = null, systemuser_id = ?, timestamp = ? where DEPARTMENTROOM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID() );
			stmt.setTimestamp(2, Timestamp.valueOf( LocalDateTime.now() ) );
			stmt.setLong(3, id);
			stmt.executeUpdate();

		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}	
	/**
	 * Returns the department's highest SEQUENCENUMBER plus one. With no rooms, max is NULL,
	 * getShort reads it as 0, and the first room gets 0.
	 */
	private short getMaxSequenceNumberForDepartment( long departmentID) throws ServerArchipelException  {
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

		short idNumber = 0;

		try  {
			sqlStatement = "select max(dr.sequencenumber) + 1 from departmentroom dr where dr.department_id = ?";
			stmt = con.prepareStatement( sqlStatement );			
			stmt.setLong( 1, departmentID );

			rs = stmt.executeQuery();
			while (rs.next())  {
				idNumber = rs.getShort(1);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return idNumber;
	}	
	@Override
	public void remove(long id) throws ServerArchipelException {
		removeLink(id);
		super.remove(id);
	}

	/**
	 * Fills only the room number and the department's ID, number and description. Returns null
	 * when the room does not exist, or when an exception is handled.
	 */
	public DepartmentRoom getDepartmentRoomDetails(long departmentRoomID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DepartmentRoom depRoom = null;

		sqlStatement = " select DROOM.ROOMNUMBER, DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION  "
				+ " from DEPARTMENTROOM DROOM, DEPARTMENT DEP "
				+ " where DROOM.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
				+ "  and DROOM.DEPARTMENTROOM_ID = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong( 1, departmentRoomID );
			rs = stmt.executeQuery();
			if (rs.next())  {
				int idx = 1;
				depRoom = new DepartmentRoom(departmentRoomID);
				depRoom.setRoomNumber(rs.getString(idx++));
				depRoom.setDepartment( new Department(rs.getLong(idx++)) );
				depRoom.getDepartment().setNumber(rs.getLong(idx++));
				depRoom.getDepartment().setDescription(rs.getString(idx++));
			}
		} 
		catch (Exception ex) {
			ExceptionHandlerServer.handle( ex );
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
		return depRoom;
	}	
	
	/**
	 * Loads a department's rooms like loadAll. When the customer's linen-per-client-room setting
	 * is 1, it drops rooms already held by a current client of the given type.
	 */
	public List<DepartmentRoom> loadAllDepartmentRoomsForClientType(long parentID, int clienttype, boolean onlyActive)  throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<DepartmentRoom> al = null;
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		
		String sqlLinen =
			" select CRS.LINENPERCLIENTROOM " + 
					"  from DEPARTMENT D " + 
					"  join CUSTOMER C " + 
					"    on C.CUSTOMER_ID = D.CUSTOMER_ID " + 
					"  join CUSTOMERRESIDENTIALSETTINGS CRS " + 
					"    on CRS.CUSTOMER_ID = C.CUSTOMER_ID " + 
					" where D.DEPARTMENT_ID = "+parentID;
			
		// parentID is concatenated into this SQL, not bound, and the column value is turned into
		// an int with 0 given as the default.
		Integer linenPerClientRoom = ABSNumberUtils.toInt(selectOneColumnGeneric(sqlLinen),0);
		
		try  {
			String loadAll = "select " 
				+"A.DEPARTMENTROOM_ID, " 
				+"A.DEPARTMENT_ID, " 
				+"A.DISTRIBUTIONPOINT_ID, " 
				+"A.ROOMNUMBER, " 
				+"A.ACTIVE, " 
				+"A.SEQUENCENUMBER, " 
				+"A.SYSTEMUSER_ID, " 
				+"A.TIMESTAMP, " 
			    +"B.DISTRIBUTIONPOINTNUMBER, " 
			    +"B.DESCRIPTION, " 
			    +"A.SORTORDER " 
				+"from DEPARTMENTROOM A, DISTRIBUTIONPOINT B "
				+" where A.DEPARTMENT_ID = ? " 
				+" and A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID ";
			
			// one client per room: leave out rooms already taken by a current client of this type
			if (linenPerClientRoom == 1)
				loadAll = loadAll + loadSQLForLinenCLientRoom();
			
			loadAll = loadAll + " ORDER BY A.SEQUENCENUMBER ASC ";
			
			stmtLoadAll = con.prepareStatement(loadAll);  
			// Bind order follows the appended subquery: department, then client type, then the
			// constant 1 for CLIENTSPERROOM, then today for DATEACTIVE and today for DATEINACTIVE.
			int idx = 1;
			stmtLoadAll.setLong(idx++, parentID);
			if (linenPerClientRoom == 1)  {
				stmtLoadAll.setInt(idx++, clienttype);
				stmtLoadAll.setInt(idx++, 1);
				stmtLoadAll.setDate(idx++, currentDate);
				stmtLoadAll.setDate(idx++, currentDate);
			}
			
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<DepartmentRoom>();

			// Same column mapping as loadAll, with SORTORDER at column 11.
			while (rs.next())  {
				long id = rs.getLong(1);
				int index = 1;
				index++;
				DepartmentRoom departmentroom = new DepartmentRoom( id );
				
				long departmentId = rs.getLong(index++);
				if (rs.wasNull())
					departmentroom.setDepartment(null);
				else
					departmentroom.setDepartment( new Department( departmentId ) );
				
				long distributionPointId = rs.getLong(index++);
				if (rs.wasNull())
					departmentroom.setDistributionPoint(null);
				else
					departmentroom.setDistributionPoint( new DistributionPoint( distributionPointId ) );
				
				departmentroom.setRoomNumber(rs.getString(index++));
				departmentroom.setActive( "Y".equals( rs.getString(index++) ) );
				departmentroom.setSequenceNumber(rs.getShort(index++));
				departmentroom.setSystemUserID(rs.getLong(index++));
				departmentroom.setTimestamp(rs.getTimestamp(index++));
// additional fields : distributionPointNumber, description, sortOrder
                departmentroom.getDistributionPoint().setDistributionPointNumber( rs.getLong( index++ ) );
				departmentroom.getDistributionPoint().setDescription( rs.getString( index++ ) );
				departmentroom.setSortOrder( rs.getString( index++ ) );

				al.add(departmentroom);
			}

		} catch (SQLException e) {
			// Only SQLException is caught here, so a runtime exception from the mapping reaches
			// the caller.
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;	
	}
	
	/**
	 * The subquery is correlated on A.DEPARTMENT_ID and holds four placeholders: client type,
	 * clients per room, and two dates. A room counts as taken when its client is active on or
	 * before today and inactive only after today.
	 */
	private static String loadSQLForLinenCLientRoom() {
		return 
		" and A.DEPARTMENTROOM_ID not in " + 
		"       (select CR_LINKED.DEPARTMENTROOM_ID " + 
		"          from CLIENTRESIDENT CR_LINKED " + 
		"          join CLIENT CLI_LINKED " + 
		"            on CLI_LINKED.CLIENT_ID = CR_LINKED.CLIENT_ID " +
		"          join DEPARTMENTROOM DEPROOM_LINKED " + 
		"          on DEPROOM_LINKED.DEPARTMENTROOM_ID = CR_LINKED.DEPARTMENTROOM_ID " +
		"          join CUSTOMER C " + 
		"            on C.CUSTOMER_ID = CLI_LINKED.CUSTOMER_ID " +
		"          join CUSTOMERRESIDENTIALSETTINGS CRS " + 
		"            on CRS.CUSTOMER_ID = C.CUSTOMER_ID " +
		"         where CR_LINKED.DEPARTMENTROOM_ID is not null  " +
    	"\t\t\tand DEPROOM_LINKED.DEPARTMENT_ID = A.DEPARTMENT_ID  " +
    	"\t\t\tand CLI_LINKED.CLIENTTYPE  = ? " +
    	"           and CRS.CLIENTSPERROOM = ? " +
    	"\t\t\tand CLI_LINKED.DATEACTIVE <= ? " + 
    	"           and CLI_LINKED.DATEINACTIVE > ? " +
    	"         )";
	}
}

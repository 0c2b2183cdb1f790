package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

	@Override
	protected String getErrorMessage(PersistentObject po){
		WearerEmployment weareremployment = (WearerEmployment) po;
		return getResourceBundle().getString("WearerEmployment") + " " + weareremployment.getSequenceNumber();
	}

	@Override
	protected long getParentID(PersistentObject po){
		WearerEmployment weareremployment = (WearerEmployment) po;
		// The parent key is the owning wearer, so getWearer() must not be null when this is
		// called.
		return weareremployment.getWearer().getID();
	}


	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSeq = null;
		ResultSet rs = null;
		ResultSet rsSeq = null;
		ArrayList al = null;

		getSession().getCurrentLanguage().getID();
		try {
			con = Transaction.getConnection();
			String sqlStatement =
					"  from WEAREREMPLOYMENT" +
					"   left outer join LOCKER"+
					"     on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID," +
					"  WEARER, DISTRIBUTIONPOINT, DEPARTMENT " +
					" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
					"   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = " +
					"       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
					"   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
			String fixedColumns =
					" WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID," +
					"        WEAREREMPLOYMENT.WEARER_ID," +
					"        WEARER.WEARERNUMBER," +
					"        WEARER.SEARCHNAME," +
					"        WEARER.FULLNAME," +
					"        WEARER.EMBLEMNAME," +
					"        WEARER.CUSTOMEREMPLOYEENUMBER," +
					"        WEAREREMPLOYMENT.SEQUENCENUMBER," +
					"        WEAREREMPLOYMENT.LOCKER_ID," +
					"        LOCKER.LOCKER," +
					"        LOCKER.BANK," +
					"        WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID," +
					"        DEPARTMENT.DEPARTMENT_ID," +
					"        DEPARTMENT.DESCRIPTION ";

			String sqlWhere = getSQLWhere(sc);
			if( sqlWhere != null ){
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			}

			sqlStatement = sqlStatement.concat( " ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER" );

			// reset the ordered columns before the dynamic statement is built
			sc.setOrderedColumns(null);
			// The fixed column list, the ID column and this instance are passed in. The row
			// mapping below reads the columns strictly by position 1 to 14, so the select list
			// must keep the order of fixedColumns.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID",this);

			stmt = con.prepareStatement( sqlToExecute,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			stmtSeq = con.prepareStatement(
					  " SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER)" +
					  "  FROM WEAREREMPLOYMENT" +
					  "  WHERE WEAREREMPLOYMENT.WEARER_ID = ? " );


			if( sqlWhere != null ) {
				 doBindVariables( stmt, sc );
			}

			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			// A count select returns one row with the count in column 1, and the list then holds
			// only that Long. If there is no row, the else branch runs and finds nothing to map.
			if (isCountSelect(sc) && rs.next()) {
				// getcollection called by countStatement, and one or more rows match the condition
				al.add(Long.valueOf(rs.getLong(1)));
			} else {
				boolean oneRecordFound = false;
				while (rs.next()) {
					oneRecordFound = true;
					WearerEmployment weareremployment = null;

					int index = 1;
					weareremployment = new WearerEmployment(rs.getLong(index++));
					long wearerId = rs.getLong(index++);
					Wearer wearer = new Wearer(wearerId);
					wearer.setWearerNumber(rs.getLong(index++));
					wearer.setSearchName(rs.getString(index++));
					wearer.setFullName(rs.getString(index++));
					wearer.setEmblemName(rs.getString(index++));
					wearer.setCustomerEmployeeNumber(rs.getString(index++));
					weareremployment.setWearer(wearer);
					weareremployment.setSequenceNumber(rs.getShort(index++));
					// Reading LOCKER_ID before wasNull() is required: wasNull() only reports on
					// the most recent get call. A missing locker reads as 0 and would otherwise
					// become a Locker with ID 0.
					long lockerID = rs.getLong(index++);
					// Determine if the column is SQL NULL
					if (rs.wasNull()) { 
						weareremployment.setLocker(null);
						// LOCKER and BANK are null whenever LOCKER_ID is null because of the outer
						// join, so their two columns are skipped. This keeps index aligned with
						// the distribution point column, which is column 12.
						index = index + 2;
					} else {
						Locker locker = new Locker(lockerID);
						locker.setLocker(rs.getString(index++));
						locker.setBank(rs.getString(index++));
						weareremployment.setLocker(locker);
					}
					DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
					Department department = new Department(rs.getLong(index++));
					department.setDescription(rs.getString(index++));					
					dp.setDepartment(department);
										
					weareremployment.setDistributionPoint(dp);
					
					// The min and max sequence are queried again for every row, even when the same
					// wearer repeats. Each new result set replaces rsSeq, and only the last one is
					// closed in finally.
					stmtSeq.setLong(1, wearerId);
					rsSeq = stmtSeq.executeQuery();
					if (rsSeq.next()) {
						// MIN and MAX over at least one matching row are never null here, because
						// the current row belongs to this wearer.
						weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
						weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
					}					

					al.add(weareremployment);
				}
				if( ! oneRecordFound ) {
					// The diagnosis runs only when nothing matched and the criteria filter on
					// wearer number. It reruns the search with only wearer number, customer and
					// sequence number, to report which of the other conditions excluded the
					// employment.
					if( sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0 ) {
						String errorMsg = "";
						String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
						int noOfCond = sc.getNoConditions();
						int saveIndexWearerNumber = -1;
						int saveIndexCustomerID = -1;
						int saveSequenceNumber = -1;
						StringBuilder builder = new StringBuilder( newSql );
						// Wearer number, customer and sequence number become the fixed parameters
						// 1 to 3. Every other condition adds its own column to the select list, in
						// the order the conditions appear.
						for( int i=0 ; i<noOfCond ; i++ ) {
							if( sc.getField(i).equals( "wearerNumber" ) ) {
								saveIndexWearerNumber = i;
							} else if( sc.getField(i).equals( "customer" ) ) {
								saveIndexCustomerID = i;
							} else if( sc.getField(i).equals( "sequenceNumber" ) ) {
								saveSequenceNumber = i;
							} else {
								ABSStringUtils.concatenateStringsToStringBuilder( builder, new String[]{ ", ", getDBColumnByProperty( sc.getField(i) ) });
							}
						}
						newSql = builder.toString();

						String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
						String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
								+ " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and "
								+ " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";
						newSql = newSql + newSqlTables + newSqlWhere ;
						// The first statement and its result are closed before stmt is reused, so
						// finally closes only the diagnostic statement.
						DbUtils.close( rs, stmt );
						stmt = con.prepareStatement( newSql );
						// If the criteria lack customer or sequenceNumber, the saved index stays
						// -1 and is passed to getValue as is.
						stmt.setObject( 1, sc.getValue( saveIndexWearerNumber ) );
						stmt.setObject( 2, sc.getValue( saveIndexCustomerID ) );
						stmt.setObject(3, sc.getValue(saveSequenceNumber));
						rs = stmt.executeQuery();
						// Only the first row returned is checked against the conditions.
						if( rs.next() ) {
							// Column 1 is WEAREREMPLOYMENT_ID, so the extra condition columns
							// start at 2. posToTakeObject advances only for conditions that added
							// a column. For example, with conditions wearerNumber, dateActive,
							// customer, dateInactive, the date columns are read from positions 2
							// and 3.
							int posToTakeObject = 2;
							for( int i=0 ; i<noOfCond ; i++ ) {
								if( ! sc.getField(i).equals( "wearerNumber" ) && ! sc.getField(i).equals( "customer" ) && !sc.getField(i).equals( "sequenceNumber" )  ) {
									if( sc.getField( i ).equals( "dateActive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer1") + " " + dbObj;
										}
									} else if( "wearer.dummyforpool".equals( sc.getField( i ) ) ) {
										 String dbObj = rs.getString( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer4");
										}
									} else if( sc.getField( i ).equals( "dateInactive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer5") + " " + dbObj;
										}
									}  else {
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), rs.getObject( posToTakeObject ) ) ) {
											errorMsg += "\n -  " + getResourceBundle().getString( "msgPDCustomer15" ) + " " + getDBColumnByProperty( sc.getField( i ) ) + ":" + rs.getObject( posToTakeObject );
										}
									}
									posToTakeObject++;
								}
							}
						} else {
							// No employment exists for this wearer number, customer and sequence
							// number at all. This replaces any text gathered so far.
							errorMsg = "\n - " + getResourceBundle().getString("msgPDWearer3");
						}
						// A warning is always thrown on this path, even when every condition
						// matched and errorMsg is still empty.
						throw new WarningException( errorMsg, "" );
					}
				}
			}
		} catch (ProcessCancelledException pce) {
			// ProcessCancelledException is not an error so do nothing here
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any other failure is passed to the handler, and the caller gets null rather than an
			// empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(rsSeq, stmtSeq);
		}
		// returns the result collection
		return al;
	}

	/**
	 * Returns the wearer employments matching the given criteria.
	 */
	@Override
	public ArrayList getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
	  {
	    Connection con = null;
	    PreparedStatement stmt = null;
		PreparedStatement stmtSeq = null;
	    ResultSet rs = null;
		ResultSet rsSeq = null;
	    ArrayList al = null;

	    getSession().getCurrentLanguage().getID();
	    try
	    {
	      con = Transaction.getConnection();
	      String sqlStatement = "select WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID," +
	                            "        WEAREREMPLOYMENT.WEARER_ID," +
	                            "        WEARER.WEARERNUMBER," +
	                            "        WEARER.SEARCHNAME," +
	                            "        WEARER.FULLNAME," +
	                            "        WEARER.EMBLEMNAME," +
	                            "        WEARER.CUSTOMEREMPLOYEENUMBER," +
	                            "        WEAREREMPLOYMENT.SEQUENCENUMBER," +
	                            "        WEAREREMPLOYMENT.LOCKER_ID," +
	                            "        LOCKER.LOCKER," +
	                            "        LOCKER.BANK," +
	                            "        WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID," +
	                            "        DEPARTMENT.DEPARTMENT_ID," +
								"        DEPARTMENT.DESCRIPTION " +
	                            "  from WEAREREMPLOYMENT" +
								"   left outer join LOCKER"+
								"     on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID," +
								"  WEARER, DISTRIBUTIONPOINT, DEPARTMENT " +
								" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
								"   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = " +
								"       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
								"   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
			String sqlWhere = getSQLWhere(sc);
			if( sqlWhere != null ){
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			}
			sqlStatement = sqlStatement.concat( " ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER" );
			// The select has a fixed column order, columns 1 to 14, and the mapping below relies
			// on it.
			stmt = con.prepareStatement( sqlStatement,
	                                     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			stmtSeq = con.prepareStatement(
					  " SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER)" +
					  "  FROM WEAREREMPLOYMENT" +
					  "  WHERE WEAREREMPLOYMENT.WEARER_ID = ? " );

			if( sqlWhere != null ) {
				 doBindVariables( stmt, sc );
			}
			rs = stmt.executeQuery();

	      al = new ArrayList(rs.getFetchSize());
	      boolean oneRecordFound = false;
	      while(rs.next())
	      {
				oneRecordFound = true;
	        WearerEmployment weareremployment = null;
	        int index = 1;
	        weareremployment = new WearerEmployment(rs.getLong(index++));
			long wearerId = rs.getLong(index++);
			Wearer wearer = new Wearer(wearerId);
			wearer.setWearerNumber(rs.getLong(index++));
			wearer.setSearchName(rs.getString(index++));
			wearer.setFullName(rs.getString(index++));
			wearer.setEmblemName(rs.getString(index++));
			wearer.setCustomerEmployeeNumber(rs.getString(index++));
			weareremployment.setWearer(wearer);
			weareremployment.setSequenceNumber(rs.getShort(index++));
			// wasNull() must be checked right after this read, before any other get call on the
			// result set.
			long lockerID = rs.getLong(index++);
			// Determine if the column is SQL NULL
			if (rs.wasNull()) { 
				weareremployment.setLocker(null);
				// The null LOCKER and BANK columns are skipped so that index reaches
				// DISTRIBUTIONPOINT_ID at column 12.
				index = index + 2;
			} else {
				Locker locker = new Locker(lockerID);
				locker.setLocker(rs.getString(index++));
				locker.setBank(rs.getString(index++));
				weareremployment.setLocker(locker);
			}
			DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
			Department department = new Department(rs.getLong(index++));
			department.setDescription(rs.getString(index++));					
			dp.setDepartment(department); 
								
			weareremployment.setDistributionPoint(dp);
	       
			stmtSeq.setLong(1, wearerId);
			rsSeq = stmtSeq.executeQuery();
			if (rsSeq.next()) {
				weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
				weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
			}					

			al.add(weareremployment);
	      }
				if( ! oneRecordFound ) {
					// The same diagnosis as in dynamicGetCollection: the positions of the extra
					// columns must match the order of the conditions in the criteria.
					if( sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0 ) {
						String errorMsg = "";
						String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
						int noOfCond = sc.getNoConditions();
						int saveIndexWearerNumber = -1;
						int saveIndexCustomerID = -1;
						int saveSequenceNumber = -1;
						StringBuilder builder = new StringBuilder( newSql );
						for( int i=0 ; i<noOfCond ; i++ ) {
							if( sc.getField(i).equals( "wearerNumber" ) ) {
								saveIndexWearerNumber = i;
							} else if( sc.getField(i).equals( "customer" ) ) {
								saveIndexCustomerID = i;
							} else if( sc.getField(i).equals( "sequenceNumber" ) ) {
								saveSequenceNumber = i;								
							} else {
								ABSStringUtils.concatenateStringsToStringBuilder( builder, new String[]{ ", ", getDBColumnByProperty( sc.getField(i) ) });
							}
						}
						newSql = builder.toString();

						String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
						String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
								+ " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and "
								+ " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";
						newSql = newSql + newSqlTables + newSqlWhere ;
						// The first statement is closed before stmt is reused for the diagnostic
						// query.
						DbUtils.close( rs, stmt );
						stmt = con.prepareStatement( newSql );
						stmt.setObject( 1, sc.getValue( saveIndexWearerNumber ) );
						stmt.setObject( 2, sc.getValue( saveIndexCustomerID ) );
						stmt.setObject(3, sc.getValue(saveSequenceNumber));
						rs = stmt.executeQuery();
						if( rs.next() ) {
							int posToTakeObject = 2;
							for( int i=0 ; i<noOfCond ; i++ ) {
								if( ! sc.getField(i).equals( "wearerNumber" ) && ! sc.getField(i).equals( "customer" ) && !sc.getField(i).equals( "sequenceNumber" )  ) {
									if( sc.getField( i ).equals( "dateActive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer1") + " " + dbObj;
										}
									} else if( "wearer.dummyforpool".equals( sc.getField( i ) ) ) {
										 String dbObj = rs.getString( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer4");
										}
									} else if( sc.getField( i ).equals( "dateInactive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer5") + " " + dbObj;
										}
									}  else {
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), rs.getObject( posToTakeObject ) ) ) {
											errorMsg += "\n -  " + getResourceBundle().getString( "msgPDCustomer15" ) + " " + getDBColumnByProperty( sc.getField( i ) ) + ":" + rs.getObject( posToTakeObject );
										}
									}
									posToTakeObject++;
								}
							}
						} else {
							errorMsg = "\n - " + getResourceBundle().getString("msgPDWearer3");
						}
						// This is always thrown here, even if errorMsg is empty.
						throw new WarningException( errorMsg, "" );
					}
				}
	    }
	    catch (ProcessCancelledException pce) {
	      // ProcessCancelledException is not an error so do nothing here
	    }
	    catch(Exception e){
	      ExceptionHandlerServer.handle(e);
	      // A failure returns null, while a cancelled process returns al in whatever state it has
	      // reached.
	      return null;
	    }
	    finally {
	      DbUtils.close(rs, stmt);
		  DbUtils.close(rsSeq, stmtSeq);
	    }
	    //returns the result collection
	    return al;
	  }
}

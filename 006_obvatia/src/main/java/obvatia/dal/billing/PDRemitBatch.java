/*
 * Maps RemitBatch objects to the REMITBATCH table and runs the batch queries and updates used by
 * billing. The constructor fills the inherited SQL fields, and create, store and loadInfo bind or
 * read their parameters in exactly the column order those statements list. Creation binds a new
 * table id and the placeholder batch number -999, and actionsAfterCreatePO then swaps that
 * placeholder for a value from a sequence named after the business unit code. In this class a
 * payment type of 999 in memory stands for a NULL PAYMENTTYPE column, both when reading and when
 * writing. The other methods run their own statements on the connection from Transaction and route
 * failures to ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRemitBatch extends PersistenceDelegate<RemitBatch> {

	private static final String SP = " ";
	private PDARTransaction pdARTransaction;

	/**
	 * Column order here drives the binding in createOrStore: CREATE takes REMITBATCH_ID first,
	 * while STORE takes it last in its where clause. LOAD also lists the id first, which is why
	 * loadInfo starts reading at column 2.
	 */
	public PDRemitBatch() {
		CREATE = "insert into REMITBATCH"
			   + " (REMITBATCH_ID, BATCHNUMBER, BATCHDATE, BUSINESSUNIT_ID, STATUS_ID, TOTALAMOUNT "
			   + "\t, SYSTEMUSER_ID, TIMESTAMP, PAYMENTTYPE)"
			   	   + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update REMITBATCH set BATCHNUMBER = ?, BATCHDATE = ?, BUSINESSUNIT_ID = ?, STATUS_ID = ?, "
			 + " \tTOTALAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PAYMENTTYPE = ? "
			 + "  where REMITBATCH_ID = ?";
		LOAD = "select REMITBATCH_ID, BATCHNUMBER, BATCHDATE, BUSINESSUNIT_ID, STATUS_ID, TOTALAMOUNT "
				+ "\t, SYSTEMUSER_ID, TIMESTAMP, PAYMENTTYPE "
				+ "from REMITBATCH where REMITBATCH_ID = ? ";
		REMOVE = "delete from REMITBATCH where REMITBATCH_ID = ?";
		// The "for update" clause locks the selected row until the surrounding transaction commits
		// or rolls back, while returning who changed it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REMITBATCH where REMITBATCH_ID = ? " + " for update";

	}

	/**
	 * Runs after the insert and relies on createOrStore having set the batch number to -999. It
	 * needs the business unit code to be loaded, because the sequence name is built from it: code
	 * "N1" gives SEQ_REMITBATCH_N1. Any failure in this lookup is wrapped in a
	 * ServerArchipelException that carries the original message and cause.
	 */
	@Override
	protected void actionsAfterCreatePO(RemitBatch po) throws ServerArchipelException
	{
		RemitBatch rb = po;
		try
		{
			if ( rb.getBatchNumber() == -999 )
				// document number normally
				// is obtained from sequence
				rb.setBatchNumber(getSequenceNextVal("SEQ_REMITBATCH_" + rb.getBusinessUnit().getCode()));
		}
		catch (Exception e)
		{
			throw new ServerArchipelException (	e.getMessage(),"", e);
		}

		// Called whether or not the number was replaced, so the sequence value reaches the row
		// that was just inserted with -999.
		storeInfo(rb);
	}


	/**
	 * Builds one SQL statement with two named subqueries. REMITBATCHINFO holds each batch with its
	 * status code, its status description in the session language, its payment type (NULL becomes
	 * 999 through nvl) and the smallest ROUTE_ID among its AR transactions. The left outer join
	 * keeps batches that have no transactions, with a null route. ARAMOUNT sums the qualifying
	 * transaction amounts per batch. The final select outer-joins ROUTE and ARAMOUNT and returns
	 * 15 columns, read below by position.
	 */
	@Override
	@SuppressWarnings("unchecked")
		public ArrayList<RemitBatch> getCollection(SelectionCriteria sc)
		throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<RemitBatch> al = null;
			try
			{
				String sqlStatement = "with REMITBATCHINFO as (" +
									"select A.REMITBATCH_ID," + "\n" +
									" A.BATCHNUMBER," + "\n" +
									" A.BATCHDATE," + "\n" +
									" A.BUSINESSUNIT_ID," + "\n" +
									" A.STATUS_ID," + "\n" +
									" A.TOTALAMOUNT," + "\n" +
									" A.SYSTEMUSER_ID," + "\n" +
									" A.TIMESTAMP," + "\n" +
									" STATUS.CODE," + "\n" +
									getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", Long.toString(getSession().getCurrentLanguage().getID())) + " DESCR," + "\n" +
									" nvl(A.PAYMENTTYPE, " + 999 + ") PAYMENTTYPE," + "\n" +
									" min(AR.ROUTE_ID) MINROUTE_ID" + "\n" +
									" from REMITBATCH A left outer join ARTRANSACTION AR on AR.REMITBATCH_ID = A.REMITBATCH_ID" + "\n" +
									" " + " join STATUS on A.STATUS_ID = STATUS.STATUS_ID" +	"\n" +
								       "\twhere " + "1 = 1"  + "\n";
					
					// ADDITIONAL HANDLING IF SELECTION SCREEEN IS USED
					if (sc != null)
					{	SelectionCriteria.ConditionObject coStatusType = sc.getAndRemoveCondition("status_type");
						// Both conditions are taken out of sc so that getSQLWhere does not render
						// them again. If only one of the two is present, it is still removed and
						// no status filter is applied.
						SelectionCriteria.ConditionObject coStatusCode = sc.getAndRemoveCondition("status_code");
						if (coStatusType != null && coStatusCode != null)
						{	
			            // The resolved id is written into the SQL as a literal rather than bound,
			            // so the bind positions for the remaining conditions still start at 1.
			            long statusID = appServerCache.getStatusID ((String)coStatusType.getValue (),
		        	                                                   (String)coStatusCode.getValue (),
		        	                                                   getSession().getLocale());
			            sqlStatement = sqlStatement.concat( "and A.STATUS_ID" + " = " + statusID + "\n");
						}
					}

					// The generic conditions use columns named by getDBColumnByProperty, which
					// match the aliases A and STATUS inside REMITBATCHINFO. The grouping below is
					// needed because MINROUTE_ID is an aggregate over the joined transactions.
					String sqlWhere = getSQLWhere(sc);
					if (sqlWhere != null) 
						sqlStatement = sqlStatement.concat( " and " + sqlWhere);

						// Note that the join with STATUS cancels the rows which has as status_id a status without translations
						
			            sqlStatement = sqlStatement.concat(
			               " group by A.REMITBATCH_ID,"  +  "\n" +
			               "          A.BATCHNUMBER,"	   +  "\n" + 
			               "          A.BATCHDATE,"     	   +  "\n" +
			               "          A.BUSINESSUNIT_ID," +  "\n" + 
			               "          A.STATUS_ID,"       +  "\n" +
			               "          A.TOTALAMOUNT,"     +  "\n" +
			               "          A.SYSTEMUSER_ID,"   +  "\n" +
			               "          A.TIMESTAMP,"       +  "\n" +
			               "\t\t\t\t\t A.PAYMENTTYPE," +  "\n" +
			               "          STATUS.CODE"     +  "\n" +
			               "          )" + "\n");
			         
			            // compute remit batches totals 	
			            sqlStatement = sqlStatement.concat(", ARAMOUNT as" + "\n" +
 				                           " (select AR.REMITBATCH_ID, sum(AR.AMOUNT) AMOUNT" + "\n" +
 				                           "    from ARTRANSACTION AR join REMITBATCHINFO on AR.REMITBATCH_ID = REMITBATCHINFO.REMITBATCH_ID" + "\n" +
 				                           "    join ARTRANSACTIONTYPE C on AR.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID" + "\n" +
 				                           "     and ((C.TYPENUMBER = 5 and AR.DEBITCREDIT = 'C') " +
												"\t\t\tor (AR.DEBITCREDIT = 'D' and C.USAGE in (" +
												2 + ", "  + 3 + ")))" + "\n" +		
						            " group by AR.REMITBATCH_ID)" + "\n"); 

			            // Column order of this select: 1 id, 2 number, 3 date, 4 business unit, 5
			            // status, 6 total, 7 user, 8 timestamp, 9 status code, 10 description, 11
			            // payment type, 12 min route, 13 route number, 14 route description, 15
			            // summed amount.
			            sqlStatement = sqlStatement.concat("select RB.REMITBATCH_ID, RB.BATCHNUMBER, RB.BATCHDATE, RB.BUSINESSUNIT_ID, RB.STATUS_ID, RB.TOTALAMOUNT"  + "\n" +
			               "  , RB.SYSTEMUSER_ID, RB.TIMESTAMP, RB.CODE, RB.DESCR, RB.PAYMENTTYPE, RB.MINROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, ARAMOUNT.AMOUNT" + "\n" +
			               "  from REMITBATCHINFO RB left outer join ROUTE R on RB.MINROUTE_ID = R.ROUTE_ID" + "\n" +
			               "  left outer join ARAMOUNT on RB.REMITBATCH_ID = ARAMOUNT.REMITBATCH_ID");

				// Bind variables are set only when getSQLWhere produced text, and they start at
				// position 1 because the status filter above was inlined.
				stmt = con.prepareStatement(sqlStatement);
				stmt.setFetchSize(100);
				int idx = 1;
				if (sqlWhere != null)
					 doBindVariables(idx, stmt, sc);
				rs = stmt.executeQuery();
				// The fetch size only sets the initial capacity of the list; the list still grows
				// with the number of rows.
				al = new ArrayList<RemitBatch> (rs.getFetchSize ());
				while (rs.next())
				{
						idx = 1;
						RemitBatch remitbatch = new RemitBatch(rs.getLong(idx++));
						remitbatch.setBatchNumber(rs.getLong(idx++));
						remitbatch.setBatchDate(rs.getDate(idx++));
						// Business unit and status are filled with their ids only; loadDetails
						// loads the rest of the status.
						remitbatch.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));   // fill id only
						remitbatch.setStatus(new Status(rs.getLong(idx++)));      // fill id only
						remitbatch.setTotalAmount(rs.getDouble(idx++));
						remitbatch.setSystemUserID(rs.getLong(idx++));
						remitbatch.setTimestamp(rs.getTimestamp(idx++));

						// status
						remitbatch.getStatus().setCode (rs.getString (idx++));
						ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject> ();
						// A single description in the session's current language replaces the
						// status's description list.
						allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString (idx++)));
						remitbatch.getStatus().setAllDescriptions(allDescriptions);						
						
						remitbatch.setPaymentType(rs.getInt(idx++));
						
						// min route
						long minRouteID = rs.getLong(idx++);	
			            // When MINROUTE_ID is NULL the route number and description columns are
			            // skipped by advancing idx twice, so the summed amount is still read from
			            // column 15 and not from column 13.
			            if (rs.wasNull())
			            {
			            	remitbatch.setRoute(null);
			            	idx++;
			            	idx++;
			            }
			            else
			            {
			            	remitbatch.setRoute(new Route(minRouteID));
			                remitbatch.getRoute().setRouteNumber(rs.getInt(idx++));
			                remitbatch.getRoute().setDescription(rs.getString(idx++));
			            }
			           
			            
			            // compute the total amount for the remitbatch
			            remitbatch.setComputedAmount(rs.getDouble(idx++));

						al.add(remitbatch);
				}
			} // end-try
			catch (SQLException e)
			{
				// If the handler returns instead of throwing, the method returns al, which is
				// still null when the failure happened before the query ran.
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				  DbUtils.close(rs, stmt);
			}	
			return al;
		}

	   /**
	    * Binds the id into LOAD and throws an SQLException with vendor code 1403 when no row
	    * exists. Reading starts at column 2 because column 1 is the id that is already known. A
	    * NULL business unit column leaves the business unit null, and a NULL payment type becomes
	    * 999.
	    */
	   @Override
	     public void loadInfo(PreparedStatement stmt, RemitBatch po)  throws Exception
	     {
		  ResultSet rs = null;
		  try
		  {
			  RemitBatch remitbatch = po;
			  int index = 1;
			  stmt.setLong(index, remitbatch.getID());
			  rs = stmt.executeQuery();
			  if (rs.next() == false)
			  {
				  throw new SQLException ("" ,"", 1403);
			  }
			  index = 2;
			  remitbatch.setBatchNumber(rs.getLong(index++));
			  remitbatch.setBatchDate(rs.getDate(index++));
			  long id4 = rs.getLong(index++);
			  if (rs.wasNull()) {
				  remitbatch.setBusinessUnit(null);
			  } else {
				  remitbatch.setBusinessUnit(new BusinessUnit(id4));
			  }
			  remitbatch.setStatus(new Status (rs.getLong (index++)));
			  remitbatch.setTotalAmount(rs.getDouble(index++));
			  remitbatch.setSystemUserID(rs.getLong(index++));
			  remitbatch.setTimestamp(rs.getTimestamp(index++));
			  // Payment type is the ninth and last column, so index is not advanced here.
			  int paymentType = rs.getInt(index);
			  
			  remitbatch.setPaymentType(rs.wasNull() ? 999 : paymentType);
		  }
		  finally
		  {
			  DbUtils.close (rs);
		  }
	   }
	   
	   /**
	    * Only the status is completed here; the business unit remains an object that carries only
	    * its id.
	    */
	   @Override
	   public  void loadDetails(RemitBatch po)
				throws ServerArchipelException
		{
		RemitBatch remitbatch = po;
		genericLoadInfo(remitbatch.getStatus());
	}

	/**
	 * Shared binder for CREATE and STORE. On create, parameter 1 is a new id from getTableNextID,
	 * which is also set on the object, and the batch number is forced to -999 whatever the caller
	 * set. On store, the nine parameters are number, date, business unit, status, total, user,
	 * timestamp, payment type, then id. Business unit and status must be non-null, since their ids
	 * are read. The returned value is the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt,
				  PersistentObject po,
				  long sysUserID,
				  boolean createOperation)
			throws Exception
	{
		long id = 0;
		int index = 1;
		RemitBatch remitbatch = (RemitBatch)po;
		if (createOperation) 
		{
			 id = getTableNextID (Transaction.getConnection(), "REMITBATCH");

			  stmt.setLong(index++, id);
			  po.setID(id);
			  remitbatch.setBatchNumber( -999); // replaced by a sequence value after the create
		}
		
		stmt.setLong(index++, remitbatch.getBatchNumber());
		stmt.setDate(index++, remitbatch.getBatchDate());
		stmt.setLong(index++, remitbatch.getBusinessUnit().getID());
		stmt.setLong(index++, remitbatch.getStatus().getID());
		stmt.setDouble(index++, remitbatch.getTotalAmount());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time; the object's own timestamp is not
		// written here.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		// 999 is written as a NULL NUMERIC, matching the nvl and wasNull handling on read.
		if (remitbatch.getPaymentType() != 999)
			stmt.setInt(index++, remitbatch.getPaymentType());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		if (!createOperation)
		{
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row raises vendor code 1403; a create does not check the row
		// count.
		if (!createOperation && rows == 0)
		      throw new SQLException ("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt,
			   RemitBatch po,
			   long sysUserID) throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt,
				  RemitBatch po,
				  long sysUserID) throws Exception
	{
			createOrStore(stmt, po, sysUserID, false);
	}

	 /**
	  * Property names are matched case-sensitively, so "BatchDate" and "businessUnit" must be
	  * spelled exactly as shown. Any other name throws IllegalArgumentException. The returned
	  * expressions use the A and STATUS aliases from getCollection's query.
	  */
	 @Override
    public String getDBColumnByProperty(String property)
	 {
        if (property.equals ("BatchDate"))
        {
            return "A.BATCHDATE";
        }
        if (property.equals ("businessUnit"))
        {
            return "A.BUSINESSUNIT_ID";
        }
        
        if ("status_code".equals(property))
            return "STATUS.CODE";
        if ("status_type".equals(property))
        	return "STATUS.STATUSTYPE";

        throw new IllegalArgumentException ("Wrong property : " + property);
     }

	 /**
	  * start a new Remit Batch for the Business Unit
	  * @param customerID
	  * @param bu
	  * @return the new remit batch
	  * @throws ServerArchipelException
	  */
	 public RemitBatch findRemitBatchOrCreateNewOne(long customerID, BusinessUnit bu) throws ServerArchipelException
	 {
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 RemitBatch rb = new RemitBatch();
		 try
		 {
			 // get the business unit with its CODE in order to store the new remitbatch

				stmt = con.prepareStatement("select b.code from businessunit b where b.businessunit_id = ?");

				stmt.setLong(1, bu.getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
		          bu.setCode(rs.getString(1));
				}
				else
				{
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
				DbUtils.close(stmt);	
				
				// The date comes from the current system time, converted to java.sql.Date.
				rb.setBatchDate(new java.sql.Date(System.currentTimeMillis()));
				rb.setBusinessUnit(bu);
				rb.setStatus(new Status(appServerCache.getStatusID("RB", "1", getSession().getLocale())));
				rb.setTotalAmount(0);
				this.create(rb);
		 }
		 catch (SequenceNotFound snf) {
			 ExceptionHandlerServer.handle(snf, getSettlementResourceBundle().getString("msgCompleteSettlement_17") + ' '
					 + getSettlementResourceBundle().getString("msgPDProduct19") + ' '
					 + getSettlementResourceBundle().getString("msgCompleteSettlement_18") + ' ' + bu.getCode());	
		 }
		 catch (SeqNextValFailure snvf) {
			 ExceptionHandlerServer.handle(snvf, getSettlementResourceBundle().getString("msgCompleteSettlement_17") + ' ' 
					 + getSettlementResourceBundle().getString("msgCompleteSettlement_19") + ' ' 
					 + getSettlementResourceBundle().getString("msgCompleteSettlement_18") + ' ' + bu.getCode());	
		 }
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rb;
	 }

	 /**
	  * loads the route with the smallest id among the transactions of the given Remit Batch
	  * @param rb - the Remit Batch
	  * @throws ServerArchipelException
	  */
    public void getMinRouteForRemitBatch(RemitBatch rb) 
                 throws ServerArchipelException
    {        
	   Connection con = Transaction.getConnection();
	   PreparedStatement stmt = null;
	   ResultSet rs = null;
	   String sqlStatement = " select min(at.route_id) from artransaction at " +
                             " where at.remitbatch_id = ? ";
	   try
	   {
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, rb.getID());
           rs = stmt.executeQuery();

           if(rs.next())
           {
       	    long idr = rs.getLong(1);
               if (rs.wasNull())
               	rb.setRoute(null);
               else
               {
               	rb.setRoute(new Route(idr));
               	genericLoadInfo(rb.getRoute());
               }
           }                    	
     }
     catch (Exception e)
     {
                     ExceptionHandlerServer.handle(e);
     }
     finally
     {
                     DbUtils.close(rs, stmt);
     }
 }	 
	 
	 
	 /**
	  * get the Remit Batch for the given batch number and business unit
	  * @param batchNo - the Batch Number
	  * @param bu_ID - the Business Unit ID
	  * @return the remit batch, <i>null</i> if not found
	  * @throws ServerArchipelException
	  */
	 public RemitBatch findRemitBatch(long batchNo, long bu_ID) throws ServerArchipelException
	 {
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 RemitBatch rb = null;
		 String sqlStatement = " select rb.remitbatch_id, rb.status_id " + "\n" +
		           "  from remitbatch rb" + "\n" +
		           " where rb.batchnumber = ? " + "\n" + 
		           "   and rb.businessunit_id = ? ";
		 try
		 {
		   stmt = con.prepareStatement(sqlStatement);
		   stmt.setLong(1, batchNo);
		   stmt.setLong(2, bu_ID);
		   rs = stmt.executeQuery();

		   if(rs.next())
		   {
		      long idr = rs.getLong(1);
		      if (!rs.wasNull()) 
		      {
		    	rb = new RemitBatch(idr);
		    	rb.setStatus(new Status (rs.getLong(2)));
		    	rb.setBatchNumber(batchNo);
		      }
		   }
		 }
		 catch (Exception e)
		 {
			ExceptionHandlerServer.handle(e);
		 }
		 finally
		 {
			DbUtils.close(rs, stmt);
		 }
		 return rb; 
	 }
	 
	 /**
	  * Search for an active Remit Batch based on Business Unit, Remit Batch Date and Remit Batch Type of Web Payment
	  * @param buId
	  * @param paymentType
	  * @return DTODouble
	  * @throws ServerArchipelException
	  */
	 public DTODouble getRemitBatchForWebPayment(long buId, int paymentType) throws ServerArchipelException {
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 DTODouble remitBatchIdAndAmount = null; 
		 String sqlStatement = "select RB.REMITBATCH_ID, RB.TOTALAMOUNT " +
				" from REMITBATCH RB" +
				" where RB.BUSINESSUNIT_ID = ? " +
				"  and RB.BATCHDATE = ? " +
				"  and RB.PAYMENTTYPE = ? " +
				"  and RB.STATUS_ID = ?";
		 try {
			stmt = con.prepareStatement(sqlStatement);
			long remitBatchStatusInProgress = appServerCache.getStatusID("RB", "1", getSession().getLocale());
			int index = 1;
			stmt.setLong(index++, buId);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setInt(index++, paymentType);
			stmt.setLong(index, remitBatchStatusInProgress);
			rs = stmt.executeQuery();
			if(rs.next()) {
				remitBatchIdAndAmount = new DTODouble(rs.getLong(1));
				remitBatchIdAndAmount.setNumber2(rs.getDouble(2));
			}
		 } catch (Exception e) {
			 ExceptionHandlerServer.handle(e);
		 } finally {
			 DbUtils.close(rs, stmt);
		 }
		 return remitBatchIdAndAmount;
	 }
	 
	 /**
	  * Sums the amounts of all AR transactions of the batch, with no filter on transaction type,
	  * unlike ARAMOUNT in getCollection. The SUM query always yields one row; when there are no
	  * transactions it is NULL and getDouble returns 0.
	  */
	 public double getTotalAmountOfRemitBatch(long remitbatch_id)
			    throws ServerArchipelException
			    {
			            Connection con = Transaction.getConnection();
			            PreparedStatement stmt = null;
			            ResultSet rs = null;
			            double totalAmount= 0;
			            try
			            {
			                 stmt = con.prepareStatement("select sum(art.amount) from artransaction art where art.remitbatch_id = ? " + "\n" );
			                 stmt.setLong(1, remitbatch_id);
			                 rs = stmt.executeQuery();
			                 if (rs.next()) {
			                    totalAmount = rs.getDouble(1);
			                 }
			                 else
			                 {
			                             throw new ExhaustedResultSetException (getResourceBundle().getString("No_data_found"));
			                 }
			         }
			                 catch(Exception e)
			                 {
			                         ExceptionHandlerServer.handle(e);
			                 }
			                         finally
			                         {
			                                 DbUtils.close(rs, stmt);
			                         }	
			         return totalAmount;
			    }
	/**
	 * Adds the given amount to the total amount of the remit batch
	 * @param remitBatchID
	 * @param totalAmount - the amount to add
	 */
	 public void increaseRBTotalAmount(long remitBatchID, double totalAmount) throws ServerArchipelException	
	 	{
	            Connection con = Transaction.getConnection();
	            PreparedStatement stmt = null;
	            try
	            {
	            	String sqlStatement = "update REMITBATCH RB " +
	            	   "   set RB.TOTALAMOUNT   = RB.TOTALAMOUNT + ?, " +
	            	   "       RB.SYSTEMUSER_ID = ?, " +
	            	   "       RB.TIMESTAMP     = ? " + 
	            	   " where RB.REMITBATCH_ID = ?";
	            	stmt = con.prepareStatement (sqlStatement);
	            	stmt.setDouble(1, totalAmount);
	            	stmt.setLong(2, getSysUserID());
	            	stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
	            	stmt.setLong(4, remitBatchID);
	            	stmt.executeUpdate();
	            } 
	            catch(Exception e) {
	                ExceptionHandlerServer.handle(e);
	            } finally {
	                DbUtils.close(stmt);
	            }
	 }
	 /* Update the amount of the remit batch
	  * @param remitbatch_ID - the operation is performed on this remitbatch_id
	  * @param totalAmount - the new amount  
	  * @throws ServerArchipelException 
	  */
		 public void updateRBTotalAmount(long remitbatch_ID, double totalAmount) throws ServerArchipelException	
		 	{
		            Connection con = Transaction.getConnection();
		            PreparedStatement stmt = null;
		            
		            try
		            {
		            	 String sqlStatement = " update remitbatch rb "+ "\n" +
											   "   set rb.totalamount = ?, rb.systemuser_id = ?, rb.timestamp = ? " + "\n" +
		            	                       " where rb.remitbatch_id = ? ";
		            	stmt = con.prepareStatement(sqlStatement);
		            	stmt.setDouble(1, totalAmount);
		            	stmt.setLong(2, getSysUserID());
		            	stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
		            	stmt.setLong(4, remitbatch_ID);
		           		stmt.executeUpdate();
		            } 
		            catch(Exception e) {
		                ExceptionHandlerServer.handle(e);
		            } 
		            finally {
		                // Failures while closing the statement go to the handler instead of
		                // escaping the finally block.
		                try {
							DbUtils.close(stmt);
						} catch (Exception e) {
				            ExceptionHandlerServer.handle(e);
						}
						
		            }
		 }
		 
		 /**
		  * closeRemitBatch - sets the status of the remit batch to completed.
		  * @param remitbatchID
		  * @throws ServerArchipelException
		  */
		 public void closeRemitBatch(long remitbatchID) throws ServerArchipelException	
		    {
		            Connection con = Transaction.getConnection();
		            PreparedStatement stmt = null;
		            try
		            {
		            	 long statusRBCompleted = appServerCache.getStatusID ("RB", "2", getSession().getLocale());
		            	 String sqlStatement = " update remitbatch rb "+ "\n" +
												   "   set rb.status_id = ?, rb.systemuser_id = ?, rb.timestamp = ? " + "\n" +
			            	                       " where rb.remitbatch_id = ? ";
			            	stmt = con.prepareStatement(sqlStatement);
			            	stmt.setLong(1, statusRBCompleted);
			            	stmt.setLong(2, getSysUserID());
			            	stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			            	stmt.setLong(4, remitbatchID);
			           		stmt.executeUpdate();			             	
		                
		            }     
		            catch(Exception e) {
		               ExceptionHandlerServer.handle(e);
		            } finally {
		                try {
		                	DbUtils.close(stmt);
		                } catch (Exception e) {
		               	 ExceptionHandlerServer.handle(e);                	
		                }
		            }
		       }		
	 
		/**
		 * <pre>
		 *	 Ensure the current Business Unit is allowed for the operator
		 *	 This will be done by checking it from two tables, by using UNION.
		 *	    Table: Business Unit Per User Group
		 *				 returns 1 if the BU is allowed for the operator's user group.
		 *	    Table: Customer Activities
		 *				 returns 2 if the customer's invoice BU is allowed for the operator's user group.
		 * </pre>
		 * @param businessUnitID
		 * @param customerID
		 * @return true if BU is allowed, false otherwise
		 * @throws ServerArchipelException
		 */
		public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        String sqlStatement = null;
	        try {
	            sqlStatement =
	    					"SELECT 1" + "\n" +
	                        "  FROM BUSINESSUNITSPERUSERGROUP BUPUG," + "\n" +
	                        "       USERGROUP                 UG," + "\n" +
	                        "       SYSTEMUSER                SU" + "\n" +
	                        " WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID" + "\n" +
	                        "   AND SU.USERGROUP_ID = UG.USERGROUP_ID" + "\n" +
	                        "   AND SU.SYSTEMUSER_ID = ? " + "\n" +
	                        "   AND BUPUG.BUSINESSUNIT_ID = ? " + "\n" +
	                        "UNION ALL" + "\n" +
	                        "SELECT 2" + "\n" +
	                        "  FROM CUSTOMERACTIVITIES CA" + "\n" +
	                        " WHERE CA.INVOICEBUSINESSUNIT_ID IN" + "\n" +
	                        "       (SELECT BUPUG.BUSINESSUNIT_ID" + "\n" +
	                        "          FROM BUSINESSUNITSPERUSERGROUP BUPUG," + "\n" +
	                        "               USERGROUP                 UG," + "\n" +
	                        "               SYSTEMUSER                SU" + "\n" +
	                        "         WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID" + "\n" +
	                        "           AND SU.USERGROUP_ID = UG.USERGROUP_ID" + "\n" +
	                        "           AND SU.SYSTEMUSER_ID = ? )" + "\n" +
	                        "   AND CA.CUSTOMER_ID = ? " + "\n";
	            stmt = con.prepareStatement(sqlStatement);
	        	stmt.setLong   (1, getSession().getSysUserProfile().getID());
	        	stmt.setLong   (2, businessUnitID);
	        	stmt.setLong   (3, getSession().getSysUserProfile().getID());
	        	stmt.setLong   (4, customerID);
	        	rs = stmt.executeQuery();
	        	
	        	if (rs.next() == false) {
		        	return false;
	        	} else {
	        		// BU is allowed, let's continue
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
		 * Message bundle for the sequence error texts in findRemitBatchOrCreateNewOne.
		 */
		private ABSResourceBundle getSettlementResourceBundle() {
			return getResourceBundle("CompleteSettlement_Res");
		}
		
		/**
		 * <pre>
		 * 	this method gets the CLOSED remit batch (if any) for
		 * 		a given business unit and a given date.
		 * </pre>
		 * 
		 * @param businessUnitID
		 * @param batchDate
		 * @return remitBatch for the BU and date which is closed
		 * <i>null</i> otherwise
		 * @throws ServerArchipelException
		 */
		public RemitBatch getClosedRemitBatchForBUAndDate(long businessUnitID, Date batchDate) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        String sqlStatement = null;
	        try {
	            sqlStatement = 
    				"select rb.remitbatch_id, rb.businessunit_id, rb.timestamp, rb.systemuser_id, rb.totalamount, rb.batchnumber, rb.batchdate, rb.status_id, rb.paymenttype" +
	                "   from remitbatch rb" +
	                "  where rb.businessunit_id = ? " +
	                "   and rb.batchdate = ? " +
	                "   and rb.status_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				long statusCompletedID = appServerCache.getStatusID ("RB", "2", getSession().getLocale());
				int index = 1;
				stmt.setLong(index++, businessUnitID);
				stmt.setDate(index++, batchDate);
				stmt.setLong(index++, statusCompletedID);
				rs = stmt.executeQuery();
				if(!rs.next()) {
					return null;
				}
				int idx = 1;
				RemitBatch rb = new RemitBatch(rs.getLong(idx++));
				rb.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				rb.setTimestamp(rs.getTimestamp(idx++));
				rb.setSystemUserID(rs.getLong(idx++));
				rb.setTotalAmount(rs.getDouble(idx++));
				rb.setBatchNumber(rs.getLong(idx++));
				rb.setBatchDate(rs.getDate(idx++));
				rb.setStatus( new Status(rs.getLong(idx++)));
				int paymType = rs.getInt(idx++);
				rb.setPaymentType(rs.wasNull() ? 999 : paymType);
				
				return rb;
				
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				 DbUtils.close(rs, stmt);
			}
			return null;
		}

		/*
		 * Closes all in-progress Remit Batches of Cash (8) type dated today or earlier.
		 * */
		public void closeAllRemitBatchPortal() throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        try {
	            long statusRBCompleted = appServerCache.getStatusID ("RB", "2", getSession().getLocale());
	           	long statusRBInProgress = appServerCache.getStatusID ("RB", "1", getSession().getLocale());
	            String sqlStatement =
	            	"update REMITBATCH RB" + "\n" +
	            	" set RB.STATUS_ID = ?, RB.SYSTEMUSER_ID = ?, RB.TIMESTAMP = ?" + "\n" +
	            	"where RB.PAYMENTTYPE = ? and RB.STATUS_ID = ? and RB.BATCHDATE <= ? ";
	            stmt = con.prepareStatement (sqlStatement);
	            int idx = 1;
	            stmt.setLong(idx++, statusRBCompleted);
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	            stmt.setLong(idx++, 8L);
	            stmt.setLong(idx++, statusRBInProgress);
	            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
	            stmt.executeUpdate();
	        } catch(Exception e) {
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(stmt);
	        }		
		}
		
		/**
		 * <pre>
		 * 	this method gets the OPEN remit batch (if any) for
		 * 		a given business unit, date and payment type.
		 * </pre>
		 * @param remitBatch
		 * @param businessUnitID
		 * @param batchDate
		 * @param paymentType
		 * @return remitBatch for the BU and date
		 * @throws ServerArchipelException
		 */
		public RemitBatch loadOpenRemitBatchForBUDateAndPaymentType(RemitBatch remitBatch, long businessUnitID, java.sql.Date batchDate, int paymentType) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        String sqlStatement = null;
	        try {
	            sqlStatement = "select RB.REMITBATCH_ID, " +
				"\t\t\t\tRB.TIMESTAMP, " +
				"\t\t\t\tRB.SYSTEMUSER_ID, " +
				"\t\t\t\tRB.TOTALAMOUNT, " +
				"\t\t\t\tRB.BATCHNUMBER" +
				"   from REMITBATCH RB" +
				"  where RB.BUSINESSUNIT_ID = ? " +
				"   and RB.BATCHDATE = ? " +
				"   and RB.STATUS_ID = ? " +
				"   and RB.PAYMENTTYPE = ? ";
				stmt = con.prepareStatement(sqlStatement);
				// The status sought is of type "RB" and code "1", and the same id is later set on
				// the returned batch.
				long statusInProgresID = appServerCache.getStatusID ("RB", "1", getSession().getLocale());
				int index = 1;
				stmt.setLong(index++, businessUnitID);
				stmt.setDate(index++, batchDate);
				stmt.setLong(index++, statusInProgresID);
				stmt.setInt(index, paymentType);
				rs = stmt.executeQuery();
				if(!rs.next()) {
					return null;
				}
				int idx = 1;
				if (remitBatch == null) {
					remitBatch = new RemitBatch();
				}
				// The id is read with getInt, unlike the getLong reads elsewhere in this class.
				remitBatch.setID(rs.getInt(idx++));
				remitBatch.setBusinessUnit(new BusinessUnit(businessUnitID));
				remitBatch.setTimestamp(rs.getTimestamp(idx++));
				remitBatch.setSystemUserID(rs.getLong(idx++));
				remitBatch.setTotalAmount(rs.getDouble(idx++));
				remitBatch.setBatchNumber(rs.getLong(idx++));
				remitBatch.setBatchDate(batchDate);
				remitBatch.setStatus(new Status(statusInProgresID));
				remitBatch.setPaymentType(paymentType);
				
				return remitBatch;
				
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return null;
		}

}

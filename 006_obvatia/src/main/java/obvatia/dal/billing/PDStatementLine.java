/*
 * Reads and writes statement lines in the STATEMENTLINE table and finds which invoices belong on a
 * printed statement. The constructor sets the single-row insert, update, load and delete SQL for
 * the persistence base class; createOrStore fills the insert and update statements and loadInfo
 * reads the load statement. getCollection runs its own filtered, date-ordered query. The invoice
 * lookup builds its SQL and binds its parameters in two helpers that test the same conditions in
 * the same order, so they must change together. Whether the period statement module is present
 * decides between one query per statement and one query for all statements.
 */
package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.StatementLine;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStatementLine extends PersistenceDelegate<StatementLine> {

	/**
	 * Module registry consulted by hasPeriodStatement; every invoice-lookup path depends on it.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public  PDStatementLine () {
	
		CREATE = "insert into STATEMENTLINE (statementline_id, invoiceheader_id, invoicelinetype_id, deltocustomer_link_id, transactiontype_id, transactionreference " +
				"	, transactiondate, debitcredit, amount, percentage, systemuser_id, timestamp, artransaction_id ) " + 
				"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ;

		STORE = "update STATEMENTLINE " + 
				"set invoiceheader_id = ?, invoicelinetype_id = ?, deltocustomer_link_id = ?, transactiontype_id = ?, " + 
				" 	transactionreference = ?, transactiondate = ?, debitcredit = ?, amount = ?, percentage = ?, systemuser_id = ?, " +
				" 	timestamp = ?, artransaction_id = ?  " + 
				" where statementline_id = ?" ;

		LOAD   = "select statementline_id, invoiceheader_id, invoicelinetype_id, deltocustomer_link_id, transactiontype_id, transactionreference " +
				"	, transactiondate, debitcredit, amount, percentage, systemuser_id, timestamp, artransaction_id " + 
				"from STATEMENTLINE " + 
				"where statementline_id = ? ";     

		REMOVE = "delete from STATEMENTLINE where statementline_id = ?" ;			

	}
	/**
	 * Builds every statement line that matches the criteria, ordered by transaction date, with
	 * only the ids of related objects filled in. The exception is the transaction type, which is
	 * loaded in full through genericLoadInfo. If ExceptionHandlerServer.handle returns instead of
	 * throwing, the result is the partial list, or null if the failure came before the list was
	 * created.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = null;
		try {
			String sqlStatement = "SELECT s.statementline_id, s.invoiceheader_id, s.invoicelinetype_id, " + 
								" s.deltocustomer_link_id, s.transactiontype_id, s.transactionreference, " + 
								" s.transactiondate, s.debitcredit, s.amount, s.percentage, s.systemuser_id, s.timestamp, s.artransaction_id " +  
								", c.customernumber, c.name " +
								"FROM STATEMENTLINE  s" +
								" left outer join customer_link c on c.customer_id = s.deltocustomer_link_id, " +
								" invoicelinetype i " +  
								"where s.invoicelinetype_id = i.invoicelinetype_id " ;     
			// A null where clause means no criteria, so nothing is appended and no variables are
			// bound.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere);
			
			sqlStatement = sqlStatement.concat(" order by s.transactiondate ");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables( stmt, sc);
            rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows for every row.
			lines = new ArrayList(rs.getFetchSize()); 
			while ( rs.next() ) {
				long statementLineId = rs.getLong(1);
				StatementLine statementline = new StatementLine( statementLineId) ;
				long headerId = rs.getLong( 2);
				statementline.setStatementHeader( new InvoiceHeader( headerId) );
				long lineTypeId = rs.getLong( 3);
				// wasNull must be checked straight after getLong, because getLong returns 0 for
				// SQL NULL and a null column would otherwise become an object with id 0.
				if (rs.wasNull())
					statementline.setInvoiceLineType( null) ;
				else
					statementline.setInvoiceLineType( new InvoiceLineType( lineTypeId));
				long customerLinkId = rs.getLong( 4);
				if (rs.wasNull())
					statementline.setDelToCustomer( null) ;
				else {
					statementline.setDelToCustomer( new CustomerLink( customerLinkId));
	                // Customer number and name come from the joined customer_link columns 14 and
	                // 15 and are only copied when the link id is present.
	                statementline.getDelToCustomer().setCustomerNumber( rs.getLong( 14));
	                statementline.getDelToCustomer().setName( rs.getString( 15));
				}
				long transactionTypeId = rs.getLong( 5);
				if (rs.wasNull())
					statementline.setTransaction( null) ;
				else {
					statementline.setTransaction( new ARTransactionType( transactionTypeId));
					genericLoadInfo( statementline.getTransaction());
				}
				statementline.setTransactionReference( rs.getString( 6));
				statementline.setTransactionDate( rs.getDate(7));
				statementline.setDebitCredit( rs.getString( 8));
				statementline.setAmount( rs.getDouble( 9));
				statementline.setPercentage( rs.getDouble( 10));
				statementline.setSystemUserID( rs.getLong(11));
				statementline.setTimestamp( rs.getTimestamp(12));
				long arTransactionId = rs.getLong(13);
				if (rs.wasNull()) 
					statementline.setARTransaction( null) ;
				else
					statementline.setARTransaction( new ARTransaction( arTransactionId));
				
				lines.add( statementline);
			}
		} 
	    catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
        } 
		finally 
	    	{ DbUtils.close( rs, stmt);  }
	    return lines;
    }

	@Override
	public void loadInfo(PreparedStatement stmt, StatementLine po) throws Exception{
		ResultSet rs = null ;
		try	{
			StatementLine statementline = po;
			
			stmt.setLong(1, statementline.getID() );
			rs = stmt.executeQuery() ;
			if (!rs.next() )
				throw new SQLException("", "", 1403);		
			long headerId = rs.getLong( 2);
			statementline.setStatementHeader( new InvoiceHeader( headerId) );
			long lineTypeId = rs.getLong( 3);
			if (rs.wasNull())
				statementline.setInvoiceLineType( null) ;
			else
				statementline.setInvoiceLineType( new InvoiceLineType( lineTypeId));
			long customerLinkId = rs.getLong( 4);
			if (rs.wasNull())
				statementline.setDelToCustomer( null) ;
			else 
				statementline.setDelToCustomer( new CustomerLink( customerLinkId));
			long transactionTypeId = rs.getLong( 5);
			if (rs.wasNull())
				statementline.setTransaction( null) ;
			else 
				statementline.setTransaction( new ARTransactionType( transactionTypeId));
			statementline.setTransactionReference( rs.getString( 6));
			statementline.setTransactionDate( rs.getDate(7));
			statementline.setDebitCredit( rs.getString( 8));
			statementline.setAmount( rs.getDouble( 9));
			statementline.setPercentage( rs.getDouble( 10));
			statementline.setSystemUserID( rs.getLong(11));
			statementline.setTimestamp( rs.getTimestamp(12));
			long arTransactionId = rs.getLong(13);
			if (rs.wasNull()) 
				statementline.setARTransaction( null) ;
			else
				statementline.setARTransaction( new ARTransaction( arTransactionId));
			
		}
		finally {
			DbUtils.close( rs);
		}
	}

	/**
	 * Shares one binding sequence between CREATE and STORE, whose column orders differ only in
	 * where the id goes. On create the new id is bound first, for example id at 1, header at 2 and
	 * AR transaction at 13. On store the header starts at 1, the AR transaction is at 12 and the
	 * id closes the statement at 13 for the where clause. The return value is the new id on create
	 * and 0 on store.
	 */
	public long createOrStore( PreparedStatement stmt, PersistentObject po, 
							long sysUserID, boolean createOperation)
	throws Exception {
		long id = 0;
		int index = 1;
		StatementLine statementline = (StatementLine)po;

        if (createOperation) {
        	// The id is taken from the table counter and written back to the object before the
        	// insert runs, so the object holds its id even if the insert then fails.
        	id = getTableNextID( Transaction.getConnection(), "STATEMENTLINE");
            stmt.setLong( index++, id);
            po.setID(id);
        }
        // The statement header is required: a line without one fails here instead of being stored
        // with a null header.
        stmt.setLong( index++, statementline.getStatementHeader().getID());
        if (statementline.getInvoiceLineType() == null)
    		stmt.setNull( index++, Types.NUMERIC);
        else
        	stmt.setLong( index++, statementline.getInvoiceLineType().getID());
        if (statementline.getDelToCustomer() == null)
    		stmt.setNull( index++, Types.NUMERIC);
        else
        	stmt.setLong( index++, statementline.getDelToCustomer().getID());
        
        if (statementline.getTransaction() == null)
    		stmt.setNull( index++, Types.NUMERIC);
        else
        	stmt.setLong( index++, statementline.getTransaction().getID());
        stmt.setString( index++, statementline.getTransactionReference());
        stmt.setDate( index++, statementline.getTransactionDate());
        stmt.setString( index++, statementline.getDebitCredit());
        stmt.setDouble( index++, statementline.getAmount());
        stmt.setDouble( index++, statementline.getPercentage());
        // The stored user and timestamp are the caller's user and the current server time; any
        // values already on the object are ignored.
        stmt.setLong( index++, sysUserID);
		stmt.setTimestamp( index++, Timestamp.valueOf(LocalDateTime.now()));
        if (statementline.getARTransaction() == null)
    		stmt.setNull( index++, Types.NUMERIC);
        else
	        stmt.setLong( index++, statementline.getARTransaction().getID());
        if (!createOperation)
            stmt.setLong( index++, po.getID());
        
		int rows = stmt.executeUpdate();
		// An update that touches no row is treated as a missing record. An insert never checks the
		// row count.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
        return id;
    }

 	@Override
 	public long create( PreparedStatement stmt, StatementLine po, long sysUserID)
	throws Exception {
		return createOrStore( stmt, po, sysUserID, true);
	}

 	@Override
 	public void store( PreparedStatement stmt, StatementLine po, long sysUserID)
 	throws Exception {
 		createOrStore( stmt, po, sysUserID, false);
 	}

    @Override
    public String getDBColumnByProperty( String property) {
        if (property.equals("statementHeader"))
            return "s.invoiceheader_id";

        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    private boolean hasPeriodStatement() {
    	return systemSettingsAndModulesMgr.hasModule(ABSModules.PERIODSTATEMENT);
    }

	/**
	 * Counts the invoice lines of every invoice that the statement lookup would return for one
	 * statement, with the lookup query embedded as an IN subquery. The cut-off date list is null,
	 * so no date placeholder is added and binding only position 1 matches the one placeholder for
	 * the single statement number. Errors go to ExceptionHandlerServer, and the count stays 0 if
	 * it returns.
	 */
	public int getCountInvoiceLinesToPrintForStatement(long statementNumber) throws  ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
	        String sqlStatement = getSQLForInvoicesToPrintForStatement(null, Arrays.asList(statementNumber), 0);
			String sqlCountLines = "select count(*)  " +
					" from INVOICELINE IL  " + 
					" join INVOICEHEADER IH  " +
					"   on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " + 
					" where IH.INVOICENUMBER in (" + sqlStatement + ")";
			stmt = con.prepareStatement(sqlCountLines);
			stmt.setLong(1, statementNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Wraps one number in a new list so the list-based overload can shrink it without touching
	 * caller data.
	 */
	public List<Long> getInvoiceNumbersToPrintForStatement(long statementNumber) throws  ServerArchipelException {
		List<Long> statementNumberList=new ArrayList<Long>();
		statementNumberList.add(statementNumber);
		return getInvoiceNumbersToPrintForStatement(statementNumberList,null);

	}

	/**
	 * Returns the distinct invoice numbers on the given statements, or null when no statements are
	 * given. Values that do not convert to a nonzero number are skipped. With the period statement
	 * module, one query runs per statement and the cut-off date at the same position adds a
	 * minimum transaction date. Without it, a single IN query covers all numbers and the dates are
	 * ignored.
	 */
	public List<Long> getInvoiceNumbersToPrintForStatement(List<Long> statements,
			List<Date> printStatementCutOffDateList) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		List<Long> statementListCopy = new ArrayList<Long>();
		if (statements == null || statements.isEmpty())
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The copy keeps every statement number for the IN list, because the next step may cut
			// the caller's list down to its first element.
			statementListCopy.addAll(statements);
			// Without the period statement module a single query covers all statement numbers
			if (!hasPeriodStatement()) {
				Long firstStatement = statements.get(0);
				statements.clear();
				statements.add(firstStatement);
			}
			int i=0;
			for (long statementNumber : statements ){
		        // For example, with the module present, statements 100 and 200 and dates [d1,
		        // null]: pass 0 binds d1 at 1 and 100 at 2, and pass 1 binds only 200 at 1.
		        // Without the module, the loop runs once and binds 100 and 200 at 1 and 2.
		        String sqlStatement = getSQLForInvoicesToPrintForStatement(printStatementCutOffDateList,statementListCopy,i);
				stmt = con.prepareStatement(sqlStatement);
				bindVariablesForInvoicesToPrintForStatement(printStatementCutOffDateList, statementListCopy, stmt, statementNumber,i);
				rs = stmt.executeQuery();
				while (rs.next()) {
					long invoicenumber = ABSNumberUtils.toLong(rs.getString(1), 0);
					if (invoicenumber != 0) {
						result.add(invoicenumber);
					}
				}
				i+=1;
				// Each pass closes its own statement before the next prepare; the finally block
				// closes again only what the last pass left open.
				DbUtils.close(rs, stmt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	/**
	 * Binding order must mirror getSQLForInvoicesToPrintForStatement: the optional cut-off date
	 * first, then one statement number or the whole copied list. Both methods test the same date
	 * condition, so a change to one without the other shifts every parameter index.
	 */
	private void bindVariablesForInvoicesToPrintForStatement(List<Date> printStatementCutOffDateList,
			List<Long> statementListCopy, PreparedStatement stmt, long statementNumber,int i)
			throws SQLException {
		int idx = 1;
		if (hasPeriodStatement() && printStatementCutOffDateList != null && 
				printStatementCutOffDateList.size() > i &&  printStatementCutOffDateList.get(i) != null)
			stmt.setDate( idx++, printStatementCutOffDateList.get(i));
		if (hasPeriodStatement()) {
			stmt.setLong(idx, statementNumber);
		} else {
			for (long number: statementListCopy)
				stmt.setLong(idx++, number);
		}
	}

	/**
	 * The index i selects the cut-off date for the current pass. A date is only used when the
	 * module is present and the list has a non-null entry at that index.
	 */
	private String getSQLForInvoicesToPrintForStatement(List<Date> printStatementCutOffDateList, List<Long> statementListCopy, int i)
	{
		String sqlStatement =  //findStatementInvoiceNumbers
    			  "select distinct IH.INVOICENUMBER " +
    			  "  from INVOICEHEADER SH " +
    			  "  join STATEMENTLINE SL on SH.INVOICEHEADER_ID = SL.INVOICEHEADER_ID " +
    			  "  join INVOICELINETYPE ILT on SL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID " +
    			  "  join ARTRANSACTION AR on SL.ARTRANSACTION_ID = AR.ARTRANSACTION_ID " +
    			  "  join	ARTRANSACTIONTYPE TT on AR.ARTRANSACTIONTYPE_ID = TT.ARTRANSACTIONTYPE_ID " + 
    			  "  join	INVOICEHEADER IH on AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
    			  " where SH.DOCUMENTTYPE = 2 " + 
    			  "  and ILT.TYPE = 14 " + 
    			  "  and ((TT.DEBITCREDIT = 'D' and TT.TYPENUMBER = 1) or " + 
    			  "        (TT.DEBITCREDIT = 'C' and TT.TYPENUMBER = 1))  " +
    	          "  and IH.DOCUMENTTYPE = 1";
        if (hasPeriodStatement() && printStatementCutOffDateList != null && 
				printStatementCutOffDateList.size() > i &&  printStatementCutOffDateList.get(i) != null)
            sqlStatement = sqlStatement.concat("   and AR.ARTRANSACTIONDATE >= ? ");
        if (hasPeriodStatement()) {
        	sqlStatement = sqlStatement.concat("   and SH.INVOICENUMBER = ? ");
        } else {  
        	// The statement count decides how many placeholders the split IN condition holds,
        	// which is why binding walks the same copied list.
        	sqlStatement = sqlStatement.concat("   and " + prepareConditionsForSqlInSplitted("SH.INVOICENUMBER", statementListCopy.size()));  
        }
		return sqlStatement;
	}    

}

package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject
{
	/**
	 * Sums the quantity issued for one stock definition after prevRun, limited to its stockroom
	 * and the business unit that manages it. Returns 0 when nothing matches. A null defectItem
	 * leaves the defect grade unfiltered.
	 */
	private long getQuantityIssueHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		// The connection belongs to the current transaction and is not closed here; only the
		// result set and statement are released in finally.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{	
			String sqlStatement = "select sum(a.quantity) "+
								  "from issuehistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.assigndate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and a.customerowned = b.customerowned "+
								  "and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) " +
								  "and a.issuegrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			// A unique item is one with a unique-item link. A link of zero is treated the same as
			// null, so zero never counts as unique.
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			// The defect filter is appended after the fixed text, so its placeholder is always
			// index 4; the bind below must test the same null condition or the parameter count
			// goes out of step with the SQL.
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			// The comparison is strict, so a record stamped exactly at prevRun is not counted
			// again on the next run.
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			// Parameter 3 is matched against qualitygrade.newgarment, so a used item asks for
			// grades whose newgarment is 'N' and a new item asks for 'Y'.
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			// sum() over no matching rows still yields one row whose value is SQL NULL, and
			// getLong turns that into 0, so an empty history reads as zero.
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}
		catch(Exception e)
		{
			// Errors are passed to the handler and not rethrown from here. If the handler returns,
			// the method falls through and reports 0 rather than failing.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	
	/**
	 * Emblem history has no quality grade, so this total has no used, unique or defect split. It
	 * matches on business unit, stockroom, product, size and customer only.
	 */
	private long getQuantityEmblemHistory(final long stockDefinitionID, final Timestamp prevRun) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = "select sum(a.quantity) "+
								  "from emblemhistory a,stockdefinitionperitem b, stockroom c "+
								  "where a.issuedate > ? "+
								  "and a.businessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and ((a.customer_link_id = b.customer_id) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) "+ 
								  "and b.stockdefinitionperitem_id = ? ";
			
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return 0L;
	}
	
	/**
	 * Convenience overload that counts sales of every defect grade.
	 */
	private long getQuantitySalesHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun) throws ServerArchipelException
	{ 
		return getQuantitySalesHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	
	private long getQuantitySalesHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = "select sum(a.quantity) "+
								  "from garmentsaleshistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.salesdate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or  (a.customerrelated = 'Y' and b.customer_id is not null)) " +
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return 0L;
	}
	
	
	/**
	 * Convenience overload that counts receipts of every defect grade.
	 */
	private long getQuantityReceivedHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun) throws ServerArchipelException
	{ 
		return getQuantityReceivedHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	
	private long getQuantityReceivedHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = "select sum(a.quantity) "+
								  "from receiveinstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.receivedate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and ((a.customer_link_id = b.customer_id ) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) "+
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}	
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	
	/**
	 * Convenience overload that counts every defect grade.
	 */
	private long getQuantityOutOfCircHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun) throws ServerArchipelException
	{ 
		return getQuantityOutOfCircHistory(stockDefinitionID, used, unique, prevRun, null);
	}
	
	private long getQuantityOutOfCircHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{	
			String sqlStatement = "select sum(a.quantity) "+
								  "from outofcirculationhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.outofcircdate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and a.customerowned = b.customerowned " +
								  "and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) " +
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? "+
								  "and nvl(a.ragreason_id, 0) = 0 ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}	
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	
	/**
	 * Convenience overload that counts every defect grade. rag selects rag-reason rows when true
	 * and supplier rows when false.
	 */
	private long getQuantityOutOfStockHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final boolean rag) throws ServerArchipelException
	{ 
		return getQuantityOutOfStockHistory(stockDefinitionID, used, unique, prevRun, rag, null); 
	}
	
	private long getQuantityOutOfStockHistory(final long stockDefinitionID, final boolean used, 
			final boolean unique, final Timestamp prevRun, final boolean rag, 
			final String defectItem) throws ServerArchipelException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{	
			String sqlStatement = "select sum(a.quantity) "+
								  "from outofstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d "+
								  "where a.outofstockdate > ? "+
								  "and b.stockdefinitionperitem_id = ? "+
								  "and a.processbusinessunit_id = c.managedbybu_id "+
								  "and a.stockroom_id = c.stockroom_id "+
								  "and b.stockroom_id = c.stockroom_id "+
								  "and a.product_link_id = b.product_id "+
								  "and a.sizedefinition_link_id = b.sizedefinition_id "+
								  "and a.customerowned = b.customerowned " +
								  "and ((a.relatedcustomer_link_id = b.customer_id) or  (nvl(a.relatedcustomer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) "+
								  "and a.qualitygrade_id = d.qualitygrade_id "+
								  "and d.newgarment = ? ";
			
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			
			// Either rag-reason rows or supplier rows are counted, never both in one call; a row
			// with neither set is counted by neither choice.
			if (rag)
				sqlStatement += " and a.ragreason_id is not null ";
			else
				sqlStatement += " and a.supplier_id is not null ";
			
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";
				
			stmt  = con.prepareStatement(sqlStatement);	 
	
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			
			if (defectItem != null)
				stmt.setString(4, defectItem);
			
			rs = stmt.executeQuery(); 
			if (rs.next())
				return rs.getLong(1);
			else
				return 0;
		}	
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return 0L;
	}
	 
	 
}

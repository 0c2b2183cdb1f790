package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
{
	public int getNumberWashesSpecialTreatment(long plpcID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			Connection con = Transaction.getConnection();
			String sqlStatement = "select plpc.numberwashesspecialtreatment  from productlistpercustomer plpc where plpc.productlistpercustomer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();
			if (!rs.next())
			{
				// No matching row is reported as zero washes, the same value returned after a
				// handled exception.
				return 0;
			}
			return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID)	throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try
		{
			String sqlStatement = "SELECT plpc.productlistpercustomer_id\n" +
					"  FROM productlistpercustomer plpc\n" +
					" WHERE plpc.delayedevenexchange = 7\n" +
					"   AND plpc.customer_id = ?\n" +
					"   AND plpc.deedeliveryscheme_id = ?\n" +
					"   AND plpc.dateactive <= ?\n" + 
					"   AND plpc.dateinactive >= ?\n";

			// Today's date without time is bound to both bounds, so a row whose dateactive or
			// dateinactive is today still matches.
			Date sysDate = Date.valueOf(LocalDate.now());

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, deliverySchemeID);
			stmt.setDate(3, sysDate);
			stmt.setDate(4, sysDate);

			rs = stmt.executeQuery();
			return rs.next(); // true if found, false if not-found
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	
	public ArrayList<ProductListPerCustomer> getActivePLPCGarmentsForGDImportRelevant(long custID) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null; 
		ArrayList<ProductListPerCustomer> result = null;
		try
		{
			String sqlStatement = 
					"SELECT plpc.productlistpercustomer_id,\n" + 
					"       plpc.product_id,\n" + 
					"       plpc.sizedefinition_id,\n" +
					"       plpc.dateactive,\n" + 
					"       plpc.dateinactive\n" + 
					" FROM productlistpercustomer plpc\n" +
					" LEFT OUTER JOIN product p\n" +
					" ON plpc.product_id = p.product_id\n" +
					" WHERE plpc.customer_id = ? " +
					" AND trunc(plpc.dateactive) <= trunc(sysdate)\n" + 
					" AND trunc(sysdate) <= trunc(plpc.dateinactive)\n" + 
					" AND p.typeofmerchandise = ?"
			;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			// Only products whose typeofmerchandise is 2 are returned; dateactive and dateinactive
			// are selected but not read into the result.
			stmt.setInt(2, 2);
						
			rs = stmt.executeQuery();
			
			// getFetchSize is only a driver hint, not a row count, so it serves as initial
			// capacity and the list still grows as rows are read.
			result = new ArrayList<>(rs.getFetchSize());
			while (rs.next())
			{
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
				plpc.setProduct(new Product(rs.getLong(2)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				plpc.setCustomerID(custID);
				result.add(plpc);
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			// On a handled error the caller gets an empty list rather than null or a partly filled
			// one.
			return new ArrayList<>();
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Uses the given connection rather than the transaction's, so the check can run on a caller's
	 * own connection.
	 */
	public boolean existsGDWithConditions(Connection con, long customerID) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try
		{
			String sqlStatement = 
					"SELECT 1\n" + 
					"  FROM customergarmentdispenser cgd\n" + 
					" WHERE cgd.customer_id = ?\n" +
					"   AND cgd.interface = ? \n" +
					"   AND cgd.enhanced = 'Y'\n" +
					"   AND cgd.importwearertrans = 'Y'\n" +
					"   AND rownum = 1";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Only dispenser rows with interface 2 that are enhanced and import wearer
			// transactions count.
			stmt.setInt(2, 2);

			rs = stmt.executeQuery();
			return rs.next(); // true if found, false if not-found
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Tells whether saving plpc keeps at most one active line per customer, product and size for
	 * today.
	 */
	public boolean isPLPCTheOnlyRowActive(Connection conn, ProductListPerCustomer plpc, boolean addMode) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		try
		{
			String sqlStatement = 
					"select count(1)\n" +
					"  from PRODUCTLISTPERCUSTOMER PLPC\n" +
					" where PLPC.CUSTOMER_ID = ?\n" +
					"   and PLPC.DATEACTIVE <= ?\n" +
					"   and PLPC.DATEINACTIVE >= ?\n" +
					"   and PLPC.PRODUCT_ID = ?\n" +
					"   and PLPC.SIZEDEFINITION_ID = ?\n" + 
					"\t\tand rownum < 3";
			
			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx, plpc.getSizeDefinition().getID());
			
			rs = stmt.executeQuery();
			// count always yields one row, so next is not checked before reading it.
			rs.next();
			int count = rs.getInt(1);
			// Count is capped at 2 by rownum, so it only tells none, one or more. In add mode only
			// zero matching active rows allows the line; otherwise one row is allowed, as it is
			// taken to be the line itself.
			return count == 0 || (!addMode && count == 1);
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Clears the import flag on every currently active line with the same customer, product and
	 * size; plpc's own row is cleared too if it is flagged and active.
	 */
	private void removeGDImportRelevantFromOtherLines(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try
		{
			String sqlStatement = 
					"UPDATE productlistpercustomer plpc\n" + 
					"   SET plpc.gdimportrelevant = 'N'\n" + 
					" WHERE plpc.customer_id = ?\n" +
					"   AND plpc.product_id = ?\n" +
					"   AND plpc.sizedefinition_id = ?\n" +
					"   AND plpc.gdimportrelevant  = 'Y' \n" +
					"   AND sysdate between plpc.dateactive and plpc.dateinactive ";
	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());

			stmt.executeUpdate();
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Sets the import flag on every line in the list by ID in one update.
	 */
	public void markPLPCsGDImportRelevant(ArrayList<ProductListPerCustomer> listPLPC) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try
		{
			String sqlStatement = 
					"UPDATE productlistpercustomer plpc\n" + 
					"   SET plpc.gdimportrelevant = 'Y'\n" + 
					" WHERE plpc.productlistpercustomer_id IN (";
			
			// one placeholder per line; the trailing -1 closes the list and keeps it valid when empty
			StringBuilder buf = new StringBuilder();
			buf.append(sqlStatement);
			for (ProductListPerCustomer plpc : listPLPC)
				buf.append("?,");
			sqlStatement = buf.toString();
			// The trailing -1 closes the IN list after the last "?,"; with an empty list the
			// statement becomes IN (-1) and still parses.
			sqlStatement += "-1)";
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			for (ProductListPerCustomer plpc : listPLPC)
				stmt.setLong(idx++, plpc.getID());

			stmt.executeUpdate();
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Returns the first line for the product and size ordered by finishing method code, or null if
	 * none; the customer is not part of the filter.
	 */
	public ProductListPerCustomer retrievePLPCForCreatePNL(Product product, PackingNoteLine pnl) throws SQLException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ProductListPerCustomer plpc = null;
		ResultSet rs = null;
		
		String sqlPLPC = "select t.productlistpercustomer_id,\n" +
					     "       t.product_id,\n" +
					     "       t.sizedefinition_id,\n" +
					     "       fm.code,\n" +
					     "       fm.finishingmethod_id,\n" +
					     "       t.customcode,\n" +
					     "       t.customdescription,\n" +
					     "       t.specificputuptype  from productlistpercustomer t, finishingmethod fm\n" +
					     " where t.finishingmethod_id = fm.finishingmethod_id\n" +
					     "   and t.product_id = ?\n" +
					     "   and t.sizedefinition_id = ?\n" +
					     " order by t.product_id, t.sizedefinition_id, fm.code\n";

		try
		{
			stmt = con.prepareStatement(sqlPLPC);
			stmt.setLong(1, product.getID());
			stmt.setLong(2, pnl.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				plpc = new ProductListPerCustomer(rs.getLong(1));
				// Only the ID of the finishing method is set; its code from column 4 and the
				// product and size columns are not read.
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				plpc.setCustomCode(rs.getString(6));
				plpc.setCustomDescription(rs.getString(7));
				plpc.setSpecificPutUpType(rs.getInt(8));
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}

	/**
	 * Fills location and packing remark on pnl from the standard delivery line valid on the
	 * packing note's delivery date; pnl is left unchanged if none matches.
	 */
	public void retrieveStandardDeliveryForCreatePNL(PackingNoteLine pnl, Product product, PackingNote pn, StandardDelivery sd) throws SQLException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		
		String sqlStandardDelivery = "select sdl.location, sdl.remarkforpackinginstructions\n" +
				               "  from standarddeliveryline sdl, productlistperdistribpoint plpd\n" +
				               " where sdl.productlistperdistribpoint_id =\n" +
				               "       plpd.productlistperdistribpoint_id\n" +
				               "   and plpd.distributionpoint_id = ?\n" +
				               "   and plpd.product_id = ?\n" +
				               "   and plpd.sizedefinition_id = ?\n" +
				               "   and plpd.finishingmethod_id = ?\n" +
				               "   and sdl.standarddelivery_id = ?\n" +
				               "   and sdl.dateactive <= ?\n" +
				               "   and sdl.dateinactive >= ?";
		try
		{
			stmt = con.prepareStatement(sqlStandardDelivery);
	
			stmt.setLong(index++, pn.getDistributionPoint().getID());
			stmt.setLong(index++, product.getID());
			stmt.setLong(index++, pnl.getSizeDefinition().getID());
			stmt.setLong(index++, pnl.getFinishingMethod().getID());
			// With no standard delivery, -1 is bound so the query matches no row and pnl keeps its
			// values.
			stmt.setLong(index++, sd != null ? sd.getID() : -1);
			
			stmt.setDate(index++, pn.getDeliveryDate());
			stmt.setDate(index++, pn.getDeliveryDate());
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				pnl.setLocation(rs.getString(1));
				pnl.setRemarkForPackingInstructions(rs.getString(2));
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
	}

	/**
	 * Lists the price types the source customer has outside a general price list which the
	 * destination customer lacks on currentDate, as wash, rent, replacement or sales.
	 */
	public ArrayList<String> runCheckPriceListPerCustomer(long fromCustomerID, Customer destinationCustomer, Date currentDate) throws SQLException
	{
		Connection con = Transaction.getConnection();
		ArrayList<String> notFoundPrices = new ArrayList<String>();
		PreparedStatement stmtCheckPriceListPerCustomer = null;
		ResultSet rs = null;
		
		try
		{
			// nvl treats a null general price list like 0, so both mark a customer-specific price.
			String sqlStatement = "select pl1.pricetype from pricelistpercustomer pl1 where pl1.customer_id = ? and nvl(pl1.generalpricelist_id, 0) = 0 and not exists (select 1 from pricelistpercustomer pl2 where pl2.customer_id = ? and nvl(pl2.generalpricelist_id, 0) = 0 and pl2.pricetype = pl1.pricetype and pl2.dateactive <= ? and pl2.dateinactive >= ?)";
			stmtCheckPriceListPerCustomer = con.prepareStatement(sqlStatement);
			stmtCheckPriceListPerCustomer.setLong(1, fromCustomerID);
			stmtCheckPriceListPerCustomer.setLong(2, destinationCustomer.getID());
			stmtCheckPriceListPerCustomer.setDate(3, currentDate);
			stmtCheckPriceListPerCustomer.setDate(4, currentDate);
			
			rs = stmtCheckPriceListPerCustomer.executeQuery();
			while(rs.next())
			{
				// Price types other than 1 to 4 are skipped and leave no entry.
				switch(rs.getInt(1))
				{
					case 1:
						notFoundPrices.add("wash");
						break;
					case 2:
						notFoundPrices.add("rent");
						break;
					case 3:
						notFoundPrices.add("replacement");
						break;
					case 4:
						notFoundPrices.add("sales");
						break;
				}
			}
		}
		finally
		{
			DbUtils.close(rs);
			if (stmtCheckPriceListPerCustomer != null)
				stmtCheckPriceListPerCustomer.close();
		}
		
		return notFoundPrices;
	}

	/**
	 * Counts destination lines that already have the same product, size and finishing method.
	 */
	public int checkProductAlreadyDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws SQLException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCheckProductAlreadyDefined = null;
		ResultSet rs = null;
		int existRow = 0;
		
		try
		{
			String sqlStatement = "select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ? and plpc.SIZEDEFINITION_ID = ? and plpc.FINISHINGMETHOD_ID = ?";
			stmtCheckProductAlreadyDefined = con.prepareStatement(sqlStatement);
			stmtCheckProductAlreadyDefined.setLong(1, destinationCustomer.getID());
			stmtCheckProductAlreadyDefined.setLong(2,  plpc.getProduct().getID());
			stmtCheckProductAlreadyDefined.setLong(3, plpc.getSizeDefinition().getID());
			stmtCheckProductAlreadyDefined.setLong(4, plpc.getFinishingMethod().getID());
			
			rs = stmtCheckProductAlreadyDefined.executeQuery();
			if(rs.next())
			{
				existRow = rs.getInt(1);
			}
		}
		finally
		{
			DbUtils.close(rs, stmtCheckProductAlreadyDefined);
		}
		
		return existRow;
	}

	/**
	 * Counts destination lines with the same product and size but a different finishing method.
	 */
	public int checkProductAlreadyDefinedFMForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws SQLException
	{ 
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCheckProductAlreadyDefinedFM = null;
		ResultSet rs = null;
		int existRow = 0;
		
		try
		{
			String sqlStatement = "select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ? and plpc.SIZEDEFINITION_ID = ? and plpc.FINISHINGMETHOD_ID <> ?";
			stmtCheckProductAlreadyDefinedFM = con.prepareStatement(sqlStatement);
			stmtCheckProductAlreadyDefinedFM.setLong(1, destinationCustomer.getID());
			stmtCheckProductAlreadyDefinedFM.setLong(2,  plpc.getProduct().getID());
			stmtCheckProductAlreadyDefinedFM.setLong(3, plpc.getSizeDefinition().getID());
			stmtCheckProductAlreadyDefinedFM.setLong(4, plpc.getFinishingMethod().getID());
			
			rs = stmtCheckProductAlreadyDefinedFM.executeQuery();
			if(rs.next())
			{
				existRow = rs.getInt(1);
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmtCheckProductAlreadyDefinedFM != null)
				stmtCheckProductAlreadyDefinedFM.close();
		}
		
		return existRow;
	}

	/**
	 * Returns the ACTIVE value of the destination customer's entry for the product's group, or
	 * null when there is none.
	 */
	public String checkProductGroupNotDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws SQLException
	{ 
		String result = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCheckProductGroupNotDefined = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement = "select pgpc.ACTIVE from PRODUCTGROUPPERCUSTOMER pgpc where pgpc.CUSTOMER_ID = ? and  pgpc.PRODUCTGROUP_ID = ? ";
			stmtCheckProductGroupNotDefined = con.prepareStatement(sqlStatement);
			stmtCheckProductGroupNotDefined.setLong(1, destinationCustomer.getID());
			stmtCheckProductGroupNotDefined.setLong(2, plpc.getProduct().getProductGroup().getID());
			
			rs = stmtCheckProductGroupNotDefined.executeQuery();
			if (!rs.next())
			{
				return result;
			}
			else 
			{
				String active = rs.getString(1);
				return active;
			}				

		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmtCheckProductGroupNotDefined != null)
				stmtCheckProductGroupNotDefined.close();
		}
	}

	/**
	 * Counts links between the destination's default business unit and the activity of the
	 * product's group; zero means the activity is not defined there.
	 */
	public int checkActivityNotDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws SQLException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCheckActivityNotDefined = null;
		ResultSet rs = null;
		int existRow = 0;
		
		try
		{
			String sqlStatement = "select count(*) from BUSINESSUNITACTIVITIES bua where bua.BUSINESSUNIT_ID = ? and bua.ACTIVITY_ID = ? ";
			stmtCheckActivityNotDefined = con.prepareStatement(sqlStatement);
			stmtCheckActivityNotDefined.setLong(1, destinationCustomer.getDefaultBU().getID());
			stmtCheckActivityNotDefined.setLong(2, plpc.getProduct().getProductGroup().getActivity().getID());
			
			rs = stmtCheckActivityNotDefined.executeQuery();
			if (rs.next())
			{
				existRow = rs.getInt(1);
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmtCheckActivityNotDefined != null)
				stmtCheckActivityNotDefined.close();
		}
		
		return existRow;		
	}

	/**
	 * Counts links between the destination customer and the activity of the product's group.
	 */
	public int checkCustomerActivityExistForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws SQLException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCheckCustomerActivityExist = null;
		ResultSet rs = null;
		int existRow = 0;
		
		try
		{
			String sqlStatement = "select count(*) from CUSTOMERACTIVITIES x  where x.ACTIVITY_ID = ? and  x.CUSTOMER_ID = ?";
			stmtCheckCustomerActivityExist = con.prepareStatement(sqlStatement);
			stmtCheckCustomerActivityExist.setLong(1, plpc.getProduct().getProductGroup().getActivity().getID());
			stmtCheckCustomerActivityExist.setLong(2, destinationCustomer.getID());

			rs = stmtCheckCustomerActivityExist.executeQuery();
			if (rs.next())
			{
				existRow = rs.getInt(1);
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmtCheckCustomerActivityExist != null)
				stmtCheckCustomerActivityExist.close();
		}
		
		return existRow;
	}
	
	/**
	 * Calls pack_price.replacement_Price for the given product, size and finishing method;
	 * lresValueDate and useGeneralPriceList are not passed, and today's date is bound instead.
	 */
	public double determinePriceForResValueWearerReport(long customerID, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, long lresValueDate, boolean useGeneralPriceList) throws ServerArchipelException
	{
		String sqlCall = 	"{? = call pack_price.replacement_Price(?, ?, ?, ?, ?)}";
		Connection con = Transaction.getConnection();
		try (CallableStatement cstmt = con.prepareCall(sqlCall))
		{
			int i = 1;
			cstmt.registerOutParameter(i++, Types.DOUBLE);
			cstmt.setLong(i++, customerID);
			cstmt.setLong(i++, product.getID());
			cstmt.setLong(i++, sizeDefinition.getID());
			cstmt.setLong(i++, finishingMethod.getID());
			cstmt.setDate(i++, Date.valueOf(LocalDate.now()));
			cstmt.execute();
			return cstmt.getDouble(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// Reached only after a handled SQL error, so zero also stands for a failed lookup.
		return 0;
	}

	/**
	 * Uses the unique item's customer, product, size and finishing method; resValueDate is not
	 * passed, today's date is bound instead.
	 */
	public double getResidualValueWithLinearDepreciationPrice(UniqueItem ui, Date resValueDate) throws ServerArchipelException
	{
		String sqlCall = 	"{? = call pack_price.replacement_Price(?, ?, ?, ?, ?)}";
		Connection con = Transaction.getConnection();
		try (CallableStatement cstmt = con.prepareCall(sqlCall))
		{
			int i = 1;
			cstmt.registerOutParameter(i++, Types.DOUBLE);
			cstmt.setLong(i++, ui.getCustomer().getID());
			cstmt.setLong(i++, ui.getProduct().getID());
			cstmt.setLong(i++, ui.getSizeDefinition().getID());
			cstmt.setLong(i++, ui.getFinishingMethod().getID());
			cstmt.setDate(i++, Date.valueOf(LocalDate.now()));
			cstmt.execute();
			return cstmt.getDouble(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return 0;
	}
}

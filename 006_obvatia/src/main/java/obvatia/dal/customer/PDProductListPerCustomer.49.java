package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
{

	private PDSizeDefinition pdSizeDefinition;

	public boolean existProductConversionLines(long plpcID, Date invoiceDate)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsPC = false;
		try
		{
			String sqlStatement = "select count(pc.PRODUCTCONVERSION_ID)" + "\n"
								+ "from PRODUCTCONVERSION pc"             + "\n"
								+ "join PRODUCTCONVERSIONLINE pcl ON pc.PRODUCTCONVERSION_ID = pcl.PRODUCTCONVERSION_ID" + "\n"
								+ "where pcl.DESTINATIONPLPC_ID = ?"     + "\n"
								+ "and pc.STARTDATE <= ?"                + "\n"
								+ "and pc.STATUS = 1";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpcID);
			stmt.setDate(idx++, invoiceDate);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// count always returns one row, so the result is true exactly when at least one
				// active conversion line targets this row by the invoice date.
				existsPC = rs.getInt(1) > 0;
			}

		} catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			} catch (SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}

		}
		return existsPC;
	}

	public boolean isProductConversionInThePastWeek(long productID, long customerID, Date invoiceDate)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean resultOk = false;
		try
		{
			String sqlStatement = "select pc.STARTDATE" + "\n"
								+ "from PRODUCTCONVERSION pc" + "\n"
								+ "join PRODUCT p on pc.DESTINATIONPRODUCT_ID = p.PRODUCT_ID" + "\n"
								+ "join CUSTOMER c on pc.CUSTOMER_LINK_ID = C.CUSTOMER_ID" + "\n"
								+ "where p.PRODUCT_ID = ?" + "\n"
								+ "and c.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();

			// Only the first row returned is checked; with several conversions, which one is
			// checked depends on database order.
			if (rs.next())
			{
				// A null STARTDATE makes this throw, and the broad catch passes it to the handler;
				// false results if the handler returns.
				LocalDate productConversionStartDate = rs.getDate(1).toLocalDate();
				// Both bounds are exclusive. For invoice date 10 March, start dates 4 to 9 March
				// qualify; 3 March and 10 March do not.
				resultOk = invoiceDate.toLocalDate().minusDays(7).isBefore(productConversionStartDate) && 
						productConversionStartDate.isBefore(invoiceDate.toLocalDate());

			}
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			} catch (SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}

		}
		return resultOk;
	}

	public ProductListPerCustomer retrieveProductConversionSourcePLPC(long destPLPCId, Date invoiceDate)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer result = null;
		try
		{
			String sqlStatement = "select sourceplpc.PRODUCTLISTPERCUSTOMER_ID, sourceplpc.PRODUCT_ID, sourceplpc.SIZEDEFINITION_ID, sourceplpc.FINISHINGMETHOD_ID"
								+ "\n"
								+ "from PRODUCTCONVERSION pc" + "\n"
								+ "join PRODUCTCONVERSIONLINE pcl ON pc.PRODUCTCONVERSION_ID = pcl.PRODUCTCONVERSION_ID" + "\n"
								+ "join PRODUCTLISTPERCUSTOMER sourceplpc on sourceplpc.PRODUCTLISTPERCUSTOMER_ID = pcl.SOURCEPLPC_ID"
								+ "\n"
								+ "where pcl.DESTINATIONPLPC_ID = ?"     + "\n"
								+ "and pc.STARTDATE <= ?"                + "\n"
								+ "and pc.STATUS = 1"; 
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, destPLPCId);
			stmt.setDate(idx++, invoiceDate);
			rs = stmt.executeQuery();

			// Only the first matching conversion line is used. Only IDs are filled in, and the
			// referenced objects are not loaded.
			if (rs.next())
			{
				idx = 1;
				result = new ProductListPerCustomer(rs.getLong(idx++));
				result.setProduct(new Product(rs.getLong(idx++)));
				result.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				result.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
			}
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
		return result;
	}

	public boolean checkProductListPerCustomerForStockCharge(long customerID, long productID, long sizeDefinitionID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// One date fixed at the start is used for both active-window bounds, so both queries test
		// the same day.
		Date date = Date.valueOf(LocalDate.now());
		try
		{
			String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID" + "\r\n"
					+ "  from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n"
					+ " where PLPC.CUSTOMER_ID = ?" + "\r\n"
					+ "   and PLPC.PRODUCT_ID = ?" + "\r\n"
					+ "   and PLPC.SIZEDEFINITION_ID = ?" + "\r\n"
					+ "   and PLPC.Chargerentonstock = 'Y'" + "\r\n"
					+ "   and PLPC.Dateinactive >= ?" + "\r\n"
					+ "   and PLPC.Dateactive <= ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setDate(4, date);
			stmt.setDate(5, date);

			rs = stmt.executeQuery();

			if (rs.next())
				return true;
			rs.close();

			// retry with the special size
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, this.getSpecialSizeID());
			stmt.setDate(4, date);
			stmt.setDate(5, date);

			rs = stmt.executeQuery();

			if (rs.next())
				return true;
		} catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public void updatePLPCForChargeRentOnStock(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			// Applies the flag to the customer's other rows for the same product and size that are
			// still active; the plpc row itself is excluded by ID and is not changed here.
			sqlStatement = "update productlistpercustomer plpc" + "\r\n"
					+ "   set plpc.chargerentonstock = ?" + "\r\n"
					+ " where plpc.customer_id = ?" + "\r\n"
					+ "   and plpc.product_id = ?" + "\r\n"
					+ "   and plpc.sizedefinition_id = ?" + "\r\n"
					+ "   and plpc.DateInactive > sysdate" + "\r\n"
					+ "   and plpc.ProductListPerCustomer_ID != ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, plpc.isChargeRentOnStock() ? "Y" : "N");
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getID());

			stmt.executeUpdate();
		} catch (SQLException se)
		{
			ExceptionHandlerServer.handle(se);
		} finally
		{
			DbUtils.close(stmt);
		}

	}

	public PersistenceDelegateHelper getPersistenceDelegate()
	{
		return this.persistenceDelegateHelper;
	}

	public Date getDateInactive(long productListPerCustomerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Falls back to the maximum date when the row does not exist or the query fails.
		Date dateInactive = ABSDateUtils.getABSMaxDate();
		try
		{
			String sqlStatement = " select DATEINACTIVE " +
					" \t from PRODUCTLISTPERCUSTOMER " +
					" \twhere PRODUCTLISTPERCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productListPerCustomerID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// A null DATEINACTIVE column overrides the fallback and returns null.
				dateInactive = rs.getDate(1);
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return dateInactive;
	}
	
	public boolean isSeasonLinkedToSDL(long plpc_id)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// True only for a standard delivery line that is active now and has a season set; the
			// check uses the database clock.
			String sqlStatement = "select 1" + "\n"
					+ "  from standarddeliveryline sdl" + "\n"
					+ " where sdl.productlistpercustomer_id = ?" + "\n"
					+ "   and sdl.dateactive <= sysdate" + "\n"
					+ "   and sdl.dateinactive > sysdate" + "\n"
					+ "   and sdl.season_id is not null";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, plpc_id);
			
			rs = stmt.executeQuery();

			if (rs.next())
				return true;

		} catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public long getPLPCFinishingMethodForUISI(long customerID, long productID, long sizeID,
			long finishingMethodID, long lDate)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when no row matches or the query fails.
		long fmID = -1;
		try
		{
			// rows matching the requested finishing method sort before any other active finishing method
			String sqlStatement = " SELECT 1, PLPC.FINISHINGMETHOD_ID                              FROM PRODUCTLISTPERCUSTOMER PLPC                              WHERE  PLPC.CUSTOMER_ID = ? AND  \n" +
                             "                            PLPC.PRODUCT_ID =  ? AND  \n" +
                             "                            (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?) AND  \n" +
							 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t PLPC.FINISHINGMETHOD_ID = ?                              AND ? BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE \n" +
							 " \t\t\t\t\t\t\t\t\t\t\t\t\t\t UNION ALL  SELECT 2, PLPC.FINISHINGMETHOD_ID                              FROM PRODUCTLISTPERCUSTOMER PLPC                              WHERE  PLPC.CUSTOMER_ID = ? AND  \n" +
                             "                            PLPC.PRODUCT_ID =  ? AND  \n" +
                             "                            (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?)   \n" +
                             "                             AND ? BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE \n" +
							 " ORDER BY 1";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			// The size-star ID is the second allowed size in both branches; the two branches'
			// binds must stay identical apart from the finishing method.
			stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
			stmt.setLong(idx++, finishingMethodID);
			stmt.setDate(idx++, ABSDateUtils.fromLongToDate(lDate));
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
			stmt.setDate(idx++, ABSDateUtils.fromLongToDate(lDate));

			rs = stmt.executeQuery();
			if (rs.next())
			{
				fmID = rs.getLong(2);
			}
		} catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return fmID;
	}

	public List<Product> getProductsForActiveStockLocations(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> products = new ArrayList<Product>();
		try
		{
			String sqlStatement ="select distinct (P.PRODUCT_ID), P.CODE, PDESC.DESCRIPTION" + "\r\n"
		            	+ "  from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n"
		            	+ "  join PRODUCT P" + "\r\n"
		            	+ "    on (PLPC.PRODUCT_ID = P.PRODUCT_ID and P.TYPEOFMERCHANDISE = ?)" + "\r\n"
		            	+ "  left outer join PRODUCT_DESC PDESC" + "\r\n"
		            	+ "    on (P.PRODUCT_ID = PDESC.PRODUCT_ID and PDESC.LANGUAGE_ID = ?)" + "\r\n"
		            	+ "  left outer join PLPCEXTRAINFO PLPCEI" + "\r\n"
		            	+ "    on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCEI.PRODUCTLISTPERCUSTOMER_ID" + "\r\n"
		            	+ " where PLPC.DATEACTIVE <= ?" + "\r\n"
		            	+ "   and PLPC.DATEINACTIVE >= ?" + "\r\n"
		            	+ "   and PLPC.CUSTOMER_ID = ?" + "\r\n"
		            	+ "   and (PLPC.SPECIFICPUTUPTYPE in (?, ?) or" + "\r\n"
		            	+ "       (PLPC.SPECIFICPUTUPTYPE = ? and P.PUTUPTYPE in (?, ?)))" + "\r\n"
		            	+ "   and (PLPCEI.SPECIFICBULKPACKINGTYPE = ? or" + "\r\n"
		            	+ "       (PLPCEI.SPECIFICBULKPACKINGTYPE is null and P.BULKPACKINGACTIVESTOCKTYPE = ?) or " + "\r\n"
		            	+ "       (PLPCEI.SPECIFICBULKPACKINGTYPE = ? and P.BULKPACKINGACTIVESTOCKTYPE = ?))";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Restricts products to merchandise type 1.
			stmt.setInt(index++, 1);
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, customerID);
			// put-up type and bulk packing type filter values
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 0);
			stmt.setInt(index, 2);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index=1;
				Product product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				// The description can be null when there is no text in the session language,
				// because of the outer join.
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				products.add(product);
			}
			
		} catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return products;
	}

	public long getActiveProductListPerCustomerID(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) 
			throws ServerArchipelException
	{
		 Connection con = Transaction.getConnection(); PreparedStatement stmt = null; ResultSet rs = null; 
		 // 0 means no active row was found or the query failed. The first row wins if several
		 // match.
		 long plpcID = 0; 
		 try { 
				 String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID" + "\n"
						 	 + "  from PRODUCTLISTPERCUSTOMER PLPC" + "\n"
							 + " where PLPC.PRODUCT_ID = ?" + "\n"
							 + "   and PLPC.SIZEDEFINITION_ID =?" + "\n"
							 + "   and PLPC.FINISHINGMETHOD_ID =?" + "\n"
							 + "   and PLPC.CUSTOMER_ID = ?" + "\n"
							 + "   and PLPC.DATEINACTIVE > ?" + "\n";
				 
				 stmt = con.prepareStatement(sqlStatement); 
				 int index = 1;
				 stmt.setLong(index++, productID);
				 stmt.setLong(index++, sizeDefinitionID);
				 stmt.setLong(index++, finishingMethodID);
				 stmt.setLong(index++, customerID);
				 // Strict greater-than, so a row that becomes inactive today is not counted as
				 // active.
				 stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				 rs = stmt.executeQuery(); 
				 int idx = 1;
				 
				 if (rs.next()) {
					 plpcID = rs.getLong(idx);
				} 
				
		 } catch (SQLException sqle) { 
		 ExceptionHandlerServer.handle(sqle); 
		 } 
		 finally {DbUtils.close(rs, stmt); 
		 } 
		 return plpcID; 
	}

	public void fillRouteDepot(ProductListPerCustomer plpc, int routeNo, long depotID)
			throws ServerArchipelException
	{
		String routeNumber = null;
		String sRouteNumber = null;
		String routeDesc = null;
		String sRouteDesc = null;
		String depotCode = null;
		String depotDesc = null;
		Connection con = Transaction.getConnection(); PreparedStatement stmt = null; ResultSet rs = null; 
		
		try
		{
			String sqlStatement = "select R.ROUTENUMBER, R.DESCRIPTION, D.CODE, D.DESCRIPTION" + "\r\n"
				        + "  from ROUTESTOP RS, ROUTE R" + "\r\n"
					    + "  left outer join DEPOT D" + "\r\n"
					    + "    on D.DEPOT_ID = R.DEPOT_ID" + "\r\n"
					    + " where RS.CUSTOMER_ID = ?" + "\r\n"
					    + "   and RS.DATEACTIVE <= ? " + "\r\n"
					    + "   and RS.DATEINACTIVE > ? " + "\r\n"
					    + "   and RS.ROUTE_ID = R.ROUTE_ID ";	
			
				// A value of -1 means no filter. The extra placeholders must be bound below in the
				// same order and under the same conditions, or the parameter count will not match.
				if(routeNo != -1) {
					sqlStatement = sqlStatement.concat(" and R.ROUTENUMBER = ? ");
				}
				if(depotID != -1) {
					sqlStatement = sqlStatement.concat(" and D.DEPOT_ID = ? ");
				}
		
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			if(routeNo != -1) {
				stmt.setInt(idx++, routeNo);
			}
			if(depotID != -1) {
				stmt.setLong(idx++, depotID);
			}
			

			
			rs = stmt.executeQuery(); 
			while (rs.next()) {
				sRouteNumber = String.valueOf(rs.getInt(1));
				// A -1 filter may match several routes or depots for the customer, so differing
				// values fold into the "Multiple" text instead of showing one arbitrary row.
				routeNumber = getVal(routeNo, routeNumber, sRouteNumber);
				
				sRouteDesc = rs.getString(2);
				routeDesc = getVal(routeNo, routeDesc, sRouteDesc);
				
				String sDepotCode = rs.getString(3);
				// Depot fields fold on depotID, route fields on routeNo, so filtering by route
				// alone can still yield "Multiple" for the depot.
				depotCode = getVal(depotID, depotCode, sDepotCode);
				
				String sDepotDesc = rs.getString(4);
				depotDesc = getVal(depotID, depotDesc, sDepotDesc);
			}
			
		} catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
			// On a SQL failure the plpc route and depot fields are left untouched, unless the
			// handler rethrows first.
			return;
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		
		// With no matching rows all four fields are set to null, clearing any earlier values.
		plpc.setRouteNumber(routeNumber);
		plpc.setRouteDesc(routeDesc);
		plpc.setDepotCode(depotCode);
		plpc.setDepotDesc(depotDesc);
		
	}
	
	/**
	 * Returns the "Multiple" resource text when id is -1 or lower and this row's value differs
	 * from the previous non-null one; otherwise the row's value. When id names one route or depot,
	 * the last row wins.
	 */
	private String getVal(long id, String prevVal, String currentVal) {
		if(currentVal != null && prevVal != null && id <= -1 && !currentVal.equals(prevVal))
 		{
			return getResourceBundle().getString("Multiple");
 		}
		return currentVal;
	}

}

package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDRentalQuantityAdjustment pdRentQtyAdj;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getSoilPLPC(Customer cust, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		ProductListPerCustomer plpc;
		boolean skip = false;
		try {
			boolean splitSoilTickets = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
					"SPLITSOILTICKETS");
			sqlStatement = "select PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, PLPC.QUANTITYRETURNED, PLPC.DATEINACTIVE,"
					+ "PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DELAYEDEVENEXCHANGE, PRODUCT.CODE, PRODUCT.PRODUCTGROUP_ID, PG.CODE," + " PLPC.AUTOSOIL, PLPC.CODEUNIQUELY,"
					+ " PRODUCT.TYPEOFMERCHANDISE,\n"
					+ "COALESCE(PLPC.DEEDELIVERYSCHEME_ID, (select SDL.DELIVERYSCHEME_ID\n"
					+ "  from STANDARDDELIVERYLINE SDL join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n"
					+ " where SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + "   and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE\n"
					+ " order by DS.FREQUENCY, DS.OFFSETWEEK\n" + " fetch next 1 ROWS only))\n" + (splitSoilTickets ?
					// add soil receive plant department
					", (select SOILRECEIVEPLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION where PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PLANT_ID = ?) SRPLANTDEP\n" :
					/* no split soil tickets */ "")
					+ "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT, PRODUCTGROUP PG where PLPC.CUSTOMER_ID = ? and (? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE or\n"
					+ "(PLPC.DATEINACTIVE < ? and\n" + "  not exists (select 1 from PRODUCTLISTPERCUSTOMER PP\n"
					+ "               where PLPC.PRODUCT_ID = PP.PRODUCT_ID and\n"
					+ "                     PLPC.CUSTOMER_ID = PP.CUSTOMER_ID and\n"
					+ "                     PLPC.SIZEDEFINITION_ID = PP.SIZEDEFINITION_ID and\n"
					+ "                      PLPC.FINISHINGMETHOD_ID = PP.FINISHINGMETHOD_ID and\n"
					+ "                     ? between PP.DATEACTIVE AND PP.DATEINACTIVE) and\n"
					+ " PLPC.DATEINACTIVE = (select max(PP.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PP\n"
					+ "\t            where PLPC.PRODUCT_ID = PP.PRODUCT_ID and\n"
					+ "\t\t\t\t\t\t\t      PLPC.CUSTOMER_ID = PP.CUSTOMER_ID and\n"
					+ "\t\t\t\t\t\t\t      PLPC.SIZEDEFINITION_ID = PP.SIZEDEFINITION_ID and\n"
					+ "\t\t\t\t\t\t\t\t\t\tPLPC.FINISHINGMETHOD_ID = PP.FINISHINGMETHOD_ID))) and\n"
					+ "PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID and\n" + "PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and\n" + "PLPC.SOILCOUNTMETHOD in (1,3) and\n"
					+ "exists (select 1 from CUSTOMERACTIVITIES\n" + "where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n"
					+ "CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and\n" + "CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID)";

			// add ordering
			sqlStatement += " order by 1, 3, 2";

			// The order of the binds must match the placeholders in the SQL text: the
			// delivery-scheme subquery date comes first, then the plant only when split soil
			// tickets are on, then the customer, then three invoice dates, then the business unit.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, invoiceDate);
			if (splitSoilTickets) {
				stmt.setLong(index++, getSession().getCurrentPlantID());
			}
			stmt.setLong(index++, cust.getID());
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			rs.setFetchSize(100);
			// The list capacity is only a sizing hint taken from the fetch size of 100 and does
			// not limit how many rows are read.
			resultArrayList = new ArrayList<ProductListPerCustomer>(rs.getFetchSize());
			// now build the elements of the resultArrayList
			while (rs.next()) {
				skip = false;
				index = 1;
				long productID = rs.getLong(index++);
				long sizeID = rs.getLong(index++);
				long finMethID = rs.getLong(index++);
				int returnedQty = rs.getInt(index++);
				// The DATEINACTIVE column is read before the skip decision so that the index
				// points at the PRODUCTLISTPERCUSTOMER_ID column whether or not the row is kept.
				// Rows that are already inactive only reach this point when the query found them
				// as the latest inactive line with no active successor.
				if (ABSDateUtils.compareSQLDates(rs.getDate(index++), invoiceDate) < 0) {
					// inactive PLPC, skip if there is no loan left for this item
					DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
					dtoRentAmountPLPCCustomerInput.setCustomerID(cust.getID());
					dtoRentAmountPLPCCustomerInput.setProductID(productID);
					dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(sizeID);
					dtoRentAmountPLPCCustomerInput.setFinishingMethodID(finMethID);
					dtoRentAmountPLPCCustomerInput.setDate(invoiceDate);
					dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
					dtoRentAmountPLPCCustomerInput.setOrigin(-1);
					dtoRentAmountPLPCCustomerInput.setNoLoan(false);
					dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
					dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
					// The row is kept while the outstanding rent quantity still exceeds what was
					// returned. For example, a rent amount of 5 with 5 returned gives 0, so the
					// row is skipped, while 5 with 3 returned keeps it.
					int rentQtyAdj = this.pdRentQtyAdj.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
					skip = rentQtyAdj - returnedQty <= 0;
				}
				if (!skip) {
					// The remaining columns are read in SELECT order from the index left after
					// DATEINACTIVE, so adding or moving a selected column means changing these
					// reads too.
					plpc = new ProductListPerCustomer(rs.getLong(index++));
					plpc.setProduct(new Product(productID));
					plpc.setSizeDefinition(new SizeDefinition(sizeID));
					plpc.setFinishingMethod(new FinishingMethod(finMethID));
					plpc.setDelayedEvenExchange(rs.getInt(index++));
					plpc.getProduct().setCode(rs.getString(index++));
					plpc.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
					plpc.getProduct().getProductGroup().setCode(rs.getString(index++));
					plpc.setAutoSoil(rs.getInt(index++));
					plpc.setCodeUniquely("Y".equals(rs.getString(index++)));
					plpc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
					// The COALESCE gives the PLPC's own scheme, or else the first standard
					// delivery scheme active on the invoice date, ordered by frequency and offset
					// week. When both are missing the value is SQL NULL, so wasNull is checked
					// instead of relying on the 0 that getLong returns.
					long deeDeliverySchemeId = rs.getLong(index++);
					if (!rs.wasNull()) {
						plpc.setDeeDeliveryScheme(new DeliveryScheme(deeDeliverySchemeId));
					}
					if (splitSoilTickets) {
						// This column only exists when split soil tickets is on, so it is read
						// only in that case. It is null when no packing department definition
						// matches the product group and plant.
						long plantDepId = rs.getLong(index);
						if (!rs.wasNull()) {
							plpc.getProduct().getProductGroup().setSoilReceivingPlantDepartment(new PlantDepartment(plantDepId));
						}
					}
					resultArrayList.add(plpc);
				}
			}
			return resultArrayList;
		} catch (Exception e) {
			// Failures are passed to the handler and the method then returns an empty list rather
			// than null. This also applies to failures part-way through the rows, so the rows read
			// before the failure are discarded.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<ProductListPerCustomer>();
	}
}

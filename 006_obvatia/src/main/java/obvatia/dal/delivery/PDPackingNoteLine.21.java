package obvatia.dal.delivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.inwatec.DTOPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.PackingNoteProductResponse;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	private PDSizeDefinition pdSizeDefinition;

	/**
	 * Get a list of products for add to packing note logic
	 * 
	 * Also fetches statistic data per product such as the bundle qty, nr occurrences in a packing note line,
	 * most recent add date, etc
	 * ============================================================================================
	 * it is POSSIBLE that more than one result provides a matching combination of product nrs, size ids and finishing method,
	 * the results are sorted accordingly with the following order of preference:
	 * (1) first are products from 'Recent packing notes' of this distribution point, grouped by product
	 * (2) second are products from 'custom product list per distribution point'
	 * (3) third are products from 'custom product list per customer'
	 * Products already on the current packing note are left out.
	 * ============================================================================================
	 *  
	 * @param packingNoteID
	 * @param distributionPointID
	 */
	public List<PackingNoteProductResponse> getProductsForAddToPackingNote(long packingNoteID, long distributionPointID, Date deliveryDate, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<PackingNoteProductResponse> packingNoteProducts = new ArrayList<PackingNoteProductResponse>();
		// A value of 0 restricts the query to the product groups of this workstation's plant
		// department; any other value leaves out the department subquery and its joins entirely.
		boolean isSpecificDeptDelNote = getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0;

		try {
			// The fragments are concatenated in this order because each one declares a named
			// subquery used by the next, and the last one supplies the final select; the bind
			// calls below must follow the same order of placeholders.
			String sqlStatement = getSqlStringForCurrentPnlProducts(isSpecificDeptDelNote)				
					+ getSqlStringForRecentPnlProducts(isSpecificDeptDelNote) 
					+ getSqlStringForPlpdProducts(isSpecificDeptDelNote)
					+ getSqlStringForPlpcProducts(isSpecificDeptDelNote)
					+ getSqlStringForProductResultSet(isSpecificDeptDelNote);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The packing-department placeholders come first because that subquery opens the with
			// clause; skipping these two binds shifts every later parameter by two.
			if (isSpecificDeptDelNote) {
				stmt.setLong(index++, getSession().getWorkstation().getPlant().getID());
				stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
			}

			// Binds the current packing note, whose lines are dropped from the final result so
			// products already on it are not offered again.
			stmt.setLong(index++, packingNoteID);

			// Binds the recent-lines block in placeholder order: distribution point, the two
			// allowed note origins, the required line origin, the two allowed merchandise types,
			// then the delivery date and the number of days subtracted from it.
			stmt.setLong(index++, distributionPointID);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 22);
			stmt.setInt(index++, 1);

			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);

			stmt.setDate(index++, deliveryDate);
			stmt.setInt(index++, 56);

			// Binds the distribution point list block: distribution point, the two merchandise
			// types, then the delivery date twice for the active-from and inactive-after checks.
			stmt.setLong(index++, distributionPointID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);

			// Binds the customer list block; the merchandise types and dates come before the
			// optional clean count and the customer, matching the order of its where clause.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);
			
			// This test must match the one in getSqlStringForPlpcProducts, because the clean count
			// placeholder only exists when that method adds it; if the two disagree, every later
			// bind lands on the wrong placeholder.
			if(getSession().getWorkstation().getDelNoteAllowAddProducts() == 2) {
				stmt.setString(index++, "Y");
			}

			// Although bound here, this customer belongs to the customer list block, whose
			// customer condition comes after the clean count filter.
			stmt.setLong(index++, customerID);
			// The first language ID fills the size description subselect and the second the
			// product description join, because the size description appears earlier in the text
			// of the final select.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			// Binds the customer list outer join that supplies a custom bundle size; the dates
			// make sure only an entry active on the delivery date is used.
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index++, deliveryDate);

			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			// Binds the last placeholder without incrementing because nothing follows it; this
			// size is excluded from every result row.
			stmt.setLong(index, pdSizeDefinition.getSizeStarID());

			rs = stmt.executeQuery();			

			while (rs.next()) {
				// Columns are read by position, so the order of setters must match the column
				// order of the final select.
				index = 1;
				PackingNoteProductResponse packingNoteProductResponse = new PackingNoteProductResponse();
				ProductResource productResource = new ProductResource();
				
				productResource.setId(rs.getLong(index++));	//PRODUCT_ID
				productResource.setCode(rs.getString(index++));	//CODE				
				productResource.setPackType(rs.getInt(index++));	//PACKTYPE
				productResource.setUniquePoolItem("Y".equals(rs.getString(index++)));	//UNIQUEPOOLITEM
				productResource.setDescription(rs.getString(index++));	//PRODDESC
				packingNoteProductResponse.setProduct(productResource);
				
				SizeDefinitionResource sizeDefinitionResource = new SizeDefinitionResource();
				sizeDefinitionResource.setId(rs.getLong(index++));	//SIZEDEFINITION_ID
				sizeDefinitionResource.setCode(rs.getString(index++));	//SZCODE
				sizeDefinitionResource.setDescription(rs.getString(index++));	//SIZEDESCRIPTION
				packingNoteProductResponse.setSizeDefinition(sizeDefinitionResource);
				
				FinishingMethodResource finishingMethodResource = new FinishingMethodResource();
				finishingMethodResource.setId(rs.getLong(index++));	//FINISHINGMETHOD_ID
				finishingMethodResource.setCode(rs.getString(index++));	//FMCODE
				packingNoteProductResponse.setFinishingMethod(finishingMethodResource);
				
				packingNoteProductResponse.setType(rs.getInt(index++));	//TYPE: 1 = RECENT, 2 = PLPD, 3 = PLPC
				// The bundle quantity is taken from the first available source: a positive custom
				// bundle size for the customer, then the plant product size setting, then a
				// positive product size packing amount, and finally the product packing amount.
				packingNoteProductResponse.setBundleQty(rs.getInt(index));	//BUNDLEQTY
				packingNoteProducts.add(packingNoteProductResponse);
			}
		} catch (Exception e) {
			// Any failure, including a bind mismatch, goes to the handler and the method returns
			// whatever rows were collected before it.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteProducts;
	}

	/**
	 * Opens the with clause itself, so when it is used the current-lines fragment must not add its
	 * own with.
	 */
	private static String getSqlStringForPackingDepartment() {
		return 	"with PDD_PRODUCTGROUPS as\r\n" + 
				" (select PDD.PRODUCTGROUP_ID\r\n" + 
				"    from PACKINGDEPARTMENTDEFINITION PDD\r\n" + 
				"   where PDD.PLANT_ID = ?\r\n" + 
				"     and PDD.PLANTDEPARTMENT_ID = ?), \r\n";
	}
	
	/**
	 * When the department filter is off, this returns a single space so the concatenated SQL still
	 * stays valid.
	 */
	private static String getJoinClauseForDeptDelNote(boolean isSpecificDeptDelNote) {
		return isSpecificDeptDelNote ? "  join PDD_PRODUCTGROUPS PDDPG\r\n" + 
				"      on PDDPG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" : " ";
	}

	private static String getSqlStringForCurrentPnlProducts(boolean isSpecificDeptDelNote) {
		String currentPnlSql = " CURRENT_PNL as\r\n" + 
				" (select PNL.PRODUCT_ID         PRODID,\r\n" + 
				"         PNL.SIZEDEFINITION_ID  SZID,\r\n" + 
				"         PNL.FINISHINGMETHOD_ID FMID\r\n" + 
				"    from PACKINGNOTELINE PNL\r\n" + 
				"   where PNL.PACKINGNOTE_ID = ?), \r\n";
		
		if (isSpecificDeptDelNote) {
			return getSqlStringForPackingDepartment() + currentPnlSql;
		}
		// Without the department subquery this fragment starts the with clause.
		return "with" + currentPnlSql;
	}

	/**
	 * Groups by product, size and finishing method, so one row per combination carries its count
	 * of lines and its latest delivery date; type 1 sorts it first.
	 */
	private static String getSqlStringForRecentPnlProducts(boolean isSpecificDeptDelNote) {
		return "RECENT_PNL as\r\n" + 
				" (select PNL.PRODUCT_ID PRODID,\r\n" + 
				"         PNL.SIZEDEFINITION_ID SZID,\r\n" + 
				"         PNL.FINISHINGMETHOD_ID FMID,\r\n" + 
				"         1 as type,\r\n" + 
				"         count(*) as NR_OCC,\r\n" + 
				"         max(PN.DELIVERYDATE) as MOST_RECENT_ADD_DATE,\r\n" + 
				"         'Y' as CLEANCOUNT\r\n" + 
				"    from PACKINGNOTELINE PNL\r\n" + 
				"    join PACKINGNOTE PN\r\n" + 
				"      on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" + 
				"    join PRODUCT P\r\n" + 
				"      on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) + 
				"   where PN.DISTRIBUTIONPOINT_ID = ?\r\n" + 
				"     and PN.ORIGIN in (?, ?)\r\n" + 
				"     and PNL.ORIGIN = ?\r\n" + 
				"     and P.TYPEOFMERCHANDISE in (?, ?)\r\n" + 
				"     and PN.DELIVERYDATE > ? - ?\r\n" + 
				"   group by PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID),\r\n";
	}
	
	/**
	 * Type 2 rows get zero occurrences and today's date, so within the type they are ordered by
	 * clean count, product code and the later keys only.
	 */
	private static String getSqlStringForPlpdProducts(boolean isSpecificDeptDelNote) {
		return  "CUST_PLPD as\r\n" + 
				" (select PLPD.PRODUCT_ID PRODID,\r\n" + 
				"         PLPD.SIZEDEFINITION_ID SZID,\r\n" + 
				"         PLPD.FINISHINGMETHOD_ID FMID,\r\n" + 
				"         2 as type,\r\n" + 
				"         0 as NR_OCC,\r\n" + 
				"         TRUNC(sysdate) as MOST_RECENT_ADD_DATE,\r\n" + 
				"         'Y' as CLEANCOUNT\r\n" + 
				"    from PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" + 
				"    join STANDARDDELIVERYLINE SDL\r\n" + 
				"      on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + 
				"         PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + 
				"    join PRODUCT P\r\n" +
				"      on P.PRODUCT_ID = PLPD.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) +				
		 		"   where PLPD.DISTRIBUTIONPOINT_ID = ?\r\n" + 
				"     and P.TYPEOFMERCHANDISE in (?, ?)\r\n" + 
				"     and SDL.DATEACTIVE <= ?\r\n" + 
				"     and SDL.DATEINACTIVE > ?\r\n" + 
				"   group by PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID),\r\n";
	}
	
	/**
	 * Not static because the optional clean count filter depends on the session workstation
	 * setting.
	 */
	private String getSqlStringForPlpcProducts(boolean isSpecificDeptDelNote) {
		String sqlStatement = "CUST_PLPC as\r\n" + 
				" (select PLPC.PRODUCT_ID PRODID,\r\n" + 
				"         PLPC.SIZEDEFINITION_ID SZID,\r\n" + 
				"         PLPC.FINISHINGMETHOD_ID FMID,\r\n" + 
				"         3 as type,\r\n" + 
				"         0 as NR_OCC,\r\n" + 
				"         TRUNC(sysdate) as MOST_RECENT_ADD_DATE,\r\n" + 
				"         PLPC.CLEANCOUNT as CLEANCOUNT\r\n" + 
				"    from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"    join PRODUCT P\r\n" + 
				"      on P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) + 
				"   where P.TYPEOFMERCHANDISE in (?, ?)\r\n" + 
				"     and PLPC.DATEINACTIVE > ?\r\n" + 
				"     and PLPC.DATEACTIVE <= ?\r\n";
				
		if(getSession().getWorkstation().getDelNoteAllowAddProducts() == 2) {
			sqlStatement += "     and PLPC.CLEANCOUNT = ?\r\n";
		}
		
		sqlStatement += "     and PLPC.CUSTOMER_ID = ?\r\n" + 
				"   group by PLPC.PRODUCT_ID,\r\n" + 
				"            PLPC.SIZEDEFINITION_ID,\r\n" + 
				"            PLPC.FINISHINGMETHOD_ID,\r\n" + 
				"            PLPC.CLEANCOUNT),\r\n";
		
		return sqlStatement;
	}
	
	/**
	 * Each lower-priority list keeps only combinations not already found in a higher one, so a
	 * product, size and finishing method appears at most once in the union, with recent lines
	 * first and the customer list last.
	 */
	private static String getSqlStringForProductResultSet(boolean isSpecificDeptDelNote) {		
		
		return  "RESULTS as\r\n" + 
				" (select PNL.PRODID,\r\n" + 
				"         PNL.SZID,\r\n" + 
				"         PNL.FMID,\r\n" + 
				"         PNL.TYPE,\r\n" + 
				"         PNL.NR_OCC,\r\n" + 
				"         PNL.MOST_RECENT_ADD_DATE,\r\n" + 
				"         PNL.CLEANCOUNT\r\n" + 
				"    from RECENT_PNL PNL\r\n" + 
				"  union all\r\n" + 
				"  select PLPD.PRODID,\r\n" + 
				"         PLPD.SZID,\r\n" + 
				"         PLPD.FMID,\r\n" + 
				"         PLPD.TYPE,\r\n" + 
				"         PLPD.NR_OCC,\r\n" + 
				"         PLPD.MOST_RECENT_ADD_DATE,\r\n" + 
				"         PLPD.CLEANCOUNT\r\n" + 
				"    from CUST_PLPD PLPD\r\n" + 
				"   where not exists (select 1\r\n" + 
				"            from RECENT_PNL PNL2\r\n" + 
				"           where PNL2.PRODID = PLPD.PRODID\r\n" + 
				"             and PNL2.FMID = PLPD.FMID\r\n" + 
				"             and PNL2.SZID = PLPD.SZID)\r\n" + 
				"  union all\r\n" + 
				"  select PLPC.PRODID,\r\n" + 
				"         PLPC.SZID,\r\n" + 
				"         PLPC.FMID,\r\n" + 
				"         PLPC.TYPE,\r\n" + 
				"         PLPC.NR_OCC,\r\n" + 
				"         PLPC.MOST_RECENT_ADD_DATE,\r\n" + 
				"         PLPC.CLEANCOUNT\r\n" + 
				"    from CUST_PLPC PLPC\r\n" + 
				"   where not exists (select 1\r\n" + 
				"            from CUST_PLPD PLPD2\r\n" + 
				"           where PLPD2.PRODID = PLPC.PRODID\r\n" + 
				"             and PLPD2.FMID = PLPC.FMID\r\n" + 
				"             and PLPD2.SZID = PLPC.SZID)\r\n" + 
				"     and not exists (select 1\r\n" + 
				"            from RECENT_PNL PNL\r\n" + 
				"           where PNL.PRODID = PLPC.PRODID\r\n" + 
				"             and PNL.FMID = PLPC.FMID and PNL.SZID = PLPC.SZID))\r\n" + 
				"select RES.PRODID,\r\n" + 
				"       P.CODE         as PRODCODE,\r\n" + 
				"       P.PACKTYPE,\r\n" + 
				"       P.UNIQUEPOOLITEM,\r\n" + 
				"       PD.DESCRIPTION PRODDESC,\r\n" + 
				"       RES.SZID,\r\n" + 
				"       SZ.CODE as SZCODE,\r\n" + 
				getCFsDescriptionSubSelect("SZ.SIZEDEFINITION_ID", "SIZEDEFINITION", "?") + ",\n" +
				"       RES.FMID,\r\n" + 
				"       FM.CODE        as FMCODE,\r\n" + 
				"       RES.TYPE,\r\n" + 
				"       case\r\n" + 
				"         when PLPC.CUSTOMBUNDLESIZE > 0 then\r\n" + 
				"          PLPC.CUSTOMBUNDLESIZE\r\n" + 
				"         when PPSS.PACKINGAMOUNT is not null then\r\n" + 
				"          PPSS.PACKINGAMOUNT\r\n" + 
				"         when PS.PACKINGAMOUNT > 0 then\r\n" + 
				"          PS.PACKINGAMOUNT\r\n" + 
				"         else\r\n" + 
				"          P.PACKINGAMOUNT\r\n" + 
				"       end as BUNDLEQTY\r\n" + 
				"  from RESULTS RES\r\n" + 
				"  join PRODUCT P\r\n" + 
				"    on P.PRODUCT_ID = RES.PRODID\r\n" + 
				"  join PRODUCT_DESC PD\r\n" + 
				"    on PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				getJoinClauseForDeptDelNote(isSpecificDeptDelNote) +
				"   and PD.LANGUAGE_ID = ?\r\n" + 
				"  join SIZEDEFINITION SZ\r\n" + 
				"    on SZ.SIZEDEFINITION_ID = RES.SZID\r\n" + 
				"  join FINISHINGMETHOD FM\r\n" + 
				"    on FM.FINISHINGMETHOD_ID = RES.FMID\r\n" + 
				"  join PRODUCTSIZE PS\r\n" + 
				"    on PS.PRODUCT_ID = RES.PRODID\r\n" + 
				"   and PS.SIZEDEFINITION_ID = RES.SZID\r\n" + 
				"  left outer join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"    on PLPC.CUSTOMER_ID = ?\r\n" + 
				"   and PLPC.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				"   and PLPC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\r\n" + 
				"   and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" + 
				"   and PLPC.DATEINACTIVE > ?\r\n" + 
				"   and PLPC.DATEACTIVE <= ?\r\n" + 
				"  left outer join PLANTPRODUCTSIZESETTINGS PPSS\r\n" + 
				"    on PPSS.PLANT_ID = ?\r\n" + 
				"   and PPSS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				"   and PPSS.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\r\n" + 
				" where not exists (select 1\r\n" + 
				"          from CURRENT_PNL PNL2\r\n" + 
				"         where PNL2.PRODID = RES.PRODID\r\n" + 
				"           and PNL2.FMID = RES.FMID and PNL2.SZID = RES.SZID)\r\n" + 
				"   and SZ.SIZEDEFINITION_ID != ?\r\n" + //size star
				" order by RES.TYPE asc,RES.NR_OCC desc, RES.MOST_RECENT_ADD_DATE desc,\r\n" +
				" RES.CLEANCOUNT desc, P.CODE asc,PS.SEQUENCENUMBER asc, FM.CODE asc";
	}
	
	/**
	 * Return the total amount of the packing note lines within a date interval(including both dates) for a concrete custom product list per customer
	 * @param plpc
	 * @param previousDate
	 * @param nextDate
	 * @return int The total delivered amount as an integer
	 * @throws ServerArchipelException
	 */
	public int getPlpcDeliveredAmountBetween2Dates(ProductListPerCustomer plpc, Date previousDate, Date nextDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The cancelled status ID is put straight into the SQL text, while the other values are
		// bound as parameters.
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

		// Sums only lines not yet invoiced on notes that are not cancelled, for the customer that
		// owns the distribution point's department; both dates are included, and no match gives 0
		// through nvl.
		String sqlStatement = "select nvl(sum(PNL.DELIVEREDAMOUNT), 0)\n" +
				"  from PACKINGNOTELINE PNL join PACKINGNOTE PN on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
				"  join DISTRIBUTIONPOINT DP on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
				"  join DEPARTMENT DT on DT.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
				" where PN.STATUS_ID <> " + statusCancelled + "\n" +
				"   and PN.DELIVERYDATE >= ?\n" +
				"   and PN.DELIVERYDATE <= ?\n" +
				"   and DT.CUSTOMER_ID = ?\n" +
				"   and PNL.PRODUCT_ID = ?\n" +
				"   and PNL.SIZEDEFINITION_ID = ?\n" +
				"   and PNL.FINISHINGMETHOD_ID = ?\n" +
				"   and PNL.INVOICEHEADER_ID is null";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDate(i++, previousDate);
			stmt.setDate(i++, nextDate);
			stmt.setLong(i++, 	plpc.getCustomerID());
			stmt.setLong(i++, 	plpc.getProduct().getID());
			stmt.setLong(i++, 	plpc.getSizeDefinition().getID());
			stmt.setLong(i, 	plpc.getFinishingMethod().getID());

			rs = stmt.executeQuery();
			// An aggregate without group by always returns exactly one row, so the result of next
			// is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after the handler returns from an SQL error.
		return 0;
	}
	
	/**
	 * Return the packing note line created for the passed in route control bulk packing ID
	 * 
	 * @param routeControlBulkPackingID
	 * @return PackingNoteLine or null
	 * @throws ServerArchipelException
	 */
	public PackingNoteLine getPackingNoteLineForCustomerOneTimeProduct(long routeControlBulkPackingID) throws ServerArchipelException {
		// Matches the bulk packing record on its route control and on the product, size and
		// finishing method it links to, skipping cancelled notes.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNoteLine packingNoteLine = null;
		int index = 1;
		try {
			String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\n" + 
					"       PNL.PRODUCT_ID,\n" + 
					"       PNL.SIZEDEFINITION_ID,\n" + 
					"       PNL.FINISHINGMETHOD_ID\n" + 
					"  from PACKINGNOTELINE PNL, PACKINGNOTE PN, ROUTECONTROLBULKPACKING RCBP\n" + 
					" where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + 
					"   and PN.ROUTECONTROL_ID = RCBP.ROUTECONTROL_ID\n" + 
					"   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\n" + 
					"   and PNL.PRODUCT_ID = RCBP.PRODUCT_LINK_ID\n" + 
					"   and PNL.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID\n" + 
					"   and PNL.FINISHINGMETHOD_ID = RCBP.FINISHINGMETHOD_ID\n" + 
					"   and PN.STATUS_ID <> ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, 	routeControlBulkPackingID);
			stmt.setLong(index++, 	appServerCache.getStatusID("PN", "40", getSession().getLocale()));

			rs = stmt.executeQuery();

			// Only the first matching row is used; if there are several, the one returned depends
			// on database row order.
			if(rs.next()) {
				index = 1;
				packingNoteLine = new PackingNoteLine(rs.getLong(index++));	//PNL.PACKINGNOTELINE_ID
				packingNoteLine.setProduct(new Product(rs.getLong(index++)));
				packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(index)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteLine;
	}
	
	/**
	 * The note number is bound to the packing note ID, and the language code chooses the finishing
	 * method description by language code rather than by ID.
	 */
	public List<DTOPackingNoteLine> getPNLForInwatec(long noteNumber, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOPackingNoteLine> pnlList = new ArrayList<DTOPackingNoteLine>();
		// Expected stacks round up, so 25 to deliver with a bundle of 10 gives 3 stacks.
		String sqlStatement = "select PNL.PACKINGNOTELINE_ID,       P.CODE,\r\n" + 
				"       SD.CODE,\r\n" + 
				"       (select FMD.DESCRIPTION\r\n" + 
				"          from FINISHINGMETHOD_DESC FMD, LANGUAGES L\r\n" + 
				"         where FMD.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" + 
				"           and FMD.LANGUAGE_ID = L.LANGUAGE_ID\r\n" + 
				"           and L.CODE = ?) as FMDESC,       PNL.BUNDLEQTY,\r\n" + 
				"       CEIL(PNL.TOBEDELIVEREDAMOUNT / PNL.BUNDLEQTY) as EXPECTEDSTACKS\r\n" + 
				"  from PACKINGNOTELINE PNL,\r\n" + 
				"       PRODUCT         P,\r\n" + 
				"       SIZEDEFINITION  SD\r\n" + 
				" where PNL.PACKINGNOTE_ID = ?\r\n" + 
				"   and PNL.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				"   and PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID";

		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, languageCode);
			stmt.setLong(index, noteNumber);
			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;
				DTOPackingNoteLine pnl = new DTOPackingNoteLine(rs.getLong(index++));

				pnl.setProductCode(rs.getString(index++));
				pnl.setSizeCode(rs.getString(index++));
				pnl.setFmDesc(rs.getString(index++));
				pnl.setBundleQty(rs.getInt(index++));
				pnl.setExpectedStacks(rs.getInt(index));
				pnlList.add(pnl);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnlList;
	}
}

package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.ExtendedWearerInventorySearch;
import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer employments, including the extended search query for wearer
 * employments, optionally with their inventories, which maps each result row onto the
 * related objects.
 */
@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

	private PDWearerInventory pdWearerInventory;
	
	private PDWorkOrder pdWorkOrder;
	

	/**
	 * Returns ExtendedWearerSearch rows, one per wearer employment, when loadInventories is false,
	 * and ExtendedWearerInventorySearch rows, one per inventory line, when it is true. A null sc
	 * is treated as empty, and SQL errors go to ExceptionHandlerServer, so the list built so far
	 * is still returned.
	 */
	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;
		String sqlStatement;
		int idx;
		WearerEmployment we = null;
		ExtendedWearerSearch ews = null;
		WearerInventory wearerInventory = null;
		ExtendedWearerInventorySearch ewsWI = null;
		ArrayList<ExtendedWearerSearch> all = new ArrayList<ExtendedWearerSearch>();
		ArrayList<ExtendedWearerInventorySearch> allWI = new ArrayList<ExtendedWearerInventorySearch>();
		SelectionCriteria.ConditionObject co = null;
		
		String sqlSelect, sqlFrom, sqlWhere, sqlOrderBy;
		String sql1;
		long id = -1;

		long prevWearerID = -1;
		long noOfWorkOrdersPerWearer = 0;
		
		Date currentDate = new Date(System.currentTimeMillis());
		
		try
		{
			String sqlSelectWI = "";
			String sqlFromWI = "";
			String sqlWhereWI = "";
			String sqlOrderByWI = ""; 
						
			sqlSelect = "select we.weareremployment_id, we.sequencenumber, \n"
					+ "       we.wearerfunction_id, wf.code, wf.description, \n"
					+ "       we.distributionpoint_id, dip.distributionpointnumber, dip.description, \n"
					+ "       dip.department_id, dep.departmentnumber, dep.description, \n"
					+ "       we.flag_id, wef.code, \n"
					+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wef.flag_id and flgd.language_id = ?), \n"
					+ "       we.locker_id, l.bank, l.locker, \n"
					+ "       we.garmentdispenser_id, gd.code, gd.description, \n"
					+ "       w.wearer_id, w.wearernumber, w.searchname, w.fullname, w.customeremployeenumber, \n"
					+ "       w.dateactive, w.dateinactive, w.dummyforpool, \n"
					+ "       w.flag_id, wflg.code, \n"
					+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wflg.flag_id and flgd.language_id = ?), \n"
					+ "       c.customer_id, c.customernumber, c.searchname, c.name, \n"
					+ "       c.visitaddress_id, c.active, c.dateactive, c.dateinactive, \n"
					+ "       c.phoneno, c.garmentrentspecification, \n"
					+ "       c.defaultbusinessunit_id, b.code, b.description, \n"
					+ "       p.plant_id, p.code, p.name, \n"
					+ "       we.systemuser_id, we.timestamp \n";

			// first result column of the wearer inventory part
			int COL_START_WEARERiNVENTORY_COLUMNS = 50;
			
			// The optional column is appended after the base select list and before the inventory
			// columns, which is why the inventory start index is shifted by one: 50 without this
			// column and 51 with it.
			if (checkBusinessUnitPerUserGroup)
			{
				sqlSelect = sqlSelect + " , (select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n    where bu.usergroup_id = sysu.usergroup_id \n          and sysu.systemuser_id = " + getSysUserID() + " \n          and bu.businessunit_id = c.defaultbusinessunit_id) ";
				COL_START_WEARERiNVENTORY_COLUMNS++;
			}
			
			sqlFrom = "from weareremployment we left outer join locker l on l.locker_id = we.locker_id \n                         left outer join garmentdispenser gd on gd.garmentdispenser_id = we.garmentdispenser_id \n                         left outer join flag wef on wef.flag_id = we.flag_id \n                         left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id \n     , distributionpoint dip, costcenter cc, department dep \n     , wearer w left outer join flag wflg on wflg.flag_id = w.flag_id \n     , customer c, businessunit b, plant p \n"; 
			sqlWhere = "where we.distributionpoint_id = dip.distributionpoint_id \n      and dip.department_id = dep.department_id \n      and dip.costcenter_id = cc.costcenter_id \n      and we.wearer_id = w.wearer_id \n      and w.customer_id = c.customer_id \n      and c.defaultbusinessunit_id = b.businessunit_id \n      and b.plant_id = p.plant_id \n";
			sqlOrderBy = " order by b.code, c.customernumber, w.wearernumber, we.sequencenumber ";
			
			if (loadInventories)
			{
				sqlSelectWI = "       , wy.wearerinventory_id, wy.maxinventory, wy.maxfreeofcharge \n" + 
							  "       , wy.freeofchargeqty, wy.circinventory, wy.changesperweek \n" +
							  "       , wy.product_id, prod.code \n" +
							  "       , (select prodd.description from product_desc prodd where prodd.product_id = prod.product_id and prodd.language_id = ?) \n" +
							  "       , wy.sizedefinition_id, sdf.code \n" +
							  "       , (select sdfd.description from sizedefinition_desc sdfd where sdfd.sizedefinition_id = sdf.sizedefinition_id and sdfd.language_id = ?) \n" +
							  "       , wy.finishingmethod_id, fm.code \n" +
							  "       , (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = fm.finishingmethod_id and fmd.language_id = ?) \n" +
							  "       , q.qualitygrade_id, q.code \n" +
							  "       , (select qd.description from qualitygrade_desc qd where qd.qualitygrade_id = q.qualitygrade_id and qd.language_id = ?) \n" +
							  "       , wy.emblemtemplate_id, ebt.code, ebt.description \n" +
							  "       , wy.dateactive, wy.dateinactive \n" +
							  "       , wy.swingsuitstatus \n" + 
							  "       , wy.season_id, season.code \n" +
							  "       , (select sstd.description from seasontype_desc sstd where sstd.seasontype_id = season.seasontype_id and sstd.language_id = ?) \n" +
							  "       , wy.returnedqty \n" +
							  "        , wy.personalizedgarment, wy.remark, wy.dispensecredit \n" +
							  "       , wy.qtytobereturnedreplacement, wy.qtytobereturneddecreasemax \n" +
							  "       , wy.temporaryrentstopstartdate, wy.temporaryrentstopenddate \n" +
							  "       , wy.systemuser_id, wy.timestamp \n " +
							  " \n ";
				
				sqlFromWI = "       , wearerinventory wy \n" + 
				    		"            left outer join qualitygrade q on wy.specialgrade_id = q.qualitygrade_id \n" +
				    		"            left outer join emblemtemplate ebt on wy.emblemtemplate_id = ebt.emblemtemplate_id \n" +
				    		"            left outer join season on wy.season_id = season.season_id \n" + 
				    		"       , product prod, sizedefinition sdf, finishingmethod fm \n ";
				
				sqlWhereWI = "      and we.weareremployment_id = wy.weareremployment_id \n" +
				             "      and wy.product_id = prod.product_id \n" +
				             "       and wy.sizedefinition_id = sdf.sizedefinition_id \n" +
				             "      and wy.finishingmethod_id = fm.finishingmethod_id \n ";
				
				sqlOrderByWI = " , p.code, sdf.code, fm.code ";
			}

			long buID = -1;
			int buFunction = -1;
			
			if (sc == null)
				sc = new SelectionCriteria();
			// The EXTSRCH_ fields are special pseudo-conditions that are turned into hand-written
			// SQL and then removed from sc, so that getSQLWhere only renders the remaining
			// ordinary conditions. When a unit or customer is given, its matching _FUNCTION
			// condition is expected to be present as well.
			co = sc.getConditionForField("EXTSRCH_BUSINESSUNIT");
			if (co != null)
			{
				buID = ((Long)co.getValue()).longValue();
				sc.removeCondition(co);
				
				co = sc.getConditionForField("EXTSRCH_BUSINESSUNIT_FUNCTION");
				buFunction = ((Integer)co.getValue()).intValue();
				sc.removeCondition(co);
				
			}
			
			if (buID > 0)
			{
				sql1 = "";
				// 1 matches customers that have activities processed or invoiced by the unit, 2
				// matches processing only, and 3 matches invoicing only. Any other value adds no
				// filter.
				switch (buFunction)
				{
				case 1:
					sql1 = " and exists(select ca.activity_id " 
							+"     from customeractivities ca where ca.customer_id = c.customer_id and " 
							+"     (ca.processbusinessunit_id = " + buID 
							+ " or ca.invoicebusinessunit_id = " + buID + ")) ";
					break;
				case 2:
					sql1 = " and exists(select ca.activity_id " 
							+"     from customeractivities ca where ca.customer_id = c.customer_id and " 
							+"     ca.processbusinessunit_id = " + buID 
							+") ";
					break;
				case 3:
					sql1 = " and exists(select ca.activity_id " 
							+"     from customeractivities ca where ca.customer_id = c.customer_id and " 
							+"     ca.invoicebusinessunit_id = " + buID 
							+") ";
					break;
				}

				if (sql1 != null)
					sqlWhere += sql1;
			}

			long customerID = -1;
			int customerFunction = -1;
			
			co = sc.getConditionForField("EXTSRCH_CUSTOMER");
			if (co != null)
			{
				customerID = ((Long)co.getValue()).longValue();
				sc.removeCondition(co);
				
				co = sc.getConditionForField("EXTSRCH_CUSTOMER_FUNCTION");
				customerFunction = ((Integer)co.getValue()).intValue();
				sc.removeCondition(co);
				
			}
			
			if (customerID > 0)
			{
				sql1 = "";
				// 1 filters on the customer itself and also allows department and delivery-point
				// narrowing. 2 to 5 match customers whose debtor, master account, common customer
				// or other customer is the given id.
				switch (customerFunction)
				{
				case 1:
					sql1 += " and c.customer_id = " + customerID + " \n"; 

					co = sc.getConditionForField("EXTSRCH_DEPARTMENT");
					if (co != null)
					{
						long departmentID = ((Long)co.getValue()).longValue();
						sql1 += " and dep.department_id = " + departmentID + " \n";
						sc.removeCondition(co);
					}
					
					co = sc.getConditionForField("EXTSRCH_DELIVERYPOINT");
					if (co != null)
					{
						long deliveryPointID = ((Long)co.getValue()).longValue();
						// A delivery point matches when it is assigned directly to the employment,
						// or through its locker, or through its garment dispenser.
						sql1 += " and (we.deliverypoint_id = " + deliveryPointID + "  or l.deliverypoint_id = " + deliveryPointID + "  or gd.deliverypoint_id = " + deliveryPointID + ") \n";
						sc.removeCondition(co);
					}
					
					break;
				case 2:
					sql1 = " and c.debtor_id = " + customerID + " \n";
					break;
				case 3:
					sql1 = " and c.masteraccount_id = " + customerID + " \n";
					break;
				case 4:
					sql1 = " and c.commoncustomer_id = " + customerID + " \n";
					break;
				case 5:
					sql1 = " and c.othercustomer_id = " + customerID + " \n";
					break;
				}

				if (sql1 != null)
					sqlWhere += sql1;
			}
			
			boolean filterForActiveWearers = false;
			co = sc.getConditionForField("EXTSRCH_ACTIVEWEARERS");
			if (co != null)
			{
				// A wearer counts as active when the current date falls between dateactive
				// (inclusive) and dateinactive (exclusive).
				sql1 = " and w.dateactive <= ? and w.dateinactive > ? \n";
				filterForActiveWearers = true;

				if (sql1 != null)
					sqlWhere += sql1;
				
				sc.removeCondition(co);
			}
			
			boolean filterForWearerFlag = false;
			co = sc.getConditionForField("EXTSRCH_WEARERFLAG");
			if (co != null)
			{
				long flagID = ((Long)co.getValue()).longValue();
				// A flag matches if it is already in effect today, either on the wearer or on this
				// employment.
				sql1 = " and ((w.flag_id = " + flagID + " and w.flagstartdate <= ?) " +
					  "      or (we.flag_id = " + flagID + " and we.flagstartdate <= ?)) \n";
				filterForWearerFlag = true;

				if (sql1 != null)
					sqlWhere += sql1;
				
				sc.removeCondition(co);
			}
						
			co = sc.getConditionForField("EXTSRCH_OUTSTANDING_WORKORDERS");
			if (co != null)
			{
				// A work order counts as outstanding unless its status code is one of the three
				// excluded codes.
				sql1 = " and exists (select wo.workorder_id from workorder wo, status st \n" + 
				       "            where wo.status_id = st.status_id \n" +
				       "                  and wo.weareremployment_link_id = we.weareremployment_id \n" +
				       "                  and st.code <> '05' " +
				       "                  and st.code <> '30' " +
				       "                  and st.code <> '40') \n";

				if (sql1 != null)
					sqlWhere += sql1;
				sc.removeCondition(co);
			}
			
			// getSQLWhere only handles the conditions still left in sc. Its bind values follow the
			// fixed placeholders, starting at the current idx.
			String sqlWhereSc = getSQLWhere(sc);
			if (sqlWhereSc != null)
				sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
			
			// Each inventory fragment is spliced in right after its base counterpart. The
			// inventory from and where fragments start with a comma or "and", so they only fit in
			// these positions.
			sqlStatement = sqlSelect + " \n " 
			             + (loadInventories ? sqlSelectWI : "") 
			             + sqlFrom + " \n "
			             + (loadInventories ? sqlFromWI : "")
					     + sqlWhere + " \n "
					     + (loadInventories ? sqlWhereWI : "")
					     + sqlOrderBy + " \n "
					     + (loadInventories ? sqlOrderByWI : "")
					     ;
			// Placeholders are bound in the order they appear in the text: two flag descriptions
			// in the base select, five inventory descriptions, then the active-wearer dates, then
			// the flag dates, and finally the criteria values. Reordering any appended fragment
			// requires reordering these binds.
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (loadInventories)
			{
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			}
			if (filterForActiveWearers)
			{
				stmt.setDate(idx++, currentDate);
				stmt.setDate(idx++, currentDate);
			}
				
			if (filterForWearerFlag)
			{
				stmt.setDate(idx++, currentDate);
				stmt.setDate(idx++, currentDate);
			}
			
			if (sqlWhereSc != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();
			long prevEmployment = -1;
			while (rs.next())
			{
				idx = 1;
				id = rs.getLong(idx++);
				
				// With inventories joined, one employment repeats over several consecutive rows.
				// The order by starting with employment-level keys keeps these rows adjacent, so
				// the employment objects are built only when the id changes, and later rows reuse
				// we and ews.
				if (id != prevEmployment)
				{
					prevEmployment = id;
					
				    we = new WearerEmployment(id);
				    we.setSequenceNumber(rs.getShort(idx++));
	
				    // For optional joined objects, a null id means its two following columns are
				    // skipped by advancing idx twice, so that the next reads stay aligned.
				    id = rs.getLong(idx++);
				    if (!rs.wasNull())
				    {
				        we.setWearerFunction(new WearerFunction(id));
				        we.getWearerFunction().setCode(rs.getString(idx++));
				        we.getWearerFunction().setDescription(rs.getString(idx++));
				    }
				    else
				    {
				    	we.setWearerFunction(null);
				    	idx++;
				    	idx++;
				    }
					
				    we.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					we.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					we.getDistributionPoint().setDescription(rs.getString(idx++));
	
					we.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					we.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
					we.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
				        we.setFlag(new Flag(id));
				        we.getFlag().setCode(rs.getString(idx++));
				        we.getFlag().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}
				    else
				    {
				    	we.setFlag(null);
				    	idx++;
				    	idx++;
				    }
					
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
				        we.setLocker(new Locker(id));
				        we.getLocker().setBank(rs.getString(idx++));
				        we.getLocker().setLocker(rs.getString(idx++));
					}
				    else
				    {
				    	we.setLocker(null);
				    	idx++;
				    	idx++;
				    }
					
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
				        we.setGarmentDispenser(new GarmentDispenser(id));
				        we.getGarmentDispenser().setCode(rs.getString(idx++));
				        we.getGarmentDispenser().setDescription(rs.getString(idx++));
					}
				    else
				    {
				    	we.setGarmentDispenser(null);
				    	idx++;
				    	idx++;
				    }
					
					we.setWearer(new Wearer(rs.getLong(idx++)));
					we.getWearer().setWearerNumber(rs.getLong(idx++));
					we.getWearer().setSearchName(rs.getString(idx++));
					we.getWearer().setFullName(rs.getString(idx++));
					we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
					we.getWearer().setDateActive(rs.getDate(idx++));
					we.getWearer().setDateInactive(rs.getDate(idx++));
					we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
					
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						we.getWearer().setFlag(new Flag(id));
						we.getWearer().getFlag().setCode(rs.getString(idx++));
						we.getWearer().getFlag().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}
				    else
				    {
						we.getWearer().setFlag(null);
						idx++;
						idx++;
				    }
							
					we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
					we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
					we.getWearer().getCustomer().setSearchName(rs.getString(idx++));
					we.getWearer().getCustomer().setName(rs.getString(idx++));
	
					// A customer without a visit address gets an Address with id -1 instead of
					// null.
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						we.getWearer().getCustomer().setVisitAddress(new Address(id));
						// Loads the address in a separate call, once per employment row.
						genericLoadInfo (we.getWearer().getCustomer().getVisitAddress());
					}
					else
						we.getWearer().getCustomer().setVisitAddress(new Address(-1L));
					
					we.getWearer().getCustomer().setActive("Y".equals(rs.getString(idx++)));
					we.getWearer().getCustomer().setDateActive(rs.getDate(idx++));
					we.getWearer().getCustomer().setDateInactive(rs.getDate(idx++));
	
					we.getWearer().getCustomer().setPhoneNo(rs.getString(idx++));
					we.getWearer().getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
						
					we.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					we.getWearer().getCustomer().getDefaultBU().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));
						
					we.setSystemUserID(rs.getLong(idx++));
					we.setTimestamp(rs.getTimestamp(idx++));

				    ews = new ExtendedWearerSearch();
				    ews.fillFromWearerEmployment(we, getSession().getCurrentLanguage());
				    
				    if (checkBusinessUnitPerUserGroup)
				    {
				    	// A non-null business unit id from the user-group subquery means the
				    	// user's group covers the customer's default business unit, and only then
				    	// are changes allowed. Without the check, changes are always disallowed.
				    	id = rs.getLong(idx++);
				    	if ((id > 0) && (!rs.wasNull()))
				    		ews.setChangeAllowed(true);
				    	else
				    		ews.setChangeAllowed(false);
				    }
				    else
				    	ews.setChangeAllowed(false);

				    // The work-order count is only recomputed when the wearer id differs from
				    // prevWearerID. Any edit here affects how often countWorkOrdersOnWearer runs
				    // per row.
				    if (prevWearerID != ews.getWearerID()) 
					    noOfWorkOrdersPerWearer = pdWorkOrder.countWorkOrdersOnWearer(ews.getWearerID());
				    else
				    	prevWearerID = ews.getWearerID(); 
				    
				    ews.setNoOfWorkOrdersPerWearer(noOfWorkOrdersPerWearer);
				    				    
				    if (!loadInventories)
				    	all.add(ews);
				}
				
				if (loadInventories)
				{
				    // Inventory columns are read by absolute position and not by continuing idx,
				    // because on repeated employment rows the employment block is skipped and idx
				    // would otherwise still be 2.
				    idx = COL_START_WEARERiNVENTORY_COLUMNS;
				    wearerInventory = new WearerInventory(rs.getLong(idx++));
				    wearerInventory.setMaxInventory(rs.getInt(idx++));
				    wearerInventory.setMaxFreeOfCharge(rs.getInt(idx++));
				    wearerInventory.setFreeOfChargeQty(rs.getInt(idx++));
				    wearerInventory.setCircInventory(rs.getInt(idx++));
				    wearerInventory.setChangesPerWeek(rs.getInt(idx++));
	
				    wearerInventory.setProduct(new Product(rs.getLong(idx++)));
				    wearerInventory.getProduct().setCode(rs.getString(idx++));
				    wearerInventory.getProduct().addDescription(new DescriptionObject(
				    		'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	
				    wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				    wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
				    wearerInventory.getSizeDefinition().addDescription(new DescriptionObject(
				    		'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	
				    wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				    wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
				    wearerInventory.getFinishingMethod().addDescription(new DescriptionObject(
				    		'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
					    wearerInventory.setSpecialGrade(new QualityGrade(id));
					    wearerInventory.getSpecialGrade().setCode(rs.getString(idx++));
						wearerInventory.getSpecialGrade().addDescription(new DescriptionObject(
						    	'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}
				    else
				    {
				    	wearerInventory.setSpecialGrade(null);
				    	idx++;
				    	idx++;
				    }
						
					id =  rs.getLong(idx++);
					if (!rs.wasNull())
					{
						wearerInventory.setEmblemTemplate(new EmblemTemplate(id));
						wearerInventory.getEmblemTemplate().setCode(rs.getString(idx++));
						wearerInventory.getEmblemTemplate().setDescription(rs.getString(idx++));
					}
				    else
				    {
				    	wearerInventory.setEmblemTemplate(null);
				    	idx++;
				    	idx++;
				    }
    						
					wearerInventory.setDateActive(rs.getDate(idx++));
					wearerInventory.setDateInActive(rs.getDate(idx++));
					
					wearerInventory.setSwingSuitStatus(rs.getShort(idx++));
	
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						wearerInventory.setSeason(new Season(id));
						wearerInventory.getSeason().setCode(rs.getString(idx++));
	
						wearerInventory.getSeason().setSeasonType(new SeasonType());
						wearerInventory.getSeason().getSeasonType().addDescription(
								new DescriptionObject('X', getSession().getCurrentLanguage(), 
								rs.getString(idx++)));
					}
				    else
				    {
				    	wearerInventory.setSeason(null);
				    	idx++;
				    	idx++;
				    }
					
					wearerInventory.setReturnedQty(rs.getInt(idx++));
	
					wearerInventory.setPersonalizedGarment("Y".equals(rs.getString(idx++)));
					wearerInventory.setRemark(rs.getString(idx++));
					wearerInventory.setDispenseCredit(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
					wearerInventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
					wearerInventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
					
					wearerInventory.setSystemUserID(rs.getLong(idx++));
					wearerInventory.setTimestamp(rs.getTimestamp(idx++));
	
					// Add the modifications
					wearerInventory.setAllModifications(pdWearerInventory.loadAllModifications(wearerInventory.getID()));
				
					wearerInventory.setWearerEmployment(we);
	
					ewsWI = new ExtendedWearerInventorySearch();
					ewsWI.fillFromWearerInventory(wearerInventory, getSession().getCurrentLanguage(), false);
					ewsWI.setExtendedWearerSearch(ews);
				    
				    allWI.add(ewsWI);
				}
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Only the list selected by loadInventories is filled, and the other one stays empty.
		return (loadInventories ? allWI : all);
	}

}

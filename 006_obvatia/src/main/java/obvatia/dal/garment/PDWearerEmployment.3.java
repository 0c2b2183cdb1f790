package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOWearerSmall;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

    private PDDistributionPoint pdDistributionPoint;

    private PDWearerEmpPrice pdWearerEmpPrice;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void createLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		// Uses the connection of the current transaction and the current system user.
		createLink(Transaction.getConnection(), wearerEmployment,
				getSysUserID()
		);
	}

	public void createLink(Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("insert into weareremployment_link ("
				+"   \tweareremployment_link_id,  "
				+"   weareremployment_id,   "
				+"   distributionpoint_link_id,   "
				+"   sequencenumber,   "
				+"   wearernumber,   "
				+"   wearername,   "
				+"   wearersearchname,   "
				+"   systemuser_id,   "
				+"   timestamp) "
				+"\tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink(stmt, wearerEmployment, sysUserID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Parameters are bound in the column order of the insert built by the connection-based
	 * overload; a statement prepared elsewhere must list the same nine columns in that order.
	 */
	public void createLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException
	{
			int parameterIndex = 1;
			// The link table reuses the employment ID as its own link ID, so each employment can
			// have only one link row if that column is a key.
			stmt.setLong(parameterIndex++, wearerEmployment.getID());
			stmt.setLong(parameterIndex++, wearerEmployment.getID());
			// The distribution point ID is written into the distribution point link column.
			stmt.setLong(parameterIndex++, wearerEmployment.getDistributionPoint().getID());
			stmt.setShort(parameterIndex++, wearerEmployment.getSequenceNumber());
			stmt.setLong(parameterIndex++, wearerEmployment.getWearer().getWearerNumber());
			stmt.setString(parameterIndex++, wearerEmployment.getWearer().getFullName());
			stmt.setString(parameterIndex++, wearerEmployment.getWearer().getSearchName());
			stmt.setLong(parameterIndex++, sysUserID);
			// The timestamp is the application server's clock at insert time, not the database
			// clock.
			stmt.setTimestamp(parameterIndex++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			// The statement is closed here as well; the connection-based overload closes it again
			// in its finally block.
			stmt.close();
	}

    public ArrayList getInfoCollection(long wearerID) throws ServerArchipelException {
        return getInfoCollection(wearerID, false);
    }

    public ArrayList getInfoCollection(long wearerID, boolean loadMainCustDP) throws ServerArchipelException {
        // Only the wearer ID is set on the new wearer; no customer is attached.
        return getInfoCollection(new Wearer(wearerID), loadMainCustDP, null);
    }

    public ArrayList getInfoCollection(Wearer wearer, boolean loadMainCustDP, Customer customer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, "
                    + "FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, GARMENTDISPENSER_ID, DISPENSECREDIT, FLAGSTARTDATE, "
                    + "SYSTEMUSER_ID, TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, "
                    + "EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, EXTERNALLOCKER_ID, "
                    + "WEARERFUNCTIONSUBTYPE_ID FROM WEAREREMPLOYMENT WHERE WEARER_ID = ? order by sequencenumber ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer.getID());
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            long idVar = -1;
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                WearerEmployment weareremployment = new WearerEmployment(id);
                weareremployment.setDbFlag('X');
                // Every employment of this wearer shares the same wearer object, which gets the
                // given customer (null from the shorter overloads).
                wearer.setCustomer(customer);
                weareremployment.setSequenceNumber(rs.getShort(index++));
                DistributionPoint dip = new DistributionPoint(rs.getLong(index++));
                weareremployment.setDistributionPoint(dip);
                // Zero in these foreign key columns means no reference, so the object is left
                // null; the index moves past the column in both branches to keep later columns
                // aligned.
                if (rs.getLong(index) == 0) {
                    weareremployment.setWearerFunction(null);
                    index++;
                } else
                    weareremployment.setWearerFunction(new WearerFunction(rs.getLong(index++)));
                if (rs.getLong(index) == 0) {
                    weareremployment.setFlag(null);
                    index++;
                } else
                    weareremployment.setFlag(new Flag(rs.getLong(index++)));
                if (rs.getLong(index) == 0) {
                    weareremployment.setDeliveryPoint(null);
                    index++;
                } else
                    weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                if (rs.getLong(index) == 0) {
                    weareremployment.setLocker(null);
                    index++;
                } else
                    weareremployment.setLocker(new Locker(rs.getLong(index++)));
                // The dispenser column is checked with wasNull rather than zero, so a stored zero
                // still creates a dispenser with ID zero.
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    weareremployment.setGarmentDispenser(new GarmentDispenser(id));
                    // The previous dispenser and previous card number record the loaded values so
                    // later code can see whether they changed.
                    weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
                }
                weareremployment.setDispenseCredit(rs.getInt(index++));
                Date date = rs.getDate(index++);
                if (!rs.wasNull())
                    weareremployment.setFlagStartDate(date);
                weareremployment.setSystemUserID(rs.getLong(index++));
                weareremployment.setTimestamp(rs.getTimestamp(index++));
                // The card number column is read twice and the index moves only on the second
                // read, so both setters get the same column.
                weareremployment.setCardNumber(rs.getString(index));
                weareremployment.setPrevCardNumber(rs.getString(index++));
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(index++));
                weareremployment.setEmbroideryLetteringLine1(rs.getString(index++));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(index++));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(index++));
                idVar = rs.getLong(index++);
                if (!rs.wasNull()) {
                    weareremployment.setExternalLocker(new Locker(idVar));
                }
                id = rs.getLong(index);
                if (!rs.wasNull()) {
                    weareremployment.setWearerFunctionSubtype(new WearerFunctionSubtype(id));
                }
                weareremployment.setWearer(wearer);
                // Each row triggers several further queries for references, prices, budget and
                // main delivery point, so cost grows with the number of employments.
                genericLoadInfo(weareremployment.getDistributionPoint());
                pdDistributionPoint.loadDepartmentInfo(weareremployment.getDistributionPoint());
                if (weareremployment.getWearerFunction() != null)
                    genericLoadInfo(weareremployment.getWearerFunction());
                if (weareremployment.getFlag() != null)
                    genericLoadInfo(weareremployment.getFlag());
                if (weareremployment.getDeliveryPoint() != null)
                    genericLoadInfo(weareremployment.getDeliveryPoint());
                if (weareremployment.getLocker() != null)
                    genericLoadInfo(weareremployment.getLocker());
                if (weareremployment.getGarmentDispenser() != null)
                    genericLoadInfo(weareremployment.getGarmentDispenser());
                if (weareremployment.getExternalLocker() != null)
                    genericLoadInfo(weareremployment.getExternalLocker());
                if (weareremployment.getWearerFunctionSubtype() != null)
                    genericLoadInfo(weareremployment.getWearerFunctionSubtype());
                weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
                weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
                // Budget values are copied only when the garments budget feature is on and a
                // budget record exists; otherwise they keep their defaults.
                if (hasWearerGarmentsBudget()) {
                    WearerEmployment we = loadWEBudgetInfo(weareremployment.getID());
                    if (we != null) {
                        weareremployment.setActualBudget(we.getActualBudget());
                        weareremployment.setReservedBudget(we.getReservedBudget());
                        weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
                        weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
                    }
                }
                if (loadMainCustDP) {
                    long mainCustDelPoint = getMainCustomerDeliveryPointID(weareremployment.getID());
                    // Only a positive delivery point ID counts as a main customer delivery point;
                    // zero or less clears it.
                    if (mainCustDelPoint > 0) {
                        weareremployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                    } else
                        weareremployment.setMainCustDeliveryPoint(null);
                }
                al.add(weareremployment);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // If an exception is handled without being rethrown, this returns null when it happened
        // before the list was created, or a partly filled list otherwise.
        return al;
    }

    /**
     * Note that this method does not really load all weareremployments,
     * just the ones of this wearer.
     */
    @Override
    public ArrayList loadAll(long wearerID) throws ServerArchipelException {
        return getInfoCollection(wearerID);
    }

    public ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The subtype join is added only when this setting is on, and the fixed column list is
        // chosen with the same flag so the two agree.
        boolean ssUseWearerFunctionSubtype = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWEARERFUNCTIONSUBTYPE");
        long plantId = -1;
        boolean filterForInternalCalcAndBatchJob = false;
        try {

            String sqlStatement = " from WEAREREMPLOYMENT          "
                    + "left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) "
                    + "on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID          "
                    + "left outer join LOCKER EXTERNALLOCKER on EXTERNALLOCKER.LOCKER_ID = WEAREREMPLOYMENT.EXTERNALLOCKER_ID          "
                    + "left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) "
                    + "on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEAREREMPLOYMENT.GARMENTDISPENSER_ID         "
                    + "left outer join WEARERFUNCTION on WEARERFUNCTION.WEARERFUNCTION_ID = WEAREREMPLOYMENT.WEARERFUNCTION_ID "
                    + (ssUseWearerFunctionSubtype ? "        left outer join WEARERFUNCTIONSUBTYPE WFS on WFS.WEARERFUNCTIONSUBTYPE_ID = WEAREREMPLOYMENT.WEARERFUNCTIONSUBTYPE_ID\n" : "")
                    + "        left outer join DELIVERYPOINT on DELIVERYPOINT.DELIVERYPOINT_ID = WEAREREMPLOYMENT.DELIVERYPOINT_ID         "
                    + "left outer join (FLAG WEFL left outer join AUTOMATICFLAG AUTOFL on WEFL.FLAG_ID = AUTOFL.FLAG_ID)\n"
                    + "                         on WEFL.FLAG_ID = WEAREREMPLOYMENT.FLAG_ID  "
                    + "\n , WEARER left outer join FLAG WEARERFLAG on WEARERFLAG.FLAG_ID = WEARER.FLAG_ID "
                    + ", DEPARTMENT, DISTRIBUTIONPOINT, CUSTOMER, COSTCENTER CC  "
                    + "where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID  "
                    + "and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID  "
                    + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID  "
                    + "and DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  "
                    + "and CC.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID  "
                    + "and WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  "
                    + "and CC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

            if (sc != null) {
                // The plant condition is removed from the criteria so the generic where builder
                // does not render it a second time; its value must be a Long.
                SelectionCriteria.ConditionObject conditionObject = sc.getAndRemoveCondition("department.plantdepartment");
                if (conditionObject != null) {
                    plantId = (Long) conditionObject.getValue();
                    // Department plant overrides the customer's plant; the customer value applies
                    // only when the department has none.
                    sqlStatement += " and coalesce(DEPARTMENT.PLANTDEPARTMENT_ID, CUSTOMER.PLANTDEPARTMENT_ID) = ?\n";
                } else if (sc.getConditionForField("internalCalcBatchJobCombination") != null) {
                    // The batch job flag is read and removed only when no plant condition is
                    // present; the two filters never both apply.
                    filterForInternalCalcAndBatchJob = (Boolean) sc.getConditionForField("internalCalcBatchJobCombination").getValue();
                    sc.removeCondition(sc.getConditionForField("internalCalcBatchJobCombination"));
                    // The two bind markers in each exists branch take the current business unit
                    // and plant department, in that order, so this block consumes four parameters
                    // bound later as BU, plant, BU, plant.
                    sqlStatement += "\n and (exists (select 1\n          from PLANTDEPTPERCUSTACT PDCA\n         where PDCA.CUSTOMER_ID = WEARER.CUSTOMER_ID\n           and PDCA.INTERNALPROCESSINGBU_ID = ?\n           and PDCA.PLANTDEPARTMENT_ID = ?\n           and not exists (select 1\n                  from PLANTDEPTPERCUSTACTDEPT PDCAD\n                 where PDCA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\n                   and PDCA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\n                   and PDCA.PROCESSBUSINESSUNIT_ID =\n                       PDCAD.PROCESSBUSINESSUNIT_ID\n                   and PDCA.INTERNALPROCESSINGBU_ID =\n                       PDCAD.INTERNALPROCESSINGBU_ID\n                   and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n                   and PDCAD.PLANTDEPARTMENT_ID != PDCA.PLANTDEPARTMENT_ID))\n"
                            + "    or exists (select 1\n          from PLANTDEPTPERCUSTACTDEPT PDCAD\n         where PDCAD.CUSTOMER_ID = WEARER.CUSTOMER_ID\n           and PDCAD.INTERNALPROCESSINGBU_ID = ?\n           and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n           and PDCAD.PLANTDEPARTMENT_ID = ?))\n";
                }
            }

            sqlStatement += getOnlyActive(onlyActive) + "and WEARER.CUSTOMER_ID = ?\n";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += " and " + sqlWhere;
            sqlStatement = sqlStatement.concat(" order by WEARER.WEARERNUMBER ");
            // Clearing the ordered columns keeps the builder from adding a second order by next to
            // the fixed wearer number order; this dereferences sc, so a null criteria fails here
            // even though the block above allows it.
            sc.setOrderedColumns(null);
            // The dynamic SQL builder adds the select list in front of the from clause; unless
            // this is a count select, that list has one language placeholder, which is why the
            // language ID is bound first below.
            sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, getFixedColumnsForShortWearerEmploymentsForCustomer(ssUseWearerFunctionSubtype), "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID", this);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setFetchSize(300);
            // Bind order must match the placeholder order in the final statement: language, plant,
            // the four BU/plant values, the active date, customer, then selection criteria values.
            int idx = 1;
            if (!isCountSelect(sc))
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // A plant condition is bound only when its ID is positive; a plant ID of zero or less
            // in the criteria leaves its placeholder in the SQL unbound.
            if (plantId > 0) {
                stmt.setLong(idx++, plantId);
            }
            if (filterForInternalCalcAndBatchJob) {
                long currentBUID = getSession().getCurrentBusinessUnit().getID();
                long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
            }
            if (onlyActive)
                stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setLong(idx++, customerID);
            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            idx = 1;
            al = new ArrayList();
            // For a count select the result is a single-element list holding the row count, not
            // wearer DTOs.
            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(idx));
                return al;
            }
            while (rs.next()) {
                idx = 1;
                DTOWearerSmall dtoWearerSmall = new DTOWearerSmall(rs.getLong(idx++));
                dtoWearerSmall.setNumber(rs.getLong(idx++));
                dtoWearerSmall.setSearchName(rs.getString(idx++));
                dtoWearerSmall.setFullName(rs.getString(idx++));
                dtoWearerSmall.setEmblemName(rs.getString(idx++));
                dtoWearerSmall.setCustomerEmployeeNumber(rs.getString(idx++));
                // The sex column is expected to hold at least one character; a null or empty value
                // throws here and the error goes to the exception handler.
                dtoWearerSmall.setSex(rs.getString(idx++).charAt(0));
                dtoWearerSmall.setDummyForPool("Y".equals(rs.getString(idx++)));
                dtoWearerSmall.setDateActive(rs.getDate(idx++));
                dtoWearerSmall.setDateInactive(rs.getDate(idx++));
                dtoWearerSmall.setRemark(rs.getString(idx++));
                dtoWearerSmall.setFirstName(rs.getString(idx++));
                dtoWearerSmall.setMyGender(rs.getString(idx++));
                dtoWearerSmall.setSystemUserID(rs.getLong(idx++));
                dtoWearerSmall.setTimestamp(rs.getTimestamp(idx++));
                // The wearer flag takes three columns (ID and two strings); when there is no flag
                // the two strings are skipped so later columns stay aligned.
                long id = rs.getLong(idx++);
                if (!rs.wasNull() && id > 0) {
                    dtoWearerSmall.setFlag(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
                } else {
                    idx += 2;
                }

                // When the list refuses the element, the rows loaded so far are returned at once.
                if (!al.add(fillWearerEmploymentSmall(rs, idx, dtoWearerSmall, ssUseWearerFunctionSubtype)))
                    return al;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

}

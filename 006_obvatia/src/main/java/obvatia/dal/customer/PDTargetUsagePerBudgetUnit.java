/*
 * Persists target usages per budget unit in TARGETUSAGEPERBUDGETUNIT and finds the standard
 * delivery lines that still lack one. The constructor fills the inherited statement strings.
 * create and store bind the same ten non-id columns through bind, while loadInfo and
 * getCollectionInfo read them back through readDataIntoObject, so TABLE_FIELDS, bind and
 * readDataIntoObject must keep one column order. Every method works on the connection of the
 * current Transaction. getActiveStandardDeliveryLinesForInsert returns unsaved objects with no id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDTargetUsagePerBudgetUnit extends PersistenceDelegate<TargetUsagePerBudgetUnit> {

	/**
	 * The eleven columns of TABLE_FIELDS give CREATE its eleven placeholders. STORE sets the same
	 * columns minus the id and puts the id last, which is why store binds the id after bind.
	 */
	public PDTargetUsagePerBudgetUnit() {
		TABLE_FIELDS = "TARGETUSAGEPERBUDGETUNIT_ID, DEPARTMENT_LINK_ID, BUDGETUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		CREATE = "insert into TARGETUSAGEPERBUDGETUNIT (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update TARGETUSAGEPERBUDGETUNIT set DEPARTMENT_LINK_ID = ?, BUDGETUNIT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, ENDDATE = ?, TARGETUSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		REMOVE = "delete from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception {
		// The id comes from getTableNextID before the insert and is set on obj as well as
		// returned, so the caller's object carries its key afterward.
		long id = getTableNextID(Transaction.getConnection(), "TARGETUSAGEPERBUDGETUNIT");
		obj.setID(id);
		int idx = 1;
		// The id takes placeholder 1 and bind fills 2 to 11, returning 12, one past the last
		// placeholder.
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 10 and returns 11, the where-clause id of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row, because the id is not in the table, raises the same
		// SQLException that loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the ten non-id columns in TABLE_FIELDS order starting at idx and returns the next free
	 * index. A missing department, product, size definition, finishing method or target usage goes
	 * in as SQL NULL, while the budget unit id is always bound as a number. SYSTEMUSER_ID is the
	 * calling user and TIMESTAMP the current time, not values taken from obj.
	 */
	private int bind(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID, int idx) throws SQLException {
		if (obj.getDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDepartment().getID());
		}
		stmt.setLong(idx++, obj.getBudgetUnitID());
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		if (obj.getTargetUsage() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, obj.getTargetUsage());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TargetUsagePerBudgetUnit obj) throws Exception {
		// Only the id placeholder is bound; the LOAD row starts with that id, so reading begins at
		// column 2.
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TargetUsagePerBudgetUnit obj, int idx) throws SQLException {
		long departmentID = rs.getLong(idx++);
		obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
		obj.setBudgetUnitID(rs.getLong(idx++));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		double targetUsage = rs.getDouble(idx++);
		obj.setTargetUsage(rs.wasNull() ? null : targetUsage);
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Picks the web user's language when its id is positive, otherwise the plant's: (0, 3) gives 3
	 * and (5, 3) gives 5.
	 */
	private static long language(long webUserLanguageID, long plantLanguageID) {
		return webUserLanguageID > 0 ? webUserLanguageID : plantLanguageID;
	}

	/**
	 * The target usages the criteria select (columns with the alias tubu), each with the product
	 * description in the web user's language, else the plant's.
	 */
	public List<TargetUsagePerBudgetUnit> getCollectionInfo(SelectionCriteria sc, long webUserLanguageID, long plantLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TargetUsagePerBudgetUnit> result = new ArrayList<>();
		try {
			String sqlWhere = getSQLWhere(sc);
			// The product description subselect sits in the select list before the where clause,
			// so its language placeholder is number 1 and the criteria's bind variables start at
			// 2. Rows come sorted by department, then product.
			stmt = con.prepareStatement("select " + getTableFields("tubu") + ", " + getCFsDescriptionSubSelect("tubu.PRODUCT_ID", "PRODUCT")
					+ " from TARGETUSAGEPERBUDGETUNIT tubu" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by tubu.DEPARTMENT_LINK_ID, tubu.PRODUCT_ID");
			stmt.setLong(1, language(webUserLanguageID, plantLanguageID));
			if (sqlWhere != null) {
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the id; readDataIntoObject starts at 2 and, after ten columns,
				// returns 12, the index of the description column.
				TargetUsagePerBudgetUnit tubu = new TargetUsagePerBudgetUnit(rs.getLong(1));
				tubu.setProductDescription(rs.getString(readDataIntoObject(rs, tubu, 2)));
				result.add(tubu);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; if it returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * New target usages (no id, no target usage yet) for the standard delivery lines valid on the
	 * date that the budget unit has no target usage for: of the department, or when departmentID
	 * is not given of the customer's departments for the product, size and finishing method.
	 */
	public ArrayList<TargetUsagePerBudgetUnit> getActiveStandardDeliveryLinesForInsert(Date startDate, Date validAtDate, long departmentID, long budgetUnitID,
			long webUserLanguageID, long plantLanguageID, long productID, long sizeDefinitionID, long finishingMethodID, long customerID, boolean fromWeb,
			boolean showLongDesc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TargetUsagePerBudgetUnit> result = new ArrayList<>();
		try {
			// showLongDesc picks the long or the short product description. Either subselect takes
			// the language as its one placeholder, which is bound first.
			String description = showLongDesc ? getCFsLongDescriptionSubSelect("PLPD.PRODUCT_ID", "PRODUCT") : getCFsDescriptionSubSelect("PLPD.PRODUCT_ID", "PRODUCT");
			// distinct folds several active delivery lines with the same department, product, size
			// and finishing method into one row. The not exists part drops combinations for which
			// the budget unit already has a target usage running on validAtDate.
			stmt = con.prepareStatement("select distinct DP.DEPARTMENT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID, " + description
					+ " from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
					+ " where SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) "
					+ (departmentID > 0 ? " and D.DEPARTMENT_ID = ? " : " and D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? ")
					+ " and not exists (select 1 from TARGETUSAGEPERBUDGETUNIT TU where TU.DEPARTMENT_LINK_ID = D.DEPARTMENT_ID and TU.BUDGETUNIT_ID = ? "
					+ " and TU.PRODUCT_ID = PLPD.PRODUCT_ID and TU.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID and TU.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID "
					+ " and TU.STARTDATE <= ? and (TU.ENDDATE is null or TU.ENDDATE >= ?)) order by DP.DEPARTMENT_ID, PLPD.PRODUCT_ID");
			int idx = 1;
			// When fromWeb is false, the -1 makes language fall back to the plant language.
			stmt.setLong(idx++, language(fromWeb ? webUserLanguageID : -1, plantLanguageID));
			stmt.setDate(idx++, validAtDate);
			stmt.setDate(idx++, validAtDate);
			// With a department there are seven placeholders: language, two dates, department,
			// budget unit and two dates. Without one, the customer, product, size and finishing
			// method take four places, for ten in all.
			if (departmentID > 0) {
				stmt.setLong(idx++, departmentID);
			} else {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, productID);
				stmt.setLong(idx++, sizeDefinitionID);
				stmt.setLong(idx++, finishingMethodID);
			}
			stmt.setLong(idx++, budgetUnitID);
			stmt.setDate(idx++, validAtDate);
			stmt.setDate(idx, validAtDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The new objects have no id and no target usage. Department, product, size and
				// finishing method come from the row and the budget unit from the argument. The
				// start date is startDate, not validAtDate, which only decides which lines and
				// target usages count as active.
				TargetUsagePerBudgetUnit tubu = new TargetUsagePerBudgetUnit();
				tubu.setDepartment(new Department(rs.getLong(1)));
				tubu.setProduct(new Product(rs.getLong(2)));
				tubu.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				tubu.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
				tubu.setProductDescription(rs.getString(5));
				tubu.setBudgetUnitID(budgetUnitID);
				tubu.setStartDate(startDate);
				result.add(tubu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}

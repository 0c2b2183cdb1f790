/*
 * Reads and writes the rows of MULTIREADSCANBATCHCONTENTS, the table that holds the ID codes read
 * in a multi-read scan batch, and builds the read models that the different scan screens show for
 * a batch. The constructor hands the insert, update, delete, single-row select and lock statements
 * to the inherited PersistenceDelegate fields. create, store and loadInfo then bind or read the
 * row's columns in the fixed order of those statements. The get..., has... and count methods each
 * run one ad hoc query, mostly against views filtered by batch id and the session's current
 * language, and map the result columns by position into line objects. Most of them take their
 * connection from Transaction.getConnection(), send failures to ExceptionHandlerServer.handle and
 * close the result set and statement in finally.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.scan.MultiReadExchangeCartSoilInscans;
import obvatia.bl.scan.MultiReadFlagScanBatchContents;
import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.bl.scan.MultiReadOutscanPoolScanAndCountBatchContents;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultireadCountsDTO;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring picks this class up as a repository bean. The two fields below are each read by only one
 * query method, where they choose between two SQL variants.
 */
@Repository
public class PDMultiReadScanBatchContents extends PersistenceDelegate<MultiReadScanBatchContents> {

	/**
	 * Read only in getBatchContentsForOutscanPool. There the company short name decides whether
	 * the PED query, which adds LASTTIMESTAMP and sorts by it, is used.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Read only in getBatchContentsForStackCheckGrouped. It tests for the STACKLABEL module, which
	 * swaps one selected column of the stack view.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds the inherited statement strings once per instance from the static builders at the end
	 * of the class. Keep the bind order in createOrStore and the read order in loadInfo in step
	 * with these column lists, because both work purely by position.
	 */
	public PDMultiReadScanBatchContents() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/** Get All MultiReadScanBatchContents */

	@Override
	public ArrayList<MultiReadScanBatchContents> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
	  // Loads whole table rows, optionally narrowed by the selection criteria, using the column
	  // order of getSQLSelectAll.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList<MultiReadScanBatchContents> al = null;
	  try {
	    String sqlStatement = getSQLSelectAll();
	    // getSQLSelectAll already ends in "where 0=0", so a criteria clause can always be appended
	    // with AND. Variables are bound only when a clause was produced, because without one the
	    // statement has no placeholders at all.
	    final String sqlWhere = getSQLWhere(sc);
			if( sqlWhere!=null ) sqlStatement += " AND " + sqlWhere;
	    stmt = con.prepareStatement(sqlStatement);
	    if( sqlWhere!=null ) doBindVariables(stmt, sc);
	    rs = stmt.executeQuery();
	    // The fetch size only sets the starting capacity of the list, which still grows by one
	    // element per row. al stays null until this line runs, so a failure while preparing or
	    // executing the query leaves null to be returned.
	    al = new ArrayList<MultiReadScanBatchContents>(rs.getFetchSize());
	    while (rs.next()) {
        // The first column's value becomes the object's id. index starts at 1 and each read uses
        // ++index, so the first field mapped comes from column 2 (SUBBATCHNUMBER).
        long id = rs.getLong(1);
      	int index = 1;

        MultiReadScanBatchContents multireadscanbatchcontents = new MultiReadScanBatchContents(id);
			  //* MULTIREADSCANBATCH_id
        multireadscanbatchcontents.setSubBatchNumber(rs.getInt(++index));
			  //* SUBBATCHNUMBER
        multireadscanbatchcontents.setIDCode(rs.getString(++index));
			  //* IDCODE
	  		long uniqueItemId = rs.getLong(++index);
        // getLong returns 0 for SQL NULL, so wasNull is tested straight after each foreign-key
        // read to store null instead of a reference with id 0. The test must follow its own
        // getLong with no other read in between, because wasNull only reports on the last column
        // read.
        if( rs.wasNull() ) multireadscanbatchcontents.setUniqueItem(null);
        else multireadscanbatchcontents.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
			  //* UNIQUEITEM_ID
	  		long multiReadExceptionId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setMultiReadException(null);
        else multireadscanbatchcontents.setMultiReadException(new MultiReadExceptionReason(multiReadExceptionId));
			  //* MULTIREADEXCEPTION_ID
	  		long customerId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setCustomer(null);
        else multireadscanbatchcontents.setCustomer(new Customer(customerId));
		  	//* CUSTOMER_ID
	  		long productId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setProduct(null);
        else multireadscanbatchcontents.setProduct(new Product(productId));
			  //* PRODUCT_ID
	  		long sizeDefinitionId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setSizeDefinition(null);
        else multireadscanbatchcontents.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
			  //* SIZEDEFINITION_ID
        multireadscanbatchcontents.setTimestamp(rs.getTimestamp(++index));
			  //* SCANTIMESTAMP
        multireadscanbatchcontents.setPoolItem("Y".equals(rs.getString(++index)));
			  //* Pool Item - mandatory
        multireadscanbatchcontents.setORPackItem("Y".equalsIgnoreCase(rs.getString(++index)));
			  //* Pack Item - mandatory
	  		long stayId = rs.getLong(++index);
        // POOLITEMYN above and CUSTOMEROWNED below are compared with "Y" case-sensitively, while
        // ORPACKITEMYN uses equalsIgnoreCase. For all three, any other value, NULL included, reads
        // as false.
        if( rs.wasNull() ) multireadscanbatchcontents.setStay(null);
        else multireadscanbatchcontents.setStay(new Stay(stayId));
			  //* STAY_ID
	  		long statusId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setStatus(null);
        else multireadscanbatchcontents.setStatus(new Status(statusId));
			  //* STATUS_ID
        multireadscanbatchcontents.setLastScanTimestamp(rs.getTimestamp(++index));
			  //* LASTSCANTIMESTAMP
	  		long finishingMethodId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setFinishingMethod(null);
        else multireadscanbatchcontents.setFinishingMethod(new FinishingMethod(finishingMethodId));
			  //* FINISHINGMETHOD_ID
	  		long productListPerCustomerId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setProductListPerCustomer(null);
        else multireadscanbatchcontents.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerId));
			  //* PLPC_ID
        multireadscanbatchcontents.setCustomerOwned("Y".equals(rs.getString(++index)));
			  //* Customer Owned - mandatory
	  		long qualityGradeId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setQualityGrade(null);
        else multireadscanbatchcontents.setQualityGrade(new QualityGrade(qualityGradeId));
			  //* QUALITYGRADE_ID
	  		long lastInRouteId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setLastInRoute(null);
        else multireadscanbatchcontents.setLastInRoute(new Route(lastInRouteId));
			  //* LASTINROUTE_ID
	  		long unrelatedLoanId = rs.getLong(++index);
        if( rs.wasNull() ) multireadscanbatchcontents.setUnrelatedLoan(null);
        else multireadscanbatchcontents.setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanId));
			  //* UNRELATEDLOAN_ID
        multireadscanbatchcontents.setTypePfMerchandise(rs.getInt(++index));
			  //* Type of merchandise
        multireadscanbatchcontents.setSecondaryID(rs.getString(++index));
			  //* Secondary ID
        multireadscanbatchcontents.setLastIssueDate(rs.getDate(++index));
			  //* Last Issue Date
        multireadscanbatchcontents.setScan(new Scan(rs.getLong(++index)));
			  //* SCAN_ID
	  		long wearerEmploymentId = rs.getLong(++index);
        // SCAN_ID, read just above, has no wasNull test, so a NULL there becomes new Scan(0).
        // After the wearer employment, DISTRIBUTIONPOINT_ID is stepped over by a bare ++index and
        // never set on the object. Dropping that increment would shift SYSTEMUSER_ID and the batch
        // number onto the wrong columns.
        if( rs.wasNull() ) multireadscanbatchcontents.setWearerEmployment(null);
        else multireadscanbatchcontents.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
			  //* WEAREREMPLOYMENT_ID
        ++index;
			  //* DISTRIBUTIONPOINT_ID
        multireadscanbatchcontents.setSystemUserID(rs.getLong(++index));
			  //* SYSTEMUSER_ID
        multireadscanbatchcontents.setUniqueItemBatchNumber(rs.getString(++index));
			  //* Belongs To Batch Number
			al.add(multireadscanbatchcontents);
	    }
	  } catch (Exception e) {
	    // Catches every exception, SQL or mapping, and passes it on. Closing happens in its own
	    // try, so a failure while closing is also routed to the handler.
	    ExceptionHandlerServer.handle(e);
	  } finally {
		  try {
		    DbUtils.close(rs, stmt);
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  }
	  }
	  // When no row matches, the list is empty rather than null.
	  return al;
	}

	public List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiScanBatchID) throws ServerArchipelException  {
		// Builds one flag-scan line for each content row of the batch that has no exception
		// reason. Product, size, finishing method, parent product, stay and status come with texts
		// in the session language, and customer, wearer, department, distribution point and
		// delivery point details are added where present.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MultiReadFlagScanBatchContents> al = null;
		try {
			// Customer, wearer, distribution point, delivery point, department and finishing
			// method are joined with left outer joins, so a missing one yields NULL columns.
			// Product, size definition, stay and status are joined in the WHERE clause, which
			// works as an inner join: a row whose id for one of these is NULL or unmatched is left
			// out of the result.
			String sqlStatement = " select MRBC.IDCODE,\n" +
					"       MRBC.UNIQUEITEM_ID,\n" +
					"       MRBC.POOLITEMYN,\n" +
					"       P.CODE,\n" +
					"       (select PD.DESCRIPTION\n" +
					"          from PRODUCT_DESC PD\n" +
					"         where PD.PRODUCT_ID = MRBC.PRODUCT_ID\n" +
					"           and PD.LANGUAGE_ID = ?) PRODDESC,\n" +
					"       SD.CODE,\n" +
					"       (select SDD.DESCRIPTION\n" +
					"          from SIZEDEFINITION_DESC SDD\n" +
					"         where SDD.SIZEDEFINITION_ID = MRBC.SIZEDEFINITION_ID\n" +
					"           and SDD.LANGUAGE_ID = ?) SIZEDESC,\n" +
					"       FM.CODE,\n" +
					"       (select FMD.DESCRIPTION\n" +
					"          from FINISHINGMETHOD_DESC FMD\n" +
					"         where FMD.FINISHINGMETHOD_ID = MRBC.FINISHINGMETHOD_ID\n" +
					"           and FMD.LANGUAGE_ID = ?) FINMDESC,\n" +
					"       (select PP.CODE\n" +
					"          from PRODUCT PP\n" +
					"         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID) PARENTPRODUCT,\n" +
					"       (select PD.DESCRIPTION\n" +
					"          from PRODUCT_DESC PD\n" +
					"         where PD.PRODUCT_ID = P.PARENTPRODUCT_ID\n" +
					"           and PD.LANGUAGE_ID = ?) PARENTPRODDESC,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       C.CUSTOMERNUMBER,\n" +
					"       C.NAME,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       W.WEARERNUMBER,\n" +
					"       W.FULLNAME,\n" +
					"       DEP.DEPARTMENTNUMBER,\n" +
					"       DEP.DESCRIPTION,\n" +
					"       DIP.DISTRIBUTIONPOINT_ID,\n" +
					"       DIP.DISTRIBUTIONPOINTNUMBER,\n" +
					"       DIP.DESCRIPTION,\n" +
					"       DP.CODE,\n" +
					"       DP.DESCRIPTION,\n" +
					"       S.STAYNR,\n" +
					"       (select SDESC.DESCRIPTION\n" +
					"          from STAY_DESC SDESC\n" +
					"         where SDESC.STAY_ID = MRBC.STAY_ID\n" +
					"           and SDESC.LANGUAGE_ID = ?),\n" +
					"       ST.CODE,\n" +
					"       (select STDESC.DESCRIPTION\n" +
					"          from STATUS_DESC STDESC\n" +
					"         where STDESC.STATUS_ID = MRBC.STATUS_ID\n" +
					"           and STDESC.LANGUAGE_ID = ?)\n" +
					"  from MULTIREADSCANBATCHCONTENTS MRBC\n" +
					"  left outer join CUSTOMER C\n" +
					"    on MRBC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
					"  left outer join WEAREREMPLOYMENT WE\n" +
					"    on WE.WEAREREMPLOYMENT_ID = MRBC.WEAREREMPLOYMENT_ID\n" +
					"  left outer join WEARER W\n" +
					"    on W.WEARER_ID = WE.WEARER_ID\n" +
					"  left outer join DISTRIBUTIONPOINT DIP\n" +
					"    on DIP.DISTRIBUTIONPOINT_ID = MRBC.DISTRIBUTIONPOINT_ID\n" +
					"  left outer join DELIVERYPOINT DP\n" +
					"    on DP.DELIVERYPOINT_ID = MRBC.DELIVERYPOINT_ID\n" +
					"  left outer join DEPARTMENT DEP\n" +
					"    on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID " +
					"\tleft outer join FINISHINGMETHOD FM\n" +
					"    on FM.FINISHINGMETHOD_ID = MRBC.FINISHINGMETHOD_ID" +
					", PRODUCT P,\n" +
					" \t SIZEDEFINITION SD" +
					", STATUS ST, STAY S" +
					"  where MRBC.MULTIREADSCANBATCH_ID = ?\n" +
					"   and P.PRODUCT_ID = MRBC.PRODUCT_ID\n" +
					"   and SD.SIZEDEFINITION_ID = MRBC.SIZEDEFINITION_ID\n" +
					"   and S.STAY_ID = MRBC.STAY_ID\n" +
					"   and ST.STATUS_ID = MRBC.STATUS_ID\n" +
					"   and MRBC.MULTIREADEXCEPTION_ID is null\n";

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders 1 to 6 belong to the six description subselects in SELECT order
			// (product, size, finishing method, parent product, stay, status), and all take the
			// current language. Placeholder 7 is the batch id in the WHERE clause.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			stmt.setLong(5, getSession().getCurrentLanguage().getID());
			stmt.setLong(6, getSession().getCurrentLanguage().getID());
			stmt.setLong(7, multiScanBatchID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			MultiReadFlagScanBatchContents line = null;
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				line = new MultiReadFlagScanBatchContents();
				line.setIdCode(rs.getString(idx++));
				// UNIQUEITEM_ID is read without a wasNull test, so NULL becomes 0. The pool flag
				// is true only for an exact "Y".
				line.setUniqueItemId(rs.getLong(idx++));
				line.setPool("Y".equals(rs.getString(idx++)));

				line.setProductCode(rs.getString(idx++));
				line.setProductDescription(rs.getString(idx++));
				line.setSizeCode(rs.getString(idx++));
				line.setSizeDescription(rs.getString(idx++));
				line.setFmCode(rs.getString(idx++));
				line.setFmDescription(rs.getString(idx++));
				line.setParentProductCode(rs.getString(idx++));
				line.setParentProductDescription(rs.getString(idx++));

				// Numeric columns from the outer joins are mapped to -1 when NULL, and texts are
				// mapped to null. For example, a row with no wearer employment gives
				// wearerEmploymentId -1, wearerNumber -1 and wearerName null, so callers can test
				// for -1 instead of mistaking 0 for a real number.
				long customerId = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setCustomerId(-1);
				} else {
					line.setCustomerId(customerId);
				}
				long customerNumber = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setCustomerNumber(-1);
				} else {
					line.setCustomerNumber(customerNumber);
				}
				String customerName = rs.getString(idx++);
				if (rs.wasNull()) {
					line.setCustomerName(null);
				} else {
					line.setCustomerName(customerName);
				}
				long wearerEmploymentId = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setWearerEmploymentId(-1);
				} else {
					line.setWearerEmploymentId(wearerEmploymentId);
				}
				long wearerNumber = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setWearerNumber(-1);
				} else {
					line.setWearerNumber(wearerNumber);
				}
				String wearerName = rs.getString(idx++);
				if (rs.wasNull()) {
					line.setWearerName(null);
				} else {
					line.setWearerName(wearerName);
				}
				long departmentNumber = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setDepartmentNumber(-1);
				} else {
					line.setDepartmentNumber(departmentNumber);
				}
				String departmentName = rs.getString(idx++);
				if (rs.wasNull()) {
					line.setDepartmentDescription(null);
				} else {
					line.setDepartmentDescription(departmentName);
				}
				long disributionPointId = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setDisributionPointId(-1);
				} else {
					line.setDisributionPointId(disributionPointId);
				}
				long distributionPointNumber = rs.getLong(idx++);
				if (rs.wasNull()) {
					line.setDistributionPointNumber(-1);
				} else {
					line.setDistributionPointNumber(distributionPointNumber);
				}
				String distributionPointDescription = rs.getString(idx++);
				if (rs.wasNull()) {
					line.setDistributionPointDescription(null);
				} else {
					line.setDistributionPointDescription(distributionPointDescription);
				}
				String deliveryPointCode = rs.getString(idx++);
				if (rs.wasNull()) {
					line.setDeliveryPointCode(null);
				} else {
					line.setDeliveryPointCode(deliveryPointCode);
				}
				String deliveryPointDescripton = rs.getString(idx++);
				if (rs.wasNull()) {
					line.setDeliveryPointDescripton(null);
				} else {
					line.setDeliveryPointDescripton(deliveryPointDescripton);
				}

				// Stay number and status code come from the inner-joined tables, so they are read
				// without null handling. Their descriptions can still be null when no text exists
				// in the session language.
				line.setStayNumber(rs.getInt(idx++));
				line.setStayDescription(rs.getString(idx++));

				line.setStatusCode(rs.getString(idx++));
				line.setStatusDescription(rs.getString(idx++));

				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	public List<MultiReadInscanBatchContents> getBatchContentsForInscan(long multiScanBatchID, boolean groupBySize) throws ServerArchipelException  {
		  // Counts the batch's rows without an exception reason per product, and per product and
		  // size when groupBySize is set. A UNION ALL then appends counts per container type from
		  // the batch's MULTIREADSCANBATCHCONTKNT rows, giving one line per group.
		  Connection con = Transaction.getConnection();
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  ArrayList<MultiReadInscanBatchContents> al = null;
		  try {
		    // coalesce falls back to the product code when no description text is found. Each
		    // getCFsDescriptionSubSelect call gets "?" for its language, and the binding below
		    // supplies one language id per call, in the order the calls appear in the text.
		    String sqlStatement = "select p.code         prodcode,\n" +
						  "coalesce("+ getCFsDescriptionSubSelect("x.product_id", "product", "?") +", p.code), ";
						if (groupBySize) {
							sqlStatement += getCFsDescriptionSubSelect("x.sizedefinition_id", "sizedefinition", "?") + ", ";
						}
						sqlStatement += "       x.qty\n" +
										       "  from product p,\n";
						if (groupBySize) {
							sqlStatement += "       (select t.product_id, t.sizedefinition_id, count(*) qty\n";
						} else {
							sqlStatement += "       (select t.product_id , count(*) qty\n";
						}
										sqlStatement += "          from multireadscanbatchcontents t\n" +
										                                 "         where t.multireadscanbatch_id = ?\n" +
										                                 "           and t.multireadexception_id is null\n";
						if (groupBySize) {
							sqlStatement += " group by t.product_id, t.sizedefinition_id ) x\n";
						} else {
							sqlStatement += " group by t.product_id ) x\n";
						}
					  sqlStatement += " where p.product_id = x.product_id\n";
						sqlStatement += " union all\n " +
														"select c.code prodcode,\n "+
														"coalesce(" + getCFsDescriptionSubSelect("x.containertype_id", "containertype", "?") + ", c.code), ";
						// When grouping by size, the container branch selects a null size column,
						// so that both UNION ALL branches return the same number of columns in the
						// same positions.
						if (groupBySize) {
							sqlStatement += "  null sizedesc,\n";
						}
						sqlStatement +=  "       x.qty\n" +
														 "  from containertype c,\n" +
														 "       (select tk.containertype_id, count(*) qty\n" +
														 "          from multireadscanbatchcontknt tk\n" +
														 "         where tk.multireadscanbatch_id = ?\n" +
														 "           and tk.multireadexception_id is null\n" +
														 "         group by tk.containertype_id) x\n" +
														 " where c.containertype_id = x.containertype_id\n";

					stmt = con.prepareStatement(sqlStatement);
					// Binds follow the text order: product-description language, then the
					// size-description language only when grouping, then the batch id of the
					// product subquery, then the container-description language, then the batch id
					// of the container subquery. That makes 5 parameters with groupBySize and 4
					// without.
					int index = 1;
					stmt.setLong(index++, getSession().getCurrentLanguage().getID());
					if (groupBySize) {
						stmt.setLong(index++, getSession().getCurrentLanguage().getID());
					}
					stmt.setLong(index++, multiScanBatchID);
					stmt.setLong(index++, getSession().getCurrentLanguage().getID());
					stmt.setLong(index++, multiScanBatchID);
		    rs = stmt.executeQuery();
		    al = new ArrayList<MultiReadInscanBatchContents>(rs.getFetchSize());
				MultiReadInscanBatchContents line = null;
				int idx = 1;
		    while (rs.next()) {
					idx = 1;
					line = new MultiReadInscanBatchContents();
					line.setProductCode(rs.getString(idx++));
					line.setProductDescription(rs.getString(idx++));
					// The size column exists only when grouping, so the quantity is column 4 with
					// groupBySize and column 3 without. Container lines then carry a null size
					// description.
					if (groupBySize) {
						line.setSizeDescription(rs.getString(idx++));
					}
					line.setQuantity(rs.getLong(idx++));
					al.add(line);
		    }
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    try {
		      DbUtils.close(rs, stmt);
		    } catch (Exception e) {
		      ExceptionHandlerServer.handle(e);
		    }
		  }
			return al;
	}

	public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(long multiScanBatchID, int subBatchNumber) throws ServerArchipelException  {
	  // Reads the per-item stack-check rows of one sub-batch from v_multireadstack in the session
	  // language, one line per view row, in the order the view returns them.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList<MultiReadStackCheckStackContents> al = null;
	  try {
	    String sqlStatement =
			  "select v.multireadscanbatch_id, v.subbatchnumber, \n" +
			  "v.idcode, \n" +
			  "v.language_id, \n" +
			  "v.customer_id, \n" +
			  "v.product_id, \n" +
			  "v.sizedefinition_id, \n" +
			  "v.stackcheckstacksize, \n" +
			  "v.stackcheckpack, \n" +
			  "v.multireadexception_id, \n" +
			  "v.message, \n" +
			  "v.header_desc, \n" +
			  "v.stackcheckproductidentified, \n" +
			  "v.other_products_qty, \n" +
			  "v.itemspartlytagged \n" +
			  "from v_multireadstack v \n" +
			  "where v.multireadscanbatch_id = ? \n" +
			  "and v.subbatchnumber = ? \n" +
			  "and v.language_id = ?";
		  stmt = con.prepareStatement(sqlStatement);
		  // The int sub-batch number is widened and bound with setLong. It is read back below as a
		  // string.
		  stmt.setLong(1, multiScanBatchID);
		  stmt.setLong(2, subBatchNumber);
		  stmt.setLong(3, getSession().getCurrentLanguage().getID());
		  rs = stmt.executeQuery();
		  al = new ArrayList<>(rs.getFetchSize());
		  MultiReadStackCheckStackContents line = null;
		  int idx = 1;
		  while (rs.next()) {
			  idx = 1;
			  line = new MultiReadStackCheckStackContents();
			  line.setMultiReadScanBatchID(rs.getLong(idx++));
			  // Y/N columns become true only for an exact "Y". MULTIREADEXCEPTION_ID and the other
			  // ids have no wasNull tests, so a NULL in any of them reads as 0.
			  line.setSubBatchNumber(rs.getString(idx++));
			  line.setIDCode(rs.getString(idx++));
			  line.setLanguageID(rs.getLong(idx++));
			  line.setCustomerID(rs.getLong(idx++));
			  line.setProductID(rs.getLong(idx++));
			  line.setSizeDefinitionID(rs.getLong(idx++));
			  line.setStackSize(rs.getInt(idx++));
			  line.setPack("Y".equals(rs.getString(idx++)));
			  line.setMultiReadExceptionID(rs.getLong(idx++));
			  line.setMessage(rs.getString(idx++));
			  line.setPackStackDescription(rs.getString(idx++));
			  line.setProductIdentified("Y".equals(rs.getString(idx++)));
			  line.setOtherProductsQuantity(rs.getInt(idx++));
			  line.setItemsPartlyTagged("Y".equals(rs.getString(idx++)));
			  al.add(line);
		  }
	  } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	  } finally {
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	  }
	  return al;
	}

	public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheckGrouped(long multiScanBatchID) throws ServerArchipelException  {
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  List<MultiReadStackCheckStackContents> al = null;

	  // The module test runs before the query and only picks which mixed-customers column is
	  // selected. Both choices sit at position 13, so the read order below is the same either way.
	  boolean stackLabelModule = systemSettingsAndModulesMgr.hasModule(ABSModules.STACKLABEL);

	  try {
			String sqlStatement =
					"select V.MULTIREADSCANBATCH_ID, \n" +
							"       V.STACKCHECKPACK, \n" +
							"       V.STACKCHECKPRODUCTIDENTIFIED, \n" +
							"       V.HEADER_DESC, \n" +
							"       V.STACKCHECKSTACKSIZE, \n" +
							"       V.PRODUCT_DESC, \n" +
							"       V.SIZE_DESC, \n" +
							"       V.SCAN_QTY, \n" +
							"       V.STATUS_NUMBER, \n" +
							"       V.STATUS_QTY, \n" +
							"       V.MISSING_QTY, \n" +
							"       V.OTHER_PRODUCTS_QTY, \n" +
							(stackLabelModule ? " V.MIXED_CUSTOMERS_IGNORE_POOL, \n" : " V.MIXED_CUSTOMERS, \n") +
							"       V.PRODUCT_ID, \n" +
							"       V.CUSTOMERNAME,  \n" +
							"       V.RELATEDCUSTOMER_ID, \n" +
							"       V.STACKSIZE_ID \n" +
							"  from V_MULTIREADSTACKORPACK v \n" +
							" where V.MULTIREADSCANBATCH_ID = ? \n" +
							"   and V.LANGUAGE_ID = ? \n";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1, multiScanBatchID);
		  stmt.setLong(2, getSession().getCurrentLanguage().getID());
		  rs = stmt.executeQuery();
		  al = new ArrayList<>(rs.getFetchSize());
		  MultiReadStackCheckStackContents line = null;
		  int idx = 1;
		  while (rs.next()) {
			  idx = 1;
			  line = new MultiReadStackCheckStackContents();
			  line.setMultiReadScanBatchID(rs.getLong(idx++));
			  line.setPack("Y".equals(rs.getString(idx++)));
			  line.setProductIdentified("Y".equals(rs.getString(idx++)));
			  line.setPackStackDescription(rs.getString(idx++));
			  line.setStackSize(rs.getInt(idx++));
			  // The line's product text is built from product and size. "Shirt" with "L" gives
			  // "Shirt L", product alone gives "Shirt", and a null product gives "" even when a
			  // size text exists.
			  String productDescription = rs.getString(idx++);
				String sizeDescription = rs.getString(idx++);
				if(productDescription != null){
					if(sizeDescription != null){
						line.setProductDescription(productDescription + " " + sizeDescription);
					}else{
						line.setProductDescription(productDescription);
					}
				}else{
					line.setProductDescription("");
				}
			  // SCAN_QTY is stored as the number of pieces, and STATUS_NUMBER as the status.
			  line.setNoPieces(rs.getInt(idx++));
				line.setStatus(rs.getInt(idx++));
			  line.setStatusQty(rs.getInt(idx++));
			  line.setMissingQuantity(rs.getInt(idx++));
				line.setOtherProductsQuantity(rs.getInt(idx++));
					int mixedCustomers = rs.getInt(idx++);
					// A negative value is stored as 0. NULL also ends up as 0, because getInt
					// returns 0 for it.
					line.setMixedCustomers(mixedCustomers > 0 ? mixedCustomers : 0);
				line.setProductID(rs.getLong(idx++));
				line.setCustomerName(rs.getString(idx++));
				// The view's RELATEDCUSTOMER_ID fills the customer id, and STACKSIZE_ID fills the
				// size definition id.
				line.setCustomerID(rs.getLong(idx++));
				line.setSizeDefinitionID(rs.getLong(idx++));
			  al.add(line);
		  }
	  } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	  } finally {
		DbUtils.close(rs, stmt);
	  }
	  return al;
	}

	public List<MultiReadStackCheckStackContents> getExceptionLinesForStackCheckGrouped(long multiScanBatchID) throws ServerArchipelException  {
	  // Lists the rejected items of the batch from v_multireadstackexceptions in the session
	  // language. The exception description is stored as the line's message.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  List<MultiReadStackCheckStackContents> al = null;
	  try {
       	String sqlStatement =
			    "select v.multireadscanbatch_id,\r\n"      +
			    "       v.idcode, \n" +
			    "       v.multireadexception_id, \n" +
			    "       v.product_desc, \n" +
			    "       v.size_desc, \n" +
			    "       v.exception_desc, \n" +
			    "       v.product_id \n" +
			    "  from v_multireadstackexceptions v \n" +
			    " where v.multireadscanbatch_id = ? \n" +
			    "   and v.language_id = ?";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1, multiScanBatchID);
		  stmt.setLong(2, getSession().getCurrentLanguage().getID());
		  rs = stmt.executeQuery();
		  al = new ArrayList<>(rs.getFetchSize());
		  MultiReadStackCheckStackContents line = null;
		  int idx = 1;
		  while (rs.next()) {
			  idx = 1;
			  line = new MultiReadStackCheckStackContents();
			  line.setMultiReadScanBatchID(rs.getLong(idx++));
			  line.setIDCode(rs.getString(idx++));
			  // The exception id is read with getInt, so NULL becomes 0.
			  line.setMultiReadExceptionID(rs.getInt(idx++));
			  String productDescription = rs.getString(idx++);
			  String sizeDescription = rs.getString(idx++);
			  // Unlike the grouped stack read, this needs both texts: "Shirt" with "L" gives
			  // "Shirt L", and if either is missing the product text becomes "".
			  if(productDescription != null && sizeDescription != null){
					line.setProductDescription(productDescription + " " + sizeDescription);
			  }
			  else {
				  line.setProductDescription("");
			  }
			  line.setMessage(rs.getString(idx++));
			line.setProductID(rs.getLong(idx++));
			  al.add(line);
		  }
	  } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	  } finally {
		DbUtils.close(rs, stmt);
	  }
	  return al;
	}

  public List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiScanBatchID)
                         throws ServerArchipelException {
    // Reads the scanned quantity per product code, size and finishing method of the batch from
    // V_MULTIREADPOOLCONTAINERCONT in the session language. The setters follow the SELECT column
    // order.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<MultiReadOutscanPoolBatchContents> al = null;
    try {
        String sqlStatement = 
          "select V.CODE, V.PRODDESC, V.SIZEDESC, V.FINMDESC, V.QTYSCANNED \n"+
          "from V_MULTIREADPOOLCONTAINERCONT V\n"+ 
          "where V.MULTIREADSCANBATCH_ID = ?\n"+      
          "and V.LANGUAGE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, multiScanBatchID);
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      rs = stmt.executeQuery();
      al = new ArrayList<MultiReadOutscanPoolBatchContents>(rs.getFetchSize());
      MultiReadOutscanPoolBatchContents line = null;
      int idx = 1;
      while (rs.next()) {
        idx = 1;
        line = new MultiReadOutscanPoolBatchContents();
        line.setProductCode(rs.getString(idx++));
        line.setProductDescription(rs.getString(idx++));
        line.setSizeDescription(rs.getString(idx++));
        line.setFinishingMethodDescription(rs.getString(idx++));
        line.setQuantityScanned(rs.getLong(idx++));
        al.add(line);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiScanBatchID)
                                                       throws ServerArchipelException {
     // Reads, per product, size and finishing method, the ordered, delivered, balance, approved,
     // actual delivery, actual-delivery balance and scanned quantities of a pool outscan batch.
     Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;
     ResultSet rs = null;
     ArrayList<MultiReadOutscanPoolBatchContents> al = null;
     try {
         String sqlStatement = 
          "select V.PRODDESC, V.SIZEDESC, V.FINMDESC, V.ORDEREDQTY, V.DELIVEREDQTY, V.BALANCE, V.APPROVEDQTY, V.ACTUALDELIVERY, V.BALANCEBASEDONACTUALDELIVERY, V.SCANNEDQTY \n"+
          "from V_MULTIREADPOOLBATCH V\n"+ 
          "where V.MULTIREADSCANBATCH_ID = ?\n"+      
          "and V.LANGUAGE_ID = ?";
         String sqlStatementPED = 
           "select V.PRODDESC, V.SIZEDESC, V.FINMDESC, \n" +
             "          V.ORDEREDQTY, V.DELIVEREDQTY, V.BALANCE, V.APPROVEDQTY, \n" +
             "         V.ACTUALDELIVERY, V.BALANCEBASEDONACTUALDELIVERY, V.SCANNEDQTY, V.LASTTIMESTAMP\n"+
             "            from V_MULTIREADPOOLBATCH_SCANTIME V\n"+ 
             "            where V.MULTIREADSCANBATCH_ID = ?\n"+      
             "              and V.LANGUAGE_ID = ?  order by V.LASTTIMESTAMP desc nulls last";
         int idx = 1;
        // The company short name is compared case-insensitively with the PED code. When they
        // match, the scan-time view is used and rows come newest first, with NULL timestamps last.
        // Otherwise the query has no ORDER BY, so the row order is up to the database.
        boolean isPED = CustomerCode.PED.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
        stmt = con.prepareStatement( isPED? sqlStatementPED:sqlStatement);
        stmt.setLong(idx++, multiScanBatchID);
        // Both variants have the same two placeholders, batch id then language, so one binding
        // serves either statement.
        stmt.setLong(idx, getSession().getCurrentLanguage().getID());

       rs = stmt.executeQuery();
       al = new ArrayList<MultiReadOutscanPoolBatchContents>(rs.getFetchSize());
       MultiReadOutscanPoolBatchContents line = null;
       idx = 1;
       while (rs.next()) {
         idx = 1;
         line = new MultiReadOutscanPoolBatchContents();
         // The first ten columns are identical in both variants. The PED variant's eleventh
         // column, LASTTIMESTAMP, serves only the ordering and is not read.
         line.setProductDescription(rs.getString(idx++));
         line.setSizeDescription(rs.getString(idx++));
         line.setFinishingMethodDescription(rs.getString(idx++));
        line.setQuantityOrdered(rs.getLong(idx++));
         line.setQuantityDelivered(rs.getLong(idx++));
         line.setBalance(rs.getLong(idx++));
         line.setApprovedQuantity(rs.getLong(idx++));
         line.setActualDelivery(rs.getLong(idx++));
         line.setBalanceBasedOnActualDelivery(rs.getLong(idx++));
         line.setQuantityScanned(rs.getLong(idx++));
         al.add(line);
       }
     } catch (Exception e) {
       ExceptionHandlerServer.handle(e);
     } finally {
       try {
         DbUtils.close(rs, stmt);
       } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
       }
     }
     return al;
   }

  public List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId)
                             throws ServerArchipelException {
    // Builds the same pool line shape for a packing note, read from V_MULTIREADPOOLPNLINES by
    // packing note id. There is no approved-quantity column, so that field is left unset.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<MultiReadOutscanPoolBatchContents> al = null;
    try {
        String sqlStatement = 
          "select V.PRODDESC, V.SIZEDESC, V.FINMDESC, V.ORDEREDQTY, V.DELIVEREDQTY, V.BALANCE, V.ACTUALDELIVERY, V.BALANCEBASEDONACTUALDELIVERY, V.SCANNEDQTY \n"+
          "from V_MULTIREADPOOLPNLINES V\n"+ 
          "where V.PACKINGNOTE_ID = ?\n"+      
          "and V.LANGUAGE_ID = ?";
        int idx = 1;
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(idx++, packingNoteId);
        stmt.setLong(idx, getSession().getCurrentLanguage().getID());

       rs = stmt.executeQuery();
        al = new ArrayList<MultiReadOutscanPoolBatchContents>(rs.getFetchSize());
      MultiReadOutscanPoolBatchContents line = null;
      idx = 1;
      while (rs.next()) {
        idx = 1;
        line = new MultiReadOutscanPoolBatchContents();
        line.setProductDescription(rs.getString(idx++));
        line.setSizeDescription(rs.getString(idx++));
        line.setFinishingMethodDescription(rs.getString(idx++));
       line.setQuantityOrdered(rs.getLong(idx++));
        line.setQuantityDelivered(rs.getLong(idx++));
        line.setBalance(rs.getLong(idx++));
        line.setActualDelivery(rs.getLong(idx++));
        line.setBalanceBasedOnActualDelivery(rs.getLong(idx++));
        line.setQuantityScanned(rs.getLong(idx++));
        al.add(line);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long multiScanBatchID) throws ServerArchipelException  {
	  // Runs two queries on the same view: the newest 100 rows of the batch, for display, and the
	  // count of approved rows over the whole batch. That count is copied onto every line.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  PreparedStatement stmt2 = null;
	  ResultSet rs2 = null;
	  int noOfApprovedItems = 0;
	  ArrayList<MultiReadInscanContinuousBatchContents> al = null;
	  try {
	    // The inner query sorts newest first before the outer rownum filter. Oracle assigns rownum
	    // before ORDER BY at the same query level, so moving the filter inside would keep 100
	    // arbitrary rows and only then sort them.
	    final String sqlStatement =
			    "select *\n" +
			    "  from (select v.scantimestamp, v.idcode, v.multireadexception_id, v.info\n" +
			    "          from v_multireadinscancont v\n" +
			    "         where v.multireadscanbatch_id = ?\n" +
			    "           and v.language_id = ?\n" +
			    "         order by v.scantimestamp desc)\n" +
			    " where rownum <= 100";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1, multiScanBatchID);
		  stmt.setLong(2, getSession().getCurrentLanguage().getID());
		  rs = stmt.executeQuery();
		  al = new ArrayList<MultiReadInscanContinuousBatchContents>(rs.getFetchSize());
		  final String sqlStatement2 =
			    "select count(*)\n" + "  from v_multireadinscancont v\n" + " where v.multireadscanbatch_id = ?\n"
			        + "   and v.language_id = ?"+" AND (v.multireadexception_id IS NULL OR v.multireadexception_id<=0)";
		  stmt2 = con.prepareStatement(sqlStatement2);
		  stmt2.setLong(1, multiScanBatchID);
		  stmt2.setLong(2, getSession().getCurrentLanguage().getID());
		  rs2 = stmt2.executeQuery();
		  // count(*) always returns one row. If it did not, the count would stay 0.
		  if (rs2.next()) {
			  noOfApprovedItems = rs2.getInt(1);
		  }
		  MultiReadInscanContinuousBatchContents line = null;
		  int idx = 1;
		  while (rs.next()) {
			  idx = 1;
			  line = new MultiReadInscanContinuousBatchContents();
			  line.setScanTimestamp(rs.getTimestamp(idx++));
			  line.setIDCode(rs.getString(idx++));
			  line.setMultiReadEceptionID(rs.getLong(idx++));
			  line.setInfo(rs.getString(idx++));
			  line.setApprovedItems(noOfApprovedItems);
			  al.add(line);
		  }
	  } catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
	  } finally {
		  // Both result set and statement pairs are closed. The second pair is still null if the
		  // failure happened before it was prepared.
		  DbUtils.close(rs, stmt);
		  DbUtils.close(rs2, stmt2);
	  }
	  return al;
	}

  public List<VariableServiceShortcutDetails> getBatchContentsForVariableCharges(long multiScanBatchID)
      throws ServerArchipelException {
    // The list is created up front, so the method returns an empty list rather than null when
    // nothing matches or the query fails.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<VariableServiceShortcutDetails> list = new ArrayList<>();
    try {
      // Returns customer, department and distribution point for each row of the batch without an
      // exception reason, newest scan first. The distribution point falls back to
      // PREV_DISTRIBUTIONPOINT_ID when the current one is NULL, and the inner joins drop rows
      // where both are NULL. The customer returned is the department's, while the VARIABLESERVICES
      // test reads the customer named on the row itself. A NULL or zero VARIABLESERVICES fails ">
      // 0", so that row is left out.
      String sqlStatement =
          "select D.CUSTOMER_ID,\r\n" + "       D.DEPARTMENT_ID,\r\n"
              + "       nvl(MBS.DISTRIBUTIONPOINT_ID, MBS.PREV_DISTRIBUTIONPOINT_ID)\r\n"
              + "  from MULTIREADSCANBATCHCONTENTS MBS\r\n" + "  join DISTRIBUTIONPOINT DP\r\n"
              + "    on DP.DISTRIBUTIONPOINT_ID =\r\n"
              + "       nvl(MBS.DISTRIBUTIONPOINT_ID, MBS.PREV_DISTRIBUTIONPOINT_ID)\r\n"
              + "  join DEPARTMENT D\r\n" + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
              + " where MBS.MULTIREADSCANBATCH_ID = ?\r\n" + "   and MBS.MULTIREADEXCEPTION_ID is null\r\n"
              + "   and (select VARIABLESERVICES\r\n" + "          from CUSTOMER C\r\n"
              + "         where C.CUSTOMER_ID = MBS.CUSTOMER_ID) > 0\r\n"
              + " order by MBS.SCANTIMESTAMP desc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, multiScanBatchID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        list.add(new VariableServiceShortcutDetails(new Customer(rs.getLong(1)),
            new Department(rs.getLong(2)), new DistributionPoint(rs.getLong(3))));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long multiScanBatchID) throws ServerArchipelException  {
	  // Works like getBatchContentsForInscanContinuous, but reads v_multireadrewashscancont and
	  // returns every matching row, with no 100-row limit and no ORDER BY.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		int noOfApprovedItems = 0;
	  ArrayList<MultiReadInscanContinuousBatchContents> al = null;
	  try {
	    final String sqlStatement =
			    "select v.scantimestamp, v.idcode, v.multireadexception_id, v.info\n" +
			    "from v_multireadrewashscancont v\n" +
			    "where v.multireadscanbatch_id = ?\n" +
			    "and v.language_id = ?\n";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1, multiScanBatchID);
		  stmt.setLong(2, getSession().getCurrentLanguage().getID());
		  rs = stmt.executeQuery();
		  al = new ArrayList<MultiReadInscanContinuousBatchContents>(rs.getFetchSize());
		  final String sqlStatement2 =
			    "select count(*)\n" + "  from v_multireadrewashscancont v\n" + " where v.multireadscanbatch_id = ?\n"
			        + "   and v.language_id = ?"+" AND (v.multireadexception_id IS NULL OR v.multireadexception_id<=0)";
		  stmt2 = con.prepareStatement(sqlStatement2);
		  stmt2.setLong(1, multiScanBatchID);
		  stmt2.setLong(2, getSession().getCurrentLanguage().getID());
		  rs2 = stmt2.executeQuery();
		  if (rs2.next()) {
			  noOfApprovedItems = rs2.getInt(1);
		  }
		  MultiReadInscanContinuousBatchContents line = null;
		  int idx = 1;
		  while (rs.next()) {
			  idx = 1;
			  line = new MultiReadInscanContinuousBatchContents();
			  line.setScanTimestamp(rs.getTimestamp(idx++));
			  line.setIDCode(rs.getString(idx++));
			  line.setMultiReadEceptionID(rs.getLong(idx++));
			  line.setInfo(rs.getString(idx++));
			  line.setApprovedItems(noOfApprovedItems);
			  al.add(line);
		  }
	  } catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
	  } finally {
		  DbUtils.close(rs, stmt);
		  DbUtils.close(rs2, stmt2);
	  }
	  return al;
	}

	public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long multiScanBatchID, boolean scanByRoute) throws ServerArchipelException  {
		  // Groups the batch's rows without an exception reason by planned out date, customer,
		  // department (through the distribution point) and wearer (through the wearer
		  // employment), and by planned route when scanByRoute is set. It returns one line per
		  // group with its item count.
		  Connection con = Transaction.getConnection();
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  ArrayList<MultiReadOutscanBatchContentsLine> al = null;
		  try {
		    // scanByRoute adds the route columns after the delivery date in the outer SELECT, adds
		    // the route id to the inner SELECT and GROUP BY, and adds a left outer join to route,
		    // so groups without a planned route still appear. Rows without a distribution point or
		    // wearer employment drop out through the inner joins.
		    String sqlStatement = "select x.deliverydate,\n"
							    + (scanByRoute ? " r.route_id, r.routenumber, r.description,\n" : "")
                                + "       c.customer_id, c.customernumber, c.name,\n"
                                + "       d.department_id, d.departmentnumber, d.description,\n"
                                + "       W.FULLNAME wearer, W.WEARERNUMBER wearerNo,\n"
                                + "       x.qty\n"
                                + "  from customer c,\n"
                                + "       department d,\n"
                                + "       wearer w,\n"
								+ "       (select t.plannedoutdate deliverydate,\n"
								+ (scanByRoute ? " t.plannedoutroute_id route_id,\n" : "")
                                + "               t.customer_id,\n"
                                + "               dp.department_id,\n"
                                + "               we.wearer_id,\n"
                                + "               count(*) qty\n"
                                + "          from multireadscanbatchcontents t\n"
                                + "               ,distributionpoint dp\n"
                                + "               ,weareremployment we\n"
                                + "         where t.multireadscanbatch_id = ?\n"
								+ "           and dp.distributionpoint_id = t.distributionpoint_id\n"
								+ "           and we.weareremployment_id = t.weareremployment_id\n"
                                + "           and t.multireadexception_id is null\n"
								+ "      group by t.plannedoutdate,\n"
								+ (scanByRoute ? " t.plannedoutroute_id,\n" : "")
                                + "               t.customer_id\n"
                                + "               ,dp.department_id\n"
                                + "               ,we.wearer_id\n"
                                + "      ) x\n"
								+ (scanByRoute ? " left outer join route r on r.route_id = x.route_id\n" : "")
                                + " where c.customer_id = x.customer_id\n"
                                + "   and d.department_id = x.department_id\n"
                                + "   and w.wearer_id = x.wearer_id\n";
					stmt = con.prepareStatement(sqlStatement);
					// There is one placeholder, the batch id, in both variants.
					stmt.setLong(1, multiScanBatchID);
		    rs = stmt.executeQuery();
		    al = new ArrayList<MultiReadOutscanBatchContentsLine>(rs.getFetchSize());
				MultiReadOutscanBatchContentsLine line = null;
				int idx = 1;
		    while (rs.next()) {
					idx = 1;
					line = new MultiReadOutscanBatchContentsLine();
					line.setDeliveryDate(rs.getDate(idx++));
					// The route id, number and description take columns 2 to 4 only when
					// scanByRoute is set. That shifts every later read by three.
					if (scanByRoute) {
						line.setRouteID(rs.getLong(idx++));
						line.setRouteNumber(rs.getInt(idx++));
						line.setRouteDescription(rs.getString(idx++));
					}
					line.setCustomerID(rs.getLong(idx++));
					line.setCustomerNumber(rs.getLong(idx++));
					line.setCustomerName(rs.getString(idx++));
					line.setDepartmentID(rs.getLong(idx++));
					line.setDepartmentNumber(rs.getInt(idx++));
					line.setDepartmentDescription(rs.getString(idx++));
					line.setWearerName(rs.getString(idx++));
					line.setWearerNumber(rs.getLong(idx++));
					line.setQuantity(rs.getLong(idx++));
					al.add(line);
		    }
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    try {
		      DbUtils.close(rs, stmt);
		    } catch (Exception e) {
		      ExceptionHandlerServer.handle(e);
		    }
		  }
			return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContents po) throws Exception {
 		// Fills po from the single-record select. The object's id is bound to the only
 		// placeholder. If no row comes back, an SQLException with vendor code 1403 is thrown.
 		int index = 1;
		MultiReadScanBatchContents multireadscanbatchcontents = po;
		ResultSet rs = null;
		try {
			stmt.setLong(1, (multireadscanbatchcontents).getID());
			rs = stmt.executeQuery();
			if ( ! rs.next()) {
				throw new java.sql.SQLException("","",1403); //ORA-01403
			}
			// Column 1 is not read. Mapping starts at column 2 in the same order and with the same
			// null handling as getCollection.
			index = 2;
	   	  	//* MULTIREADSCANBATCH_id
		multireadscanbatchcontents.setSubBatchNumber(rs.getInt(index++));
      	  	//* SUBBATCHNUMBER
		multireadscanbatchcontents.setIDCode(rs.getString(index++));
      	  	//* IDCODE
	  		long uniqueItemId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setUniqueItem(null);
  		else {
			(multireadscanbatchcontents).setUniqueItem(new UniqueItemNonPool(uniqueItemId));
		}
      	  	//* UNIQUEITEM_ID
	  		long multiReadExceptionId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setMultiReadException(null);
  		else {
			(multireadscanbatchcontents).setMultiReadException(new MultiReadExceptionReason(multiReadExceptionId));
		}
      	  	//* MULTIREADEXCEPTION_ID
	  		long customerId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setCustomer(null);
  		else {
			(multireadscanbatchcontents).setCustomer(new Customer(customerId));
		}
      	  	//* CUSTOMER_ID
	  		long productId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setProduct(null);
  		else {
			(multireadscanbatchcontents).setProduct(new Product(productId));
		}
      	  	//* PRODUCT_ID
	  		long sizeDefinitionId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setSizeDefinition(null);
  		else {
			(multireadscanbatchcontents).setSizeDefinition(new SizeDefinition(sizeDefinitionId));
		}
      	  	//* SIZEDEFINITION_ID
		multireadscanbatchcontents.setTimestamp(rs.getTimestamp(index++));
      	  	//* SCANTIMESTAMP
		multireadscanbatchcontents.setPoolItem("Y".equals(rs.getString(index++)));
      	  	//* Pool Item
		multireadscanbatchcontents.setORPackItem("Y".equalsIgnoreCase(rs.getString(index++)));
      	  	//* ORPACKITEMYN
	  		long stayId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setStay(null);
  		else {
			(multireadscanbatchcontents).setStay(new Stay(stayId));
		}
      	  	//* STAY_ID
	  		long statusId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setStatus(null);
  		else {
			(multireadscanbatchcontents).setStatus(new Status(statusId));
		}
      	  	//* STATUS_ID
		multireadscanbatchcontents.setLastScanTimestamp(rs.getTimestamp(index++));
      	  	//* LASTSCANTIMESTAMP
	  		long finishingMethodId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setFinishingMethod(null);
  		else {
			(multireadscanbatchcontents).setFinishingMethod(new FinishingMethod(finishingMethodId));
		}
      	  	//* FINISHINGMETHOD_ID
	  		long productListPerCustomerId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setProductListPerCustomer(null);
  		else {
			(multireadscanbatchcontents).setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerId));
		}
      	  	//* PRODUCTLISTPERCUSTOMER_ID
		multireadscanbatchcontents.setCustomerOwned("Y".equals(rs.getString(index++)));
      	  	//* CUSTOMEROWNED
	  		long qualityGradeId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setQualityGrade(null);
  		else {
			(multireadscanbatchcontents).setQualityGrade(new QualityGrade(qualityGradeId));
		}
      	  	//* QUALITYGRADE_ID
	  		long lastInRouteId = rs.getLong(index++);
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setLastInRoute(null);
  		else {
			(multireadscanbatchcontents).setLastInRoute(new Route(lastInRouteId));
		}
      	  	//* LASTINROUTE_ID
	  		long unrelatedLoanId = rs.getLong(index++);
  		if ( rs.wasNull() ) (multireadscanbatchcontents).setUnrelatedLoan(null);
  		else (multireadscanbatchcontents).setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanId));
      	  	//* UNRELATEDLOAN_ID
        multireadscanbatchcontents.setTypePfMerchandise(rs.getInt(index++));
			  //* Type of merchandise
        multireadscanbatchcontents.setSecondaryID(rs.getString(index++));
			  //* Secondary ID
        multireadscanbatchcontents.setLastIssueDate(rs.getDate(index++));
			  //* Last Issue Date
		multireadscanbatchcontents.setScan(new Scan(rs.getLong(index++)));
      	  	//* SCAN_ID
	  		long wearerEmploymentId = rs.getLong(index++);
  		// As in getCollection, SCAN_ID above has no NULL test, and the DISTRIBUTIONPOINT_ID column
  		// after the wearer employment is skipped by the bare index++ without being set.
  		if ( rs.wasNull() )
			(multireadscanbatchcontents).setWearerEmployment(null);
  		else {
			(multireadscanbatchcontents).setWearerEmployment(new WearerEmployment(wearerEmploymentId));
		}
      	  	//* WEAREREMPLOYMENT_ID
		index++;
      	  	//* DISTRIBUTIONPOINT_ID
		multireadscanbatchcontents.setSystemUserID(rs.getLong(index++));
      	  	//* SYSTEMUSER_ID
        multireadscanbatchcontents.setUniqueItemBatchNumber(rs.getString(index++));
		  	//* Belongs To Batch Number
		} finally {
		    // Only the result set is closed. The statement was passed in by the caller and is left
		    // open.
		    DbUtils.close(rs);
		}
	}

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    // Binds the 28 columns shared by getSQLInsert and getSQLUpdate, in their column order, then
    // the insert-only or key parameters, and executes the statement. Each position must match the
    // column lists, because a shift binds values into the wrong columns.
    long id = 0;
 		int index = 1;
		MultiReadScanBatchContents multireadscanbatchcontents = (MultiReadScanBatchContents)po;
	  	// The batch reference is dereferenced without a null test, so it must be set before
	  	// creating or storing.
	  	stmt.setLong(index++, multireadscanbatchcontents.getMultiReadScanBatch().getID());
 		//* MULTIREADSCANBATCH_id
	  	stmt.setInt(index++, multireadscanbatchcontents.getSubBatchNumber());
	  //* SUBBATCHNUMBER
		stmt.setString(index++, multireadscanbatchcontents.getIDCode());
 		//* IDCODE
		if (multireadscanbatchcontents.getUniqueItem() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getUniqueItem().getID());
		//* UNIQUEITEM
	  		//* MULTIREADEXCEPTION_ID
	  	if (multireadscanbatchcontents.getMultiReadException() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
	  	else	
	  		stmt.setLong(index++, multireadscanbatchcontents.getMultiReadException().getID());
		// Each nullable reference is bound as a NUMERIC NULL when absent, and otherwise by its id.
		if (multireadscanbatchcontents.getCustomer() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getCustomer().getID());
		if (multireadscanbatchcontents.getProduct() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getProduct().getID());
		if (multireadscanbatchcontents.getSizeDefinition() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getSizeDefinition().getID());
	  	stmt.setTimestamp(index++, multireadscanbatchcontents.getTimestamp());
		// Booleans are written as "Y" or "N", which the read side turns back into true only for
		// "Y".
		stmt.setString(index++, multireadscanbatchcontents.isPoolItem() ? "Y" : "N");
        stmt.setString(index++, (multireadscanbatchcontents.isORPackItem() ? "Y" : "N"));
		if (multireadscanbatchcontents.getStay() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getStay().getID());
		if (multireadscanbatchcontents.getStatus() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getStatus().getID());
		stmt.setTimestamp(index++, multireadscanbatchcontents.getLastScanTimestamp());
		if (multireadscanbatchcontents.getFinishingMethod() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getFinishingMethod().getID());
		if (multireadscanbatchcontents.getProductListPerCustomer() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getProductListPerCustomer().getID());
		
	  	stmt.setString(index++, multireadscanbatchcontents.isCustomerOwned() ? "Y" : "N");
	  	//* CUSTOMEROWNED
	    if (multireadscanbatchcontents.getQualityGrade() == null)
	      stmt.setNull(index++, java.sql.Types.NUMERIC);
	    else
	      stmt.setLong(index++, multireadscanbatchcontents.getQualityGrade().getID());
	    //* QUALITYGRADE
		if (multireadscanbatchcontents.getLastInRoute() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getLastInRoute().getID());
		//* LASTINROUTE
		if (multireadscanbatchcontents.getUnrelatedLoan() == null)
		    	stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getUnrelatedLoan().getID());
		//* UNRELATEDLOAN
		stmt.setInt(index++, multireadscanbatchcontents.getTypePfMerchandise());
        //* Type of merchandise
        stmt.setString(index++, multireadscanbatchcontents.getSecondaryID());
        //* Secondary ID
        stmt.setDate(index++, multireadscanbatchcontents.getLastIssueDate());
        //* Last Issue Date
		if (multireadscanbatchcontents.getScan() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getScan().getID());
		if (multireadscanbatchcontents.getWearerEmployment() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getWearerEmployment().getID());
		if (multireadscanbatchcontents.getDistributionPoint() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, multireadscanbatchcontents.getDistributionPoint().getID());
		// The system user comes from the sysUserID argument, not from the object.
		stmt.setLong(index++, sysUserID);
      	//* SYSTEMUSER
            stmt.setString(index++, multireadscanbatchcontents.getUniqueItemBatchNumber());
      	//* Belongs To Batch Number
      	if (createOperation) {
		    // Only on create, parameters 29 to 31 are TIMEFRAMEINITIAL, TIMEFRAMEFINAL and
		    // IDCODEREAD, the last filled with the same ID code again. That matches the 31
		    // placeholders of getSQLInsert.
		    stmt.setLong(index++, multireadscanbatchcontents.getTimeFrameInitial());
		    stmt.setLong(index++, multireadscanbatchcontents.getTimeFrameFinal());
		    stmt.setString(index++, multireadscanbatchcontents.getIDCode());
	      }

		if (!createOperation) {
			// Only on update, the object's id is appended as one more parameter after the 28
			// columns.
			stmt.setLong(index++, po.getID());
		}
      	int rows = stmt.executeUpdate();
      	// An update that changes no row is reported as an SQLException with vendor code 1403, like
      	// a missing row in loadInfo. The insert's row count is not checked.
      	if (!createOperation && rows == 0) throw new java.sql.SQLException("","",1403); //ORA-01403
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID)
			throws Exception {
		long retId = 0;

		try {
			//by clock
			Instant ref = Instant.parse("2020-01-01T00:00:00.000Z");
			Duration interval = Duration.between(ref, Instant.now());
			// Whole minutes elapsed since a fixed reference instant, found by dividing the seconds
			// by 60 and flooring.
			double currentMins = Math.floor(interval.getSeconds()/60.0);
			//odd number
			double lowTimeFrame = (Math.floor((currentMins - 1)/2)*2)+ 1;
			//even number
			double highTimeFrame = Math.floor(currentMins/2)*2;
			// lowTimeFrame is the largest odd number at or below the minute count, and
			// highTimeFrame the largest even one. Minute 1000 gives 999 and 1000, minute 1001
			// gives 1001 and 1000, and minute 1002 gives 1001 and 1002. Each minute therefore
			// shares one of its two values with the minute before.
			po.setTimeFrameInitial((long)lowTimeFrame);
			po.setTimeFrameFinal((long)highTimeFrame);
			retId = createOrStore(stmt, po, sysUserID, true);
		} catch (SQLIntegrityConstraintViolationException ex) {
			// An integrity violation on the first insert is handled as a duplicate scan. It is
			// logged with ID code, batch and workstation, the row is marked with exception reason
			// 15, and it is inserted again through the same statement.
			logger.debug(String.format("Duplicate scan of IDCode = %s, MultiReadScanBatchId = %d, WorkstationId = %d",
					po.getIDCode(), po.getMultiReadScanBatch().getID(), getSession().getWorkstationID()));
			po.setMultiReadException(new MultiReadExceptionReason(15));
			// Duplicates get a negative timeframe derived from the batch id
			long dummyTimeFrame = -1 * po.getMultiReadScanBatch().getID();
			// For batch id 42, both time frames become -42.
			po.setTimeFrameInitial(dummyTimeFrame);
			po.setTimeFrameFinal(dummyTimeFrame);
			// A violation on this second insert is not caught here and leaves the method.
			retId = createOrStore(stmt, po, sysUserID, true);
		}
		return retId;	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
		// The update path: the same binding as create without the time frames, with the id
		// appended.
		createOrStore(stmt, po, sysUserID, false);
	}

	
	/**
	 * 28 columns whose order is the read order of getCollection and loadInfo.
	 */
	private static String getSQLSelectAll() {
		return
	    " select MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, MULTIREADEXCEPTION_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SCANTIMESTAMP, POOLITEMYN, ORPACKITEMYN, STAY_ID, STATUS_ID, LASTSCANTIMESTAMP, FINISHINGMETHOD_ID, PLPC_ID, CUSTOMEROWNED, QUALITYGRADE_ID, LASTINROUTE_ID, UNRELATEDLOAN_ID, TYPEOFMERCHANDIZE, SECONDARYID, LASTISSUEDATE, SCAN_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, UNIQUEITEMBATCHNUMBER " +
	    " from MULTIREADSCANBATCHCONTENTS " +
	    " where 0=0"; 
	}
	/**
	 * Its one placeholder is bound in loadInfo with the object's id.
	 */
	private static String getSQLSelectOneRecord() {
		return
	    " select MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, MULTIREADEXCEPTION_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SCANTIMESTAMP, POOLITEMYN, ORPACKITEMYN, STAY_ID, STATUS_ID, LASTSCANTIMESTAMP, FINISHINGMETHOD_ID, PLPC_ID, CUSTOMEROWNED, QUALITYGRADE_ID, LASTINROUTE_ID, UNRELATEDLOAN_ID, TYPEOFMERCHANDIZE, SECONDARYID, LASTISSUEDATE, SCAN_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, UNIQUEITEMBATCHNUMBER " +
	    " from MULTIREADSCANBATCHCONTENTS " +
	    " where MULTIREADSCANBATCH_ID = ?";
	}
	/**
	 * The first 28 columns match the update's SET list, and the last three are bound only when
	 * createOrStore runs as a create.
	 */
	private static String getSQLInsert() {
		return
	    " insert into MULTIREADSCANBATCHCONTENTS " +
	    " (MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, MULTIREADEXCEPTION_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SCANTIMESTAMP, POOLITEMYN, ORPACKITEMYN, STAY_ID, STATUS_ID, LASTSCANTIMESTAMP, FINISHINGMETHOD_ID, PLPC_ID, CUSTOMEROWNED, QUALITYGRADE_ID, LASTINROUTE_ID, UNRELATEDLOAN_ID, TYPEOFMERCHANDIZE, SECONDARYID, LASTISSUEDATE, SCAN_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, UNIQUEITEMBATCHNUMBER, TIMEFRAMEINITIAL, TIMEFRAMEFINAL, IDCODEREAD) " +
	    " values ( " + getParams(31) + " )";
	}
	/**
	 * The SET list uses the same 28 columns in the same order that createOrStore binds them.
	 */
	private static String getSQLUpdate() {
		return
	    " update MULTIREADSCANBATCHCONTENTS " +
	    " set " +
	    " MULTIREADSCANBATCH_ID = ?, SUBBATCHNUMBER = ?, IDCODE = ?, UNIQUEITEM_ID = ?, MULTIREADEXCEPTION_ID = ?, CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SCANTIMESTAMP = ?, POOLITEMYN = ?, ORPACKITEMYN = ?, STAY_ID = ?, STATUS_ID = ?, LASTSCANTIMESTAMP = ?, FINISHINGMETHOD_ID = ?, PLPC_ID = ?, CUSTOMEROWNED = ?, QUALITYGRADE_ID = ?, LASTINROUTE_ID = ?, UNRELATEDLOAN_ID = ?, TYPEOFMERCHANDIZE = ?, SECONDARYID = ?, LASTISSUEDATE = ?, SCAN_ID = ?, WEAREREMPLOYMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ?, UNIQUEITEMBATCHNUMBER = ? " +
	    " where null ";
	}
	private static String getSQLDelete() {
		return
	    " delete from MULTIREADSCANBATCHCONTENTS where null ";
	}
	private static String getLockAndGetUpdateInfo() {
		return 
			" select SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCHCONTENTS where null for update ";
	}

	public void deleteContentsForBatch(Connection con, long multiReadScanBatchId, ArrayList<String> idCodes) throws ServerArchipelException {
		PreparedStatement stmt = null;

	   // A null or empty list deletes all contents of the batch. Otherwise only rows whose ID code
	   // is not in the list are deleted, so the listed codes are kept. The caller's connection is
	   // used.
	   StringBuilder sb = new StringBuilder();
		 try {
				if (idCodes == null || idCodes.isEmpty()) {
					stmt = con.prepareStatement("DELETE FROM MULTIREADSCANBATCHCONTENTS M WHERE M.MULTIREADSCANBATCH_ID = ?");
			 } else {
					for (int i = 0; i < idCodes.size(); i++) {
						sb.append("?,");
					}
					// One "?," is appended per code and the trailing comma is cut. Codes "A" and
					// "B" give "NOT IN (?,?)", with the batch id bound at 1, "A" at 2 and "B" at
					// 3.
					String items = sb.substring(0, sb.length() - 1);

					stmt = con.prepareStatement("DELETE FROM MULTIREADSCANBATCHCONTENTS M WHERE M.MULTIREADSCANBATCH_ID = ? AND M.IDCODE NOT IN (" + items + ")");
				}
			stmt.setLong(1, multiReadScanBatchId);
			// For a non-null empty list the loop binds nothing, which fits the statement without
			// an IN list.
			if (idCodes != null) {
				// id codes are bound after the batch id
				int index = 2;
				for (String idCode : idCodes) {
					stmt.setString(index++, idCode);
				}
			}
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
	      try {
	        DbUtils.close(stmt);
	      } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	    }
	}

    public void createOrUpdateContentsForVirtualBundles(MultiReadScanBatchContents contents) throws Exception {
       // MERGE keyed on batch id and ID code. An existing row gets VIRTUALYN set to 'N'. A missing
       // one is inserted with the ID code also as IDCODEREAD, the current time and the session
       // user.
       final String sql =
            "MERGE INTO MULTIREADSCANBATCHCONTENTS M\r\n" +
            "USING (SELECT ? AS BATCH_ID,\r\n" +
            "              ? AS SUBBATCH,\r\n" +
            "              ? AS IDCODE,\r\n" +
            "              ? AS SCANTIMESTAMP,\r\n" +
            "              ? AS SYSTEMUSER_ID\r\n" +
            "         FROM DUAL) MERGE_QUERY\r\n" +
            "ON (M.MULTIREADSCANBATCH_ID = MERGE_QUERY.BATCH_ID AND M.IDCODE = MERGE_QUERY.IDCODE)\r\n" +
            "WHEN MATCHED THEN\r\n" +
            "  UPDATE SET M.VIRTUALYN = 'N'\r\n" +
            "WHEN NOT MATCHED THEN\r\n" +
            "  INSERT\r\n" +
            "    (MULTIREADSCANBATCH_ID,\r\n" +
            "     SUBBATCHNUMBER,\r\n" +
            "     IDCODE,\r\n" +
            "     IDCODEREAD,\r\n" +
            "     SCANTIMESTAMP,\r\n" +
            "     SYSTEMUSER_ID)\r\n" +
            "  VALUES\r\n" +
            "    (MERGE_QUERY.BATCH_ID,\r\n" +
            "     MERGE_QUERY.SUBBATCH,\r\n" +
            "     MERGE_QUERY.IDCODE,\r\n" +
            "     MERGE_QUERY.IDCODE,\r\n" +
            "     MERGE_QUERY.SCANTIMESTAMP,\r\n" +
            "     MERGE_QUERY.SYSTEMUSER_ID)";

       Connection con = Transaction.getConnection();
       try (PreparedStatement stmt = con.prepareStatement(sql)) {
           int index = 1;
           stmt.setLong(index++, contents.getMultiReadScanBatch().getID());
           stmt.setInt(index++, contents.getSubBatchNumber());
           stmt.setString(index++, contents.getIDCode());
           // The scan time is the server clock at the moment of the call, not a time taken from
           // contents.
           stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(index++, getSession().getSysUserProfile().getID());
           stmt.executeUpdate();
       } catch (SQLIntegrityConstraintViolationException ex) {
           // If the MERGE raises an integrity violation, a separate row is inserted as in create's
           // duplicate path: reason 15, current time, and both time frames set to the negated
           // batch id. createOrStore reads every field of contents, so the batch reference must be
           // set.
           contents.setMultiReadException(new MultiReadExceptionReason(15));
           contents.setTimestamp(new Timestamp(System.currentTimeMillis()));
           long dummyTimeFrame = -1 * contents.getMultiReadScanBatch().getID();
           contents.setTimeFrameInitial(dummyTimeFrame);
           contents.setTimeFrameFinal(dummyTimeFrame);
           createOrStore(con.prepareStatement(getSQLInsert()), contents,
               getSession().getSysUserProfile().getID(), true);
       }
    }

    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(long multiScanBatchID) throws ServerArchipelException {
		// Reads code, description, size, finishing method, scanned and approved quantities per
		// line from the tracking-only pool view in the session language.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MultiReadOutscanPoolBatchContents> al = null;
		try {
			String sqlStatement = "select v.code,\r\n"
					+ "       v.proddesc,\r\n"
					+ "       v.sizedesc,\r\n"
					+ "       v.finmdesc,\r\n"
					+ "       v.scannedqty,\r\n"
					+ "       v.approvedqty\r\n"
					+ "  from v_multireadpoolbatch_trackonly v\r\n"
					+ " where v.multireadscanbatch_id = ?\r\n"
					+ "   and v.language_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, multiScanBatchID);
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			al = new ArrayList<MultiReadOutscanPoolBatchContents>(rs.getFetchSize());
			MultiReadOutscanPoolBatchContents line = null;
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				line = new MultiReadOutscanPoolBatchContents();
				line.setProductCode(rs.getString(idx++));
				line.setProductDescription(rs.getString(idx++));
				line.setSizeDescription(rs.getString(idx++));
				line.setFinishingMethodDescription(rs.getString(idx++));
				line.setQuantityScanned(rs.getLong(idx++));
				line.setApprovedQuantity(rs.getLong(idx++));
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

    public List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID)
                          throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<MultiReadOutscanPoolScanAndCountBatchContents> batchContents = null;
        try {
            // Groups the batch's rows whose exception id is NULL or 0 (NVL turns NULL into 0) by
            // product, size and finishing method. Codes and texts come from scalar subselects in
            // the session language.
            String sqlStatement = "select (select P.CODE " +
                                  "          from PRODUCT P " +
                                  "         where P.PRODUCT_ID = C.PRODUCT_ID) PRODCODE, \n" +
                                  "       (select PD.DESCRIPTION \n" +
                                  "          from PRODUCT_DESC PD \n" +
                                  "         where PD.PRODUCT_ID = C.PRODUCT_ID \n" +
                                  "           and PD.LANGUAGE_ID = ?) PRODDESC, \n" +
                                  "       (select SD.CODE \n" +
                                  "          from SIZEDEFINITION SD  \n" +
                                  "         where SD.SIZEDEFINITION_ID = C.SIZEDEFINITION_ID) SIZECODE, \n" +
                                  "       (select SDD.DESCRIPTION \n" +
                                  "          from SIZEDEFINITION_DESC SDD\r\n" +
                                  "         where SDD.SIZEDEFINITION_ID = C.SIZEDEFINITION_ID \n" +
                                  "           and SDD.LANGUAGE_ID = ?) SIZEDESC,\r\n" +
                                  "       (select FM.CODE \n" +
                                  "          from FINISHINGMETHOD FM \n" +
                                  "         where FM.FINISHINGMETHOD_ID = C.FINISHINGMETHOD_ID) FINMCODE, \n" +
                                  "       (select FMD.DESCRIPTION \n" +
                                  "          from FINISHINGMETHOD_DESC FMD \n" +
                                  "         where FMD.FINISHINGMETHOD_ID = C.FINISHINGMETHOD_ID \n" +
                                  "           and FMD.LANGUAGE_ID = ?) FINMDESC, \n" +
                                  "       count(1) QTYSCANNED, \n" +
                                  "       count(case \n" +
                                  "               when C.POOLITEMYN = ? and C.STAY_ID = ? then 1 \n" +
                                  "             end) QTYSCANNEDINEXTRA, \n" +
                                  "       count(case \n" +
                                  "               when NVL(C.DELIVERYSCANTIMESTAMP, ?) <> ? then 1 \n" +
                                  "             end) QTYRESCANNED " +
                                  " from MULTIREADSCANBATCHCONTENTS C \n" +
                                  " where NVL(C.MULTIREADEXCEPTION_ID, 0) = 0 \n" +
                                  "   and C.MULTIREADSCANBATCH_ID = ? \n" +
                                  " group by C.MULTIREADSCANBATCH_ID, \n" +
                                  "          C.PRODUCT_ID, \n" +
                                  "          C.SIZEDEFINITION_ID, \n" +
                                  "          C.FINISHINGMETHOD_ID \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order: 1 to 3 are the language of the product, size and finishing-method
            // descriptions; 4 and 5 are the pool flag and stay of the extra count; 6 and 7 are the
            // max date of the rescan count; 8 is the batch id.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // A row counts as scanned in extra only when POOLITEMYN is "N" and its stay is the one
            // the cache returns for these arguments.
            stmt.setString(idx++, "N");
            stmt.setLong(idx++, appServerCache.getStayID(1, 20, getSession().getLocale()));
            // The max date is both the NVL default and the value compared against. A NULL delivery
            // scan time therefore never counts as rescanned, while any stored value other than the
            // max date does. For example, rows with NULL, the max date and a real timestamp give
            // 1.
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            stmt.setLong(idx++, multiScanBatchID);
            rs = stmt.executeQuery();
            batchContents = new ArrayList<>(rs.getFetchSize());
            MultiReadOutscanPoolScanAndCountBatchContents line = null;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadOutscanPoolScanAndCountBatchContents();
                line.setProductCode(rs.getString(idx++));
                line.setProductDescription(rs.getString(idx++));
                line.setSizeCode(rs.getString(idx++));
                line.setSizeDescription(rs.getString(idx++));
                line.setFinishingMethodCode(rs.getString(idx++));
                line.setFinishingMethodDescription(rs.getString(idx++));
                line.setQtyScannedOut(rs.getLong(idx++));
                line.setQtyScannedInExtra(rs.getLong(idx++));
                line.setQtyRescanned(rs.getLong(idx++));
                // The approved quantity starts equal to the scanned-out count.
                line.setQtyApproved(line.getQtyScannedOut());
                batchContents.add(line);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
          DbUtils.close(rs, stmt);
        }
        return batchContents;
    }

    public boolean alreadyExistsScanBatchContent(long multiScanBatchID, String idCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts rows with this batch and ID code whatever their exception reason, and returns
            // true for a count of one or more. A failure returns false after the handler.
            String sqlStatement = "select count(*)\r\n"
                + "  from MULTIREADSCANBATCHCONTENTS C\r\n"
                + " where C.MULTIREADSCANBATCH_ID = ?\r\n"
                + "   and C.IDCODE = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, multiScanBatchID);
            stmt.setString(2, idCode);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return rs.getInt(1) > 0;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

  public List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiScanBatchID) throws ServerArchipelException {
    Connection connection = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<MultiReadExchangeCartCleanReturn> multiReadExchangeCartCleanReturnList = new ArrayList<>();
    try {
      // Counts the batch's rows without an exception reason per product, size and finishing
      // method, with descriptions in the session language. A NULL id is read by getLong as 0, so
      // that line gets a reference with id 0.
      String sqlStatement =
              "select M.PRODUCT_ID, " +
              "      (select PD.DESCRIPTION \n" +
              "          from PRODUCT_DESC PD \n" +
              "         where PD.PRODUCT_ID = M.PRODUCT_ID \n" +
              "           and PD.LANGUAGE_ID = ?) PRODDESC, \n" +
              "       M.SIZEDEFINITION_ID, " +
              "       (select SDD.DESCRIPTION \n" +
              "          from SIZEDEFINITION_DESC SDD\r\n" +
              "         where SDD.SIZEDEFINITION_ID = M.SIZEDEFINITION_ID \n" +
              "           and SDD.LANGUAGE_ID = ?) SIZEDESC,\r\n" +
              "       M.FINISHINGMETHOD_ID, " +
              "       (select FMD.DESCRIPTION \n" +
              "          from FINISHINGMETHOD_DESC FMD \n" +
              "         where FMD.FINISHINGMETHOD_ID = M.FINISHINGMETHOD_ID \n" +
              "           and FMD.LANGUAGE_ID = ?) FINMDESC, \n" +
              "count(*)\r\n" +
              "  from MULTIREADSCANBATCHCONTENTS M\r\n" +
              " where M.MULTIREADEXCEPTION_ID is null\r\n" +
              "   and M.MULTIREADSCANBATCH_ID = ?\r\n" +
              " group by M.PRODUCT_ID, M.SIZEDEFINITION_ID, M.FINISHINGMETHOD_ID\r\n";
      stmt = connection.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, multiScanBatchID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        MultiReadExchangeCartCleanReturn multiReadExchangeCartCleanReturn = new MultiReadExchangeCartCleanReturn();
        Product product = new Product(rs.getLong(1));
        product.setDescription(rs.getString(2));
        multiReadExchangeCartCleanReturn.setProduct(product);

        SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(3));
        sizeDefinition.setDescription(rs.getString(4));
        multiReadExchangeCartCleanReturn.setSizeDefinition(sizeDefinition);

        FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(5));
        finishingMethod.setDescription(rs.getString(6));
        multiReadExchangeCartCleanReturn.setFinishingMethod(finishingMethod);

        // Every clean-return line is marked as uniquely coded, and the group count is stored as
        // its scanned quantity.
        multiReadExchangeCartCleanReturn.setCodeUniquely(true);
        multiReadExchangeCartCleanReturn.setScanned(rs.getInt(7));

        multiReadExchangeCartCleanReturnList.add(multiReadExchangeCartCleanReturn);
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return multiReadExchangeCartCleanReturnList;
  }

  public List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeSoilWeighingCollection(long multiScanBatchID) throws ServerArchipelException {

    Connection connection = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<MultiReadExchangeCartSoilInscans> multiReadExchangeCartSoilInscansList = new ArrayList<>();
    try {
      // Same query and mapping as the clean-return read, without the uniquely-coded flag.
      String sqlStatement =
              "select M.PRODUCT_ID, " +
              "      (select PD.DESCRIPTION \n" +
              "          from PRODUCT_DESC PD \n" +
              "         where PD.PRODUCT_ID = M.PRODUCT_ID \n" +
              "           and PD.LANGUAGE_ID = ?) PRODDESC, \n" +
              "       M.SIZEDEFINITION_ID, " +
              "       (select SDD.DESCRIPTION \n" +
              "          from SIZEDEFINITION_DESC SDD\r\n" +
              "         where SDD.SIZEDEFINITION_ID = M.SIZEDEFINITION_ID \n" +
              "           and SDD.LANGUAGE_ID = ?) SIZEDESC,\r\n" +
              "       M.FINISHINGMETHOD_ID, " +
              "       (select FMD.DESCRIPTION \n" +
              "          from FINISHINGMETHOD_DESC FMD \n" +
              "         where FMD.FINISHINGMETHOD_ID = M.FINISHINGMETHOD_ID \n" +
              "           and FMD.LANGUAGE_ID = ?) FINMDESC, \n" +
              "count(*)\r\n" +
              "  from MULTIREADSCANBATCHCONTENTS M\r\n" +
              " where M.MULTIREADEXCEPTION_ID is null\r\n" +
              "   and M.MULTIREADSCANBATCH_ID = ?\r\n" +
              " group by M.PRODUCT_ID, M.SIZEDEFINITION_ID, M.FINISHINGMETHOD_ID\r\n";
      stmt = connection.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, multiScanBatchID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        MultiReadExchangeCartSoilInscans multiReadExchangeCartSoilInscans = new MultiReadExchangeCartSoilInscans();
        Product product = new Product(rs.getLong(1));
        product.setDescription(rs.getString(2));
        multiReadExchangeCartSoilInscans.setProduct(product);

        SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(3));
        sizeDefinition.setDescription(rs.getString(4));
        multiReadExchangeCartSoilInscans.setSizeDefinition(sizeDefinition);

        FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(5));
        finishingMethod.setDescription(rs.getString(6));
        multiReadExchangeCartSoilInscans.setFinishingMethod(finishingMethod);
        multiReadExchangeCartSoilInscans.setScanned(rs.getInt(7));

        multiReadExchangeCartSoilInscansList.add(multiReadExchangeCartSoilInscans);
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return multiReadExchangeCartSoilInscansList;

  }

	public int getNoScannedBundles(long multiScanBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noBundles = 0;
		try {
			// Counts the distinct bundles among the batch's rows without an exception reason.
			// COUNT(DISTINCT ...) ignores NULL bundle ids, and the aggregate always returns one
			// row, 0 when nothing matches.
			String sqlStatement = "select count(distinct MB.UHFBUNDLE_ID)\n" +
					"  from MULTIREADSCANBATCHCONTENTS MB\n" +
					" where MB.MULTIREADSCANBATCH_ID = ?\n" +
					"\tand MB.MULTIREADEXCEPTION_ID is null";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, multiScanBatchID);

			rs = stmt.executeQuery();
			rs.next();
			noBundles = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noBundles;
	}

	public boolean hasVariableServiceCharge (List<MultiReadInscanContinuousBatchContents> list, long multiScanBatchID) throws ServerArchipelException {
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  boolean variableSCharge;

	  try {
		  // Follows each row's distribution point, or the previous one, through department to
		  // customer. The rows are limited to the batch and to the ID codes of the given list
		  // through the condition built by prepareConditionsForSqlInSplitted.
		  String sqlStatement = "select C.VARIABLESERVICES\r\n"
		    + "  from MULTIREADSCANBATCHCONTENTS MBS\r\n"
		    + "  join DISTRIBUTIONPOINT DP\r\n"
		    + "    on DP.DISTRIBUTIONPOINT_ID = nvl(MBS.DISTRIBUTIONPOINT_ID, MBS.PREV_DISTRIBUTIONPOINT_ID)\r\n"
		    + "  join DEPARTMENT D\r\n"
		    + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
		    + "  join CUSTOMER C\r\n"
		    + "    on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
		    + " where MBS.MULTIREADSCANBATCH_ID = ? and\r\n"
		    + prepareConditionsForSqlInSplitted("MBS.IDCODE", list.size());

		  stmt = con.prepareStatement(sqlStatement);
		  int idx = 1;
		  // The batch id comes first, then one string per list entry in list order, so the
		  // condition must hold exactly list.size() placeholders.
		  stmt.setLong(idx++, multiScanBatchID);
		  for (MultiReadInscanContinuousBatchContents m : list ) {
		    stmt.setString(idx++, m.getIDCode());
		  }
		  rs = stmt.executeQuery();

		  // true as soon as one customer has variable services
		  while (rs.next()) {
		    // The first nonzero VARIABLESERVICES returns true. NULL is read as 0 and does not
		    // count.
		    if(rs.getLong(1) != 0){
		    	return true;
		    }
		  }

		  // Reached only when the query ran and no row had a nonzero value.
		  variableSCharge = false;
	  } catch(Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return false;
	  } finally {
	    DbUtils.close(rs, stmt);
	  }

	  return variableSCharge;
	}

	public List<DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote (long multiScanBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOGeneralPoolStacksPerCustomerInfo> bundlesPerCustomerList = new ArrayList<>();

		try {
			// For each customer, lists the last four characters of the primary ids of bundles that
			// hold non-exception items of the batch and belong to a different packing note.
			// Through NVL, a bundle without a note is compared with the batch's own note and so is
			// excluded. If the batch itself has no note, the comparison is never true and no row
			// results.
			String sqlStatement = "select C.CUSTOMERNUMBER,\n" +
					"       C.NAME,\n" +
					"       LISTAGG(distinct SUBSTR(B.BUNDLEPRIMARYID, -4, 4), ',') WITHIN group(order by B.BUNDLEPRIMARYID) \"BundleIDs\"\n" +
					"  from MULTIREADSCANBATCH         MSB,\n" +
					"       MULTIREADSCANBATCHCONTENTS MSBC,\n" +
					"       UNIQUEITEM                 UI,\n" +
					"       UHFBUNDLE                  B,\n" +
					"       CUSTOMER                   C\n" +
					" where MSB.MULTIREADSCANBATCH_ID = MSBC.MULTIREADSCANBATCH_ID\n" +
					"   and MSBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
					"   and B.UHFBUNDLE_ID = UI.UHFBUNDLE_ID\n" +
					"   and MSBC.MULTIREADEXCEPTION_ID is null\n" +
					"   and MSBC.MULTIREADSCANBATCH_ID = ?\n" +
					"   and B.BUNDLEPRIMARYID is not null\n" +
					"   and B.RELATEDCUSTOMER_ID = C.CUSTOMER_ID\n" +
					"   and NVL(B.PACKINGNOTE_ID, MSB.PACKINGNOTE_ID) <> MSB.PACKINGNOTE_ID\n" +
					" group by C.CUSTOMERNUMBER, C.NAME\n" +
					" order by C.CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, multiScanBatchID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				// The comma-joined aggregate is split into a list: "0012,0034" gives ["0012",
				// "0034"]. Columns are read in order: customer number, name, ids.
				bundlesPerCustomerList.add(new DTOGeneralPoolStacksPerCustomerInfo(rs.getLong(index++), rs.getString(index++), Arrays.asList(rs.getString(index).split(","))));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return bundlesPerCustomerList;
	}

	public boolean hasExcessScannedContent(long packingNoteID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasExcess = false;

		try {
			// Returns true when at least one joined row exists, meaning that on this packing note
			// some line for the product and size has a delivered amount above the size of one of
			// the note's bundles.
			String sqlStatement = "select 1\n" +
					"       from PACKINGNOTELINE PNL\n" +
					"       join UHFBUNDLE UB on PNL.PACKINGNOTE_ID = UB.PACKINGNOTE_ID\n" +
					"  \t\t\twhere PNL.PACKINGNOTE_ID = ?\n" +
					"       and PNL.PRODUCT_ID = ?\n" +
					"       and PNL.SIZE_DIFINITION_ID = ?\n" +
					"       and PNL.DELIVEREDAMOUNT > UB.BUNDLESIZE";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);

			rs = stmt.executeQuery();
			hasExcess = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return hasExcess;
	}

	public ArrayList<MultiReadScanBatchContents> getItemsNotOkToBeRagged(long multiScanBatchID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MultiReadScanBatchContents> listItemsNotOkToRagged = null;
		try {
			// Returns every row of the batch, not only rejected ones. Each carries its ID code
			// and, when an exception id is present, the reason with its factory description.
			// Otherwise the exception is null.
			String sqlStatement = "select MSBC.IDCODE, MSBC.MULTIREADEXCEPTION_ID, MRE.FACTORYDESCRIPTION \n"
				+ "  from MULTIREADSCANBATCHCONTENTS MSBC \n"
				+ "  left outer join MULTIREADEXCEPTIONREASON MRE \n"
				+ "  on MSBC.MULTIREADEXCEPTION_ID = MRE.MULTIREADEXCEPTIONREASON_ID\n"
				+ "  where MSBC.MULTIREADSCANBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, multiScanBatchID);
			rs = stmt.executeQuery();
			listItemsNotOkToRagged = new ArrayList<MultiReadScanBatchContents>(rs.getFetchSize());
			MultiReadScanBatchContents line = null;
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				line = new MultiReadScanBatchContents();
				line.setIDCode(rs.getString(idx++));
				long multiReadExceptionId = rs.getLong(idx++);
				// wasNull here refers to the MULTIREADEXCEPTION_ID column that was just read.
				if (rs.wasNull())
					line.setMultiReadException(null);
				else
					line.setMultiReadException(new MultiReadExceptionReason(multiReadExceptionId, rs.getString(idx++)));
				listItemsNotOkToRagged.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return listItemsNotOkToRagged;
	}

	public MultireadCountsDTO getCountsOfItemsTags(long multireadScanBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  	  	MultireadCountsDTO counts = new MultireadCountsDTO();
		try {
			// Approved rows have a unique item and no exception reason, and rejected rows have an
			// exception reason. A row with neither is counted in neither. For an empty batch SUM
			// gives NULL, which getInt reads as 0.
			String sqlStatement = "select sum(case\r\n"
				+ "             when MSBC.UNIQUEITEM_ID is not null and MSBC.MULTIREADEXCEPTION_ID is null then 1 else 0\r\n"
				+ "           end) APPROVED,\r\n"
				+ "       sum(case\r\n"
				+ "             when MSBC.MULTIREADEXCEPTION_ID is not null then 1 else 0\r\n"
				+ "           end) REJECTED\r\n"
				+ "  from MULTIREADSCANBATCHCONTENTS MSBC\r\n"
				+ " where MSBC.MULTIREADSCANBATCH_ID = ?";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, multireadScanBatchID);
			rs = stmt.executeQuery();
			if (rs.next()) {
  	  	  		// index is 1 for the approved count and 2 for the rejected count.
  	  	  		counts.setApprovedCount(rs.getInt(index++));
  	  	  		counts.setRejectedCount(rs.getInt(index));
			}
		} catch (Exception e) {
			 ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The DTO is created before the query, so after no row or a failure it is returned as
		// constructed.
		return counts;
	}
}

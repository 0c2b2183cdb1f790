package obvatia.dal.scan;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This binding sequence starts with the business unit. Types 2 and 3 then bind the customer
	 * stock related ID twice, followed by an optional location. Each optional range is bound only
	 * when both of its bounds are set.
	 */
	private void bindVariablesForCountingUniqueItemsToRagFromStock(
			final RagInBatchSelectionDTO inBatchSelectionDTO,
			final PreparedStatement sqlStatement) throws SQLException {
		int index = 1;
		sqlStatement.setLong(index++, getSession().getCurrentBusinessUnit().getID());
		// stock types 2 and 3 bind the customer stock related ID twice
		if (inBatchSelectionDTO.getStockType() == 2 || inBatchSelectionDTO
						.getStockType() == 3) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getCustomerStockRelatedID());
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getCustomerStockRelatedID());
		}
		if (inBatchSelectionDTO.getLocationID() > 0) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getLocationID());
		}
		/* CHECKSTYLE:OFF */
		if ((inBatchSelectionDTO.getMinProductCode() != null)
				&& (inBatchSelectionDTO.getMaxProductCode() != null)) {
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMinProductCode());
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMaxProductCode());
			if ((inBatchSelectionDTO.getMinSizeCode() != null)
					&& (inBatchSelectionDTO.getMaxSizeCode() != null)) {
				sqlStatement.setString(index++, inBatchSelectionDTO
						.getMinSizeCode());
				sqlStatement.setString(index++, inBatchSelectionDTO
						.getMaxSizeCode());
			}
		}
		if ((inBatchSelectionDTO.getMinQualityGradeCode() != null)
				&& (inBatchSelectionDTO.getMaxQualityGradeCode() != null)) {
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMinQualityGradeCode());
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMaxQualityGradeCode());
		}
		if ((inBatchSelectionDTO.getMinLastScannedDate() != null)
				&& (inBatchSelectionDTO.getMaxLastScannedDate() != null)) {
			sqlStatement.setDate(index++, inBatchSelectionDTO
					.getMinLastScannedDate());
			sqlStatement.setDate(index++, inBatchSelectionDTO
					.getMaxLastScannedDate());
		}
		if ((inBatchSelectionDTO.getMinCustomerNo() > -1)
				&& (inBatchSelectionDTO.getMaxCustomerNo() > -1)) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMinCustomerNo());
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMaxCustomerNo());
		}
		// The rag reason is bound here only when a customer stock related ID is set, 0 or higher,
		// as well as a rag reason.
		if (inBatchSelectionDTO.getCustomerStockRelatedID() > -1 && inBatchSelectionDTO.getRagReason() != null) {
			sqlStatement.setLong(index++, inBatchSelectionDTO.getRagReason().getID());
		}
		bindIncludedStays(inBatchSelectionDTO, sqlStatement, index);
		/* CHECKSTYLE:ON */
	}

	/**
	 * Size codes filter only together with a product range. Given size bounds alone add nothing.
	 */
	private String getProductSizeSqlWhereForRagInBatch(
			final RagInBatchSelectionDTO inBatchSelectionDTO) {
		String sqlWhere =
				"";
		if ((inBatchSelectionDTO.getMinProductCode() != null)
				&& (inBatchSelectionDTO.getMaxProductCode() != null)) {
			sqlWhere +=
					" and UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID "
							+ " "
							+ "and PRODUCT.CODE >= ? "
							+ " "
							+ "and PRODUCT.CODE <= ? ";
			if ((inBatchSelectionDTO.getMinSizeCode() != null)
					&& (inBatchSelectionDTO.getMaxSizeCode() != null)) {
				sqlWhere +=
						" and UNIQUEITEM.SIZEDEFINITION_ID = "
								+ "SIZEDEFINITION.SIZEDEFINITION_ID "
								+ " "
								+ "and SIZEDEFINITION.CODE >= ?  "
								+ "and SIZEDEFINITION.CODE <= ? ";
			}
		}
		return sqlWhere;
	}

	/**
	 * When filtering, customers with no rag reason rows always pass. Other customers pass only if
	 * they list the bound reason.
	 */
	private String getRagReasonWhereClauseForRagInBatch(
			final boolean shouldFilterOnRagReason) {
		if (!shouldFilterOnRagReason) {
			return "";
		}
		return
				// select only the uniqueItems of customers without rag reason
				// restrictions or of customers whose restrictions include the
				// selected rag reason
				"   and (not exists "
						+ "        (select 1 "
						+ "           from CUSTOMERRAGREASON CRG "
						+ "          where CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) "
						+ "\t\t\t\t "
						+ "\tor exists "
						+ "        (select 1 "
						+ "           from CUSTOMERRAGREASON CRG "
						+ "          where CRG.RAGREASON_ID = ? "
						+ "            and CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) ";
	}

	/**
	 * Counts the individualized unique items, assigned or in circulation,
	 * that match the rag-in-batch selection.
	 */
	public int getCountOfUniqueItemsToRagInCirculation(
		final RagInBatchSelectionDTO inBatchSelectionDTO) throws ServerArchipelException {
		// Rows are only counted. On any failure the handler is called and 0 is returned, so a
		// failed query cannot be told apart from an empty selection.
		final Connection sqlConnection = Transaction.getConnection();
		String sqlTables;
		String sqlWhere;
		String sqlStatement;
		PreparedStatement sqlStatementExe = null;
		ResultSet sqlResults = null;
		try {
			sqlTables =
					" UNIQUEITEM ";
			// The base clause holds the first placeholder, the business unit, which is always
			// bound at index 1. Every clause appended below adds its placeholders in the same
			// order that bindVariablesForCountingUniqueItemsInCirculationToRag binds them, so any
			// reordering here must be repeated there.
			sqlWhere =
					" UNIQUEITEM.POOLITEM = "
							+ 2
							+ " "
							+ "and UNIQUEITEM.BUSINESSUNIT_ID = ? "
							+ "and UNIQUEITEM.STATUS_ID in ("
							+ getStatusAssignedID() + ", " + getStatusInCirculationID() + ") ";
			// Table and where fragments come from paired helpers that test the same conditions, so
			// a joined table never lacks its join predicate.
			sqlTables += getProductSizeSqlTablesForRagInBatch(
					inBatchSelectionDTO);
			sqlWhere += getProductSizeSqlWhereForRagInBatch(
					inBatchSelectionDTO);
			// UNIQUEITEMFIXEDINFO is joined only when an end-of-rent date range or a quality grade
			// range is given. Each range applies only when both of its bounds are non-null.
			if (((inBatchSelectionDTO.getMinDate() != null)
					&& (inBatchSelectionDTO.getMaxDate() != null))
					|| ((inBatchSelectionDTO.getMinQualityGradeCode() != null)
							&& (inBatchSelectionDTO
									.getMaxQualityGradeCode() != null))) {
				sqlTables += ", UNIQUEITEMFIXEDINFO ";
				if ((inBatchSelectionDTO.getMinQualityGradeCode() != null)
						&& (inBatchSelectionDTO.getMaxQualityGradeCode() != null)) {
					// The outer join is attached to UNIQUEITEMFIXEDINFO, so it must directly
					// follow that table in the from list.
					sqlTables +=
							" left outer join QUALITYGRADE "
									+ "on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
				}
				sqlWhere +=
						" and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = "
								+ "UNIQUEITEM.UNIQUEITEM_ID ";
				if ((inBatchSelectionDTO.getMinDate() != null)
						&& (inBatchSelectionDTO.getMaxDate() != null)) {
					sqlWhere +=
							" and UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? "
									+ "and UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
				}
				if ((inBatchSelectionDTO.getMinQualityGradeCode() != null)
						&& (inBatchSelectionDTO.getMaxQualityGradeCode()
								!= null)) {
					sqlWhere += " and QUALITYGRADE.CODE >= ? "
							+ "and QUALITYGRADE.CODE <= ?";
				}
			}
			if ((inBatchSelectionDTO.getMinLastScannedDate() != null)
					&& (inBatchSelectionDTO.getMaxLastScannedDate() != null)) {
				sqlWhere +=
						" and UNIQUEITEM.LASTSCANDATE >= ? "
								+ "and UNIQUEITEM.LASTSCANDATE <= ? ";
			}
			sqlTables +=
					", UNIQUEITEMNONPOOL, CUSTOMER, WEAREREMPLOYMENT, WEARER ";
			// la query prende un range di customer a scelta
			sqlWhere +=
					" and UNIQUEITEM.UNIQUEITEM_ID = "
							+ "UNIQUEITEMNONPOOL.UNIQUEITEM_ID "
							+ " "
							+ "and UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = "
							+ "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
							+ " "
							+ "and WEAREREMPLOYMENT.WEARER_ID = "
							+ "WEARER.WEARER_ID "
							+ " "
							+ "and WEARER.CUSTOMER_ID = "
							+ "CUSTOMER.CUSTOMER_ID ";
			// Numeric ranges count as absent when either bound is -1 or lower. Both bounds are
			// inclusive.
			if ((inBatchSelectionDTO.getMinCustomerNo() > -1)
					&& (inBatchSelectionDTO.getMaxCustomerNo() > -1)) {
				sqlWhere +=
						" and CUSTOMER.CUSTOMERNUMBER >= ? "
								+ "and CUSTOMER.CUSTOMERNUMBER <= ? ";
			}
			// eventualmente, un range di wearer di quel customer
			if ((inBatchSelectionDTO.getMinWearerNo() > -1)
					&& (inBatchSelectionDTO.getMaxWearerNo() > -1)) {
				sqlWhere +=
						" and WEARER.WEARERNUMBER >= ?  "
								+ "and WEARER.WEARERNUMBER <= ? ";
			}
			// eventualmente, un range di wearer employment di quel wearer di quel
			// customer
			if ((inBatchSelectionDTO.getMinWearerEmpNo() > -1)
					&& (inBatchSelectionDTO.getMaxWearerEmpNo() > -1)) {
				sqlWhere +=
						" and WEAREREMPLOYMENT.SEQUENCENUMBER >= ? "
								+ "and WEAREREMPLOYMENT.SEQUENCENUMBER <= ? ";
			}
			// eventualmente, un range di department di quel wearer employment di
			// quel wearer di quel customer
			if ((inBatchSelectionDTO.getMinDepartmentNo() > -1)
					&& (inBatchSelectionDTO.getMaxDepartmentNo() > -1)) {
				// DEPARTMENT is reached through the wearer employment's distribution point, so
				// these tables are added only with a department range.
				sqlTables +=
						", DEPARTMENT, DISTRIBUTIONPOINT ";
				sqlWhere +=
						" and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = "
								+ "DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
								+ " "
								+ "and DISTRIBUTIONPOINT.DEPARTMENT_ID = "
								+ "DEPARTMENT.DEPARTMENT_ID "
								+ " "
								+ "and DEPARTMENT.DEPARTMENTNUMBER >= ? "
								+ "and DEPARTMENT.DEPARTMENTNUMBER <= ? ";
			}
			// The flag clause uses WEARER and WEAREREMPLOYMENT, which are always joined above.
			sqlWhere += getFlagWhereClauseForRagInBatch(inBatchSelectionDTO);
			sqlWhere += getRagReasonWhereClauseForRagInBatch(inBatchSelectionDTO
				.getRagReason() != null);
			sqlWhere += getStatusSqlWhereForRagInBatch(
					inBatchSelectionDTO);
			// The stay clause comes last because the included stay IDs are the last values bound.
			sqlWhere += getStaySqlWhereForRagInBatch(inBatchSelectionDTO);
			sqlStatement = "select COUNT(1) from " + sqlTables + " where "
					+ sqlWhere;
			sqlStatementExe =
					sqlConnection.prepareStatement(sqlStatement);
			bindVariablesForCountingUniqueItemsInCirculationToRag(
					inBatchSelectionDTO, sqlStatementExe);
			sqlResults = sqlStatementExe.executeQuery();
			// COUNT without grouping always yields exactly one row, so next() is not checked.
			sqlResults.next();
			return sqlResults.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(sqlResults, sqlStatementExe);
		}
	}

	/**
	 * Each flag type returns a clause made of groups of three placeholders, each group holding a
	 * flag ID, a minimum start date and a maximum start date. Type 1 has one group, on the item,
	 * type 2 has two, on the wearer and the employment, and type 3 has three, one for each. With
	 * no flag, or any other type, nothing is added.
	 */
	private String getFlagWhereClauseForRagInBatch(
			final RagInBatchSelectionDTO inBatchSelectionDTO) {
		if (inBatchSelectionDTO.getFlag() != null) {
			if (inBatchSelectionDTO.getFlagType() == 1) {
				return
						" and UNIQUEITEM.UNIQUEITEM_ID in ("
								+ "select UNIQUEITEMFLAG.UNIQUEITEM_ID "
								+ "from  UNIQUEITEMFLAG "
								+ "WHERE UNIQUEITEMFLAG.FLAG_ID = ? "
								+ " and UNIQUEITEMFLAG.STARTDATE >= ? "
								+ "and UNIQUEITEMFLAG.STARTDATE <= ? ) ";
			} else if (inBatchSelectionDTO.getFlagType()
					== 2) {
				return
						" and ((WEARER.FLAG_ID = ? "
								+ "and WEARER.FLAGSTARTDATE >= ? "
								+ "and        "
								+ "WEARER.FLAGSTARTDATE <= ?) "
								+ "or (WEAREREMPLOYMENT.FLAG_ID = ? "
								+ "and        "
								+ "WEAREREMPLOYMENT.FLAGSTARTDATE >= ? "
								+ "and        "
								+ "WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
			} else if (inBatchSelectionDTO.getFlagType()
					== 3) {
				return
						" and ((UNIQUEITEM.UNIQUEITEM_ID in "
								+ "       (select UNIQUEITEMFLAG.UNIQUEITEM_ID "
								+ "            from UNIQUEITEMFLAG "
								+ "           where UNIQUEITEMFLAG.FLAG_ID = ? "
								+ "             and UNIQUEITEMFLAG.STARTDATE >= ? "
								+ "             and UNIQUEITEMFLAG.STARTDATE <= ?)) "
								+ "or "
								+ "       (WEARER.FLAG_ID = ? "
								+ "and WEARER.FLAGSTARTDATE >= ? "
								+ "and        WEARER.FLAGSTARTDATE <= ?) "
								+ "or (WEAREREMPLOYMENT.FLAG_ID = ? "
								+ "and        "
								+ "WEAREREMPLOYMENT.FLAGSTARTDATE >= ? "
								+ "and        "
								+ "WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
			}
		}
		return "";
	}

	/**
	 * The binding order must match the clause order built in
	 * getCountOfUniqueItemsToRagInCirculation: business unit, product, size, end-of-rent date,
	 * quality grade, last scan date, customer, wearer, employment, department, flag, rag reason,
	 * excluded statuses, stays.
	 */
	private void bindVariablesForCountingUniqueItemsInCirculationToRag(
			final RagInBatchSelectionDTO inBatchSelectionDTO,
			final PreparedStatement sqlStatement) throws SQLException, ServerArchipelException {
		int index = 1;
		sqlStatement.setLong(index++,
				getSession().getCurrentBusinessUnit().getID());
		/* CHECKSTYLE:OFF */
		if ((inBatchSelectionDTO.getMinProductCode() != null)
				&& (inBatchSelectionDTO.getMaxProductCode() != null)) {
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMinProductCode());
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMaxProductCode());
			if ((inBatchSelectionDTO.getMinSizeCode() != null)
					&& (inBatchSelectionDTO.getMaxSizeCode() != null)) {
				sqlStatement.setString(index++, inBatchSelectionDTO
						.getMinSizeCode());
				sqlStatement.setString(index++, inBatchSelectionDTO
						.getMaxSizeCode());
			}
		}
		// The date range is bound before the quality grade range because its clause is appended
		// first.
		if (((inBatchSelectionDTO.getMinDate() != null)
				&& (inBatchSelectionDTO.getMaxDate() != null))) {
			sqlStatement.setDate(index++, inBatchSelectionDTO.getMinDate());
			sqlStatement.setDate(index++, inBatchSelectionDTO.getMaxDate());
		}
		if ((inBatchSelectionDTO.getMinQualityGradeCode() != null)
				&& (inBatchSelectionDTO.getMaxQualityGradeCode() != null)) {
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMinQualityGradeCode());
			sqlStatement.setString(index++, inBatchSelectionDTO
					.getMaxQualityGradeCode());
		}
		if ((inBatchSelectionDTO.getMinLastScannedDate() != null)
				&& (inBatchSelectionDTO.getMaxLastScannedDate() != null)) {
			sqlStatement.setDate(index++, inBatchSelectionDTO
					.getMinLastScannedDate());
			sqlStatement.setDate(index++, inBatchSelectionDTO
					.getMaxLastScannedDate());
		}
		if ((inBatchSelectionDTO.getMinCustomerNo() > -1)
				&& (inBatchSelectionDTO.getMaxCustomerNo() > -1)) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMinCustomerNo());
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMaxCustomerNo());
		}
		if ((inBatchSelectionDTO.getMinWearerNo() > -1)
				&& (inBatchSelectionDTO.getMaxWearerNo() > -1)) {
			sqlStatement.setLong(index++, inBatchSelectionDTO.getMinWearerNo());
			sqlStatement.setLong(index++, inBatchSelectionDTO.getMaxWearerNo());
		}
		if ((inBatchSelectionDTO.getMinWearerEmpNo() > -1)
				&& (inBatchSelectionDTO.getMaxWearerEmpNo() > -1)) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMinWearerEmpNo());
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMaxWearerEmpNo());
		}
		if ((inBatchSelectionDTO.getMinDepartmentNo() > -1)
				&& (inBatchSelectionDTO.getMaxDepartmentNo() > -1)) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMinDepartmentNo());
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getMaxDepartmentNo());
		}
		// The same flag ID and date pair is rebound once per flagged entity in the clause. For
		// example, flag type 3 binds 3 × 3 = 9 values.
		if (inBatchSelectionDTO.getFlag() != null) {
			int timesToRepeatBindings = getNumberOfTimesToRepeatFlagBindings(inBatchSelectionDTO);
			for (int i = 0; i < timesToRepeatBindings; i++) {
				sqlStatement.setLong(index++, inBatchSelectionDTO.getFlag().getID());
				sqlStatement.setDate(index++, inBatchSelectionDTO.getMinFlagDate());
				sqlStatement.setDate(index++, inBatchSelectionDTO.getMaxFlagDate());
			}
		}

		// The rag reason clause has one placeholder, inside the second subquery. This matches the
		// condition used when the clause is built.
		if (inBatchSelectionDTO.getRagReason() != null) {
			sqlStatement.setLong(index++, inBatchSelectionDTO
					.getRagReason().getID());
		}

		// The returned index is the next free placeholder, and the stay IDs continue from there.
		index = bindExcludedStatuses(inBatchSelectionDTO, sqlStatement, index);
		bindIncludedStays(inBatchSelectionDTO, sqlStatement, index);
	}
	/* CHECKSTYLE:ON */

	private int getNumberOfTimesToRepeatFlagBindings(final RagInBatchSelectionDTO inBatchSelectionDTO) {
		/*
		 * The flag clause holds one flag/date range group per flagged entity
		 */
		int timesToRepeatBindings = 1;
		if (inBatchSelectionDTO.getFlagType() == 2) {
			timesToRepeatBindings = 2;
		} else if (inBatchSelectionDTO
				.getFlagType() == 3) {
			timesToRepeatBindings = 3;
		}
		return timesToRepeatBindings;
	}

	/**
	 * Binds in the same order as getStatusSqlWhereForRagInBatch appends, assigned first and
	 * returned second, and returns the next free index.
	 */
	private int bindExcludedStatuses(final RagInBatchSelectionDTO inBatchSelectionDTO,
									 final PreparedStatement sqlStatement,
									 final int current)
			throws SQLException, ServerArchipelException {
		int index = current;
		if (!inBatchSelectionDTO.isIncludeAssigned()) {

			/*
			 * exclude the Status
			 */
			sqlStatement.setLong(index++, getStatusAssignedID());
		}
		if (!inBatchSelectionDTO.isIncludeReturned()) {

			/*
			 * exclude the Status
			 */
			sqlStatement.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));
		}
		return index;
	}

	/**
	 * Binds one ID per list entry, in list order. A null or empty list binds nothing, which
	 * matches the stay clause being omitted.
	 */
	private void bindIncludedStays(final RagInBatchSelectionDTO inBatchSelectionDTO,
			final PreparedStatement sqlStatement, final int cur) throws SQLException {
		int index = cur;
		if (inBatchSelectionDTO.getIncludedStayList() != null) {
			for (Stay stayToInclude : inBatchSelectionDTO
					.getIncludedStayList()) {
				/*
				 * include the Stay
				 */
				sqlStatement.setLong(index++, stayToInclude.getID());
			}
		}
	}

	/**
	 * This must test the same conditions as getProductSizeSqlWhereForRagInBatch. Otherwise the
	 * from list and the join predicates fall out of step.
	 */
	private String getProductSizeSqlTablesForRagInBatch(
			final RagInBatchSelectionDTO inBatchSelectionDTO) {
		String sqlTables = "";
		if ((inBatchSelectionDTO.getMinProductCode() != null)
				&& (inBatchSelectionDTO.getMaxProductCode() != null)) {
			sqlTables = ", PRODUCT ";
			if ((inBatchSelectionDTO.getMinSizeCode() != null)
					&& (inBatchSelectionDTO.getMaxSizeCode() != null)) {
				sqlTables += ", SIZEDEFINITION ";
			}
		}
		return sqlTables;
	}

	private String getStaySqlWhereForRagInBatch(
			final RagInBatchSelectionDTO inBatchSelectionDTO) throws ServerArchipelException {
		String sqlWhere = "";
		// The setting below adds a subquery with no placeholder, so it does not shift the binding
		// indexes.
		if ((inBatchSelectionDTO.getIncludedStayList() != null) && !inBatchSelectionDTO.getIncludedStayList()
			.isEmpty()) {
			sqlWhere =
					// restrict to the stays included in the selection
					" and UNIQUEITEM.STAY_ID in ("
							+ getParams(inBatchSelectionDTO.getIncludedStayList().size()) + ")";
		}

		// When the plant setting RAGINBATCHSTAY is 1, only items whose stay has INCLUDEDRAGINBATCH
		// set to 'Y' are counted. Any other value leaves the stays unrestricted.
		if (systemSettingsAndModulesMgr.getIntSettingValue(
				this.getSession().getCurrentBusinessUnit().getPlant(),
				"RAGINBATCHSTAY") == 1) {
			sqlWhere +=
					// restrict to stays flagged as included in rag in batch
					" and (select S.INCLUDEDRAGINBATCH from STAY S "
					+ "where S.STAY_ID = UNIQUEITEM.STAY_ID) = 'Y' ";
		}
		return sqlWhere;
	}

	/**
	 * Each excluded status adds one placeholder. Both checks use the same flags as
	 * bindExcludedStatuses, so the counts match.
	 */
	private String getStatusSqlWhereForRagInBatch(
			final RagInBatchSelectionDTO inBatchSelectionDTO) {
		String sqlWhere = "";
		if (!inBatchSelectionDTO.isIncludeAssigned()) {
			sqlWhere +=
					// exclude the assigned status
					"   and UNIQUEITEM.STATUS_ID <> ? ";
		}
		if (!inBatchSelectionDTO.isIncludeReturned()) {
			sqlWhere +=
					// exclude the returned status
					"   and UNIQUEITEM.STATUS_ID <> ? ";
		}
		return sqlWhere;
	}

}

/*
 * Maps rows of the CONTAINERCONTENTBUNDLE table to ContainerContentBundle objects and runs the
 * other queries on that table. Each row links a container to a unique bundle and carries creation
 * and audit columns. The constructor gives the inherited statement fields their SQL. create and
 * store share one binder, createOrStore, whose bind order has to match the insert and update
 * column lists. The other methods run their own queries on the connection from
 * Transaction.getConnection(): existence checks, deletes by bundle, container or workstation, a
 * per-container aggregate, and a detailed read with joins. Each closes its result sets and
 * statements in finally, but none closes the connection.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerBundleDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainerContentBundle extends PersistenceDelegate<ContainerContentBundle> {

	/**
	 * Fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields once, so
	 * each instance holds its statement texts from construction on.
	 */
	public PDContainerContentBundle() {
		CREATE = getSQLInsert();
		STORE  = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@Override
	public ArrayList<ContainerContentBundle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContainerContentBundle> list = new ArrayList<>();
		try {
			// The base select ends in "where 0 = 0", so any criteria can be appended with a plain
			// " AND " prefix without checking whether a WHERE clause already exists.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Binding happens only when a where fragment was produced, because without one the
			// statement has no placeholders.
			if (sqlWhere != null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Reads columns 1 to 7 in the same order as getSQLSelectAll. Changing that column
				// list means changing these reads too.
				int index = 1;
				ContainerContentBundle containerContentBundle = new ContainerContentBundle(rs.getLong(index++));
				containerContentBundle.setContainer(new Container(rs.getLong(index++)));
				containerContentBundle.setUniqueBundle(new UniqueBundle(rs.getLong(index++)));
				containerContentBundle.setCreationTimestamp(rs.getTimestamp(index++));
				containerContentBundle.setCreationUser(new SysUserProfile(rs.getLong(index++)));
				containerContentBundle.setSystemUserID(rs.getLong(index++));
				containerContentBundle.setTimestamp(rs.getTimestamp(index));
				list.add(containerContentBundle);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, ContainerContentBundle containerContentBundle) throws SQLException {
		ResultSet rs = null;
		try {
			int index = 1;
			// After the ID is bound to the one placeholder, index is 2. Reading from 2 skips
			// result column 1, the ID that is already known, and starts at CONTAINER_ID.
			stmt.setLong(index++, containerContentBundle.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// 1403: no data found
				throw new SQLException("", "", 1403);
			}
			containerContentBundle.setContainer(new Container(rs.getLong(index++)));
			containerContentBundle.setUniqueBundle(new UniqueBundle(rs.getLong(index++)));
			containerContentBundle.setCreationTimestamp(rs.getTimestamp(index++));
			containerContentBundle.setCreationUser(new SysUserProfile(rs.getLong(index++)));
			containerContentBundle.setSystemUserID(rs.getLong(index++));
			containerContentBundle.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Binds and runs either the insert or the update, depending on createOperation. On insert it
	 * draws a new ID for the table, stores it on the object and returns it. On update it returns
	 * 0.
	 */
	public long createOrStore(PreparedStatement stmt, ContainerContentBundle containerContentBundle, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		// The insert has the ID first, in parameter 1, so the shared fields start at 2. The update
		// has it last, so the fields start at 1. For example, on create the ID goes to 1 and
		// TIMESTAMP to 7. On store CONTAINER_ID goes to 1, TIMESTAMP to 6 and the ID to 7.
		if (createOperation) {
			try {
				id = getTableNextID("CONTAINERCONTENTBUNDLE");
			} catch (Exception ex) {
				// Any failure to get the next ID is rethrown as SQLException, so callers of create
				// deal with one exception type.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			containerContentBundle.setID(id);
			stmt.setLong(index++, containerContentBundle.getID());
		}
		stmt.setLong(index++, containerContentBundle.getContainer().getID());
		stmt.setLong(index++, containerContentBundle.getUniqueBundle().getID());
		stmt.setTimestamp(index++, containerContentBundle.getCreationTimestamp());
		stmt.setLong(index++, containerContentBundle.getCreationUser().getID());
		// SYSTEMUSER_ID comes from the sysUserID argument, not from the object, so every write
		// records the user who performed it.
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is always overwritten with the current server time, whatever the object holds.
		// Callers that compare timestamps therefore see a fresh value after each write.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) stmt.setLong(index, containerContentBundle.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row raises the same vendor code 1403 that loadInfo uses for a
		// missing row. A zero-row insert is not checked.
		if (! createOperation && rows == 0) throw new SQLException("", "" , 1403);
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, ContainerContentBundle containerContentBundle, long sysUserID) throws SQLException {
		return createOrStore(stmt, containerContentBundle, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContainerContentBundle containerContentBundle, long sysUserID) throws SQLException {
		createOrStore(stmt, containerContentBundle, sysUserID, false);
		
	}
	
	
	/**
	 * The always-true "where 0 = 0" exists so that getCollection can append conditions with AND.
	 */
	private static String getSQLSelectAll() {
		return
		"select CONTAINERCONTENTBUNDLE_ID,\r\n" + 
		"       CONTAINER_ID,\r\n" + 
		"       UNIQUEBUNDLE_ID,\r\n" + 
		"       CREATIONTIMESTAMP,\r\n" + 
		"       CREATIONUSER_ID,\r\n" + 
		"       SYSTEMUSER_ID,\r\n" + 
		"       TIMESTAMP\r\n" + 
		"  from CONTAINERCONTENTBUNDLE\r\n" + 
		" where 0 = 0";
	}
	
	private static String getSQLSelectOneRecord() {
		return
		"select CONTAINERCONTENTBUNDLE_ID,\r\n" + 
		"       CONTAINER_ID,\r\n" + 
		"       UNIQUEBUNDLE_ID,\r\n" + 
		"       CREATIONTIMESTAMP,\r\n" + 
		"       CREATIONUSER_ID,\r\n" + 
		"       SYSTEMUSER_ID,\r\n" + 
		"       TIMESTAMP\r\n" + 
		"  from CONTAINERCONTENTBUNDLE\r\n" + 
		" where CONTAINERCONTENTBUNDLE_ID = ?";
	}
	
	private static String getSQLInsert() {
		return
		"insert into CONTAINERCONTENTBUNDLE\r\n" + 
		"  (CONTAINERCONTENTBUNDLE_ID,\r\n" + 
		"   CONTAINER_ID,\r\n" + 
		"   UNIQUEBUNDLE_ID,\r\n" + 
		"   CREATIONTIMESTAMP,\r\n" + 
		"   CREATIONUSER_ID,\r\n" + 
		"   SYSTEMUSER_ID,\r\n" + 
		"   TIMESTAMP)\r\n" + 
		"values ( "+ getParams(7) +" )";
	}
	
	private static String getSQLUpdate() {
		return
		"update CONTAINERCONTENTBUNDLE\r\n" + 
		"   set CONTAINER_ID      = ?,\r\n" + 
		"       UNIQUEBUNDLE_ID   = ?,\r\n" + 
		"       CREATIONTIMESTAMP = ?,\r\n" + 
		"       CREATIONUSER_ID   = ?,\r\n" + 
		"       SYSTEMUSER_ID     = ?,\r\n" + 
		"       TIMESTAMP         = ?\r\n" + 
		" where CONTAINERCONTENTBUNDLE_ID = ?";
	}
	
	private static String getSQLDelete() {
		return 
		"delete from CONTAINERCONTENTBUNDLE\r\n" + 
		" where CONTAINERCONTENTBUNDLE_ID = ?";
	}
	
	/**
	 * Selects the audit columns of one row with FOR UPDATE, so the row stays locked until the
	 * surrounding transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return
		"select SYSTEMUSER_ID, TIMESTAMP\r\n" + 
		"  from CONTAINERCONTENTBUNDLE\r\n" + 
		" where CONTAINERCONTENTBUNDLE_ID = ? for update ";
	}
	
	/**
	 * Returns true when the bundle is linked to at least one container whose STAY_ID equals the
	 * stay ID that the cache returns for the arguments shown, using the session locale. Returns
	 * false when no such link exists.
	 */
	public boolean isContainerInBufferZone(long uniqueBundleId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// stay of the buffer zone
			long stayBufferZoneId = appServerCache.getStayID(2, 55, getSession().getLocale());
			stmt = conn.prepareStatement(
				"select 1 from CONTAINERCONTENTBUNDLE CCB \r\n"+
				"join CONTAINER C on C.CONTAINER_ID = CCB.CONTAINER_ID\r\n"+
				"where CCB.UNIQUEBUNDLE_ID = ? and C.STAY_ID = " + stayBufferZoneId);
			stmt.setLong(1, uniqueBundleId);
			rs = stmt.executeQuery();
			return rs.next(); 
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing, so a failed check reports
		// false.
		return false;
	}
	
	/**
	 * Removes every link for the bundle, whatever the container. Deleting nothing is not an error.
	 */
	public void deleteBundle(long uniqueBundleId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from CONTAINERCONTENTBUNDLE where UNIQUEBUNDLE_ID = ?");
			stmt.setLong(1, uniqueBundleId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Empties the container by deleting all of its link rows. The bundle rows themselves are
	 * untouched.
	 */
	public void deleteContainerContentBundleForContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "delete from CONTAINERCONTENTBUNDLE CCB where CCB.CONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Produces one DTO per distinct product, size and finishing method combination in the
	 * container. Each DTO carries the total quantity, the number of bundles, and the part of the
	 * quantity that is new, customer-owned, or in each of the three status codes. For example, two
	 * bundles of quantity 5 and 3 with only the first flagged NEWITEM = 'Y' give QUANTITY 8,
	 * NO_OF_BUNDLES 2 and QTY_NEWITEM 5.
	 */
	public List<ContainerBundleDTO> getDistinctBundleCombinations(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerBundleDTO> distinctBundleCombinationsList = new ArrayList<>();
		try {
			String sqlStatement =
				"select UB.PRODUCT_LINK_ID,\n" + 
				"       UB.SIZEDEFINITION_LINK_ID,\n" + 
				"       UB.FINISHINGMETHOD_ID,\n" + 
				"       sum(UB.QUANTITY) QUANTITY,\n" + 
				"       count(1) NO_OF_BUNDLES,\n" + 
				"       sum(case\n" + 
				"             when UB.NEWITEM = 'Y' then\n" + 
				"              UB.QUANTITY\n" + 
				"             else 0\n" + 
				"           end) QTY_NEWITEM,\n" + 
				"       sum(case\n" + 
				"             when UB.CUSTOMEROWNED = 'Y' then\n" + 
				"              UB.QUANTITY\n" + 
				"             else 0\n" + 
				"           end) QTY_COG,\n" + 
				"       sum(case\n" + 
				"             when S.CODE = ? then\n" + 
				"              UB.QUANTITY\n" + 
				"             else 0\n" + 
				"           end) QTY_REPAIR,\n" + 
				"       sum(case\n" + 
				"             when S.CODE = ? then\n" + 
				"              UB.QUANTITY\n" + 
				"             else 0\n" + 
				"           end) QTY_REWASH,\n" + 
				"       sum(case\n" + 
				"             when S.CODE = ? then\n" + 
				"              UB.QUANTITY\n" + 
				"             else 0\n" + 
				"           end) QTY_RAGGED\n" + 
				"  from CONTAINERCONTENTBUNDLE CCB\n" + 
				"  join UNIQUEBUNDLE UB\n" + 
				"    on UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID\n" + 
				"  join STATUS S\n" + 
				"    on S.STATUS_ID = UB.STATUS_ID\n" + 
				" where CCB.CONTAINER_ID = ?\n" + 
				" group by UB.PRODUCT_LINK_ID,\n" + 
				"          UB.SIZEDEFINITION_LINK_ID,\n" + 
				"          UB.FINISHINGMETHOD_ID";

			stmt = con.prepareStatement(sqlStatement);
			
			// The placeholders are positional, so the three status codes must be bound in the
			// order of the QTY_REPAIR, QTY_REWASH and QTY_RAGGED case expressions, with the
			// container ID last.
			int index = 1;
			// status codes for repair, rewash and ragged
			stmt.setString(index++, "12");
			stmt.setString(index++, "14");
			stmt.setString(index++, "16");
			stmt.setLong  (index,   containerID);

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// index is reset for every row, because the bind phase left it at 4. The ten reads
				// follow the select list, from the three grouping IDs through QTY_RAGGED.
				index = 1;
				ContainerBundleDTO containerBundle = new ContainerBundleDTO();
				containerBundle.setProductLinkID(rs.getLong(index++));
				containerBundle.setSizeDefinitionLinkID(rs.getLong(index++));
				containerBundle.setFinishingMethodID(rs.getLong(index++));
				containerBundle.setQuantity(rs.getInt(index++));
				containerBundle.setScannedBundles(rs.getInt(index++));
				containerBundle.setQtyNewItem(rs.getInt(index++));
				containerBundle.setQtyCOG(rs.getInt(index++)); 
				containerBundle.setQtyRepair(rs.getInt(index++));
				containerBundle.setQtyRewash(rs.getInt(index++));
				containerBundle.setQtyRagged(rs.getInt(index));
				distinctBundleCombinationsList.add(containerBundle);
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return distinctBundleCombinationsList;
	}

	/**
	 * Passing -1 makes the delete drop the container condition, so every link of the bundle is
	 * removed.
	 */
	public void disconnectUniqueBundleFromPreviousContainer(long uniqueBundleID) throws ServerArchipelException {
		disconnectUniqueBundleFromContainer(uniqueBundleID, -1);
	}
	
	/**
	 * A containerID of zero or less removes the bundle from all containers. A positive ID removes
	 * only its link to that container. For example, (7, -1) deletes every row with UNIQUEBUNDLE_ID
	 * 7, while (7, 3) deletes only the row that also has CONTAINER_ID 3.
	 */
	public void disconnectUniqueBundleFromContainer(long uniqueBundleID, long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
				"delete from CONTAINERCONTENTBUNDLE CCB\n"+
				" where CCB.UNIQUEBUNDLE_ID = ?\n" + 
				(containerID > 0 ? "   and CCB.CONTAINER_ID = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, uniqueBundleID);
			// The second placeholder exists only when the condition was appended, so the bind is
			// guarded by the same test.
			if (containerID > 0) stmt.setLong(index, containerID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Deletes the links of every container that WORKSTATIONCONTAINER assigns to the workstation
	 * and whose STAY_ID differs from one cached stay ID. Containers of other workstations are
	 * untouched.
	 */
	public void removeContainerContentBundlesWithWrongStay(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
				"delete from CONTAINERCONTENTBUNDLE CCB\r\n" + 
				" where CCB.CONTAINER_ID in\r\n" + 
				"       (select WC.CONTAINER_ID\r\n" + 
				"          from WORKSTATIONCONTAINER WC\r\n" + 
				"         where WC.WORKSTATION_ID = ?\r\n" + 
				"           and exists (select 1\r\n" + 
				"                  from CONTAINER C\r\n" + 
				"                 where C.CONTAINER_ID = WC.CONTAINER_ID\r\n" + 
				"                   and C.STAY_ID <> ?))";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, workstationID);
			// Unlike isContainerInBufferZone, this lookup uses the JVM default locale rather than
			// the session locale.
			stmt.setLong(index, appServerCache.getStayID(2, 51, Locale.getDefault()));

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Answers whether the container holds at least one bundle. "fetch first row only" stops the
	 * scan after the first match, so a single rs.next() is enough.
	 */
	public boolean existsBundleContentForContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement =
				"select 1\n" + 
				"  from CONTAINERCONTENTBUNDLE CCB\n" + 
				" where CCB.CONTAINER_ID = ?\n" + 
				" fetch first row only";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Loads every bundle of the container together with its product, group, size and finishing
	 * method. Descriptions are read in the session's current language, which is bound once for
	 * each of the three description joins.
	 */
	public List<ContainerContentBundle> getContainerContentBundlesForContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<ContainerContentBundle> containerContentBundles = new ArrayList<>();
		try {
			// The inner joins on PRODUCT, PRODUCTGROUP and SIZEDEFINITION leave out bundles that
			// lack any of these. The description and finishing-method joins are outer joins, so
			// missing rows give null columns instead of dropping the bundle.
			sqlStatement =
				"select CCB.CONTAINERCONTENTBUNDLE_ID,\n" + 
				"       CCB.CREATIONTIMESTAMP,\n" + 
				"       UB.UNIQUEBUNDLE_ID,\n" + 
				"       UB.PRIMARYID,\n" + 
				"       UB.CUSTOMEROWNED,\n" + 
				"       UB.STATUS_ID,\n" + 
				"       UB.QUANTITY,\n" + 
				"       UB.NEWITEM,\n" + 
				"       P.PRODUCT_ID,\n" + 
				"       P.CODE,\n" + 
				"       PD.DESCRIPTION,\n" + 
				"       (select DECODE(PS.THEORETICALWEIGHT,\n" + 
				"                      0,\n" + 
				"                      P.THEORETICALWEIGHT,\n" + 
				"                      PS.THEORETICALWEIGHT)\n" + 
				"          from PRODUCTSIZE PS\n" + 
				"         where PS.PRODUCT_ID = P.PRODUCT_ID\n" + 
				"           and PS.SIZEDEFINITION_ID = UB.SIZEDEFINITION_LINK_ID) WEIGHT,\n" + 
				"       PG.PRODUCTGROUP_ID,\n" + 
				"       SDEF.SIZEDEFINITION_ID,\n" + 
				"       SDEF.CODE,\n" + 
				"       SDEFD.DESCRIPTION,\n" + 
				"       FM.FINISHINGMETHOD_ID,\n" + 
				"       FM.CODE,\n" + 
				"       FMD.DESCRIPTION\n" + 
				"  from CONTAINERCONTENTBUNDLE CCB\n" + 
				"  join UNIQUEBUNDLE UB\n" + 
				"    on UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID\n" + 
				"  join PRODUCT P\n" + 
				"    on UB.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
				"  left outer join PRODUCT_DESC PD\n" + 
				"    on PD.PRODUCT_ID = P.PRODUCT_ID\n" + 
				"   and PD.LANGUAGE_ID = ?\n" + 
				"  join PRODUCTGROUP PG\n" + 
				"    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" + 
				"  join SIZEDEFINITION SDEF\n" + 
				"    on UB.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID\n" + 
				"  left outer join SIZEDEFINITION_DESC SDEFD\n" + 
				"    on SDEFD.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n" + 
				"   and SDEFD.LANGUAGE_ID = ?\n" + 
				"  left outer join FINISHINGMETHOD FM\n" + 
				"    on UB.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + 
				"  left outer join FINISHINGMETHOD_DESC FMD\n" + 
				"    on FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + 
				"   and FMD.LANGUAGE_ID = ?\n" + 
				" where CCB.CONTAINER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			long currentLanguageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, currentLanguageID);
			stmt.setLong(index++, currentLanguageID);
			stmt.setLong(index++, currentLanguageID);
			stmt.setLong(index, containerID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The result has 19 columns, read in select order: the link, then the bundle,
				// product, group, size and finishing method.
				index = 1;
				ContainerContentBundle containerContentBundle = new ContainerContentBundle(rs.getLong(index++));
				containerContentBundle.setCreationTimestamp(rs.getTimestamp(index++));
				UniqueBundle uniqueBundle = new UniqueBundle(rs.getLong(index++));
				uniqueBundle.setPrimaryID(rs.getString(index++));
				// Only the exact value "Y" counts as true. A null or any other value gives false.
				uniqueBundle.setCustomerOwned("Y".equals(rs.getString(index++)));
				uniqueBundle.setStatus(new Status(rs.getLong(index++)));
				uniqueBundle.setQuantity(rs.getInt(index++));
				uniqueBundle.setNewItem("Y".equals(rs.getString(index++)));
				Product product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				product.setDescription(rs.getString(index++));
				product.setTheoreticalWeight(rs.getDouble(index++));
				uniqueBundle.setProduct(product);
				uniqueBundle.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				sizeDefinition.setCode(rs.getString(index++));
				sizeDefinition.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				uniqueBundle.setSizeDefinition(sizeDefinition);
				long id = rs.getLong(index++);
				// A null finishing method ID means the outer join found no method, so no
				// FinishingMethod is set. Its code and description columns are the last ones, so
				// skipping them leaves no later reads misaligned.
				if (! rs.wasNull()) {
					FinishingMethod finishingMethod = new FinishingMethod(id);
					finishingMethod.setCode(rs.getString(index++));
					finishingMethod.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index));
					uniqueBundle.setFinishingMethod(finishingMethod);
				}
				containerContentBundle.setUniqueBundle(uniqueBundle);
				containerContentBundles.add(containerContentBundle);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return containerContentBundles;
	}


}

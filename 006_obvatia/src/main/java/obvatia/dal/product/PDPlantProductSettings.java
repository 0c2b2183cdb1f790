/*
 * Reads and writes per-plant overrides of product settings in the PLANTPRODUCTSETTINGS table,
 * keyed by the plant and product ID pair, on the connection that Transaction supplies. Rows become
 * PlantProductSettings objects by reading columns in a fixed positional order. Every SELECT string
 * and its reader must therefore keep the same column order, as must every INSERT or UPDATE string
 * and createOrStore or updatePPS. Writes follow an update-first pattern: a store that touches no
 * row raises an SQLException with vendor code 1403, and the bulk save and copy methods insert when
 * they see that code. getAllProductsForPlant joins every active product with the plant's optional
 * settings row, so each result carries product defaults beside the overrides, and
 * updatePlantProduct pushes one template over a whole product group. Most methods catch their
 * exceptions, pass them to ExceptionHandlerServer.handle and return whatever they had built so
 * far.
 */
package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for plant product settings rows. The constructor gives the parent class the
 * insert, full update and delete statements, and create and store below fill them through
 * createOrStore.
 */
@Repository
public class PDPlantProductSettings extends PDPOChild<PlantProductSettings> {
	/**
	 * Used only by hasModuleBKLINTERNET, to turn a plant ID into the plant code that the module
	 * check needs.
	 */
	private PDPlant pdPlant;
	/**
	 * Used only by hasModuleBKLINTERNET, to ask whether a plant has the BKLINTERNET module.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public PDPlantProductSettings() {
		// The parent receives the 21-column insert, the update with 19 set columns keyed by plant
		// and product, and the delete keyed by the same pair. getSQLUpdatePPS is not passed here;
		// only updatePPS binds it.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Loads every settings row of one plant, with parentID bound to PLANT_ID. Columns are read by
	 * position in the order of getSQLSelectAll, one index step per column, so the 21 reads here
	 * must match that select. Rows come back in database order because the select has no ORDER BY.
	 * On an error the handler runs and the list built so far is returned; it is still null if the
	 * failure came before the list was created.
	 */
	@Override
	public ArrayList<PlantProductSettings> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<PlantProductSettings> al = null;

		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			
			int index = 1;
			long id = -1;
			int amt = 0, ppt = 0;

			al = new ArrayList<>();
			while(rs.next()) {
				index = 1;
				
				PlantProductSettings plantproductsettings = new PlantProductSettings();

				// getLong and getInt return 0 for SQL NULL, so wasNull is checked right after each
				// nullable read to tell NULL apart from a stored 0.
				id = rs.getLong(index++);
				if (rs.wasNull()) plantproductsettings.setPlant(null);
				else plantproductsettings.setPlant(new Plant(id));
				
				id = rs.getLong(index++);
				if(rs.wasNull()) plantproductsettings.setProduct(null);
				else plantproductsettings.setProduct(new Product(id));
				
				amt = rs.getInt(index++);
				if(rs.wasNull()) plantproductsettings.setPackingSequence(null);
				else plantproductsettings.setPackingSequence(amt);

				amt = rs.getInt(index++);
				if(rs.wasNull()) plantproductsettings.setMaxCartQty(null);
				else plantproductsettings.setMaxCartQty(amt);
				
				// SYSTEMUSER_ID and TIMESTAMP show who last wrote the row and when; createOrStore
				// sets both on every write.
				plantproductsettings.setSystemUserID(rs.getLong(index++));
				plantproductsettings.setTimestamp(rs.getTimestamp(index++));
				
				amt = rs.getInt(index++);
				if (!rs.wasNull()) plantproductsettings.setFulfillmentGroup(amt);
				else plantproductsettings.setFulfillmentGroup(null);
				
				amt = rs.getInt(index++);
				if (!rs.wasNull()) plantproductsettings.setFillPercentage(amt);
				else plantproductsettings.setFillPercentage(null);
				
				// PUTUPTYPE is read without a null check, so a NULL here becomes 0.
				plantproductsettings.setPutUpType(rs.getInt(index++));
				
				long treatmentCheckScheme_id = rs.getLong(index++);
				if(rs.wasNull()) plantproductsettings.setTreatmentCheckScheme(null);
				else plantproductsettings.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckScheme_id));
				
				// Flag columns hold 'Y' or 'N'; any other value, NULL included, maps to false.
				plantproductsettings.setActive("Y".equals(rs.getString(index++)));
				
				long washId = rs.getLong(index++);
				if(rs.wasNull()) plantproductsettings.setWashProcess(null);
				else {
					plantproductsettings.setWashProcess(new WashingProcess(washId));
					// The washing process is passed to genericLoad at once, so each row that has a
					// washing process costs one more load call inside this loop.
					genericLoad(plantproductsettings.getWashProcess());
				}

				// No wasNull check here: a NULL DEFAULTSTOCKROOM_ID gives a StockRoom with ID 0,
				// because getLong returns 0 for SQL NULL.
				plantproductsettings.setDefaultStockroom(new StockRoom(rs.getLong(index++)));
				plantproductsettings.setFixedStockroom("Y".equals(rs.getString(index++)));
				plantproductsettings.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
				plantproductsettings.setMinApprovalQty(rs.getInt(index++));
				amt = rs.getInt(index++);
				if (rs.wasNull())
					plantproductsettings.setPackingGroup(null);
				else
					plantproductsettings.setPackingGroup(amt);

				// When PACKINGPRODUCTTYPE is NULL the setter is skipped, so the field keeps
				// whatever value the PlantProductSettings constructor gave it.
				ppt = rs.getInt(index++);
				if (!rs.wasNull())
					plantproductsettings.setPackingProductType(ppt);
				plantproductsettings.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
				long codeTapeID = rs.getLong(index++);
				if (rs.wasNull())
					plantproductsettings.setCodeTapePlacement(null);
				else
					plantproductsettings.setCodeTapePlacement(new CodeTapePlacement(codeTapeID));
				// SUPPRESSONPACKINGREPORTS is the last of the 21 columns, so index is used without
				// the post-increment.
				plantproductsettings.setSuppressOnPackingReports(rs.getInt(index));
				
				al.add(plantproductsettings);
			}
		}
		catch (Exception e) {ExceptionHandlerServer.handle(e);return al;} 
		finally {
			try {
				// The result set is closed before the statement. A failure while closing goes to
				// the handler instead of escaping the finally block.
				DbUtils.close(rs); 
				if(stmtLoadAll != null) stmtLoadAll.close();
			}
			catch (Exception e) {ExceptionHandlerServer.handle(e);} 
		} 		

		return al;
	}

	/**
	 * Refreshes po in place from the row keyed by its plant and product. Both must be non-null
	 * because their IDs are bound directly. The reads mirror loadAll one for one, since
	 * getSQLSelectOneRecord returns the same 21 columns in the same order. If no row exists or any
	 * step fails, the exception goes to ExceptionHandlerServer.handle, and po may be left with
	 * only some fields refreshed.
	 */
	@Override
	public void load(PlantProductSettings po) throws ServerArchipelException {
		int index = 1;
		final PlantProductSettings plantproductsettings = po;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, plantproductsettings.getPlant().getID());
			stmt.setLong(index++, plantproductsettings.getProduct().getID());

			
			rs = stmt.executeQuery();
			// Vendor code 1403 is the code this class uses for an absent row. Raising it here
			// sends the miss to the handler in the catch below, so it is not passed over without
			// notice.
			if (!rs.next()) throw new SQLException("", "", 1403);

			index = 1;

			long id = rs.getLong(index++);
			if (rs.wasNull()) plantproductsettings.setPlant(null);
			else plantproductsettings.setPlant(new Plant(id));

			id = rs.getLong(index++);
			if (rs.wasNull()) plantproductsettings.setProduct(null);
			else plantproductsettings.setProduct(new Product(id));

			int amt = rs.getInt(index++);
			if (rs.wasNull()) plantproductsettings.setPackingSequence(null);
			else plantproductsettings.setPackingSequence(amt);

			amt = rs.getInt(index++);
			if (rs.wasNull()) plantproductsettings.setMaxCartQty(null);
			else plantproductsettings.setMaxCartQty(amt);

			plantproductsettings.setSystemUserID(rs.getLong(index++));
			plantproductsettings.setTimestamp(rs.getTimestamp(index++));

			amt = rs.getInt(index++);
			if (rs.wasNull()) plantproductsettings.setFulfillmentGroup(null);
			else plantproductsettings.setFulfillmentGroup(amt);

			amt = rs.getInt(index++);
			if (rs.wasNull()) plantproductsettings.setFillPercentage(null);
			else plantproductsettings.setFillPercentage(amt);
			

			plantproductsettings.setPutUpType(rs.getInt(index++));
			
			long treatmentCheckScheme_id = rs.getLong(index++);
			if(rs.wasNull()) plantproductsettings.setTreatmentCheckScheme(null);
			else plantproductsettings.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckScheme_id));
			
			plantproductsettings.setActive("Y".equals(rs.getString(index++)));
			
			long washId = rs.getLong(index++);
			if(rs.wasNull()) plantproductsettings.setWashProcess(null);
			else {
				plantproductsettings.setWashProcess(new WashingProcess(washId));
				genericLoad(plantproductsettings.getWashProcess());
			}

			// As in loadAll, a NULL stockroom column yields a StockRoom with ID 0 rather than
			// null.
			plantproductsettings.setDefaultStockroom(new StockRoom(rs.getLong(index++)));
			
			plantproductsettings.setFixedStockroom("Y".equals(rs.getString(index++)));
			
			plantproductsettings.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
			plantproductsettings.setMinApprovalQty(rs.getInt(index++));
			amt = rs.getInt(index++);
			if (rs.wasNull())
				plantproductsettings.setPackingGroup(null);
			else
				plantproductsettings.setPackingGroup(amt);

			int ppt = rs.getInt(index++);
			if (!rs.wasNull())
				plantproductsettings.setPackingProductType(ppt);
			plantproductsettings.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
			final long codeTapeID = rs.getLong(index++);
			if (rs.wasNull())
				plantproductsettings.setCodeTapePlacement(null);
			else
				plantproductsettings.setCodeTapePlacement(new CodeTapePlacement(codeTapeID));
			plantproductsettings.setSuppressOnPackingReports(rs.getInt(index));
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Binds every settings field to either an insert (createOperation true) or the full update
	 * from getSQLUpdate, then runs it. The insert takes 21 values starting with PLANT_ID and
	 * PRODUCT_ID; the update takes the 19 set values and then the two keys for its WHERE clause.
	 * SYSTEMUSER_ID is always the caller's sysUserID and TIMESTAMP the current local time,
	 * whatever po holds. On update, zero affected rows raises SQLException code 1403, which
	 * callers catch to fall back to an insert. The return value is always 0.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		final PlantProductSettings plantproductsettings = (PlantProductSettings)po;
		int index = 1;
		// Key columns come first on insert and last on update
		if (createOperation) {
			// On insert an absent plant or product is bound as NULL. On update both keys are
			// dereferenced at the end, so both must be set.
			if (plantproductsettings.getPlant() == null) stmt.setNull(index++, Types.NUMERIC);
			else stmt.setLong(index++, plantproductsettings.getPlant().getID());
			if (plantproductsettings.getProduct() == null) stmt.setNull(index++, Types.NUMERIC);
			else stmt.setLong(index++, plantproductsettings.getProduct().getID());
		}
		if (plantproductsettings.getPackingSequence() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, plantproductsettings.getPackingSequence());
		if (plantproductsettings.getMaxCartQty() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, plantproductsettings.getMaxCartQty());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// A negative fulfillment group is stored as NULL, the same as an absent one. For example,
		// -1 binds NULL while 0 binds 0.
		if (plantproductsettings.getFulfillmentGroup() != null && plantproductsettings.getFulfillmentGroup().intValue() >= 0)
			stmt.setInt(index++, plantproductsettings.getFulfillmentGroup());
		else stmt.setNull(index++, Types.INTEGER);
		if (plantproductsettings.getFillPercentage() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, plantproductsettings.getFillPercentage());
		// PUTUPTYPE is always bound as an int and is never written as NULL.
		stmt.setInt(index++, plantproductsettings.getPutUpType());
		if (plantproductsettings.getTreatmentCheckScheme() == null) stmt.setNull(index++, Types.NUMERIC);
		else stmt.setLong(index++, plantproductsettings.getTreatmentCheckScheme().getID());
		stmt.setString(index++, plantproductsettings.isActive() ? "Y" : "N");
		if (plantproductsettings.getWashProcess() != null) stmt.setLong(index++, plantproductsettings.getWashProcess().getID());
		else stmt.setNull(index++, Types.NUMERIC);
		// A null default stockroom binds NULL. A StockRoom with ID 0, as loadAll and load build
		// for a NULL column, writes 0 back instead.
		if (plantproductsettings.getDefaultStockroom() != null) stmt.setLong(index++, plantproductsettings.getDefaultStockroom().getID());
		else stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, plantproductsettings.isFixedStockroom() ? "Y" : "N");
		stmt.setString(index++, plantproductsettings.isAllowRouteAssistantAdd() ? "Y" : "N");
		stmt.setInt(index++, plantproductsettings.getMinApprovalQty());
		if (plantproductsettings.getPackingGroup() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, plantproductsettings.getPackingGroup());
		if (plantproductsettings.getPackingProductType() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, plantproductsettings.getPackingProductType());
		stmt.setString(index++, plantproductsettings.isCleanRoomBatchPairScan() ? "Y" : "N");
		if (plantproductsettings.getCodeTapePlacement() == null) stmt.setNull(index++, Types.NUMERIC);
		else stmt.setLong(index++, plantproductsettings.getCodeTapePlacement().getID());
		// SUPPRESSONPACKINGREPORTS is the last value column in both statements; on update the two
		// keys follow it.
		stmt.setInt(index++, plantproductsettings.getSuppressOnPackingReports());
		if (!createOperation) {
			stmt.setLong(index++, plantproductsettings.getPlant().getID());
			stmt.setLong(index++, plantproductsettings.getProduct().getID());
		}
		final int rows = stmt.executeUpdate();
		// The row count is checked only for updates. A failed insert surfaces as the driver's own
		// SQLException.
		if (!createOperation && rows == 0) throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, PlantProductSettings po, long sysUserID) throws SQLException {
		// parentID is not used, because the plant comes from po itself. The result is
		// createOrStore's return value, which is 0.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, PlantProductSettings po, long sysUserID) throws SQLException {
		// stmt is expected to come from getSQLUpdate, the update handed to the constructor, since
		// createOrStore fills its placeholders in that order.
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		final PlantProductSettings plantproductsettings = (PlantProductSettings)po;
		if (plantproductsettings.getPlant() == null) return -1;
		return plantproductsettings.getPlant().getID();
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		final PlantProductSettings plantproductsettings = (PlantProductSettings)po;
		return "PlantProductSettings: " + plantproductsettings;
	}
	
	/**
	 * This column order is the read order of loadAll: 21 columns, keys first and
	 * SUPPRESSONPACKINGREPORTS last. Adding a column means adding a read at the matching position.
	 */
	private static String getSQLSelectAll() {
		return "select PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, FULFILLMENTGROUP, "
				+ "      FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID, ACTIVE,WASHINGPROCESS_ID, DEFAULTSTOCKROOM_ID, "
				+ "       FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN, "
				+ "CODETAPEPLACEMENT_ID, "
				+ "\t\t\t\tSUPPRESSONPACKINGREPORTS "
				+ " from "
				+ "    PLANTPRODUCTSETTINGS where PLANT_ID = ? ";
	}

	/**
	 * Selects the same 21 columns in the same order as getSQLSelectAll, narrowed to one plant and
	 * product, so load can use loadAll's reading sequence.
	 */
	private static String getSQLSelectOneRecord() {
		return 	"select PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, FULFILLMENTGROUP, "
				+ "      FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE,WASHINGPROCESS_ID, DEFAULTSTOCKROOM_ID, "
				+ "       FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN, "
				+ "CODETAPEPLACEMENT_ID, "
				+ "\t\t\t\tSUPPRESSONPACKINGREPORTS "
				+ " from "
				+ "      PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ? ";
	}
	
	/**
	 * The 21 columns named here must match both the count given to getParams and the bind order of
	 * createOrStore when createOperation is true.
	 */
	private static String getSQLInsert() {
		return "insert into "
				+ "PLANTPRODUCTSETTINGS (PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, "
				+ "            FULFILLMENTGROUP, FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE,WASHINGPROCESS_ID, "
				+ "           DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, "
				+ "\t\t\t\t\t\t CLEANROOMBATCHPAIRSCAN, CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS)  values ( " + getParams(21) + " )";
	}

	/**
	 * Used only through updatePPS in updatePlantProduct. Unlike getSQLUpdate it leaves out
	 * FILLPERCENTAGE and WASHINGPROCESS_ID, so a group-wide update keeps those two columns as they
	 * were. Its 17 set values and 2 keys match the 19 binds of updatePPS.
	 */
	private static String getSQLUpdatePPS() {
		return "update "
				+ "PLANTPRODUCTSETTINGS set PACKINGSEQUENCE = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FULFILLMENTGROUP = ?,"
				+ "        PUTUPTYPE = ?, TREATMENTCHECKSCHEME_ID = ?, ACTIVE = ?, DEFAULTSTOCKROOM_ID = ?, "
				+ "FIXEDSTOCKROOM = ?, ALLOWROUTEASSISTANTADD = ?, MINAPPROVALQTY = ?, "
				+ "       PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?, CLEANROOMBATCHPAIRSCAN = ?, CODETAPEPLACEMENT_ID = ?, "
				+ "\t\t\t\tSUPPRESSONPACKINGREPORTS = ? "
				+ " where PLANT_ID = ? and PRODUCT_ID = ? ";
	}
	
	/**
	 * Full update given to the constructor and used by saveAllPlantProductSettings and
	 * copyPlantProductSettings. Its 19 set columns, then PLANT_ID and PRODUCT_ID, match the bind
	 * order of createOrStore when createOperation is false.
	 */
	private static String getSQLUpdate() {
		return "update "
				+ "PLANTPRODUCTSETTINGS set PACKINGSEQUENCE = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FULFILLMENTGROUP = ?, "
				+ "       FILLPERCENTAGE = ?, PUTUPTYPE = ?, TREATMENTCHECKSCHEME_ID = ?, ACTIVE = ?,WASHINGPROCESS_ID = ?, "
				+ "       DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, ALLOWROUTEASSISTANTADD = ?, MINAPPROVALQTY = ?, PACKINGGROUP = ?, "
				+ "PACKINGPRODUCTTYPE = ?, "
				+ "      CLEANROOMBATCHPAIRSCAN = ?, CODETAPEPLACEMENT_ID = ?, "
				+ "SUPPRESSONPACKINGREPORTS = ? "
				+ " where PLANT_ID = ? and PRODUCT_ID = ? ";
	}
	
	private static String getSQLDelete() {
		// Removes the row for one plant and product pair.
		return "delete from PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ? ";
	}

	/**
	 * Builds the products-versus-plant-settings query for getAllProductsForPlant. The three
	 * include flags are taken out of sc, so this call modifies sc and the flags never reach
	 * getSQLWhere. When a flag appears more than once, the last condition read wins. By default
	 * garments are on and sales and emblems are off.
	 */
	private String getPlantProductSettingsQuerry(SelectionCriteria sc) {
		boolean includeGarments = true, includeSales = false, includeEmblems = false;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("includeGarments");
		while (co != null) {
			includeGarments = (Boolean)co.getValue();
			sc.removeCondition( co );	/// Remove this condition to allow sqlWhere computing
			co = sc.getConditionForField("includeGarments");
		}
		co = sc.getConditionForField("includeSales");
		while (co != null) {
			includeSales = (Boolean)co.getValue();
			sc.removeCondition( co );
			co = sc.getConditionForField("includeSales");
		}
		
		co = sc.getConditionForField("includeEmblems");
		while (co != null) {
			includeEmblems = (Boolean)co.getValue();
			sc.removeCondition( co );
			co = sc.getConditionForField("includeEmblems");
		}
		
		// Each active product appears whether or not the bound plant has a settings row for it,
		// because of the left outer join; without a row, all pp columns are NULL. The query
		// returns 52 columns whose positions getAllProductsForPlant and the two populate methods
		// read by number. The merchandise type list is left open after 1 so that further types can
		// be appended before it is closed.
		String sqlStatement = "select p.product_id, p.code, p.typeofmerchandise, "
				+ "       pd.description, "
				+ "       p.packingsequence, p.maxcartqty, "
				+ "       p.productgroup_id, pg.code, "
				+ "       (select pgd.description from productgroup_desc pgd "
				+ "             where pgd.productgroup_id = p.productgroup_id and pgd.language_id = ?), p.fulfillmentgroup, p.autoreplacement, "
				+ "        P.CODETAPEPLACEMENT_ID, "
				+ "       (select code FROM CODETAPEPLACEMENT "
				+ " where CODETAPEPLACEMENT.CODETAPEPLACEMENT_id = P.CODETAPEPLACEMENT_id) PRCODETAPECODE, "
				+ getCFsDescriptionSubSelect("NVL(P.CODETAPEPLACEMENT_ID, -1)", "CODETAPEPLACEMENT") + " PRODCODETAPEDESC , "
				+ "\t\t\t\tP.SUPPRESSONPACKINGREPORTS,\r\n" + "       PP.SUPPRESSONPACKINGREPORTS, \r\n"
				+ "       pp.plant_id, pp.product_id, pp.packingsequence, pp.maxcartqty, "
				+ "       pp.systemuser_id, pp.timestamp, pp.fulfillmentgroup, "
				+ "\t\t\t\tpp.fillpercentage,pp.putuptype,pp.treatmentcheckscheme_id,"
				+ "\t\t\t\t(select tcs.description from treatmentcheckscheme tcs where tcs.treatmentcheckscheme_id = nvl(pp.treatmentcheckscheme_id, -1)),"
				+ "\t\t\t\tpp.active,pp.washingprocess_id, p.washingprocess_id, "
				+ "      (select code FROM WASHINGPROCESS "
				+ " where WASHINGPROCESS.washingprocess_id = p.washingprocess_id)," 
				+ getCFsDescriptionSubSelect("p.WASHINGPROCESS_ID", "WASHINGPROCESS") + ", " 
				+ "      (select code FROM WASHINGPROCESS "
				+ " where WASHINGPROCESS.washingprocess_id = nvl(pp.washingprocess_id,-1))," 
				+ getCFsDescriptionSubSelect("nvl(pp.washingprocess_id,-1)", "WASHINGPROCESS") + ", "
				+ "      (select sr.stockroom_id from stockroom sr where p.defaultstockroom_id = sr.stockroom_id),"
				+ "\t\t\t\t(select sr.code from stockroom sr where p.defaultstockroom_id = sr.stockroom_id),"
				+ "\t\t\t\t(select sr.name from stockroom sr where p.defaultstockroom_id = sr.stockroom_id),"
				+ "\t\t\t\tp.fixedstockroom, "
				+ "       (select ssr.stockroom_id from stockroom ssr where pp.defaultstockroom_id = ssr.stockroom_id),"
				+ "\t\t\t\t(select ssr.code from stockroom ssr where pp.defaultstockroom_id = ssr.stockroom_id),"
				+ "\t\t\t\t(select ssr.name from stockroom ssr where pp.defaultstockroom_id = ssr.stockroom_id), "
				+ "\t\t\t\tpp.fixedstockroom, pp.allowrouteassistantadd, pp.minapprovalqty, p.minapprovalqty, "
				+ "       pp.packinggroup, pp.packingproducttype, "
				+ "       p.cleanroombatchpairscan, pp.cleanroombatchpairscan, "
				+ "       pp.CODETAPEPLACEMENT_ID , \r\n" + "       (select code FROM CODETAPEPLACEMENT "
				+ " where CODETAPEPLACEMENT.CODETAPEPLACEMENT_id = pp.CODETAPEPLACEMENT_id) PLPRODCODETAPECODE,"
				+ getCFsDescriptionSubSelect("NVL(PP.CODETAPEPLACEMENT_ID, -1)", "CODETAPEPLACEMENT") + "PLCODETAPEDESC \r\n"
				+ " from product p " + "left outer join plantproductsettings pp on p.product_id = pp.product_id and pp.plant_id = ? "
				+ " left outer join product_desc pd on pd.product_id = p.product_id and pd.language_id = ? "
				+ " left outer join systemuser su on su.systemuser_id = pp.systemuser_id, " + "     productgroup pg "
				+ "where p.active = 'Y' "
				+ "      and p.productgroup_id = pg.productgroup_id "
				+ "      and p.typeofmerchandise in ( 1";

		sqlStatement = retrieveConditionsForPlantProductQuerry(sc, sqlStatement, includeGarments, includeSales, includeEmblems);
		return sqlStatement;
	}

	/**
	 * Appends the chosen merchandise types, closes the IN list, then adds the remaining criteria
	 * and the ordering by product code. For example, the default flags give in ( 1 , 2 ), and with
	 * sales and emblems also on it becomes in ( 1 , 2 , 3 , 4 ). Type 1 is always included because
	 * it sits in the base text.
	 */
	private String retrieveConditionsForPlantProductQuerry(SelectionCriteria sc, String sqlStatement, boolean includeGarments,
			boolean includeSales, boolean includeEmblems) {
		if (includeGarments) sqlStatement = sqlStatement + " , 2";
		if (includeSales) sqlStatement= sqlStatement + " , 3";
		if (includeEmblems) sqlStatement= sqlStatement + " ,  4";
	
		sqlStatement= sqlStatement + " ) ";
	
		final String sqlWhere = getSQLWhere(sc);
		// getSQLWhere sees sc after the include flags were removed, so only the conditions left
		// over are joined with AND.
		if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	
		sqlStatement= sqlStatement + " ORDER BY p.code ";
		return sqlStatement;
	}
	
	/**
	 * Returns one PlantProductSettings per listed product for plantID. Each carries the product's
	 * defaults on getProduct() and, when a settings row exists, the plant's overrides on itself.
	 * This method reads the product columns 1 to 16 and checks pp.plant_id in column 17, then
	 * hands the same index to one of the two populate methods. sc is changed by
	 * getPlantProductSettingsQuerry. On error the handler runs and the rows read so far are
	 * returned.
	 */
	public ArrayList<PlantProductSettings> getAllProductsForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = null;
		ArrayList<PlantProductSettings> al = new ArrayList<>();
		
		try {
			sqlStatement = getPlantProductSettingsQuerry(sc);
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Bind order follows the placeholders in the query text: five language IDs for the
			// placeholders ahead of the settings join, then the plant for that join, then the
			// language for product_desc.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++,  getSession().getCurrentLanguage().getID());
			stmt.setLong(index++,  plantID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Criteria values go after the seven fixed binds, starting at index 8.
			if(getSQLWhere(sc)!=null) doBindVariables(index, stmt, sc);
			
			PlantProductSettings pps=null;
			long id = -1;
			rs = stmt.executeQuery();
			while(rs.next()) {
				pps =new PlantProductSettings();
				index = 1;
				
				// Set current product
				pps.setProduct(new Product(rs.getLong(index++)));
				pps.getProduct().setCode(rs.getString(index++));
				pps.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				// Descriptions are attached in the session's current language, the same language
				// bound into the query.
				pps.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString( index++ )));
				// Set current productGroup
				pps.getProduct().setPackingSequence(rs.getInt(index++));
				pps.getProduct().setMaxCartQty(rs.getInt(index++));
				pps.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
				pps.getProduct().getProductGroup().setCode(rs.getString(index++));
				pps.getProduct().getProductGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString( index++ )));
				pps.getProduct().setFulFillmentGroup(rs.getInt(index++));
				pps.getProduct().setAutoReplacement(rs.getDouble(index++));
				// When the product has no code tape placement, its code and description columns 13
				// and 14 are skipped, so index reaches 15 either way.
				final long codeTapeID = rs.getLong(index++);
				if (rs.wasNull()) {
					pps.getProduct().setCodeTapePlacement(null);
					index++;
					index++;
				}
				else {
					final CodeTapePlacement codeTapePlacement = new CodeTapePlacement(codeTapeID);
					codeTapePlacement.setCode(rs.getString(index++));
					codeTapePlacement.addDescription(	new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString( index++ )));
					pps.getProduct().setCodeTapePlacement(codeTapePlacement);
				}
				// The product-level flag is true only when its column holds 2. The plant-level
				// value in column 16 is kept as the raw int.
				pps.getProduct().setSuppressOnPackingReports(rs.getInt(index++) == 2);
				
				pps.setSuppressOnPackingReports(rs.getInt(index++));
				
				// Set current plantProductSettings
				pps.setPlant(new Plant(plantID));
				pps.setDbFlag('X');				
				
		     	// Column 17 is pp.plant_id, which is NULL only when the outer join found no
		     	// settings row. Either way index is 18 when the populate method starts.
		     	id = rs.getLong(index++);
				if (rs.wasNull()) {
					populateNonExistingPlantProductSettings(rs, index, pps);
				}
				else {
					populateExistingPlantProductSettings(rs, index, pps);
				}
				al.add(pps);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Fills an entry for a product with no settings row at this plant. The plant-level fields set
	 * here are nulled, and only product columns are read, so index jumps over the NULL pp columns.
	 * Traced from 18: +2 lands on 20, and the later skips reach 30, where p.washingprocess_id with
	 * its code and description sit at 30 to 32. Then +2 moves from 33 to the product stockroom at
	 * 35 to 37, column 38 is p.fixedstockroom, +9 reaches p.cleanroombatchpairscan at 48, and +1
	 * reaches pp.CODETAPEPLACEMENT_ID at 50.
	 */
	private void populateNonExistingPlantProductSettings(ResultSet rs, int index, PlantProductSettings pps) throws SQLException {
		index = index + 2;
		pps.setPackingSequence(null);
		index++;
		pps.setMaxCartQty(null);
		index = index + 3;
		pps.setFulfillmentGroup(null);
		index++;
		pps.setFillPercentage(null);
		index = index + 5;

		pps.setWashProcess(null);
		// The product's washing process is built even when p.washingprocess_id is NULL, in which
		// case its ID is 0.
		WashingProcess wp = new WashingProcess(rs.getLong(index++));;
		wp.setCode(rs.getString(index++));
		wp.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		pps.getProduct().setWashingProcess(wp);

		index = index + 2;
		StockRoom stockRoom = new StockRoom(rs.getLong(index++));
		stockRoom.setCode(rs.getString(index++));
		stockRoom.setName(rs.getString(index++));
		pps.getProduct().setDefaultStockroom(stockRoom);
		String fixedStockroom = rs.getString(index++);
		if ("Y".equals(fixedStockroom)) pps.getProduct().setFixedStockRoom(true);
		else pps.getProduct().setFixedStockRoom(false);
		index = index + 9;
		pps.getProduct().setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
		index = index + 1;
		final long codeTapeID = rs.getLong(index++);
		// With no settings row this column is NULL, so the plant code tape placement ends up null
		// and its code and description are not read.
		pps.setCodeTapePlacement(!rs.wasNull() ? new CodeTapePlacement(codeTapeID) : null);
		if (pps.getCodeTapePlacement() != null) {
			pps.getCodeTapePlacement().setCode(rs.getString(index++));
			pps.getCodeTapePlacement().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index)));
		}
	}

	/**
	 * Reads the plant's stored overrides starting at index 18. It skips pp.product_id and then
	 * walks columns 19 to 52 in order, also filling the product-level values that sit between
	 * them: washing process, default stockroom, fixed stockroom, minimum approval quantity and
	 * clean room flag. For optional joined values it reads the ID and, when that is NULL, skips
	 * the code and name columns, so the index stays aligned.
	 */
	private void populateExistingPlantProductSettings(ResultSet rs, int index, PlantProductSettings pps) throws SQLException {
		int amt;
		long id;
		int ppt = 0;
		// Set current plantProductSettings
		index = index+1;
		// Only entries built here get ID 1; those from populateNonExistingPlantProductSettings
		// keep the ID the constructor gave.
		pps.setID(1);
		amt = rs.getInt(index++);
		pps.setPackingSequence(!rs.wasNull() ? amt : null);
		amt = rs.getInt(index++);
		pps.setMaxCartQty(!rs.wasNull() ? amt : null);
		pps.setSystemUserID(rs.getLong(index++));
		pps.setTimestamp(rs.getTimestamp(index++));
		amt = rs.getInt(index++);
		pps.setFulfillmentGroup(!rs.wasNull() ? amt : null);
		amt = rs.getInt(index++);
		pps.setFillPercentage(!rs.wasNull() ? amt : null);
		pps.setPutUpType(rs.getInt(index++));
		id = rs.getLong(index++);
		pps.setTreatmentCheckScheme(!rs.wasNull() ? new TreatmentCheckScheme(id) : null);
		// The treatment check scheme description is always read so the index advances, but it is
		// stored only when a scheme is set.
		final String desc = rs.getString(index++);
		if (pps.getTreatmentCheckScheme() != null) pps.getTreatmentCheckScheme().setDescription(desc);
		pps.setActive("Y".equals(rs.getString(index++)));
		final long washId = rs.getLong(index++);
		// Column 29 is the plant washing process. Columns 30 to 32 belong to the product, so the
		// plant's code and description at 33 and 34 are read only after them.
		pps.setWashProcess(!rs.wasNull() ? new WashingProcess(washId) : null);
		WashingProcess wp = new WashingProcess(rs.getLong(index++));;
		wp.setCode(rs.getString(index++));
		wp.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		pps.getProduct().setWashingProcess(wp);
		if (pps.getWashProcess() != null) {
			pps.getWashProcess().setCode(rs.getString(index++));
			pps.getWashProcess().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		}else{
			index++;
			index++;
		}
		StockRoom stockRoom= new StockRoom(rs.getLong(index++));
		stockRoom.setCode(rs.getString(index++));
		stockRoom.setName(rs.getString(index++));
		pps.getProduct().setDefaultStockroom(stockRoom);
		String fixedStockroom = rs.getString(index++);
		if ("Y".equals(fixedStockroom)) pps.getProduct().setFixedStockRoom(true);
		else pps.getProduct().setFixedStockRoom(false);
		// Column 39 is the plant's default stockroom. When it is NULL, columns 40 and 41 are
		// skipped and the plant stockroom becomes null, whereas load builds a StockRoom with ID 0
		// in that case.
		final long stockRoomID = rs.getLong(index++);
		stockRoom = null;
		if (rs.wasNull()) {index++;index++;}
		else
		{
			stockRoom = new StockRoom(stockRoomID);
			stockRoom.setCode(rs.getString(index++));
			stockRoom.setName(rs.getString(index++));
		}
		pps.setDefaultStockroom(stockRoom);
		pps.setFixedStockroom("Y".equals(rs.getString(index++)));
		pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
		pps.setMinApprovalQty(rs.getInt(index++));
		// Column 44 holds the plant's minimum approval quantity and column 45 the product's.
		pps.getProduct().setMinApprovalQty(rs.getInt(index++));
		amt = rs.getInt(index++);
		pps.setPackingGroup(!rs.wasNull() ? amt : null);
		ppt = rs.getInt(index++);
		if (!rs.wasNull()) pps.setPackingProductType(ppt);
		pps.getProduct().setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
		pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
		final long codeTapeID = rs.getLong(index++);
		pps.setCodeTapePlacement(!rs.wasNull() ? new CodeTapePlacement(codeTapeID) : null);
		if (pps.getCodeTapePlacement() != null) {
			pps.getCodeTapePlacement().setCode(rs.getString(index++));
			// The code tape description is the last column, so index is not advanced.
			pps.getCodeTapePlacement().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index)));
		}
	}

	/**
	 * Maps selection-criteria property names to columns of the getAllProductsForPlant query
	 * through its aliases p, pd, pp and su. Matching is case sensitive, and any other name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("product")) return "p.product_id";
		else if (property.equals("product.productGroup")) return "p.productgroup_id";
		else if (property.equals("productcode")) return "p.code";
		else if (property.equals("productdesc")) return "pd.description";
		else if (property.equals("FILLPERCENTAGE")) return "pp.fillpercentage";
		else if (property.equals("SYSTEMUSER")) return "su.username";
		else if (property.equals("TIMESTAMP")) return "pp.timestamp";		
		else if (property.equals("typeofmerchandise")) return "p.typeofmerchandise";		
		else if (property.equals("productsettings_active")) return "pp.active";
		else if (property.equals("product_active")) return "p.active";
		else if (property.equals("productFixedStockroom")) return "p.fixedstockroom";
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Writes a list of PlantProductSettings as an upsert: each is first stored with the full
	 * update and inserted only when that update touched no row. After the loop, deleteObsoleteData
	 * removes empty rows across the table. Any other SQLException ends the loop and goes to the
	 * handler, so later lines are not written and the cleanup does not run.
	 */
	public void saveAllPlantProductSettings(ArrayList lines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;

		try {
			// The same user ID stamps every row written in this call.
			final long sysUserID = getSysUserID();
			stmtStore = con.prepareStatement(getSQLUpdate());
			stmtCreate = con.prepareStatement(getSQLInsert());

			PlantProductSettings pps;
			for (final Iterator it = lines.iterator(); it.hasNext(); ) {
				pps = (PlantProductSettings)it.next();
				try {
					createOrStore(stmtStore, pps, sysUserID, false);
				} catch (SQLException sqle) {
					// 1403: no row was updated, so insert it
					if (sqle.getErrorCode() == 1403) {
						createOrStore(stmtCreate, pps, sysUserID, true);
					} else throw sqle;
				}
			}
			deleteObsoleteData();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtStore);
			DbUtils.close(stmtCreate);
		}
		
	}

	/**
	 * Deletes the plant product settings rows that hold no values.
	 * 
	 * @throws ServerArchipelException
	 */
	public void deleteObsoleteData() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// The delete has no plant filter, so it removes such rows for every plant. A row
			// counts as empty when each listed numeric column is NULL or 0, ACTIVE is NULL or 'N',
			// and PUTUPTYPE equals 0; a NULL PUTUPTYPE fails that test, so such rows stay.
			// Unlisted columns such as PACKINGGROUP, CODETAPEPLACEMENT_ID or the Y/N flags other
			// than ACTIVE do not keep a row from being deleted.
			sqlStatement = "delete plantproductsettings where nvl(packingsequence, 0) = 0 and nvl(maxcartqty, 0) = 0 and nvl(fulfillmentgroup, 0) = 0 " +
					" and nvl(fillpercentage, 0) = 0 and nvl(defaultstockroom_id, 0) = 0 and nvl(washingprocess_id, 0) = 0" +
					" and nvl(minapprovalqty, 0) = 0 " +
					" and nvl(treatmentcheckscheme_id, 0) = 0" +
					" and (nvl(active, 'N') = 'N' OR active = 'N') " +
					" and putuptype = 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}

	/**
	 * 
	 * @param fromPlantID
	 * @param toPlantID
	 * @param copyType 1 copies only the products the target plant has no settings for
	 * @throws ServerArchipelException 
	 */
	public void copyPlantProductSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException {
		// Copies settings rows from fromPlantID to toPlantID in two phases: first all rows are
		// read into memory with the plant replaced, then they are written. With copyType 1 each
		// read row is inserted directly. Any other value overwrites matching target rows with the
		// full update and inserts the rest. SYSTEMUSER_ID and TIMESTAMP are stamped anew, not
		// copied.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;
		ResultSet rs = null;
		
		String sqlStatement = null;
		
		// The module check runs before the try, so a failure in it reaches the caller instead of
		// the handler.
		final boolean hasBKLINTERNET = hasModuleBKLINTERNET(toPlantID);
		
		try {
			// The reads below follow this column list, whose order differs from the table order
			// used elsewhere; WASHINGPROCESS_ID comes last.
			sqlStatement = "select PPS.PRODUCT_ID, "
					+ "       PPS.PACKINGSEQUENCE, "
					+ "       PPS.MAXCARTQTY, "
					+ "       PPS.FULFILLMENTGROUP, "
					+ "       PPS.DEFAULTSTOCKROOM_ID, "				
			+ "       PPS.FIXEDSTOCKROOM, "
					+ "       PPS.ALLOWROUTEASSISTANTADD, "
					+ "       PPS.FILLPERCENTAGE, "
					+ "       PPS.ACTIVE, "
					+ "       PPS.PUTUPTYPE, "
					+ "       PPS.TREATMENTCHECKSCHEME_ID, "
					+ "       PPS.MINAPPROVALQTY, "
					+ "       PPS.PACKINGGROUP, "
					+ "       PPS.PACKINGPRODUCTTYPE, "
					+ "       PPS.CLEANROOMBATCHPAIRSCAN, "
					+ "       PPS.CODETAPEPLACEMENT_ID, "
					+ "\t\t\t\tPPS.SUPPRESSONPACKINGREPORTS, "
					+ "       PPS.WASHINGPROCESS_ID "
					+ " from PLANTPRODUCTSETTINGS PPS "
					+ " where PPS.PLANT_ID = ? ";
					if (copyType == 1) {
						sqlStatement = sqlStatement + "and not exists (select * "
								+ "          from PLANTPRODUCTSETTINGS PPS1 "
								+ "         where PPS1.PLANT_ID = ? "
								+ "           and PPS1.PRODUCT_ID = PPS.PRODUCT_ID)";
					}
					stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, fromPlantID);
			if (copyType == 1) stmt.setLong(index++, toPlantID);
			PlantProductSettings pps  = null;
			long id = -1;
			int amt = 0,  fillPercentage = 0;
			long tcsID = -1;
			int ppt = 0;
			ArrayList lines = new ArrayList();
			rs = stmt.executeQuery();
			while (rs.next()) {
				pps = new PlantProductSettings();
				index = 1;
				pps.setPlant(new Plant(toPlantID)); /* copy to PlantID */
				pps.setProduct(new Product(rs.getLong(index++)));
				amt = rs.getInt(index++);
				if (rs.wasNull()) pps.setPackingSequence(null);
				else pps.setPackingSequence(amt);
				amt = rs.getInt(index++);
				if (rs.wasNull()) pps.setMaxCartQty(null);
				else pps.setMaxCartQty(amt);
				amt = rs.getInt(index++);
				if (rs.wasNull()) pps.setFulfillmentGroup(null);
				else pps.setFulfillmentGroup(amt);
				id = rs.getLong(index++); 
				// NULL reads as 0, so any ID that is not positive counts as no default stockroom.
				if (id > 0) pps.setDefaultStockroom(new StockRoom(id));
				else pps.setDefaultStockroom(null);
				pps.setFixedStockroom("Y".equals(rs.getString(index++)));
				pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
				fillPercentage = rs.getInt(index++);
				if(rs.wasNull()) pps.setFillPercentage(null);
				else pps.setFillPercentage(fillPercentage);
				pps.setActive("Y".equals(rs.getString(index++)));
				pps.setPutUpType(rs.getInt(index++));
				tcsID = rs.getLong(index++);
				if (!rs.wasNull()) pps.setTreatmentCheckScheme(new TreatmentCheckScheme(tcsID));
				else pps.setTreatmentCheckScheme(null);
				final int minApprovalQty = rs.getInt(index++);
				// The minimum approval quantity is copied only when the target plant has the
				// BKLINTERNET module; otherwise it becomes 0.
				pps.setMinApprovalQty(hasBKLINTERNET ? minApprovalQty : 0);
				amt = rs.getInt(index++);
				if (rs.wasNull()) pps.setPackingGroup(null);
				else pps.setPackingGroup(amt);

				ppt = rs.getInt(index++);
				if (!rs.wasNull()) pps.setPackingProductType(ppt);
				pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
				// tcsID is reused as scratch for the code tape and washing process IDs.
				tcsID = rs.getLong(index++);
				if (!rs.wasNull()) pps.setCodeTapePlacement(new CodeTapePlacement(tcsID));
				else pps.setCodeTapePlacement(null);
				pps.setSuppressOnPackingReports(rs.getInt(index++));
				tcsID = rs.getLong(index);
				if (!rs.wasNull()) pps.setWashProcess(new WashingProcess(tcsID));
				else pps.setWashProcess(null);
				lines.add(pps);
			}
			// When nothing was found the method returns here, and the finally block still closes
			// the reader.
			if (lines == null || lines.isEmpty()) {
				return;
			}
			// The reader is released before the write phase begins.
			DbUtils.close(stmt);
			DbUtils.close(rs);
			
			// create PlantProductSettings records for toPlantID
			final long sysUserID = getSysUserID();
			stmtStore = con.prepareStatement(getSQLUpdate());
			stmtCreate = con.prepareStatement(getSQLInsert());
			for (final Iterator it = lines.iterator(); it.hasNext(); ) {
				pps = (PlantProductSettings)it.next();
				// With copyType 1 the select already excluded existing target rows, so a plain
				// insert is used.
				if (copyType == 1) createOrStore(stmtCreate, pps, sysUserID, true);
				else {
					try {
						createOrStore(stmtStore, pps, sysUserID, false);
					} catch (SQLException sqle) {
						if (sqle.getErrorCode() == 1403) {
							createOrStore(stmtCreate, pps, sysUserID, true);
						} else throw sqle;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if(stmtStore != null) stmtStore.close();
				if(stmtCreate != null) stmtCreate.close();
			}
			catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}		
	}
	
	/**
	 * Returns a settings object for one plant and product, or null when no row exists or the query
	 * fails. Only ten columns are read. Fields such as the active flag, stockrooms, washing
	 * process and user stamp keep their constructor values.
	 */
	public PlantProductSettings getUnique(long plantID, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProductSettings ps = null;
		
		try {
			String sqlStatement = "SELECT PS.PACKINGSEQUENCE, PS.MAXCARTQTY, PS.FULFILLMENTGROUP, "
					+ "       PS.FILLPERCENTAGE, PS.PUTUPTYPE, PS.TREATMENTCHECKSCHEME_ID, PS.PACKINGGROUP, "
					+ "PS.PACKINGPRODUCTTYPE, PS.CLEANROOMBATCHPAIRSCAN,"
					+ "\t\t\t\tPS.CODETAPEPLACEMENT_ID "
					+ "FROM PLANTPRODUCTSETTINGS PS "
					+ "WHERE PS.PLANT_ID = ? AND PS.PRODUCT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);		
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, productID);
			rs = stmt.executeQuery();
			
			int nr;
			long id;
			int ppt = 0;
			if(rs.next()){
				ps = new PlantProductSettings();
				ps.setPlant(new Plant(plantID));
				ps.setProduct(new Product(productID));
				ps.setDbFlag('X');
				idx = 1;
				nr = rs.getInt(idx++);
				if(!rs.wasNull()) ps.setPackingSequence(nr);
				else ps.setPackingSequence(null);
				
				nr = rs.getInt(idx++);
				if(!rs.wasNull()) ps.setMaxCartQty(nr);
				else ps.setMaxCartQty(null);
				
				nr = rs.getInt(idx++);
				if(!rs.wasNull()) ps.setFulfillmentGroup(nr);
				else ps.setFulfillmentGroup(null);
				
				nr = rs.getInt(idx++);
				if(!rs.wasNull()) ps.setFillPercentage(nr);
				else ps.setFillPercentage(null);
				
				ps.setPutUpType(rs.getInt(idx++));
				
				id = rs.getLong(idx++);
				if (!rs.wasNull()) ps.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
				else ps.setTreatmentCheckScheme(null);
				nr = rs.getInt(idx++);
				if (!rs.wasNull()) ps.setPackingGroup(nr);
				else ps.setPackingGroup(null);
				
				ppt = rs.getInt(idx++);
				if (!rs.wasNull()) ps.setPackingProductType(ppt);
				
				ps.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if(!rs.wasNull()) ps.setCodeTapePlacement(new CodeTapePlacement(id));
				else ps.setCodeTapePlacement(null);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ps;
	}
	
	/**
	 * Finds all the products that are associated with one product group.
	 * 
	 * @param productGroupID 
	 * @return the products of the product group
	 */
	public ArrayList getAllProductsToUpdatePPS(long productGroupID) throws ServerArchipelException {
		ArrayList productList = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProductSettings ps = null;
		
		try {
			String sqlStatement = "select p.product_id, p.packingsequence, p.maxcartqty, "
					+ "p.fulfillmentgroup, p.putuptype, p.treatmentcheckscheme_id, "
					+ "     p.defaultstockroom_id, p.fixedstockroom, p.typeofmerchandise, p.active, p.cleanroombatchpairscan, p.CODETAPEPLACEMENT_ID \n"
					+ "  from product p\n"
					+ "  where p.productgroup_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement); 
			int idx = 1;
			// The query has only one parameter, so idx is not advanced.
			stmt.setLong(idx, productGroupID);
			rs = stmt.executeQuery();
			long id;
			Product prod = null;
			while(rs.next()) {
				idx = 1;
				prod = new Product(rs.getLong(idx++));
				prod.setPackingSequence(rs.getInt(idx++));
				prod.setMaxCartQty(rs.getInt(idx++));
				prod.setFulFillmentGroup(rs.getInt(idx++));
				prod.setPutUpType(rs.getInt(idx++));
				id = rs.getLong(idx++);
				if (id > 0) prod.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
				else prod.setTreatmentCheckScheme(null);
				
				id = rs.getLong(idx++);
				if (id > 0) prod.setDefaultStockroom(new StockRoom(id));
				else prod.setDefaultStockroom(null);
				prod.setFixedStockRoom("Y".equals(rs.getString(idx++)));
				prod.setTypeOfMerchandise(rs.getInt(idx++));
				prod.setActive("Y".equals(rs.getString(idx++)));
				prod.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (id > 0) prod.setCodeTapePlacement(new CodeTapePlacement(id));
				else prod.setCodeTapePlacement(null);
				productList.add(prod);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productList;
	}
	
	/**
	 * 
	 * @param productID
	 * @param plantID
	 * @return the settings, or null if the plant has none for the product
	 * @throws ServerArchipelException 
	 */
	public PlantProductSettings findPlantProductSettingsForProduct(long productID, long plantID) throws ServerArchipelException {
		// Unlike getUnique, this reads the active, stockroom, route assistant and washing process
		// columns, but not fill percentage, packing group or packing product type. The fulfillment
		// group is set straight from getInt, so a NULL becomes 0 rather than null, and updatePPS
		// treats that 0 as a stored value. If the query throws, the handler runs and the still
		// empty object created here is returned instead of null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProductSettings pps = new PlantProductSettings();
		
		try {
			String sqlStatement = "select pps.packingsequence, pps.maxcartqty, pps.fulfillmentgroup, pps.putuptype, "
					+ "pps.treatmentcheckscheme_id, pps.active,"
					+ "        pps.defaultstockroom_id, pps.fixedstockroom, pps.allowrouteassistantadd, "
					+ "pps.washingprocess_id, pps.codetapeplacement_id, pps.cleanroombatchpairscan "
					+ "  from plantproductsettings pps\n"
					+ "  where pps.product_id = ? "
					+ "   and pps.plant_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);	
			int idx = 1;
			stmt.setLong(idx++, productID);	
			stmt.setLong(idx++, plantID);	
			rs = stmt.executeQuery();	
			idx = 1;

			if(rs.next()){
				int rez = rs.getInt(idx++);
				if (rs.wasNull()) pps.setPackingSequence(null);
				else pps.setPackingSequence(rez);
				
				rez = rs.getInt(idx++);
				if (rs.wasNull()) pps.setMaxCartQty(null);
				else pps.setMaxCartQty(rez);
				
				pps.setFulfillmentGroup(rs.getInt(idx++));
				
				pps.setPutUpType(rs.getInt(idx++));
				long id = rs.getLong(idx++);
				// IDs that are not positive, NULL included, are treated as absent.
				if (id > 0) pps.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
				else pps.setTreatmentCheckScheme(null);
				pps.setActive("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (id > 0) pps.setDefaultStockroom(new StockRoom(id));
				else pps.setDefaultStockroom(null);
				pps.setFixedStockroom("Y".equals(rs.getString(idx++)));
				pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (id > 0) pps.setWashProcess(new WashingProcess(id));
				else pps.setWashProcess(null);
				id = rs.getLong(idx++);
				if (id > 0) pps.setCodeTapePlacement(new CodeTapePlacement(id));
				else pps.setCodeTapePlacement(null);
				pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
			}
			else {
				pps = null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return pps;
	}
	
	
	/**
	 * Applies one template pps to every product of a product group at one plant. Products that
	 * already have settings are merged through updatePPS; the rest get a new row where gaps in the
	 * template are filled from the product's own defaults. status decides whether the template's
	 * active flag is applied, and crbPairScan whether its clean room pair scan flag is. The
	 * template object is changed during the loop and ends up holding values from the last products
	 * processed.
	 */
	public void updatePlantProduct(PlantProductSettings pps, long productGroupID, long plantID, final boolean status, final boolean crbPairScan) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;
		
		// These calls sit outside the try, so their errors reach the caller. Below, only
		// SQLException is caught.
		final ArrayList products = getAllProductsToUpdatePPS(productGroupID);
		final Iterator it = products.iterator();
		final long sysUserID = getSysUserID();
		try
		{
			stmtStore = con.prepareStatement(getSQLUpdatePPS());
			stmtCreate = con.prepareStatement(getSQLInsert());
			final boolean hasBKLINTERNET = hasModuleBKLINTERNET(plantID);
			// The template's requested values are captured once so that each pass can start from
			// them again.
			final Integer origPackingSequence = pps.getPackingSequence();
			final Integer origMaxCartQty = pps.getMaxCartQty();
			final Integer origFulfillmentGroup = pps.getFulfillmentGroup();
			final int origPutUpType = pps.getPutUpType();
			final TreatmentCheckScheme origTcs = pps.getTreatmentCheckScheme();
			final boolean origActive = pps.isActive();
			final boolean origAllowRAA = pps.isAllowRouteAssistantAdd();
			final boolean origCrb = pps.isCleanRoomBatchPairScan();
			final CodeTapePlacement origCodeTape = pps.getCodeTapePlacement();
			while(it.hasNext()) {
				final Product prod = (Product)it.next();
				pps.setPackingSequence(origPackingSequence);
				pps.setMaxCartQty(origMaxCartQty);
				pps.setFulfillmentGroup(origFulfillmentGroup);
				pps.setPutUpType(origPutUpType);
				pps.setTreatmentCheckScheme(origTcs);
				pps.setActive(origActive);
				pps.setAllowRouteAssistantAdd(origAllowRAA);
				pps.setCleanRoomBatchPairScan(origCrb);
				pps.setCodeTapePlacement(origCodeTape);
				
				final long productID = prod.getID();
				final int typeOfMerchandise = prod.getTypeOfMerchandise();
				
				// One extra query per product decides between merge and insert.
				final PlantProductSettings oldPPS = findPlantProductSettingsForProduct(productID, plantID);
				if (oldPPS != null)
					updatePPS(stmtStore, oldPPS, pps, sysUserID, productID, plantID, status,
							typeOfMerchandise, hasBKLINTERNET, crbPairScan);
				else {
					// The same pps instance is reused for every product; its requested values are
					// restored at the start of each pass, so defaults from one product do not
					// carry over to later products.
					pps.setPlant(new Plant(plantID));
					pps.setProduct(new Product(productID));
					if (pps.getPackingSequence() == null) pps.setPackingSequence(prod.getPackingSequence());
					if (pps.getMaxCartQty() == null) pps.setMaxCartQty(prod.getMaxCartQty());
					if (pps.getFulfillmentGroup() == null) pps.setFulfillmentGroup(prod.getFulFillmentGroup());
					// -1 marks an unset put-up type, so the product's own value is used.
					if (pps.getPutUpType() == -1) pps.setPutUpType(prod.getPutUpType());
					if (pps.getTreatmentCheckScheme() == null) pps.setTreatmentCheckScheme(prod.getTreatmentCheckScheme());
					// When status is false, the new row takes the product's active flag instead of
					// the template's.
					if (!status) pps.setActive(prod.isActive());
					// Route assistant add is only kept for merchandise types 1 and 3
					if (typeOfMerchandise != 1 && typeOfMerchandise != 3)
						pps.setAllowRouteAssistantAdd(false);
					// Without the BKLINTERNET module the new row gets 0.
					pps.setMinApprovalQty(hasBKLINTERNET ? pps.getMinApprovalQty() : 0);
					if (!crbPairScan) pps.setCleanRoomBatchPairScan(prod.isCleanRoomBatchPairScan());
					if (pps.getCodeTapePlacement() == null) pps.setCodeTapePlacement(prod.getCodeTapePlacement());
					
					createOrStore(stmtCreate, pps, sysUserID, true);
				}
			}
		}
		catch (SQLException e) {ExceptionHandlerServer.handle(e);}
		finally
		{
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtStore);
		}
		
	}
	
	/**
	 * Binds the 19 values of getSQLUpdatePPS by merging the template with the stored row: for each
	 * nullable field the template value wins when set, and the stored value is kept otherwise. For
	 * example, a null template packing sequence with a stored 5 binds 5, while a template value of
	 * 7 binds 7. Packing group, packing product type and suppress-on-packing-reports always come
	 * from the template, so a null there writes NULL. Zero affected rows raises code 1403, and the
	 * return value is always 0.
	 */
	public long updatePPS(PreparedStatement stmt, PersistentObject oldPPS, PersistentObject newPPS, long sysUserID, long productID, long plantID,
			final boolean status, final int typeOfMerchandise, final boolean hasBKLINTERNET, boolean crbPairScan) throws SQLException {
		long id = 0;
		final PlantProductSettings ppsOld = (PlantProductSettings)oldPPS;
		final PlantProductSettings ppsNew = (PlantProductSettings)newPPS;
		int index = 1;
		if(ppsNew.getPackingSequence() == null)
			if(ppsOld.getPackingSequence() != null)
				stmt.setInt(index++, ppsOld.getPackingSequence());
			else stmt.setNull(index++, Types.INTEGER);
		else  
			stmt.setInt(index++, ppsNew.getPackingSequence()); 
		
		if(ppsNew.getMaxCartQty() == null)
			if(ppsOld.getMaxCartQty() != null)
				stmt.setInt(index++, ppsOld.getMaxCartQty());
			else stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, ppsNew.getMaxCartQty()); 
		
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); 
		
		if(ppsNew.getFulfillmentGroup() == null)
			if(ppsOld.getFulfillmentGroup() != null) 
				stmt.setInt(index++, ppsOld.getFulfillmentGroup());
			else stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, ppsNew.getFulfillmentGroup()); 
		
		// A negative put-up type means unset, so the stored one is kept; 0 counts as a real value.
		if(ppsNew.getPutUpType() >= 0)
			stmt.setInt(index++, ppsNew.getPutUpType());
		else 
			stmt.setInt(index++, ppsOld.getPutUpType());
				
		if(ppsNew.getTreatmentCheckScheme() == null){
			if(ppsOld.getTreatmentCheckScheme() != null)
				stmt.setLong(index++, ppsOld.getTreatmentCheckScheme().getID());
			else stmt.setNull(index++, Types.INTEGER);
		}
		else stmt.setLong(index++, ppsNew.getTreatmentCheckScheme().getID());
		
		// With status false the stored active flag is written back unchanged.
		if (status)
			stmt.setString(index++, ppsNew.isActive() ? "Y" : "N");
		else
			stmt.setString(index++, ppsOld.isActive() ? "Y" : "N");
		
		// The stockroom and its fixed flag come as a pair from whichever side has a stockroom.
		// With neither, NULL and 'N' are written.
		if(ppsNew.getDefaultStockroom() == null)
			if(ppsOld.getDefaultStockroom() != null) {
				stmt.setLong(index++, ppsOld.getDefaultStockroom().getID());
				stmt.setString(index++, ppsOld.isFixedStockroom() ? "Y" : "N");
			}
			else {
				stmt.setNull(index++, Types.INTEGER);
				stmt.setString(index++, "N");
			}
		else {
			stmt.setLong(index++, ppsNew.getDefaultStockroom().getID());
			stmt.setString(index++, ppsNew.isFixedStockroom() ? "Y" : "N");
		}
		// Route assistant add is only kept for merchandise types 1 and 3
		if (typeOfMerchandise != 1 && typeOfMerchandise != 3)
			stmt.setString(index++, "N");
		else stmt.setString(index++, ppsNew.isAllowRouteAssistantAdd() ? "Y" : "N");
		// The template's minimum approval quantity is written only with the BKLINTERNET module.
		// Otherwise 0 is written, without falling back to the stored value.
		stmt.setInt(index++, hasBKLINTERNET ? ppsNew.getMinApprovalQty() : 0);
		if(ppsNew.getPackingGroup() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, ppsNew.getPackingGroup());
		if(ppsNew.getPackingProductType() == null) stmt.setNull(index++, Types.INTEGER);
		else stmt.setInt(index++, ppsNew.getPackingProductType());
		// With crbPairScan false the stored clean room flag is written back.
		if(crbPairScan) stmt.setString(index++, ppsNew.isCleanRoomBatchPairScan() ? "Y" : "N");
		else stmt.setString(index++, ppsOld.isCleanRoomBatchPairScan() ? "Y" : "N");
		if(ppsNew.getCodeTapePlacement() == null) {
			if(ppsOld.getCodeTapePlacement() != null)
				stmt.setLong(index++, ppsOld.getCodeTapePlacement().getID());
			else stmt.setNull(index++, Types.INTEGER);
		}
		else stmt.setLong(index++, ppsNew.getCodeTapePlacement().getID());
		stmt.setInt(index++, ppsNew.getSuppressOnPackingReports());
		// The two keys fill the WHERE clause after the 17 set values.
		stmt.setLong(index++, plantID);	
		stmt.setLong(index, productID);				
		final int rows = stmt.executeUpdate();
		if (rows == 0) throw new SQLException("", "", 1403);
		return id;
	}
	

	/**
	 * @param plantID
	 * @return whether the plant has the BKLINTERNET module
	 * @throws ServerArchipelException
	 */
	protected boolean hasModuleBKLINTERNET(long plantID) throws ServerArchipelException {
		// Looks up the plant's code through pdPlant and asks the settings manager whether that
		// plant has the module.
		return systemSettingsAndModulesMgr.hasModuleForPlant(pdPlant.getPlantCodeByID(plantID), ABSModules.BKLINTERNET);
	}
	
	/**
	 * Returns the plant's packing group for one product. 0 covers no row, a NULL packing group and
	 * a failed query, because result starts at 0 and getInt returns 0 for NULL.
	 */
	public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try{
			
			String sql = "select PPS.Packinggroup from PLANTPRODUCTSETTINGS PPS\r\n" +
			   "where PPS.PLANT_ID = ? and PPS.Product_Id = ?";		
			
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);

			rs = stmt.executeQuery();

			if( rs.next() ) {
				result = rs.getInt(1);
				}
	} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		finally{
			DbUtils.close(rs , stmt );
		}
		return result;			
	}

}

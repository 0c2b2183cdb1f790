/*
 * Maps emblem template lines between the EMBLEMTEMPLATELINE table and EmblemTemplateLine objects,
 * as the child data-access class of an emblem template. The constructor hands the insert, update
 * and delete SQL to the parent class, and createOrStore binds one shared column order for both
 * insert and update. The load paths read that same order back, resolve each referenced object,
 * then add prices, embroidery colours and, in loadAll, contract data, so each loaded line costs
 * several further queries. Further methods cover the cases where a work order uses a line, where a
 * wearer uses a line, and where history rows are detached from a line.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmbroideryColor;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for emblem template lines, stored as children of an emblem template. All SQL
 * runs on the connection from Transaction.getConnection(), and statements are closed in finally
 * blocks.
 */
@Repository
public class PDEmblemTemplateLine extends PDPOChild<EmblemTemplateLine> {

	/**
	 * Same column list as LOAD but filtered by parent template; the trailing space lets loadAll
	 * append an active-only clause.
	 */
	private final String LOADALL;
	
	/**
	 * Consulted only by loadContractInfo, to skip the contract query when contract management is
	 * not present.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Fills in the wearer function subtype whenever a loaded row references one.
	 */
	private PDWearerFunctionSubtype pdWearerFunctionSubtype;

	/**
	 * The insert lists 35 columns with the line id first, while the update sets the same 34 other
	 * columns and ends with the id in the where clause, so createOrStore can bind both by shifting
	 * the id to the front or the back.
	 */
	public PDEmblemTemplateLine() {
		super(
					  "insert into EMBLEMTEMPLATELINE ( "
					+ "emblemtemplateline_id, emblemtemplate_id, product_id, sizedefinition_id, EMBLEMFONT_ID, description   , "
					+ "textcolor_id, bordercolor_id, bkgcolor_id, fabric_id, placement_id, emblemtype   , "
					+ "attachmentby, qtypergarment, emblemimage_id, placementimage_id, fontSize, "
					+ "embroideryFilePathOriginal, embroideryFilePathProduction, stitchCount, setupFee, "
					+ "colorPalette, embroiderylettering, embroideryletteringline1, embroideryletteringline2, "
					+ "embroideryletteringline3, customcolor, customsize, description2, stylecode, customersupplied, "
					+ "active,  wearerfunctionsubtype_id, systemuser_id, timestamp ) values ( "
					+ getParams(35)
					+ " )",
				  
					  "update EMBLEMTEMPLATELINE set "
					+ "emblemtemplate_id = ?, product_id = ?, sizedefinition_id = ?, EMBLEMFONT_ID = ?,   "
					+ "description = ?, textcolor_id = ?, bordercolor_id = ?, bkgcolor_id = ?, fabric_id = ?, placement_id = ?,   "
					+ "emblemtype = ?, attachmentby = ?, qtypergarment = ?, emblemimage_id = ?, placementimage_id = ?, fontSize = ?, "
					+ "embroideryFilePathOriginal = ?, embroideryFilePathProduction = ?, stitchCount = ?, setupFee = ?, "
					+ "colorPalette = ?, embroiderylettering = ?, embroideryletteringline1 = ?, embroideryletteringline2 = ?, "
					+ "embroideryletteringline3 = ?, customcolor = ?, customsize = ?, description2 = ?, stylecode = ?, customersupplied = ?, "
					+ "active = ?, wearerfunctionsubtype_id = ?, systemuser_id = ?, timestamp = ? where emblemtemplateline_id = ? ",
				   
					 "delete from EMBLEMTEMPLATELINE where emblemtemplateline_id = ? ");
		  
		// Column 1 is the line id, which load already knows, so load starts reading at column 2.
		LOAD = ""
					+ "select emblemtemplateline_id, emblemtemplate_id, product_id, sizedefinition_id, EMBLEMFONT_ID, description   , "
					+ "textcolor_id, bordercolor_id, bkgcolor_id, fabric_id, placement_id, emblemtype   , "
					+ "attachmentby, qtypergarment, emblemimage_id, placementimage_id, fontSize, "
					+ "embroideryFilePathOriginal, embroideryFilePathProduction, stitchCount, setupFee, "
					+ "colorPalette, embroiderylettering, embroideryletteringline1, embroideryletteringline2, "
					+ "embroideryletteringline3, customcolor, customsize, description2, stylecode, customersupplied, "
					+ "active, wearerfunctionsubtype_id, systemuser_id, timestamp from EMBLEMTEMPLATELINE where emblemtemplateline_id = ? ";
		
		LOADALL = ""
				      + "select emblemtemplateline_id, emblemtemplate_id, product_id, sizedefinition_id, EMBLEMFONT_ID, description, "
				      + "textcolor_id, bordercolor_id, bkgcolor_id, fabric_id, placement_id, emblemtype, "
				      + "attachmentby, qtypergarment, emblemimage_id, placementimage_id, fontSize, "
				      + "embroideryFilePathOriginal, embroideryFilePathProduction, stitchCount, setupFee, "
				      + "colorPalette, embroiderylettering, embroideryletteringline1, embroideryletteringline2, "
				      + "embroideryletteringline3, customcolor, customsize, description2, stylecode, customersupplied, "
				      + "active, wearerfunctionsubtype_id, systemuser_id, timestamp from emblemtemplateline where emblemtemplate_id = ? ";
	}

	/**
	 * Takes the parent template id from the "id" condition of the criteria; with no criteria or no
	 * such condition the id stays 0 and only lines with emblemtemplate_id 0 match.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		long id = 0;
		if ((sc != null) && (sc.getConditionForField("id") != null)) {
			id = ((Long) sc.getConditionForField("id").getValue()).longValue();
		}

		return loadAll(id);
	}

	/**
	 * Only the first contract found is used. Because every join is a left join, an existing line
	 * always yields one row; with no contract link the code and description come back null and
	 * getLong gives 0 for the contract id.
	 */
	private void loadContractInfo(EmblemTemplateLine emblemTemplateLine)
			throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				String sql = "select C.CODE, C.DESCRIPTION, C.CONTRACT_ID "
						+ "      from EMBLEMTEMPLATELINE etl "
						+ " left join CONTRACTEMBTEMPLINECUST cetlc on cetlc.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID "
						+ " left join CONTRACTEMBTEMPLINE cetl on cetl.CONTRACTEMBTEMPLINE_ID = cetlc.CONTRACTEMBTEMPLINE_ID "
						+ " left join CONTRACTEMBTEMP cet on cet.CONTRACTEMBTEMP_ID = cetl.CONTRACTEMBTEMP_ID "
						+ " left join CONTRACT c on c.CONTRACT_ID = cet.CONTRACT_ID "
						+ "     where etl.EMBLEMTEMPLATELINE_ID = ?";
				stmt = con.prepareStatement(sql);
				stmt.setLong(1, emblemTemplateLine.getID());
				rs = stmt.executeQuery();

				if (rs.next()) {
					int idx = 1;
					emblemTemplateLine.setContractCode(rs.getString(idx++));
					emblemTemplateLine.setContractDescription(rs.getString(idx++));
					emblemTemplateLine.setContractID(rs.getLong(idx++));
				}
			} catch (SQLException sqe) {
				ExceptionHandlerServer.handle(sqe);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
	}

	/**
	 * Returns both active and inactive lines.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, false);
	}

	public List loadAllActive(long parentID) throws ServerArchipelException {
		return loadAll(parentID, true);
	}

	/**
	 * Returns a list of fully populated lines for one template, with contract data included. For
	 * each row the index walks the LOADALL columns in order, so a column added to the select must
	 * be read at the same position here. For each nullable reference, getLong returns 0 on SQL
	 * null and wasNull tells the two apart; only a non-null id creates the object and loads its
	 * details. Each row then triggers further queries (details of each reference, customer, two
	 * prices, embroidery colours, contract), so cost grows with the number of lines.
	 */
	public ArrayList loadAll(long parentID, boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// With onlyActive the text becomes "... where emblemtemplate_id = ? and active = 'Y'",
			// relying on the trailing space in LOADALL.
			stmtLoadAll = con.prepareStatement(LOADALL + (onlyActive ? "and active = 'Y'" : ""));
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();

			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				EmblemTemplateLine line = new EmblemTemplateLine(id);
				line.setEmblemTemplate(new EmblemTemplate(rs.getLong(index++)));

				long idProduct = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setProduct(new Product(idProduct));
					genericLoadInfo(line.getProduct());
				}

				long idSize = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setSizeDefinition(new SizeDefinition(idSize));
					genericLoadInfo(line.getSizeDefinition());
				}

				long idFont = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setFont(new EmblemFont(idFont));
					genericLoadInfo(line.getFont());
				}

				line.setDescription(rs.getString(index++));

				long idTColor = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setTextColor(new Color(idTColor));
					genericLoadInfo(line.getTextColor());
				}

				long idBColor = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setBorderColor(new Color(idBColor));
					genericLoadInfo(line.getBorderColor());
				}

				long idBkgColor = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setBkgColor(new Color(idBkgColor));
					genericLoadInfo(line.getBkgColor());
				}

				long idFabric = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setFabric(new Fabric(idFabric));
					genericLoadInfo(line.getFabric());
				}

				long idPlacement = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setPlacement(new Placement(idPlacement));
					genericLoadInfo(line.getPlacement());
				}

				line.setEmblemType(rs.getInt(index++));
				line.setAttachmentBy(rs.getInt(index++));
				line.setQtyPerGarment(rs.getInt(index++));

				long idEImage = rs.getLong(index++);
				// Images get only their id; unlike the other references, no further details are
				// loaded.
				if (!rs.wasNull())
					line.setEmblemImage(new Image(idEImage));

				long idPImage = rs.getLong(index++);
				if (!rs.wasNull())
					line.setPlacementImage(new Image(idPImage));

				line.setFontSize(rs.getInt(index++));
				line.setEmbroideryFilePathOriginal(rs.getString(index++));
				line.setEmbroideryFilePathProduction(rs.getString(index++));
				line.setStitchCount(rs.getInt(index++));
				line.setSetupFee(rs.getDouble(index++));
				line.setColorPalette(rs.getString(index++));
				// Lettering accepts "Y" in any case, while the other flags below require an
				// upper-case "Y"; any other value, including null, gives false.
				line.setEmbroideryLettering("Y".equalsIgnoreCase(rs.getString(index++)));
				line.setEmbroideryLetteringLine1(rs.getString(index++));
				line.setEmbroideryLetteringLine2(rs.getString(index++));
				line.setEmbroideryLetteringLine3(rs.getString(index++));
				line.setCustomColor("Y".equals(rs.getString(index++)));
				line.setCustomSize("Y".equals(rs.getString(index++)));
				line.setDescription2(rs.getString(index++));
				line.setStyleCode(rs.getInt(index++));
				line.setCustomerSupplied("Y".equals(rs.getString(index++)));
				line.setActive("Y".equals(rs.getString(index++)));

				long idWFS = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setWearerFunctionSubtype(new WearerFunctionSubtype(idWFS));
					pdWearerFunctionSubtype.loadForEmblemLine(line.getWearerFunctionSubtype());
				}

				line.setSystemUserID(rs.getLong(index++));
				// The timestamp is the last column, so the index is not advanced.
				line.setTimestamp(rs.getTimestamp(index));

				// The customer comes from the parent template row; when that row is missing the
				// customer id is 0.
				long customerID = findCustomerID(line.getEmblemTemplate().getID());
				line.getEmblemTemplate().setCustomer(new Customer(customerID));

				// Price kind 7 feeds setPrice and kind 4 feeds setSalesPrice, both looked up for
				// today's date. This needs the customer set just above.
				PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
				line.setPrice(pricesPDHelper.findPrice(7, line, Date.valueOf(LocalDate.now()), false));
				line.setSalesPrice(pricesPDHelper.findPrice(4, line, Date.valueOf(LocalDate.now()), false));

				line.setEmbroideryColors(genericLoadAll(line.getID(), EmbroideryColor.class));
				// Contract data is filled only here; load does not call loadContractInfo.
				loadContractInfo(line);
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}

		return al;
	}

	/**
	 * Fills the given object in place from its id. A reference column that is null leaves the
	 * object's current value untouched, except the background colour, which is cleared explicitly.
	 * When no row matches, an SQLException with vendor code 1403 is raised and passed to the
	 * exception handler like any other SQL error.
	 */
	@Override
	public void load(EmblemTemplateLine po) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			EmblemTemplateLine line = po;
			stmt.setLong(1, line.getID());
			rs = stmt.executeQuery();
			// column 1 is the line id, already known
			int index = 2;

			if (rs.next()) {
				// Unlike loadAll, the template is set only when the column is non-null; later
				// steps read line.getEmblemTemplate().
				long idTemplate = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setEmblemTemplate(new EmblemTemplate(idTemplate));
				}

				long idProduct = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setProduct(new Product(idProduct));
					genericLoadInfo(line.getProduct());
				}

				long idSize = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setSizeDefinition(new SizeDefinition(idSize));
					genericLoadInfo(line.getSizeDefinition());
				}

				long idFont = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setFont(new EmblemFont(idFont));
					genericLoadInfo(line.getFont());
				}

				line.setDescription(rs.getString(index++));

				long idTextColor = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setTextColor(new Color(idTextColor));
					genericLoadInfo(line.getTextColor());
				}

				long idBorderColor = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setBorderColor(new Color(idBorderColor));
					genericLoadInfo(line.getBorderColor());
				}

				long idBkgColor = rs.getLong(index++);
				if (rs.wasNull()) {
					line.setBkgColor(null);
				} else {
					line.setBkgColor(new Color(idBkgColor));
					genericLoadInfo(line.getBkgColor());
				}

				long idFabric = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setFabric(new Fabric(idFabric));
					genericLoadInfo(line.getFabric());
				}

				long idPlacement = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setPlacement(new Placement(idPlacement));
					genericLoadInfo(line.getPlacement());
				}

				line.setEmblemType(rs.getInt(index++));
				line.setAttachmentBy(rs.getInt(index++));
				line.setQtyPerGarment(rs.getInt(index++));

				long idEmblemImage = rs.getLong(index++);
				if (!rs.wasNull())
					line.setEmblemImage(new Image(idEmblemImage));

				long idPlacementImage = rs.getLong(index++);
				if (!rs.wasNull())
					line.setPlacementImage(new Image(idPlacementImage));

				line.setFontSize(rs.getInt(index++));
				line.setEmbroideryFilePathOriginal(rs.getString(index++));
				line.setEmbroideryFilePathProduction(rs.getString(index++));
				line.setStitchCount(rs.getInt(index++));
				line.setSetupFee(rs.getDouble(index++));
				line.setColorPalette(rs.getString(index++));
				line.setEmbroideryLettering("Y".equalsIgnoreCase(rs.getString(index++)));
				line.setEmbroideryLetteringLine1(rs.getString(index++));
				line.setEmbroideryLetteringLine2(rs.getString(index++));
				line.setEmbroideryLetteringLine3(rs.getString(index++));
				line.setCustomColor("Y".equals(rs.getString(index++)));
				line.setCustomSize("Y".equals(rs.getString(index++)));
				line.setDescription2(rs.getString(index++));
				line.setStyleCode(rs.getInt(index++));
				line.setCustomerSupplied("Y".equals(rs.getString(index++)));
				line.setActive("Y".equals(rs.getString(index++)));

				long idWearerFunctionSubtype = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setWearerFunctionSubtype(new WearerFunctionSubtype(idWearerFunctionSubtype));
					pdWearerFunctionSubtype.loadForEmblemLine(line.getWearerFunctionSubtype());
				}

				line.setSystemUserID(rs.getLong(index++));
				line.setTimestamp(rs.getTimestamp(index++));

				long customerID = findCustomerID(line.getEmblemTemplate().getID());
				line.getEmblemTemplate().setCustomer(new Customer(customerID));

				PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
				line.setPrice(pricesPDHelper.findPrice(7, line, Date.valueOf(LocalDate.now()), false));
				line.setSalesPrice(pricesPDHelper.findPrice(4, line, Date.valueOf(LocalDate.now()), false));
				line.setEmbroideryColors(genericLoadAll(line.getID(), EmbroideryColor.class));
			} else {
				throw new SQLException("", "", 1403);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Shared binder for insert and update. Both run through the same statement layout, so the
	 * parameter order below must follow the column order in the constructor. For an insert, index
	 * 1 is the new id and index 2 the parent id. For an update, index 1 is the parent id and index
	 * 35 the id in the where clause. Returns the new id for an insert and 0 for an update.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po,
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		// Non-zero only when the object is a ContractEmbTempLine; after an insert, that id is used
		// to write the link row to the contract template line.
		long contractEmbTempLineID = po instanceof ContractEmbTempLine
				? ((ContractEmbTempLine) po).getID() : 0;
		EmblemTemplateLine line = (EmblemTemplateLine) po;
		int index = 1;

		if (createOperation) {
			// The next id is fetched before binding. A failure there is rethrown as an
			// SQLException carrying a message from the resource bundle, so callers see one
			// exception type.
			try {
				id = getTableNextID(stmt.getConnection(), "EMBLEMTEMPLATELINE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			stmt.setLong(index++, id);
			// The id is set on the object before the insert runs, so it is already set if
			// executeUpdate then fails.
			po.setID(id);
		}

		stmt.setLong(index++, parentID);

		 // Each optional reference is bound as NUMERIC null when absent; otherwise its id is
		 // written.
		 if ( line.getProduct() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getProduct().getID() );

	      if ( line.getSizeDefinition() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getSizeDefinition().getID() );

	      if ( line.getFont() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getFont().getID() );

	      stmt.setString( index++, line.getDescription() );

	      if ( line.getTextColor() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getTextColor().getID() );

	      if ( line.getBorderColor() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getBorderColor().getID() );

	      if ( line.getBkgColor() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getBkgColor().getID() );

	      if ( line.getFabric() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getFabric().getID() );

	      if ( line.getPlacement() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getPlacement().getID() );

	      stmt.setInt( index++, line.getEmblemType() );
	      stmt.setInt( index++, line.getAttachmentBy() );
	      stmt.setInt( index++, line.getQtyPerGarment() );

	      if ( line.getEmblemImage() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong ( index++, line.getEmblemImage().getID() );

	      if ( line.getPlacementImage() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getPlacementImage().getID() );

	      stmt.setInt( index++, line.getFontSize() );
	      stmt.setString( index++, line.getEmbroideryFilePathOriginal() );
	      stmt.setString( index++, line.getEmbroideryFilePathProduction() );
	      stmt.setInt( index++, line.getStitchCount() );
	      stmt.setDouble( index++, line.getSetupFee());
	      stmt.setString( index++, line.getColorPalette() );
	      // Booleans are stored as "Y"/"N", matching how the load paths read them back.
	      stmt.setString( index++, line.isEmbroideryLettering() ? "Y" : "N" );
	      stmt.setString( index++, line.getEmbroideryLetteringLine1());
	      stmt.setString( index++, line.getEmbroideryLetteringLine2());
	      stmt.setString( index++, line.getEmbroideryLetteringLine3());
	      stmt.setString( index++, line.isCustomColor() ? "Y" : "N" );
	      stmt.setString( index++, line.isCustomSize() ? "Y" : "N" );
	      stmt.setString( index++, line.getDescription2());
	      stmt.setInt( index++, line.getStyleCode());
	      stmt.setString( index++, line.isCustomerSupplied() ? "Y" : "N" );
	      stmt.setString( index++, line.isActive() ? "Y" : "N" );

	      if ( line.getWearerFunctionSubtype() == null )
	         stmt.setNull( index++, java.sql.Types.NUMERIC );
	      else
	         stmt.setLong( index++, line.getWearerFunctionSubtype().getID() );

	      stmt.setLong( index++, sysUserID );
	      // The timestamp is always the current time, not the one held on the object.
	      stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that matched no row counts as an error, raised with the same vendor code 1403
		// as a failed load; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// The link row is written only on insert, after the line row itself exists, so its id can
		// be referenced.
		if (contractEmbTempLineID > 0 && createOperation) {
			createContractEmbTempLineCust(contractEmbTempLineID, line.getID());
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, EmblemTemplateLine po, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, EmblemTemplateLine po, long sysUserID)
			throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * Create and store share the same follow-up, since both must persist prices and colours once
	 * the line id is known.
	 */
	@Override
	public void actionsAfterCreate(EmblemTemplateLine po) throws ServerArchipelException {
		actionsAfterStore(po);
	}

	/**
	 * Saves all customer prices for kinds 7 and 4 held on the line, then its embroidery colours
	 * keyed by the line id.
	 */
	@Override
	public void actionsAfterStore(EmblemTemplateLine line) throws ServerArchipelException {
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		pricesPDHelper.saveAllCustomerPrices(7, line, line.getAllPrices(7));
		pricesPDHelper.saveAllCustomerPrices(4, line, line.getAllPrices(4));
		genericStoreAll(line.getID(), line.getEmbroideryColors(), EmbroideryColor.class);
	}

	/**
	 * The parent is the owning emblem template.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		EmblemTemplateLine line = (EmblemTemplateLine) po;
		return line.getEmblemTemplate().getID();
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		EmblemTemplateLine line = (EmblemTemplateLine) po;
		return line.toString();
	}

	/**
	 * Returns the customer of the template, or 0 when the template row does not exist. If the
	 * exception handler returns instead of throwing, 0 is also returned after an error.
	 */
	private long findCustomerID(long emblemTemplateID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMER_ID from EMBLEMTEMPLATE "
					+ "where EMBLEMTEMPLATE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, emblemTemplateID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			} else {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Detaches history rows from a line, but only when none of them is still uninvoiced. Example:
	 * of two rows, one has invoice header 55 and one has a null header; the count is 1, so false
	 * is returned and nothing changes. If both rows were invoiced, the count would be 0, both rows
	 * would get a null line id and the current user and time, and the result would be true.
	 */
	public boolean clearEmblemHistory(long emblemTemplateLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			// nvl makes a null invoice header count like 0, so rows with either are treated as
			// uninvoiced.
			String sqlStatement = "SELECT COUNT( * ) FROM EMBLEMHISTORY "
					+ "WHERE nvl(INVOICEHEADER_ID, 0) = 0 AND EMBLEMTEMPLATELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, emblemTemplateLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					return false;
				}
			}
			sqlStatement = "UPDATE EMBLEMHISTORY SET "
					+ "EMBLEMTEMPLATELINE_ID = null, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " WHERE EMBLEMTEMPLATELINE_ID = ?";
			// The count statement is closed before the variable is reused for the update; the
			// finally block closes only the last statement.
			if (stmt != null)
				stmt.close();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf( LocalDateTime.now() ));
			stmt.setLong(3, emblemTemplateLineID);
			stmt.execute();
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Writes the link between a contract template line and a new emblem template line, stamped
	 * with the session user rather than the user id passed to createOrStore. The statement is
	 * closed on failure before the exception is rethrown, and again in finally.
	 */
	private void createContractEmbTempLineCust(long contractEmbTempLineID, long emblemTemplateLineID)
			throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = " insert into CONTRACTEMBTEMPLINECUST "
					+ " (CONTRACTEMBTEMPLINE_ID, EMBLEMTEMPLATELINE_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ " values ( " + getParams(4) + " )";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, contractEmbTempLineID);
			stmt.setLong(index++, emblemTemplateLineID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf( LocalDateTime.now() ));
			try {
				stmt.executeUpdate();
			} catch (SQLException se) {
				DbUtils.close(stmt);
				throw se;
			}
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns light lines for building work order emblems: only id, placement id, type,
	 * attachment, quantity, lettering, style code and active are read, and the placement gets no
	 * further details. The parameter order of the SQL is the template id first and the wearer
	 * employment id second, even when the active clause is inserted between them.
	 */
	public List<EmblemTemplateLine> loadAllForWorkOrderLineEmblem(long emblemTemplateID, long wearerEmploymentID, boolean onlyActive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<EmblemTemplateLine> al = null;
		try {
			// When the template is not function-related, every line (or every active line)
			// qualifies. Otherwise a line qualifies only if its subtype belongs to the wearer
			// employment's function and either equals the employment's own subtype or has code
			// '*'. Lines with a null subtype then never match the IN list.
			String sql = "select ETL.EMBLEMTEMPLATELINE_ID, ETL.PLACEMENT_ID, ETL.EMBLEMTYPE, ETL.ATTACHMENTBY, ETL.QTYPERGARMENT,\n" +
						 "ETL.EMBROIDERYLETTERING, ETL.EMBROIDERYLETTERINGLINE1, ETL.EMBROIDERYLETTERINGLINE2, ETL.EMBROIDERYLETTERINGLINE3, ETL.STYLECODE, ETL.ACTIVE\n" +
						 "from EMBLEMTEMPLATELINE ETL join EMBLEMTEMPLATE ET on ETL.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
						 "where ET.EMBLEMTEMPLATE_ID = ?\n" +
						 (onlyActive ? "and ETL.ACTIVE = 'Y'\n" : "") +
						 "  and (ET.FUNCTIONRELATEDTEMPLATE = 'N'\n" + 
						 "  or ETL.WEARERFUNCTIONSUBTYPE_ID in\n" +
						 "       (select WSF.WEARERFUNCTIONSUBTYPE_ID\n" +
						 "        from WEARERFUNCTIONSUBTYPE WSF join WEAREREMPLOYMENT WE on WSF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\n" +
						 "        where WE.WEAREREMPLOYMENT_ID = ?\n" + 
						 "          and (WSF.WEARERFUNCTIONSUBTYPE_ID = WE.WEARERFUNCTIONSUBTYPE_ID or WSF.CODE = '*'))) ";
			stmtLoadAll = con.prepareStatement(sql);
			int index = 1;
			stmtLoadAll.setLong(index++, emblemTemplateID);
			stmtLoadAll.setLong(index, wearerEmploymentID);

			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();

			while (rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				EmblemTemplateLine line = new EmblemTemplateLine(id);
				line.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));

				// The id variable is reused to hold the placement id; the line has already been
				// built with its own id.
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					line.setPlacement(new Placement(id));
				}

				line.setEmblemType(rs.getInt(index++));
				line.setAttachmentBy(rs.getInt(index++));
				line.setQtyPerGarment(rs.getInt(index++));
				line.setEmbroideryLettering("Y".equalsIgnoreCase(rs.getString(index++)));
				line.setEmbroideryLetteringLine1(rs.getString(index++));
				line.setEmbroideryLetteringLine2(rs.getString(index++));
				line.setEmbroideryLetteringLine3(rs.getString(index++));
				line.setStyleCode(rs.getInt(index++));
				// Last column, so the index is not advanced.
				line.setActive("Y".equals(rs.getString(index)));
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * True as soon as any work order line emblem references the line. The join to
	 * EMBLEMTEMPLATELINE means a reference to a line id with no line row is not counted.
	 */
	public boolean isEmblemTempLineUsedByWorkOrderLine(long emblemTempLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select 1 " + 
					"            from EMBLEMTEMPLATELINE ETL " + 
					"            join WORKORDERLINEEMBLEM WOLE on WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID " + 
					"           where WOLE.EMBLEMTEMPLATELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, emblemTempLineID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
		
	}
}

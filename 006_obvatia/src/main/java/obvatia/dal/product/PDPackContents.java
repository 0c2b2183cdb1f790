/*
 * Persists the lines of a pack in PACKCONTENTS. Each line names a contained product, size,
 * finishing method, amount and sequence number, and is valid between DATEACTIVE and DATEINACTIVE.
 * The inherited create, store and loadInfo handle single lines, while the query methods read lists
 * through the private read mapper and use the shared ACTIVE_ON date condition where validity
 * matters. getAggregateContent flattens packs nested in packs and multiplies the amounts on the
 * way down, and getMTheoreticalWeightForPack sums weights over the active lines. Other methods
 * serve delivery: writing the contents of an OR pack item onto a packing note line, and listing
 * lines with product codes and descriptions.
 */
package obvatia.dal.product;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DeletePackContentTypeDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The contents of a pack product (PACKCONTENTS, PACK_ID the pack), each active from a date.
 */
@Repository
public class PDPackContents extends PersistenceDelegate<PackContents> {

	public PDPackContents() {
		TABLE_FIELDS = "PACKCONTENTS_ID, AMOUNT, DATEACTIVE, FINISHINGMETHOD_ID, PACK_ID, PRODUCT_ID, SEQUENCENUMBER, SIZEDEFINITION_ID, UNIQUELYCODED, DATEINACTIVE, LOCATION, REMARK, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PACKCONTENTS (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PACKCONTENTS where PACKCONTENTS_ID = ?";
		STORE = "update PACKCONTENTS set AMOUNT = ?, DATEACTIVE = ?, FINISHINGMETHOD_ID = ?, PACK_ID = ?, PRODUCT_ID = ?, SEQUENCENUMBER = ?, SIZEDEFINITION_ID = ?, UNIQUELYCODED = ?, DATEINACTIVE = ?, LOCATION = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTS_ID = ?";
		REMOVE = "delete from PACKCONTENTS where PACKCONTENTS_ID = ?";
		TABLENAME = "PACKCONTENTS";
	}

	@Override
	public long create(PreparedStatement stmt, PackContents obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "PACKCONTENTS"));
		// Fourteen values in TABLE_FIELDS order; the pack and the product are both Product
		// references, written by ID.
		BillingSql.bind(stmt, obj.getID(), obj.getAmount(), obj.getDateActive(), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getPack()), PDRowSupport.id(obj.getProduct()), obj.getSequenceNumber(), PDRowSupport.id(obj.getSizeDefinition()), obj.isUniquelyCoded(), obj.getDateInactive(), obj.getLocation(), obj.getRemark(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PackContents obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getAmount(), obj.getDateActive(), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getPack()), PDRowSupport.id(obj.getProduct()), obj.getSequenceNumber(), PDRowSupport.id(obj.getSizeDefinition()), obj.isUniquelyCoded(), obj.getDateInactive(), obj.getLocation(), obj.getRemark(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row raises vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PackContents obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setAmount(rs.getInt(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		// PACK_ID and PRODUCT_ID both become Product objects; the first is the pack itself.
		obj.setPack(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSequenceNumber(rs.getShort(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setUniquelyCoded("Y".equals(rs.getString(idx++)));
		obj.setDateInactive(rs.getDate(idx++));
		obj.setLocation(rs.getString(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * A line counts as active on a date when it starts on or before that date and ends after it,
	 * so with DATEACTIVE day 1 and DATEINACTIVE day 10 it is active on days 1 to 9. Both
	 * placeholders take the same date.
	 */
	private static final String ACTIVE_ON = " and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)";

	/** Whether the product is contained in some pack. */
	public boolean isProductaPackContent(long productID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PACKCONTENTS where PRODUCT_ID = ?", productID);
	}

	/** Whether the pack (directly) contains the product. */
	public boolean isParentPack(long productID, long packID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PACKCONTENTS where PACK_ID = ? and PRODUCT_ID = ?", packID, productID);
	}

	/** The contents of the pack active on the date (all when no date) in sequence; packType is the pack's kind. */
	public ArrayList<PackContents> loadAllActive(long packID, Date date, int packType) throws ServerArchipelException {
		// A null date is replaced by today, so this method always filters lines by validity.
		Date on = date == null ? Date.valueOf(LocalDate.now()) : date;
		return BillingSql.list("select " + TABLE_FIELDS + " from PACKCONTENTS where PACK_ID = ?" + ACTIVE_ON + " order by SEQUENCENUMBER", this::read, packID, on, on);
	}

	/** All contents of the pack in sequence, or those active on the date when given. */
	public ArrayList<PackContents> loadAllPackContents(long packID, Date date, int packType) throws ServerArchipelException {
		// Only a null date returns every line, whatever its validity dates.
		if (date != null) {
			return loadAllActive(packID, date, packType);
		}
		return BillingSql.list("select " + TABLE_FIELDS + " from PACKCONTENTS where PACK_ID = ? order by SEQUENCENUMBER", this::read, packID);
	}

	/**
	 * The contents of the pack active on the date, with the contents of packs inside it in their
	 * place (amounts multiplied).
	 */
	public ArrayList<PackContents> getAggregateContent(long packID, Date date) throws ServerArchipelException {
		ArrayList<PackContents> result = new ArrayList<>();
		// Starts with factor 1 at depth 0; all levels add to the one shared result list.
		aggregate(packID, date, 1, result, 0);
		return result;
	}

	private void aggregate(long packID, Date date, int factor, List<PackContents> result, int depth) throws ServerArchipelException {
		for (PackContents contents : loadAllActive(packID, date, 0)) {
			long productID = contents.getProduct().getID();
			// A content that is itself a pack is expanded instead of added, as long as fewer than
			// ten levels have been entered; at depth 10 a nested pack is added as a plain line.
			// Example: pack A holds 2 of pack B and B holds 3 shirts, so the shirt line is added
			// with amount 6.
			if (depth < 10 && BillingSql.exists("select 1 from PACKCONTENTS where PACK_ID = ?", productID)) {
				aggregate(productID, date, factor * contents.getAmount(), result, depth + 1);
			} else {
				// The amount is scaled in place on the loaded object, and read creates a new
				// object for every row.
				contents.setAmount(contents.getAmount() * factor);
				result.add(contents);
			}
		}
	}

	/** The contents of the pack the customer has no product list line for. */
	public ArrayList<PackContents> getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException {
		// A customer line must match both product and size, so a line for the same product in
		// another size does not exclude the content.
		return BillingSql.list("select " + getTableFields("PC") + " from PACKCONTENTS PC where PC.PACK_ID = ? and not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PC.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID) order by PC.SEQUENCENUMBER", this::read,
				packID, customerID);
	}

	/** The contents the criteria select, to assemble or pack. */
	public ArrayList<PackContents> getCollectionForAssembleOrPack(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<PackContents> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		// Ordering by pack and then by sequence keeps each pack's lines together;
		// try-with-resources closes the statement.
		try (PreparedStatement stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PACKCONTENTS" + (where == null ? "" : " where " + where)
				+ " order by PACK_ID, SEQUENCENUMBER")) {
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					result.add(read(rs));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * The theoretical weight of the pack on the date: the sum over its contents of amount times the
	 * weight of the content's product size (the given product size when prodID > 0).
	 */
	public double getMTheoreticalWeightForPack(long packID, long productID, long sizeDefinitionID, Date date) throws ServerArchipelException {
		Date on = date == null ? Date.valueOf(LocalDate.now()) : date;
		// The outer join with coalesce counts a line without a PRODUCTSIZE weight as 0. Example: a
		// line of 3 at weight 0.5 and a line of 2 with no weight give 1.5. productID is bound
		// twice, once for the guard and once for the filter.
		return BillingSql.doubleValue("select sum(PC.AMOUNT * coalesce(PS.THEORETICALWEIGHT, 0)) from PACKCONTENTS PC left outer join PRODUCTSIZE PS"
				+ " on PS.PRODUCT_ID = PC.PRODUCT_ID and PS.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID where PC.PACK_ID = ? and (? <= 0 or (PC.PRODUCT_ID = ?"
				+ " and PC.SIZEDEFINITION_ID = ?)) and (PC.DATEACTIVE is null or PC.DATEACTIVE <= ?) and (PC.DATEINACTIVE is null or PC.DATEINACTIVE > ?)",
				packID, productID, productID, sizeDefinitionID, on, on);
	}

	/** The first content line of the product inside the pack item with the primary ID, or null. */
	public PackContents getFirstPackContentInfoForUIAndProduct(String primaryID, long productID) throws ServerArchipelException {
		// The join treats the unique item's product as the pack, so only lines of the pack that
		// item is an instance of can match.
		return BillingSql.first("select " + getTableFields("PC") + " from PACKCONTENTS PC join UNIQUEITEM UI on UI.PRODUCT_ID = PC.PACK_ID where UI.PRIMARYID = ?"
				+ " and PC.PRODUCT_ID = ? order by PC.SEQUENCENUMBER", this::read, primaryID, productID);
	}

	/**
	 * Records on the packing note line what the OR pack item holds: one content row per product,
	 * size and finishing method of its packed items.
	 */
	public void createPNLContentForORPack(PackingNoteLine packingNoteLine, UniqueItemPool pack) throws ServerArchipelException {
		// Groups the packed unique items of the pack item by product, size and finishing method
		// and counts them; the count is read as a double to serve as QUANTITY.
		List<Object[]> lines = BillingSql.list("select UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, count(*) from UNIQUEORPACKUNIQUECONTENTS UOPUC"
				+ " join UNIQUEORPACKCONTENTS UOPC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UOPUC.UNIQUEITEM_ID"
				+ " where UOPC.UNIQUEITEM_ID = ? group by UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID",
				rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getDouble(4) }, pack.getID());
		for (Object[] line : lines) {
			// Writes one row per group: three packed items of the same product, size and finishing
			// method give one row with quantity 3. getSysUserID supplies the user recorded on each
			// row.
			BillingSql.update("insert into PACKINGNOTELINECONTENT (PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?)", packingNoteLine.getID(), line[0], line[1], line[2], line[3], getSysUserID(), PDRowSupport.now());
		}
	}

	/** The contents of the unique item service products (route assistant), by pack. */
	public List<PackContents> loadUniqueItemServiceContentsForRA(List<Long> productIDs) throws ServerArchipelException {
		// Returns early, so no IN list without markers is ever built.
		if (productIDs == null || productIDs.isEmpty()) {
			return new ArrayList<>();
		}
		Date today = Date.valueOf(LocalDate.now());
		return BillingSql.list("select " + TABLE_FIELDS + " from PACKCONTENTS where PACK_ID in (" + BillingSql.marks(productIDs) + ")" + ACTIVE_ON
				+ " order by PACK_ID, SEQUENCENUMBER", this::read, BillingSql.params(List.of(today, today), productIDs.toArray()));
	}

	/** The contents of the pack active today, with the product descriptions of the language. */
	public ArrayList<PackContents> getPackContentsForASCIIDeliveryNote(long packID, long languageID) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		return BillingSql.list("select " + getTableFields("PC") + ", P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
				+ " from PACKCONTENTS PC join PRODUCT P on P.PRODUCT_ID = PC.PRODUCT_ID where PC.PACK_ID = ? and (PC.DATEACTIVE is null or PC.DATEACTIVE <= ?)"
				+ " and (PC.DATEINACTIVE is null or PC.DATEINACTIVE > ?) order by PC.SEQUENCENUMBER", rs -> {
					PackContents contents = read(rs);
					// read fills the table columns first, so the product code and the description
					// follow right after them.
					int idx = getTableFieldsCount() + 1;
					contents.getProduct().setCode(rs.getString(idx++));
					contents.getProduct().setDescription(rs.getString(idx));
					return contents;
				}, packID, today, today);
	}

	public void removeAllContents(long packID) throws ServerArchipelException {
		// Removes every line of the pack, active or not.
		BillingSql.update("delete from PACKCONTENTS where PACK_ID = ?", packID);
	}

	/** The content line the gateway request names by codes, or null. */
	public PackContents getPackContentForGateway(DeletePackContentTypeDTO request) throws ServerArchipelException {
		// Because these are inner joins, a line without a matching size or finishing method row
		// never matches.
		return BillingSql.first("select " + getTableFields("PC") + " from PACKCONTENTS PC join PRODUCT PK on PK.PRODUCT_ID = PC.PACK_ID join PRODUCT P on P.PRODUCT_ID = PC.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID"
				+ " where PK.CODE = ? and P.CODE = ? and S.CODE = ? and FM.CODE = ?", this::read, request.getProductCode(), request.getContentsProductCode(),
				request.getContentsSizeCode(), request.getContentsFinMethodCode());
	}

	/** @return the highest sequence number of the pack's lines for the content, 0 when none */
	public int getMaxSequenceNumber(long packID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// The maximum is narrowed to int before it is returned.
		return (int) BillingSql.longValue("select max(SEQUENCENUMBER) from PACKCONTENTS where PACK_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?",
				packID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * Reads the columns from index 1 in TABLE_FIELDS order, so every query using it must select
	 * those columns first.
	 */
	private PackContents read(ResultSet rs) throws SQLException {
		PackContents contents = new PackContents();
		readDataIntoObject(rs, contents, 1);
		return contents;
	}
}

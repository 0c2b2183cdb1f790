package obvatia.dal.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.ors.ExpirationCode;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The OR pack settings of a product (one row per PRODUCT_ID, the pack product).
 */
@Repository
public class PDProductORPack extends PersistenceDelegate<ProductORPack> {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDProductORPack(DescriptionObjectPDHelper pdDescriptionObject) {
		// PRODUCT_ID comes first and is the key: create binds the object's ID into it, and
		// readDataIntoObject depends on this column order.
		TABLE_FIELDS = "PRODUCT_ID, STERILE, ASSEMBLYLABELLAYOUT_ID, EXPIRATIONCODE_ID, MINACTIVESTOCKLEVEL, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRODUCTORPACK (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTORPACK where PRODUCT_ID = ?";
		STORE = "update PRODUCTORPACK set STERILE = ?, ASSEMBLYLABELLAYOUT_ID = ?, EXPIRATIONCODE_ID = ?, MINACTIVESTOCKLEVEL = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTORPACK where PRODUCT_ID = ?";
		TABLENAME = "PRODUCTORPACK";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// The descriptions live in PRODUCTORPACK_DESC; the helper is injected, so it is set up
		// after construction.
		pdDescriptionObject.initialize("PRODUCTORPACK_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), obj.getSterile(), PDRowSupport.id(obj.getAssemlyLabelLayout()), PDRowSupport.id(obj.getExpirationCode()), obj.getMinActiveStockLevel(), PDRowSupport.id(obj.getTreatmentType()), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the row insert has executed, keyed by the same
		// product ID.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getSterile(), PDRowSupport.id(obj.getAssemlyLabelLayout()), PDRowSupport.id(obj.getExpirationCode()), obj.getMinActiveStockLevel(), PDRowSupport.id(obj.getTreatmentType()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		// Descriptions are stored only when the update matched a row; otherwise the throw above
		// skips them.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductORPack obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions are read after the result set is closed, with a separate query.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductORPack obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setSterile(rs.getInt(idx++));
		obj.setAssemlyLabelLayout(PDRowSupport.ref(rs, idx++, LabelLayout::new));
		obj.setExpirationCode(PDRowSupport.ref(rs, idx++, ExpirationCode::new));
		obj.setMinActiveStockLevel(rs.getInt(idx++));
		obj.setTreatmentType(PDRowSupport.ref(rs, idx++, TreatmentType::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Walks from a content item through its content line to the pack. The callers append "and"
	 * filters, so this text must keep ending inside the where clause.
	 */
	private static final String PACK_OF_CONTENT = "select UOPC.UNIQUEITEM_ID from UNIQUEORPACKUNIQUECONTENTS UOPUC"
			+ " join UNIQUEORPACKCONTENTS UOPC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID"
			+ " join UNIQUEORPACK UOP on UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID where UOPUC.UNIQUEITEM_ID = ?";

	/**
	 * The pack the unique item is packed in, not delivered yet, or null when it is in none.
	 */
	public UniqueORPack isORPackContents(long uniqueItemID) throws ServerArchipelException {
		// Delivered packs are left out; this overload does not filter on CANCELTIMESTAMP.
		return isORPackContents(uniqueItemID, false);
	}

	/**
	 * The pack the unique item is packed in, or null; includeDelivered also finds packs already
	 * delivered.
	 */
	public UniqueORPack isORPackContents(long uniqueItemID, boolean includeDelivered) throws ServerArchipelException {
		long packID = BillingSql.longValue(PACK_OF_CONTENT + (includeDelivered ? "" : " and UOP.DELIVERYTIMESTAMP is null"), uniqueItemID);
		return packID > 0 ? new UniqueORPack(packID) : null;
	}

	/**
	 * The pack the unique item is packed in, or null; includeDelivered also finds packs already
	 * delivered, includeCancelled also packs that were cancelled.
	 */
	public UniqueORPack isORPackContents(long uniqueItemID, boolean includeDelivered, boolean includeCancelled) throws ServerArchipelException {
		long packID = BillingSql.longValue(PACK_OF_CONTENT + (includeDelivered ? "" : " and UOP.DELIVERYTIMESTAMP is null")
				+ (includeCancelled ? "" : " and UOP.CANCELTIMESTAMP is null"), uniqueItemID);
		return packID > 0 ? new UniqueORPack(packID) : null;
	}

	/** Whether the unique item is itself an OR pack. */
	public boolean existsORPackForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from UNIQUEORPACK where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** The OR pack settings of the unique item's product, or null. */
	public ProductORPack getProductOrPack(long uniqueItemID) throws ServerArchipelException {
		// A product ID that is not positive returns null without a second query.
		long productID = BillingSql.longValue("select PRODUCT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		return productID > 0 ? getProductORPackByProduct(productID) : null;
	}

	/** The OR pack settings of the product, or null when it is no OR pack. */
	public ProductORPack getProductORPackByProduct(long productID) throws ServerArchipelException {
		// LOAD is keyed by PRODUCT_ID, so the product ID binds directly; null when the product has
		// no row.
		return BillingSql.first(LOAD, rs -> {
			ProductORPack pack = new ProductORPack();
			readDataIntoObject(rs, pack, 1);
			return pack;
		}, productID);
	}

	/**
	 * Whether the sterile pack has cooled down: its last in-scan (sterilization) lies at least the
	 * COOLDOWNMINUTES of its product ago; packs without cool-down time or in-scan count as cooled.
	 */
	public boolean isORPackCooledDown(long uniqueItemID) throws ServerArchipelException {
		Timestamp inscan = BillingSql.first("select INSCANTIMESTAMP from UNIQUEORPACK where UNIQUEITEM_ID = ?", rs -> rs.getTimestamp(1), uniqueItemID);
		long minutes = BillingSql.longValue("select POP.COOLDOWNMINUTES from PRODUCTORPACK POP join UNIQUEITEM UI on UI.PRODUCT_ID = POP.PRODUCT_ID"
				+ " where UI.UNIQUEITEM_ID = ?", uniqueItemID);
		// Example: in-scan at 10:00 with 30 minutes gives true only after 10:30; at exactly 10:30
		// isBefore is false. The in-scan time is compared with the server's local clock.
		return inscan == null || minutes <= 0 || inscan.toLocalDateTime().plusMinutes(minutes).isBefore(LocalDateTime.now());
	}
}

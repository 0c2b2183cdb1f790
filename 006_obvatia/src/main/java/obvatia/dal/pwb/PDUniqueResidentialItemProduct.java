/*
 * Persists the product assignment of a residential item, keyed by the item's own ID. Each row
 * holds product, size, finishing method, color, washing process, business unit and delivery note
 * line scan. The base class prepares the constructor's statements and hands them to create, store
 * and loadInfo. loadInfo and loadDetails then pass the same object to pdUniqueResidentialItem so
 * the item's own data is filled in as well. The list queries join UNIQUERESIDENTIALITEM to select
 * by client and return light objects, distinct combinations or counts per product, size and
 * finishing method.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The product, size and finishing method of a residential item (UNIQUERESIDENTIALITEMPRODUCT, keyed by UNIQUERESIDENTIALITEM_ID); the item itself is stored by PDUniqueResidentialItem.
 */
@Repository
public class PDUniqueResidentialItemProduct extends PersistenceDelegate<UniqueResidentialItemProduct> {

	/**
	 * Delegate for the item's own table, called after the product row in loadInfo and for all of
	 * loadDetails.
	 */
	private PDUniqueResidentialItem pdUniqueResidentialItem;

	public PDUniqueResidentialItemProduct() {
		// There are eleven columns. create binds them in this order and readDataIntoObject reads
		// them in this order, while STORE binds the ID last for its where clause.
		TABLE_FIELDS = "UNIQUERESIDENTIALITEM_ID, ASSIGNDATE, CLIENTDELNOTELINESCAN_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, COLOR_ID, WASHINGPROCESS_ID, INTERNALPROCESSINGBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into UNIQUERESIDENTIALITEMPRODUCT (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ?";
		STORE = "update UNIQUERESIDENTIALITEMPRODUCT set ASSIGNDATE = ?, CLIENTDELNOTELINESCAN_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, COLOR_ID = ?, WASHINGPROCESS_ID = ?, INTERNALPROCESSINGBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ?";
		TABLENAME = "UNIQUERESIDENTIALITEMPRODUCT";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItemProduct obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), obj.getAssignDate(), PDRowSupport.id(obj.getClientDeliveryNoteLineScan()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getSpecificColor()), PDRowSupport.id(obj.getSpecificWashingProcess()), PDRowSupport.id(obj.getInternalProcessingBusinessUnit()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItemProduct obj, long sysUserID) throws Exception {
		// Binds the same values as create, except that the leading ID moves to the end. An update
		// of no row means this item has no product row, and it throws.
		BillingSql.bind(stmt, obj.getAssignDate(), PDRowSupport.id(obj.getClientDeliveryNoteLineScan()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getSpecificColor()), PDRowSupport.id(obj.getSpecificWashingProcess()), PDRowSupport.id(obj.getInternalProcessingBusinessUnit()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}


	@Override
	public int readDataIntoObject(ResultSet rs, UniqueResidentialItemProduct obj, int idx) throws SQLException {
		// Reads eleven columns from idx and returns idx + 11, which is 12 when starting at 1.
		// Referenced rows are built through PDRowSupport.ref.
		obj.setID(rs.getLong(idx++));
		obj.setAssignDate(rs.getDate(idx++));
		obj.setClientDeliveryNoteLineScan(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLineScan::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSpecificColor(PDRowSupport.ref(rs, idx++, Color::new));
		obj.setSpecificWashingProcess(PDRowSupport.ref(rs, idx++, WashingProcess::new));
		obj.setInternalProcessingBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Loads the product row and the item itself.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItemProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Runs only when the product row exists, because a missing row throws before this line.
		pdUniqueResidentialItem.loadInfo(obj);
	}

	@Override
	public void loadDetails(UniqueResidentialItemProduct obj) throws ServerArchipelException {
		// Details are loaded only by the item delegate.
		pdUniqueResidentialItem.loadDetails(obj);
	}

	/**
	 * Six columns, in the order readItem maps them. The inner join returns only items that have
	 * both an item row and a product row.
	 */
	private static final String ITEMS = "select URIP.UNIQUERESIDENTIALITEM_ID, URI.PRIMARYID, URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID, URIP.ASSIGNDATE"
			+ " from UNIQUERESIDENTIALITEMPRODUCT URIP join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID";

	/** The client's items of the product. */
	public List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long clientID, long productID) throws ServerArchipelException {
		return BillingSql.list(ITEMS + " where URI.CLIENT_ID = ? and URIP.PRODUCT_ID = ? order by URI.PRIMARYID", this::readItem, clientID, productID);
	}

	/** All items of the client with a product. */
	public ArrayList<UniqueResidentialItemProduct> getAllUniqueResidentialItems(long clientID) throws ServerArchipelException {
		return BillingSql.list(ITEMS + " where URI.CLIENT_ID = ? order by URI.PRIMARYID", this::readItem, clientID);
	}

	/** The client's items delayed on a delivery note that are not out-scanned yet. */
	public ArrayList<UniqueResidentialItemProduct> getDelayedProducts(long clientID) throws ServerArchipelException {
		// An item counts as delayed while any delivery note line scan links to it with DELAYED =
		// 'Y' and no out-scan line. Because exists is used, several such scans still give one row.
		return BillingSql.list(ITEMS + " where URI.CLIENT_ID = ? and exists (select 1 from CLIENTDELNOTELINESCAN S where S.UNIQUERESIDENTIALITEM_LINK_ID = URI.UNIQUERESIDENTIALITEM_ID"
				+ " and S.DELAYED = 'Y' and S.OUTSCANCLIENTDELNOTELINE_ID is null) order by URI.PRIMARYID", this::readItem, clientID);
	}

	/** One item per product, size and finishing method the client has. */
	public List<UniqueResidentialItemProduct> getDistinctProductSizeFm(long clientID) throws ServerArchipelException {
		// The built objects carry no ID or assign date, only product, size and finishing method.
		// distinct collapses items that share all three.
		return BillingSql.list("select distinct URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID from UNIQUERESIDENTIALITEMPRODUCT URIP"
				+ " join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID where URI.CLIENT_ID = ?", rs -> {
					UniqueResidentialItemProduct item = new UniqueResidentialItemProduct();
					item.setProduct(new Product(rs.getLong(1)));
					item.setSizeDefinition(PDRowSupport.ref(rs, 2, SizeDefinition::new));
					item.setFinishingMethod(PDRowSupport.ref(rs, 3, FinishingMethod::new));
					return item;
				}, clientID);
	}

	/**
	 * The number of the client's items per product, size and finishing method, with codes and (for
	 * the web) descriptions in the web user's language.
	 */
	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, WebLanguagesDTO languages, boolean fromDesktopClient) throws ServerArchipelException {
		// For the desktop client the description column just repeats P.CODE and needs no
		// parameter, so languages is read only for the web. There, the subselect's two language
		// IDs are bound before the client ID.
		String description = fromDesktopClient ? "P.CODE" : getCFsDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT");
		// The inner joins on SIZEDEFINITION and FINISHINGMETHOD leave out items without a size or
		// finishing method. count(*) in column 10 is the number of items per group: three items
		// sharing product, size and method give one row with 3.
		return BillingSql.list("select URI.CLIENT_ID, C.CUSTOMER_ID, P.PRODUCT_ID, P.CODE, " + description + ", S.SIZEDEFINITION_ID, S.CODE, F.FINISHINGMETHOD_ID, F.CODE, count(*)"
				+ " from UNIQUERESIDENTIALITEMPRODUCT URIP join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID"
				+ " join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID join PRODUCT P on P.PRODUCT_ID = URIP.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID"
				+ " where URI.CLIENT_ID = ? group by URI.CLIENT_ID, C.CUSTOMER_ID, P.PRODUCT_ID, P.CODE, S.SIZEDEFINITION_ID, S.CODE, F.FINISHINGMETHOD_ID, F.CODE"
				+ " order by P.CODE, S.CODE", rs -> {
					Product product = new Product(rs.getLong(3));
					product.setCode(rs.getString(4));
					product.setDescription(rs.getString(5));
					SizeDefinition size = new SizeDefinition(rs.getLong(6));
					size.setCode(rs.getString(7));
					FinishingMethod fm = new FinishingMethod(rs.getLong(8));
					fm.setCode(rs.getString(9));
					return new CustomerProdSizeFM(new Customer(rs.getLong(2)), product, size, fm, rs.getInt(10));
				}, fromDesktopClient ? new Object[] { clientID } : new Object[] { languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), clientID });
	}

	private UniqueResidentialItemProduct readItem(ResultSet rs) throws SQLException {
		// Column order follows ITEMS, and the object's ID is the item's ID.
		UniqueResidentialItemProduct item = new UniqueResidentialItemProduct(rs.getLong(1));
		item.setPrimaryid(rs.getString(2));
		item.setProduct(PDRowSupport.ref(rs, 3, Product::new));
		item.setSizeDefinition(PDRowSupport.ref(rs, 4, SizeDefinition::new));
		item.setFinishingMethod(PDRowSupport.ref(rs, 5, FinishingMethod::new));
		item.setAssignDate(rs.getDate(6));
		return item;
	}
}

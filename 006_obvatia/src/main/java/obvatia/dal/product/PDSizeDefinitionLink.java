/*
 * Persists size definition links in SIZEDEFINITION_LINK, each with its descriptions. It follows
 * the product link pattern: row first, then descriptions through a helper bound to
 * SIZEDEFINITION_LINK_DESC after construction. The table has only ID, code and size definition, so
 * the caller's user ID reaches only the description storage.
 */
package obvatia.dal.product;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The links of size definitions (SIZEDEFINITION_LINK, written with the size): the code a work order line keeps of its size.
 */
@Repository
public class PDSizeDefinitionLink extends PersistenceDelegate<SizeDefinitionLink> {

	/**
	 * Must be initialized with the description table before the first create, store or load;
	 * initialize does this after construction.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDSizeDefinitionLink(DescriptionObjectPDHelper pdDescriptionObject) {
		// Three columns only; CREATE, LOAD and readDataIntoObject all rely on this order.
		TABLE_FIELDS = "SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID";
		CREATE = "insert into SIZEDEFINITION_LINK (" + TABLE_FIELDS + ") values (" + getParams(3) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SIZEDEFINITION_LINK where SIZEDEFINITION_LINK_ID = ?";
		STORE = "update SIZEDEFINITION_LINK set CODE = ?, SIZEDEFINITION_ID = ? where SIZEDEFINITION_LINK_ID = ?";
		TABLENAME = "SIZEDEFINITION_LINK";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("SIZEDEFINITION_LINK_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, SizeDefinitionLink obj, long sysUserID) throws Exception {
		// Binds the object's own ID, code and size definition ID in TABLE_FIELDS order; sysUserID
		// is not part of the row.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), PDRowSupport.id(obj.getSizeDefinition()));
		stmt.execute();
		// Descriptions follow the insert and use the caller's user ID.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SizeDefinitionLink obj, long sysUserID) throws Exception {
		// The ID is bound last to match the where clause of STORE.
		BillingSql.bind(stmt, obj.getCode(), PDRowSupport.id(obj.getSizeDefinition()), obj.getID());
		// A missing row raises the SQLException before any description is written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeDefinitionLink obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Loaded after the result set is closed, so the row read and the description read are
		// separate queries.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SizeDefinitionLink obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// The size definition is a reference holding the ID from column 3.
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		return idx;
	}
}

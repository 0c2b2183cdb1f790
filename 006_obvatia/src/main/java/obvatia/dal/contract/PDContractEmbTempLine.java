/*
 * Persists the lines of a contract emblem template in CONTRACTEMBTEMPLINE, as child rows with
 * parent key CONTRACTEMBTEMP_ID. create and store share bind for the twelve columns after the
 * parent, and readDataIntoObject reads them back in the same order, skipping the parent column.
 * The two public loaders built on loadAll attach to every line one template reference that holds
 * only the template id. The fuller loader also passes each product and size definition to
 * genericLoadInfo and can look up a current price through PricesPDHelper.
 */
package obvatia.dal.contract;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractEmbTempLine extends PDPOChild<ContractEmbTempLine> {

	private static final String FIELDS = "CONTRACTEMBTEMPLINE_ID, CONTRACTEMBTEMP_ID, PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, DESCRIPTION2, EMBLEMTYPE, ATTACHMENTBY, QTYPERGARMENT, PLACEMENT_ID, STYLECODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractEmbTempLine() {
		super("insert into CONTRACTEMBTEMPLINE (" + FIELDS + ") values (" + getParams(14) + ")",
				"update CONTRACTEMBTEMPLINE set CONTRACTEMBTEMP_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, DESCRIPTION = ?, DESCRIPTION2 = ?, EMBLEMTYPE = ?, ATTACHMENTBY = ?, QTYPERGARMENT = ?, PLACEMENT_ID = ?, STYLECODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPLINE_ID = ?",
				"delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMPLINE_ID = ?");
		// Fourteen columns: 1 is the id, 2 the parent, 3 to 12 the line data, 13 the user and 14
		// the timestamp.
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMPLINE_ID = ?";
		REMOVE_ALL = "delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMPLINE_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractEmbTempLine obj, long sysUserID) throws Exception {
		// A fresh id is drawn for each insert. It is only returned, not stored into obj.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPLINE");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, parentID);
		// With the id and parent in parameters 1 and 2, bind fills 3 to 14.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractEmbTempLine obj, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		// The parent goes to parameter 1 and bind fills 2 to 13. It returns 14 for the key in the
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 2);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Product, size definition and placement become SQL NULL when absent, and active is stored as
	 * the text Y or N. The method returns idx plus twelve.
	 */
	private int bind(PreparedStatement stmt, ContractEmbTempLine obj, long sysUserID, int idx) throws SQLException {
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
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getDescription2());
		stmt.setInt(idx++, obj.getEmblemType());
		stmt.setInt(idx++, obj.getAttachmentBy());
		stmt.setInt(idx++, obj.getQtyPerGarment());
		if (obj.getPlacement() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlacement().getID());
		}
		stmt.setInt(idx++, obj.getStyleCode());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void load(ContractEmbTempLine obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starting at 2 skips the key and, inside the reader, the parent column too, so the
			// template reference is not set from the row.
			readDataIntoObject(rs, obj, 2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ContractEmbTempLine> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractEmbTempLine> result = new ArrayList<>();
		try {
			// Lines come back in ascending id order.
			stmt = con.prepareStatement("select " + FIELDS + " from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = ? order by CONTRACTEMBTEMPLINE_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractEmbTempLine obj, int idx) throws SQLException {
		// The parent column is skipped. Started at 2, reading begins at column 3 and the method
		// returns 15.
		idx++;
		long productID = rs.getLong(idx++);
		// Each nullable id is checked with wasNull straight after its getLong, because a NULL
		// reads as 0.
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		obj.setDescription(rs.getString(idx++));
		obj.setDescription2(rs.getString(idx++));
		obj.setEmblemType(rs.getInt(idx++));
		obj.setAttachmentBy(rs.getInt(idx++));
		obj.setQtyPerGarment(rs.getInt(idx++));
		long placementID = rs.getLong(idx++);
		obj.setPlacement(rs.wasNull() ? null : new Placement(placementID));
		obj.setStyleCode(rs.getInt(idx++));
		// Any stored value other than Y, including NULL, reads as inactive.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTEMBTEMPLINE_ID and second the parent id.
	 */
	private ContractEmbTempLine readRow(ResultSet rs) throws SQLException {
		ContractEmbTempLine obj = new ContractEmbTempLine(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContractEmbTempLine obj = (ContractEmbTempLine) po;
		// -1 is returned when the line has no template.
		return obj.getContractEmbTemp() == null ? -1 : obj.getContractEmbTemp().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * The lines of the contract emblem template with product and size loaded; withPrices also
	 * reads the emblem price (type 7) in force today.
	 */
	public ArrayList<ContractEmbTempLine> loadAll(long contractEmbTempID, boolean withPrices) throws ServerArchipelException {
		ArrayList<ContractEmbTempLine> lines = loadAll(contractEmbTempID);
		// The lines are read without their parent, so one template object holding only this id is
		// shared by all of them.
		ContractEmbTemp template = new ContractEmbTemp(contractEmbTempID);
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		for (ContractEmbTempLine line : lines) {
			line.setContractEmbTemp(template);
			if (line.getProduct() != null) {
				// After reading, product and size definition hold only their ids, so each present
				// one is passed to genericLoadInfo. Null references are skipped.
				genericLoadInfo(line.getProduct());
			}
			if (line.getSizeDefinition() != null) {
				genericLoadInfo(line.getSizeDefinition());
			}
			if (withPrices) {
				// Each line gets its own lookup with the current moment as the date, so the number
				// of lookups grows with the number of lines.
				line.setPrice(pricesPDHelper.findPrice(7, line, new Date(System.currentTimeMillis()), true));
			}
		}
		return lines;
	}

	/**
	 * The lines of the contract emblem template as stored, without loading anything else.
	 */
	public ArrayList<ContractEmbTempLine> loadAllMinimalInfo(long contractEmbTempID) throws ServerArchipelException {
		// Reads the same rows as the fuller loader, but products and size definitions keep only
		// their ids and no price is set.
		ArrayList<ContractEmbTempLine> lines = loadAll(contractEmbTempID);
		ContractEmbTemp template = new ContractEmbTemp(contractEmbTempID);
		lines.forEach(line -> line.setContractEmbTemp(template));
		return lines;
	}
}

/*
 * Persists colors in COLOR and keeps their translated descriptions in step through
 * DescriptionObjectPDHelper, which is set up for COLOR_DESC after construction. Create and store
 * write the row first and the descriptions after it, and every full read loads the descriptions
 * after the row. It also offers a list sorted by code and a web list whose single description
 * comes from a subselect in the user's language.
 */
package obvatia.dal.product;

import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDColor extends PersistenceDelegate<Color> {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * The helper is injected here but gets its table only later, in initialize. The six
	 * TABLE_FIELDS columns set the bind order of create and the read order of readDataIntoObject.
	 */
	public PDColor(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "COLOR_ID, CODE, USEFORRESIDENTIALSERVICES, USEDFOREMBLEM, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into COLOR (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from COLOR where COLOR_ID = ?";
		STORE = "update COLOR set CODE = ?, USEFORRESIDENTIALSERVICES = ?, USEDFOREMBLEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COLOR_ID = ?";
		REMOVE = "delete from COLOR where COLOR_ID = ?";
		TABLENAME = "COLOR";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Runs once the bean is built, so the helper knows its COLOR_DESC table before any create,
	 * store or load uses it.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("COLOR_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Color obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "COLOR"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getUseForResidentialServices(), obj.isUsedForEmblem(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the insert succeeds, keyed by the new ID.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Color obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getUseForResidentialServices(), obj.isUsedForEmblem(), sysUserID, PDRowSupport.now(), obj.getID());
		// If no row is updated, this throws before the descriptions are touched, so descriptions
		// are never written for a missing color.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Color obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Color obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// USEFORRESIDENTIALSERVICES is held as a number, while USEDFOREMBLEM is a Y flag where
		// only Y reads as true.
		obj.setUseForResidentialServices(rs.getInt(idx++));
		obj.setUsedForEmblem("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<Color> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<Color> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from COLOR" + (where == null ? "" : " where " + where) + " order by COLOR_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Color obj = new Color();
					readDataIntoObject(rs, obj, 1);
					// Descriptions are loaded per color, so each row read costs one helper call.
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/** The colors the criteria select, with code and description only, by code. */
	public ArrayList<Color> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Color> colors = getCollection(sc);
		// Re-sorts the ID-ordered list by code text. String.valueOf turns a null code into the
		// text null, so codes B, null and A sort as A, B, null.
		colors.sort((a, b) -> String.valueOf(a.getCode()).compareTo(String.valueOf(b.getCode())));
		return colors;
	}

	/** All colors, described in the web user's language. */
	public ArrayList<Color> getAllColorsForWeb(WebLanguagesDTO languages) throws ServerArchipelException {
		// Column 3 is the description from the subselect. The two language IDs, user first and
		// plant second, are the only bound values, so they fill that subselect's placeholders in
		// that order.
		return BillingSql.list("select C.COLOR_ID, C.CODE, " + getCFsDescriptionSubSelectForWeb("C.COLOR_ID", "COLOR") + " from COLOR C order by C.CODE", rs -> {
			Color color = new Color(rs.getLong(1));
			color.setCode(rs.getString(2));
			color.setDescription(rs.getString(3));
			return color;
		}, languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID());
	}
}

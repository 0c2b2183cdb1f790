/*
 * Stores which emblem template a wearer function uses, one row per wearer function, with the
 * function's ID as the row key. create and store bind the template's ID, and readDataIntoObject
 * turns the template column back into an EmblemTemplate reference. The bulk method clears any
 * earlier row for each function before inserting, so each function keeps one link.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateFunction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The emblem template of a wearer function (one row per WEARERFUNCTION_ID, which is also the ID of the object).
 */
@Repository
public class PDEmblemTemplateFunction extends PersistenceDelegate<EmblemTemplateFunction> {

	public PDEmblemTemplateFunction() {
		// WEARERFUNCTION_ID is both the key and the object's ID. No separate sequence is used for
		// this table.
		TABLE_FIELDS = "WEARERFUNCTION_ID, EMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into EMBLEMTEMPLATEFUNCTION (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from EMBLEMTEMPLATEFUNCTION where WEARERFUNCTION_ID = ?";
		STORE = "update EMBLEMTEMPLATEFUNCTION set EMBLEMTEMPLATE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERFUNCTION_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATEFUNCTION where WEARERFUNCTION_ID = ?";
		TABLENAME = "EMBLEMTEMPLATEFUNCTION";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemTemplateFunction obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getEmblemTemplate()), sysUserID, PDRowSupport.now());
		stmt.execute();
		// No ID is drawn here, so the object's ID must already be the wearer function's ID before
		// create.
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplateFunction obj, long sysUserID) throws Exception {
		// Only the template link changes; the key is bound last to match the where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getEmblemTemplate()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplateFunction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, EmblemTemplateFunction obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// The template column becomes an EmblemTemplate reference built by the given constructor,
		// not a fully loaded template.
		obj.setEmblemTemplate(PDRowSupport.ref(rs, idx++, EmblemTemplate::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public boolean existsEmblemTemplateFunction(long wearerFunctionID) throws ServerArchipelException {
		// True as soon as any row exists for the wearer function.
		return BillingSql.exists("select 1 from EMBLEMTEMPLATEFUNCTION where WEARERFUNCTION_ID = ?", wearerFunctionID);
	}

	/** Links the wearer functions to their template, replacing an earlier link. */
	public void createAllEmblemTemplateFunctions(List<EmblemTemplateFunction> functions) throws ServerArchipelException {
		for (EmblemTemplateFunction function : functions) {
			// Deleting first removes the function's previous link, so the insert that follows
			// leaves exactly one row for it. An empty list does nothing.
			BillingSql.update("delete from EMBLEMTEMPLATEFUNCTION where WEARERFUNCTION_ID = ?", function.getID());
			createInfo(function);
		}
	}
}

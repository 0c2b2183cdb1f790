/*
 * Loads and saves residual value schemes in RESIDUALVALUESCHEME, together with a description in
 * the session's current language that a subselect adds after the table columns. The generic
 * persistence delegate runs the constructor's SQL texts and passes statements to create, store and
 * loadInfo. bind and readDataIntoObject share the TABLE_FIELDS column order. loadDetails fills a
 * scheme's definitions through PDResValSchemeDefinition. getResidualValueSchemeID finds the scheme
 * set on the customer product list entry that matches a unique item.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDResidualValueScheme extends PersistenceDelegate<ResidualValueScheme> {

	public PDResidualValueScheme() {
		TABLE_FIELDS = "RESIDUALVALUESCHEME_ID, CODE, REPLACEMENTPRICETYPE, CALCULATIONBASIS, CALCULATIONWEEKS, DECLININGBALANCEINTERVAL, DECLININGBALANCEFACTOR, DECLININGBALANCEMINIMUM, INTERNALVALUEMAXWEEKS, SYSTEMUSER_ID, TIMESTAMP";
		// The description subselect holds LOAD's first placeholder, so loadInfo binds the language
		// at 1 and the id at 2. CREATE and STORE do not write any description.
		LOAD = "select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME") + " from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		CREATE = "insert into RESIDUALVALUESCHEME (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update RESIDUALVALUESCHEME set CODE = ?, REPLACEMENTPRICETYPE = ?, CALCULATIONBASIS = ?, CALCULATIONWEEKS = ?, DECLININGBALANCEINTERVAL = ?, DECLININGBALANCEFACTOR = ?, DECLININGBALANCEMINIMUM = ?, INTERNALVALUEMAXWEEKS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueScheme obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "RESIDUALVALUESCHEME");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// With the id at parameter 1, bind fills parameters 2 to 11.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueScheme obj, long sysUserID) throws Exception {
		// bind binds ten values from 1 and returns 11, the id's position in STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this id.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ResidualValueScheme obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getReplacementPriceType());
		stmt.setInt(idx++, obj.getCalculationBasis());
		stmt.setDouble(idx++, obj.getCalculationWeeks());
		stmt.setInt(idx++, obj.getDecliningBalanceInterval());
		stmt.setDouble(idx++, obj.getDecliningBalanceFactor());
		stmt.setDouble(idx++, obj.getDecliningBalanceMinimum());
		stmt.setInt(idx++, obj.getInternalValueMaxWeeks());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueScheme obj) throws Exception {
		// The session's current language feeds the description subselect, which holds the first
		// placeholder.
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject reads columns 2 to 11 and returns 12. That is the description
			// column, which sits right after the table columns.
			obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ResidualValueScheme obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setReplacementPriceType(rs.getInt(idx++));
		obj.setCalculationBasis(rs.getInt(idx++));
		obj.setCalculationWeeks(rs.getDouble(idx++));
		obj.setDecliningBalanceInterval(rs.getInt(idx++));
		obj.setDecliningBalanceFactor(rs.getDouble(idx++));
		obj.setDecliningBalanceMinimum(rs.getDouble(idx++));
		obj.setInternalValueMaxWeeks(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The residual value schemes of the criteria (all without criteria) by code, with their descriptions.
	 */
	@Override
	public ArrayList<ResidualValueScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ResidualValueScheme> result = new ArrayList<>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + ", "
					+ getCFsDescriptionSubSelect("RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME") + " from RESIDUALVALUESCHEME"
					+ (sqlWhere != null ? " where " + sqlWhere : "") + " order by CODE");
			// Parameter 1 is the language of the description subselect, so the criteria variables
			// are bound from 2 on.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidualValueScheme scheme = new ResidualValueScheme(rs.getLong(1));
				// As in loadInfo, the index returned after the table columns points at the
				// description.
				scheme.setDescription(rs.getString(readDataIntoObject(rs, scheme, 2)));
				result.add(scheme);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private PDResValSchemeDefinition pdResValSchemeDefinition;

	@Override
	public void loadDetails(ResidualValueScheme scheme) throws ServerArchipelException {
		// The definitions arrive ordered by range start, and a scheme without definitions gets an
		// empty list.
		scheme.setDefinitions(pdResValSchemeDefinition.loadAllForResidualValueScheme(scheme.getID()));
	}

	/**
	 * Code and description of the residual value scheme.
	 */
	public DTOCodeDesc getRVSCodeAndDescriptionFromRVSID(long schemeID) throws ServerArchipelException {
		ResidualValueScheme scheme = new ResidualValueScheme(schemeID);
		// loadInfo fills the code and the description, the latter in the session's language.
		loadInfo(scheme);
		return new DTOCodeDesc(schemeID, scheme.getCode(), scheme.getDescription());
	}

	/**
	 * The residual value scheme that applies to the unique item: the one of its customer's
	 * product line; -1 when there is none.
	 */
	public long getResidualValueSchemeID(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A unique item matches a product list entry on customer, product, size definition and
			// finishing method, and entries without a scheme are left out by the is not null
			// condition.
			stmt = con.prepareStatement("select PLPC.RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER PLPC join UNIQUEITEM UI "
					+ " on UI.CUSTOMER_ID = PLPC.CUSTOMER_ID and UI.PRODUCT_ID = PLPC.PRODUCT_ID and UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "
					+ " and UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID where UI.UNIQUEITEM_ID = ? and PLPC.RESIDUALVALUESCHEME_ID is not null");
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();
			// Only the first matching row is used; with no match the method falls through to -1.
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
}

/*
 * Reads the flex field values stored for one entity of a dialog and renders each as text for the
 * REST gateway. Each row carries string, number and date columns, and the characteristic's data
 * type chooses which one becomes the value. The inherited persistence hooks return an empty list
 * or zero or do nothing.
 */
package obvatia.dal.rest;

import obvatia.bl.garment.Characteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.FlexFieldDataDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDFlexFieldDataRest extends PersistenceDelegate<Characteristic> {

	/**
	 * Data types of a flex field (CHARACTERISTIC.DATATYPE) whose values are not stored as text.
	 */
	private static final int DATATYPE_NUMBER = 1;
	/**
	 * Any data type other than these two is read from STRINGVALUE.
	 */
	private static final int DATATYPE_DATE = 3;

	@Override
	public ArrayList<Characteristic> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, Characteristic obj, long loggedUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Characteristic obj) throws Exception {
	}

	@Override
	public void store(PreparedStatement stmt, Characteristic obj, long loggedUserID) throws Exception {
	}

	/**
	 * The flex field values stored for one entity of a dialog, as text: numbers in plain notation,
	 * dates as epoch milliseconds (as requests send them), other types as stored.
	 */
	public List<FlexFieldDataDTO> getFlexFieldDataList(long dialogID, String dialogCode, long entityID, String entityCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FlexFieldDataDTO> flexFieldDataList = new ArrayList<>();
		try {
			String sqlStatement = "select C.CODE,\n"
					+ "       C.DATATYPE,\n"
					+ "       DF.STRINGVALUE,\n"
					+ "       DF.NUMBERVALUE,\n"
					+ "       DF.DATEVALUE\n"
					+ "  from DIALOGFLEXFIELDS DF\n"
					+ "  join CHARACTERISTIC C\n"
					+ "    on C.CHARACTERISTIC_ID = DF.CHARACTERISTIC_ID\n"
					+ " where DF.DIALOG_ID = ?\n"
					+ "   and DF.ENTITY_ID = ?\n"
					+ " order by C.CODE";
			stmt = con.prepareStatement(sqlStatement);
			// Only the two IDs filter the rows; dialogCode and entityCode are copied unchanged
			// into every DTO.
			stmt.setLong(1, dialogID);
			stmt.setLong(2, entityID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				FlexFieldDataDTO flexFieldData = new FlexFieldDataDTO();
				flexFieldData.setDialogCode(dialogCode);
				flexFieldData.setEntityCode(entityCode);
				flexFieldData.setFlexFieldCode(rs.getString(index++));
				int dataType = rs.getInt(index++);
				String stringValue = rs.getString(index++);
				BigDecimal numberValue = rs.getBigDecimal(index++);
				// All three value columns are read for every row, and the data type then picks one
				// of them.
				Date dateValue = rs.getDate(index);
				if (dataType == DATATYPE_NUMBER) {
					// stripTrailingZeros followed by toPlainString drops trailing zeros without
					// exponent notation: 12.500 becomes 12.5, and 100.00 becomes 100 rather than
					// 1E+2.
					flexFieldData.setFlexFieldDataValue(numberValue != null ? numberValue.stripTrailingZeros().toPlainString() : null);
				} else if (dataType == DATATYPE_DATE) {
					// A null date stays null rather than being converted.
					flexFieldData.setFlexFieldDataValue(dateValue != null ? String.valueOf(ABSDateUtils.fromDateToLong(dateValue)) : null);
				} else {
					flexFieldData.setFlexFieldDataValue(stringValue);
				}
				flexFieldDataList.add(flexFieldData);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The list is empty when the entity has no stored values, and rows come sorted by
		// characteristic code.
		return flexFieldDataList;
	}
}

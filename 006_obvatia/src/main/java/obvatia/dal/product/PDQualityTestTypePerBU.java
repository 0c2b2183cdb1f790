/*
 * Lists quality test types by business unit by joining QUALITYTESTTYPE to the link table
 * QUALITYTESTTYPEPERBU, and finds the one marked default for the current business unit. Both
 * queries share SELECT and the three-column read.
 */
package obvatia.dal.product;

import obvatia.bl.product.QualityTestType;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The quality tests a business unit does (QUALITYTESTTYPEPERBU), one of which may be its default.
 */
@Repository
public class PDQualityTestTypePerBU implements IPersistenceDelegateBasic {

	/**
	 * The link table's alias X is what the appended where clauses filter on.
	 */
	private static final String SELECT = "select QTT.QUALITYTESTTYPE_ID, QTT.CODE, QTT.ACTIVE from QUALITYTESTTYPE QTT join QUALITYTESTTYPEPERBU X"
			+ " on X.QUALITYTESTTYPE_ID = QTT.QUALITYTESTTYPE_ID";

	public ArrayList<QualityTestType> loadAllQualityTestTypesPerBU(long businessUnitID) throws ServerArchipelException {
		return BillingSql.list(SELECT + " where X.BUSINESSUNIT_ID = ? order by QTT.CODE", this::read, businessUnitID);
	}

	/** The default quality test of the current business unit, or null. */
	public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
		// There is no order by, so if several links of the business unit are flagged default, the
		// database decides which row comes first.
		return BillingSql.first(SELECT + " where X.BUSINESSUNIT_ID = ? and X.ISDEFAULT = 'Y'", this::read,
				PDRowSupport.currentBusinessUnitID());
	}

	private QualityTestType read(ResultSet rs) throws SQLException {
		// Only ID, code and active are read; system user and timestamp stay unset.
		QualityTestType type = new QualityTestType(rs.getLong(1));
		type.setCode(rs.getString(2));
		type.setActive("Y".equals(rs.getString(3)));
		return type;
	}
}

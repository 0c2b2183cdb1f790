package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	/**
	 * Returns non-model products ordered by code, each with its turnover groups and their code and
	 * description in the session's current language. All ten groups are joined with outer joins,
	 * so a product with no groups is still returned.
	 */
	public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Product product = new Product();
		Language crtLanguage = getSession().getCurrentLanguage();

		long languageID = crtLanguage.getID();
		String crtLanguageID = String.valueOf(languageID);

		try {
			// Column positions are fixed by this string: each turnover group takes three columns
			// (ID, code, description), starting at 11 and ending at 40. Adding or moving a column
			// here shifts every index read in the loop below.
			String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE,  PRODUCT.ACTIVE, PRODUCT.MODEL, PRODUCT.RECORDPASSIVESTOCK, PRODUCT.TYPEOFMERCHANDISE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ",  PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
					+ " PRODUCT.RENTTURNOVERGROUP_ID,RENT_TG.CODE,"+getCFsDescriptionSubSelect("RENT_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.WASHTURNOVERGROUP_ID,WASH_TG.CODE,"+getCFsDescriptionSubSelect("WASH_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.REPLACEMENTTURNOVERGROUP_ID, REPLACE_TG.CODE,"+getCFsDescriptionSubSelect("REPLACE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.SALESTURNOVERGROUP_ID, SALES_TG.CODE,"+getCFsDescriptionSubSelect("SALES_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.LOSSTURNOVERGROUP_ID, LOSS_TG.CODE, "+getCFsDescriptionSubSelect("LOSS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.ADVANCETURNOVERGROUP_ID, ADVANCE_TG.CODE, "+getCFsDescriptionSubSelect("ADVANCE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.CORRECTIONSTURNOVERGROUP_ID, CORRECTIONS_TG.CODE, "+getCFsDescriptionSubSelect("CORRECTIONS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.WASHCOGTURNOVERGROUP_ID,WASHCOG_TG.CODE,"+getCFsDescriptionSubSelect("WASHCOG_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.LOANTURNOVERGROUP_ID, LOAN_TG.CODE, "+getCFsDescriptionSubSelect("LOAN_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
					+ ",  PRODUCT.RENTNOTRETTURNOVERGROUP_ID, RENTNOTRET_TG.CODE, "+getCFsDescriptionSubSelect("RENTNOTRET_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)+" ";

			String sqlTables = " from PRODUCT "
					+ " left outer join TURNOVERGROUP RENT_TG on PRODUCT.RENTTURNOVERGROUP_ID = RENT_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP WASH_TG on PRODUCT.WASHTURNOVERGROUP_ID = WASH_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP REPLACE_TG on PRODUCT.REPLACEMENTTURNOVERGROUP_ID = REPLACE_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP SALES_TG on PRODUCT.SALESTURNOVERGROUP_ID = SALES_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP LOSS_TG on PRODUCT.LOSSTURNOVERGROUP_ID = LOSS_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP ADVANCE_TG on PRODUCT.ADVANCETURNOVERGROUP_ID = ADVANCE_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP CORRECTIONS_TG on PRODUCT.CORRECTIONSTURNOVERGROUP_ID = CORRECTIONS_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP WASHCOG_TG on PRODUCT.WASHCOGTURNOVERGROUP_ID = WASHCOG_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP LOAN_TG on PRODUCT.LOANTURNOVERGROUP_ID = LOAN_TG.TURNOVERGROUP_ID"
					+ " left outer join TURNOVERGROUP RENTNOTRET_TG on PRODUCT.RENTNOTRETTURNOVERGROUP_ID = RENTNOTRET_TG.TURNOVERGROUP_ID ";

			// Only rows with MODEL = 'N' are listed. The caller's criteria are ANDed onto this
			// filter and never replace it.
			String sqlWhere = " where PRODUCT.MODEL = 'N' ";
			String whereClause = getSQLWhere(sc);
			if (whereClause != null)
				sqlWhere += " and " + whereClause;

			String sqlStatement = sqlColumns + sqlTables	+ sqlWhere;
			sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE");

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when the criteria produced a where fragment, so the
			// placeholders in the statement match what doBindVariables binds.
			if (whereClause != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint and may be 0. It sizes the list's initial
			// capacity and does not limit how many rows are read.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				// Any value other than "Y", including NULL, maps to false.
				product.setActive("Y".equals(rs.getString(3)) ? true : false);
				product.setModel("Y".equals(rs.getString(4)) ? true : false);
				product.setRecordPassiveStock("Y".equals(rs.getString(5)) ? true : false);
				product.setTypeOfMerchandise(rs.getInt(6));
				product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(7)));
				product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(8)));
				product.setSystemUserID(rs.getLong(9));
				product.setTimestamp(rs.getTimestamp(10));

				// getLong returns 0 for SQL NULL, so the null check must be wasNull() read right
				// after getLong(11), before any other column is read; reading column 12 first
				// would reset wasNull.
				TurnoverGroup rentTG = new TurnoverGroup(rs.getLong(11));
				
				if(!rs.wasNull()) {
					rentTG.setCode(rs.getString(12));
					rentTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(13)));
					product.setRentTurnoverGroup(rentTG);
				}

				// Unlike rent, the wash group is set on the product even when the column is NULL,
				// as a TurnoverGroup with ID 0 and no code or description. The replacement, sales
				// and washCOG groups follow the same pattern; the others stay unset on NULL.
				TurnoverGroup washTG = new TurnoverGroup(rs.getLong(14));
				
				if(!rs.wasNull()) {
					washTG.setCode(rs.getString(15));
					washTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(16)));
				}
				product.setWashTurnoverGroup(washTG);

				TurnoverGroup replaceTG = new TurnoverGroup(rs.getLong(17));
				
				if(!rs.wasNull()) {
					replaceTG.setCode(rs.getString(18));
					replaceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
				}
				product.setReplacementTurnoverGroup(replaceTG);

				TurnoverGroup salesTG = new TurnoverGroup(rs.getLong(20));
				
				if(!rs.wasNull()) {
					salesTG.setCode(rs.getString(21));
					salesTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
				}
				product.setSalesTurnoverGroup(salesTG);

				TurnoverGroup lossTG = new TurnoverGroup(rs.getLong(23));
				
				if(!rs.wasNull()) {
					lossTG.setCode(rs.getString(24));
					lossTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
					product.setLossTurnoverGroup(lossTG);
				}

				TurnoverGroup advanceTG = new TurnoverGroup(rs.getLong(26));
				
				if(!rs.wasNull()) {
					advanceTG.setCode(rs.getString(27));
					advanceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(28)));
					product.setAdvanceTurnoverGroup(advanceTG);
				}

				TurnoverGroup correctionsTG = new TurnoverGroup(rs.getLong(29));
				
				if(!rs.wasNull()) {
					correctionsTG.setCode(rs.getString(30));
					correctionsTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(31)));
					product.setCorrectionsTurnoverGroup(correctionsTG);
				}

				TurnoverGroup washCOGTG = new TurnoverGroup(rs.getLong(32));
				
				if(!rs.wasNull()) {
					washCOGTG.setCode(rs.getString(33));
					washCOGTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(34)));
				}
				product.setWashCOGTurnoverGroup(washCOGTG);

				TurnoverGroup loanTG = new TurnoverGroup(rs.getLong(35));
				
				if(!rs.wasNull()) {
					loanTG.setCode(rs.getString(36));
					loanTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(37)));
					product.setLoanTurnoverGroup(loanTG);
				}

				TurnoverGroup rentNotRetTG = new TurnoverGroup(rs.getLong(38));
				
				if(!rs.wasNull()) {
					rentNotRetTG.setCode(rs.getString(39));
					rentNotRetTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(40)));
					product.setRentNotRetTurnoverGroup(rentNotRetTG);
				}
				
				al.add(product); 
			}
			
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// This closes only the result set and the statement. The connection comes from
			// Transaction and is not closed here.
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Delegates to the three-argument overload with null as the third argument.
	 */
	public ArrayList getCollection(SelectionCriteria sc, long buID) throws ServerArchipelException {
		return getCollection(sc, buID, null);
	}
}

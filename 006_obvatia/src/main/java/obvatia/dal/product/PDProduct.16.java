package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Image;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
	
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	private final DescriptionObjectPDHelper pdLinkDescriptionObject;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@SuppressWarnings("resource")
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(final long customerID,
			final boolean excludeConvertedPlpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			/* STEP 1 - Declare the SQL statement */
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " //$NON-NLS-1$ //$NON-NLS-2$
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT " //$NON-NLS-1$
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " //$NON-NLS-1$
					+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " //$NON-NLS-1$
					+ "and PRODUCT.MODEL = 'Y' " //$NON-NLS-1$
					+ "and PRODUCT.TYPEOFMERCHANDISE = 2 " //$NON-NLS-1$
					+ "and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  " //$NON-NLS-1$
					// #= filter to retrieve only active products
					+ "and ? < PRODUCTLISTPERCUSTOMER.DATEINACTIVE "; //$NON-NLS-1$
			// The NOT EXISTS is appended right after this branch's date filter, so its two
			// placeholders fall between this branch's date and the next branch's language ID. The
			// binding below mirrors that order.
			if (excludeConvertedPlpc) {
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
			// The first branch returns model products that differ from their parent, and this
			// branch returns non-model products that are their own parent. UNION ALL keeps any
			// duplicates across the two branches.
			sqlStatement += " union all " //$NON-NLS-1$
					+ " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " //$NON-NLS-1$
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT " //$NON-NLS-1$
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " //$NON-NLS-1$
					+ "and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " //$NON-NLS-1$
					+ "and  PRODUCT.MODEL != 'Y' " //$NON-NLS-1$
					+ "and PRODUCT.TYPEOFMERCHANDISE = 2 " //$NON-NLS-1$
					+ "and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  " //$NON-NLS-1$
					// #= filter to retrieve only active products
					+ "and ? < PRODUCTLISTPERCUSTOMER.DATEINACTIVE  "; //$NON-NLS-1$
			if (excludeConvertedPlpc) {
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}

			/* STEP 2 - Prepare the DB statement */
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they appear in the SQL text. The language ID
			// comes first because the description sub-select sits in the select list, ahead of the
			// customer and date filters. Each branch of the union repeats the same sequence:
			// language, customer, date, then status and start date only when excludeConvertedPlpc
			// adds the NOT EXISTS clause. With the flag on, that makes ten parameters; without it,
			// six.
			int index = 1;
			// A single date is captured once and reused for every date placeholder, so both union
			// branches and the conversion check compare against the same day.
			java.sql.Date sysDate = java.sql.Date.valueOf(LocalDate.now());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (excludeConvertedPlpc) {
				// This status value has to match PC.STATUS in the conversion sub-query. A
				// conversion only excludes a list line once it has this status and its start date
				// has been reached.
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate);
			}
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (excludeConvertedPlpc) {
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate);
			}

			/* STEP 3 - Fire the SQL query */
			rs = stmt.executeQuery();

			/* STEP 5 - Process the result */
			resultArrayList = new ArrayList(rs.getFetchSize());
			// Column 3 is the description sub-select, tagged with the session language that was
			// bound as the first parameter.
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(3));
				product.addDescription(descObj);
				product.setSizeType(new SizeType(rs.getLong(4)));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If the query fails, the error is handed to the server handler and an empty list is
			// returned. Callers therefore cannot tell a failure apart from a customer with no
			// garments.
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	} // end getMerchandiseGarmentsPerCustomerMinimalInfo

	@SuppressWarnings("resource")
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(final long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			/* STEP 1 - Declare the SQL statement */
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " //$NON-NLS-1$ //$NON-NLS-2$
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT " //$NON-NLS-1$
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " //$NON-NLS-1$
					+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " //$NON-NLS-1$
					+ "and PRODUCT.MODEL = 'Y' " //$NON-NLS-1$
					+ "and PRODUCT.TYPEOFMERCHANDISE = 2 " //$NON-NLS-1$
					+ "and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  " //$NON-NLS-1$
					// #= filter to retrieve only active products
					+ "and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " //$NON-NLS-1$
					+ "        or exists \n" //$NON-NLS-1$
					+ "        (select 1 \n" //$NON-NLS-1$
					+ "           from PRODUCTCONVERSION PC \n" //$NON-NLS-1$
					+ "           join CUSTOMER C \n" //$NON-NLS-1$
					+ "             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) " //$NON-NLS-1$
					+ " \n                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID) " //$NON-NLS-1$
					+ " \n                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n" //$NON-NLS-1$
					+ "          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n" //$NON-NLS-1$
					+ "            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" //$NON-NLS-1$
					+ "            and PC.STATUS = ? \n" //$NON-NLS-1$
					+ "            and PC.STARTDATE <= ?)) \n"; //$NON-NLS-1$
			// A list line still counts when it is outside its active range, as long as an active
			// conversion whose source is this product applies to the customer. CUSTOMERSELECTION
			// 0, 1 or 2 picks whether the conversion links by customer, debtor or master account.
			sqlStatement += " union all " //$NON-NLS-1$
					+ " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, " //$NON-NLS-1$
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT " //$NON-NLS-1$
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " //$NON-NLS-1$
					+ "and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " //$NON-NLS-1$
					+ "and  PRODUCT.MODEL != 'Y' " //$NON-NLS-1$
					+ "and PRODUCT.TYPEOFMERCHANDISE = 2 " //$NON-NLS-1$
					+ "and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  " //$NON-NLS-1$
					// #= filter to retrieve only active products
					+ "and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " //$NON-NLS-1$
					+ "        or exists \n" //$NON-NLS-1$
					+ "        (select 1 \n" //$NON-NLS-1$
					+ "           from PRODUCTCONVERSION PC \n" //$NON-NLS-1$
					+ "           join CUSTOMER C \n" //$NON-NLS-1$
					+ "             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) " //$NON-NLS-1$
					+ " \n                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID) " //$NON-NLS-1$
					+ " \n                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n" //$NON-NLS-1$
					+ "          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n" //$NON-NLS-1$
					+ "            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" //$NON-NLS-1$
					+ "            and PC.STATUS = ? \n" //$NON-NLS-1$
					+ "            and PC.STARTDATE <= ?)) \n"; //$NON-NLS-1$
			/* STEP 2 - Prepare the DB statement */
			stmt = con.prepareStatement(sqlStatement);
			// Ten parameters are always bound here: language, customer, date, status, start date,
			// once per branch. The conversion check is part of the OR date condition, so it is not
			// optional as it is in getMerchandiseGarmentsPerCustomerMinimalInfo.
			int index = 1;
			java.sql.Date sysDate = java.sql.Date.valueOf(LocalDate.now());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, sysDate);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, sysDate);

			/* STEP 3 - Fire the SQL query */
			rs = stmt.executeQuery();

			/* STEP 5 - Process the result */
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(3));
				product.addDescription(descObj);
				product.setSizeType(new SizeType(rs.getLong(4)));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Unlike the minimal-info query, this method returns null on failure.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	} // end getMerchandiseGarmentsPerCustomerForReplacement

	@SuppressWarnings("resource")
	public List<Product> getGarmentsForWEB(final long customerID, long wearerFunctionID, WebLanguagesDTO languages,
			boolean showParentProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = null;
		String sqlStatement = null;
		final boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC"); //$NON-NLS-1$
		final int ssWEARERFUNCTIONWEBPORTAL = systemSettingsAndModulesMgr
				.getIntSettingValue("WEARERFUNCTIONWEBPORTAL"); //$NON-NLS-1$
		// The wearer-function filter is applied only when an ID other than -1 is given and the
		// WEARERFUNCTIONWEBPORTAL setting is below 2. The same flag decides both the extra SQL
		// clause and the extra parameter bindings, so those two must stay in step.
		final boolean shouldSearchForWearerFunction = wearerFunctionID != -1 && ssWEARERFUNCTIONWEBPORTAL < 2;
		try {
			/* STEP 1 - Declare the SQL statement */
			sqlStatement = "select distinct P.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, P.CODE, P.IMAGE_ID, PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, " //$NON-NLS-1$
					+ " COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  "
					+ getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT")
					+ ") " + " from PRODUCTLISTPERCUSTOMER, PRODUCT P" //$NON-NLS-N$
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " //$NON-NLS-N$
					+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID " //$NON-NLS-N$
					+ "and PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 " //$NON-NLS-N$
					+ "and P.TYPEOFMERCHANDISE = 2 " //$NON-NLS-N$
					// #= filter to retrieve only active products
					+ "and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  "; //$NON-NLS-N$
			if (shouldSearchForWearerFunction) {
				sqlStatement += " and exists (select PRODUCT_ID from STANDARDINVENTORY where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and STANDARDINVENTORY.WEARERFUNCTION_ID = ?) "; //$NON-NLS-N$
			}
			// The second branch only yields rows when the customer has no active
			// merchandise-type-2 list line at all, because of the NOT EXISTS on the same customer.
			// That is why it binds the date twice.
			sqlStatement += " union all " //$NON-NLS-N$
					+ " select distinct P.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, P.CODE, P.IMAGE_ID, PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, " //$NON-NLS-N$
					+ " COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  "
					+ getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT")
					+ ") " + " from PRODUCTLISTPERCUSTOMER, PRODUCT P" //$NON-NLS-N$
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " //$NON-NLS-N$
					+ "and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID " //$NON-NLS-N$
					+ "and  PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 " //$NON-NLS-N$
					+ "and  P.TYPEOFMERCHANDISE = 2 " //$NON-NLS-N$
					// #= filter to retrieve only active products
					+ "and  ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
					+ " and not exists (select B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B where A.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and A.PRODUCT_ID = B.PRODUCT_ID and B.TYPEOFMERCHANDISE = 2 and ? between A.DATEACTIVE and A.DATEINACTIVE) "; //$NON-NLS-N$
			if (shouldSearchForWearerFunction) {
				sqlStatement += " and exists (select PRODUCT_ID from STANDARDINVENTORY where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and STANDARDINVENTORY.WEARERFUNCTION_ID = ?) "; //$NON-NLS-N$
			}
			// The ordering applies to the whole union. Rows for the same product sit next to each
			// other, but duplicates are still only removed through the contains check below.
			sqlStatement += "order by PRODUCT_ID";

			/* STEP 2 - Prepare the DB statement */
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Two language IDs are bound ahead of each branch. This assumes getProductDescription
			// emits exactly two placeholders, web-user language and then plant language.
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			if (shouldSearchForWearerFunction) {
				stmt.setLong(index++, wearerFunctionID);
			}
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			if (shouldSearchForWearerFunction) {
				stmt.setLong(index++, wearerFunctionID);
			}
			/* STEP 3 - Fire the SQL query */
			rs = stmt.executeQuery();

			/* STEP 5 - Process the result */
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));//0
				product.setCode(rs.getString(idx++));//1
				// When the list line has no custom code, column 3 (the product code) is used
				// instead. Otherwise idx still skips column 3 so that the later columns stay
				// aligned.
				if (product.getCode() == null) {//PLPC code
					product.setCode(rs.getString(idx++));//2
				} else {
					idx++;
				}
				long imageID = rs.getLong(idx++);//3
				// The image ID is checked with wasNull because a null image would otherwise read
				// as 0.
				if (!rs.wasNull()) {
					product.setImage(new Image(imageID));
				}
				final long sizeDefinitionId = rs.getLong(idx++);
				final long finishingMethodId = rs.getLong(idx++);
				// Any descriptions are replaced by one entry that holds the COALESCE result: the
				// custom description if there is one, else the product description.
				product.setAllDescriptions(new ArrayList());
				product.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				// The parent is loaded per row before de-duplication, so a repeated product
				// triggers the parent lookup again.
				if (showParentProduct)
					loadParentWithCodeAndDescriptionForWeb(ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())),
							customerID, sizeDefinitionId, finishingMethodId, product, languages);
				// contains relies on Product equality. The first occurrence of a product wins.
				if (!resultArrayList.contains(product)) {
					resultArrayList.add(product);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	} // end getGarmentsForWEB

	public String getDescription(final long parentID, final long languageID) throws ServerArchipelException {
		try {
			return pdDescriptionObject.getDescription(parentID, languageID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	public String getLinkDescription(final long parentID, final long languageID) throws ServerArchipelException {
		try {
			return pdLinkDescriptionObject.getDescription(parentID, languageID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	@SuppressWarnings("resource")
	public void loadEmblemProduct(Connection conn, PersistentObject obj) throws ServerArchipelException, SQLException {
		EmblemProduct eProduct = (EmblemProduct) obj;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("select EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID, EF.DESCRIPTION, EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP " + //$NON-NLS-N$
					"  from EMBLEMPRODUCT EP" + //$NON-NLS-N$
					" left outer join EMBLEMFONT EF on EF.EMBLEMFONT_ID = EP.EMBLEMFONT_ID" + //$NON-NLS-N$
					" where PRODUCT_ID = ?"); //$NON-NLS-N$
			stmt.setLong(1, eProduct.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is PRODUCT_ID, which the object
				// already holds.
				readDataIntoObjectEmblem(rs, eProduct, 2);
			} else {
				// No matching EMBLEMPRODUCT row counts as an error and is reported through the
				// handler below instead of leaving the emblem fields empty.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "", getResourceBundle().getString("msgPDProduct18") + "ID = " + eProduct.getID() + " " + getResourceBundle().getString("msgPDProduct19"), false, true //$NON-NLS-N$
			);
		} finally {
			if (rs != null) {
				rs.close();
			}
			DbUtils.close(stmt);
		}

	} // end loadEmblemProduct

	/**
	 * Reads seven consecutive columns starting at idx: type, font ID, font description, text
	 * colour, border colour, user and timestamp. It returns the index just past the last one so
	 * callers can carry on reading. A null text or border colour ID gives a null colour rather
	 * than Color(0).
	 */
	public int readDataIntoObjectEmblem(final ResultSet rs, EmblemProduct eProduct, int idx) throws SQLException { // returns
																														// current
																														// idx
		eProduct.setEmblemType(rs.getInt(idx++));
		// The font is always created, even when the left join found no font and the ID reads as 0.
		eProduct.setFont(new EmblemFont(rs.getLong(idx++)));
		eProduct.getFont().setDescription(rs.getString(idx++));
		long id = rs.getLong(idx++);
		if (rs.wasNull()) {
			eProduct.setTextColor(null);
		} else {
			eProduct.setTextColor(new Color(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			eProduct.setBorderColor(null);
		} else {
			eProduct.setBorderColor(new Color(id));
		}
		eProduct.setSystemUserID(rs.getLong(idx++));
		eProduct.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public void loadInfoForPrintQueue(Product product, Language language) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Inner joins to FABRIC and WASHINGPROCESS mean a product without either matches no
			// row and ends in the no-data exception.
			String sqlStatement = "select MODEL.PARENTPRODUCT_ID, PROD.CODE, " //$NON-NLS-1$ //$NON-NLS-2$
					+ getCFsDescriptionSubSelect("MODEL.PARENTPRODUCT_ID", "PRODUCT") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", MODEl.MODEL, MODEL.CODE, " //$NON-NLS-1$
					+ getCFsDescriptionSubSelect("MODEL.PRODUCT_ID", "PRODUCT") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", MODEL.FABRIC_ID, FABRIC.CODE, " //$NON-NLS-1$
					+ getCFsDescriptionSubSelect("MODEL.FABRIC_ID", "FABRIC") //$NON-NLS-1$ //$NON-NLS-2$
					+ ", MODEL.WASHINGPROCESS_ID, WP.CODE, WP.SORTCODE , MODEL.Abccode, \r\n" //$NON-NLS-1$
					+ "       MODEL.Legacyproductcode from PRODUCT PROD, PRODUCT MODEL, FABRIC, WASHINGPROCESS WP " //$NON-NLS-1$
					+ "where MODEL.PRODUCT_ID = ? and MODEL.PARENTPRODUCT_ID = PROD.PRODUCT_ID and " //$NON-NLS-1$
					+ "MODEL.FABRIC_ID = FABRIC.FABRIC_ID and MODEL.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID "; //$NON-NLS-1$

			/* STEP 2 - Prepare the DB statement */
			stmt = con.prepareStatement(sqlStatement);
			// The first three placeholders belong to the three description sub-selects in the
			// select list, for parent, model and fabric. The product ID comes last, in the WHERE
			// clause.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, language.getID());
			stmt.setLong(3, language.getID());
			stmt.setLong(4, product.getID());

			/* STEP 3 - Fire the SQL query */
			rs = stmt.executeQuery();

			/* STEP 5 - Process the result */
			if (rs.next()) {
				product.setParentProduct(new Product(rs.getLong(1)));
				product.getParentProduct().setCode(rs.getString(2));
				product.getParentProduct().addDescription(new DescriptionObject('X', language, rs.getString(3)));
				// Only the exact value "Y" marks the product as a model. Null or any other value
				// reads as false.
				product.setModel("Y".equals(rs.getString(4))); //$NON-NLS-1$
				product.setCode(rs.getString(5));
				product.addDescription(new DescriptionObject('X', language, rs.getString(6)));
				product.setFabric(new Fabric(rs.getLong(7)));
				product.getFabric().setCode(rs.getString(8));
				product.getFabric().addDescription(new DescriptionObject('X', language, rs.getString(9)));
				product.setWashingProcess(new WashingProcess(rs.getLong(10)));
				product.getWashingProcess().setCode(rs.getString(11));
				product.getWashingProcess().setSortCode(rs.getString(12));
				product.setABCCode(rs.getString(13));
				product.setLegacyProductCode(rs.getString(14));
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// Failures, including the no-data case, are only passed to the handler. The product
			// may be left partly filled or unchanged.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}

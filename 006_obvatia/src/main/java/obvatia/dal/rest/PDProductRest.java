/*
 * Pages through products and their related records for the REST layer, turning SQL rows directly
 * into DTOs rather than Product beans. Every paged method uses keyset pagination. It keeps rows
 * strictly after the caller's last timestamp, or at that same timestamp with a larger id, orders
 * by timestamp then id, and fetches one row more than requested. It copies at most the requested
 * number of rows, then uses the extra row to decide whether a next page exists. The returned
 * PaginableList carries the rows, the last row's id when more rows remain (otherwise 0), and that
 * row's timestamp string. The caller sends these two values back to fetch the next page.
 */
package obvatia.dal.rest;

import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.EmblemSpecificationDTO;
import obvatia.rest.gateway.dtos.GetProductDTO;
import obvatia.rest.gateway.dtos.ImageTypeDTO;
import obvatia.rest.gateway.dtos.PackContentsDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductFinMethodTypeDTO;
import obvatia.rest.gateway.dtos.ProductGroupDTO;
import obvatia.rest.gateway.dtos.ProductSizeTypeDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * This delegate is used within the REST layer to process Product requests and returns DTOs instead of Java Bean model objects.
 */
@Repository
public class PDProductRest extends PersistenceDelegate<Product> {

	/**
	 * Settings lookup used by getProducts on every row it reads, to fetch the plant-level
	 * ALLOWPACKSASCONTENTS flag for the session's current business unit.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList<Product> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, Product obj, long sysUserID) throws Exception {
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Product obj) throws Exception {

	}

	@Override
	public void store(PreparedStatement stmt, Product obj, long sysUserID) throws Exception {

	}

	/**
	 * Returns one page of products, optionally narrowed to a single product code, with
	 * descriptions in the session user's profile language. Emblem and image details are attached
	 * only when present. The cursor fields of paginationInfo come from the previous page's result;
	 * the product id and timestamp of the last row read become the next cursor.
	 */
	public PaginableList<GetProductDTO> getProducts(PaginationRequestParamDTO paginationInfo, String productCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GetProductDTO> productList = new ArrayList<>();
		long productID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			// The select list order is fixed, because the reading loop walks it by position.
			// Adding, removing or moving a column means moving the matching rs.getXxx call. The
			// optional code filter is spliced in before ORDER BY, so its placeholder falls between
			// the cursor id and the row limit.
			String sqlStatement = 
			" select P.PRODUCT_ID,\r\n" +
			"        GREATEST(NVL(P.TIMESTAMP, ?), P.TIMESTAMP),\r\n" +
			"        P.CODE,\r\n" +
			"        PD.DESCRIPTION,\r\n" +
			"        PD.LONGDESCRIPTION,\r\n" +
			"        P.SHORTDESCRIPTION,\r\n" +
			"        P.ACTIVE,\r\n" +
			"        P.LEGACYPRODUCTCODE,\r\n" +
			"        P.EANNUMBER,\r\n" +
			"        RD.CODE,\r\n" +
			"        PG.CODE,\r\n" +
			"        WC.CODE,\r\n" +
			"        P.TYPEOFMERCHANDISE,\r\n" +
			"        C.CODE,\r\n" +
			"        F.CODE,\r\n" +
			"        WP.CODE,\r\n" +
			"        SP.SUPPLIERNUMBER,\r\n" +
			"        P.AUTOREPLACEMENT,\r\n" +
			"        P.MINIMUMTURNAROUND,\r\n" +
			"        TXG.CODE,\r\n" +
			"        P.INVOICECOLUMN,\r\n" +
			"        P.PACKINGSEQUENCE,\r\n" +
			"        P.VOLUMEUNITS,\r\n" +
			"        P.EXCHANGEMETHOD,\r\n" +
			"        FC.FINISHINGCODE,\r\n" +
			"        P.SOILCOUNTMETHOD,\r\n" +
			"        P.PUTUPTYPE,\r\n" +
			"        P.MAXWASHES,\r\n" +
			"        TS.CODE,\r\n" +
			"        P.RECORDPASSIVESTOCK,\r\n" +
			"        P.OCCUPANCYRELATED,\r\n" +
			"        P.UNIQUEPOOLITEM,\r\n" +
			"        ST.CODE,\r\n" +
			"        P.SPECIALSIZE,\r\n" +
			"        P.SQUAREMETERS,\r\n" +
			"        P.ALTERNATIVESIZERESERVATION,\r\n" +
			"        (select MG.CODE\r\n" +
			"           from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG\r\n" +
			"          where PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n" +
			"            and PMG.SEQUENCENUMBER = 1\r\n" +
			"            and PMG.PRODUCT_ID = P.PRODUCT_ID) as MODIFICATIONGROUP1,\r\n" +
			"        (select MG.CODE\r\n" +
			"           from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG\r\n" +
			"          where PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n" +
			"            and PMG.SEQUENCENUMBER = 2\r\n" +
			"            and PMG.PRODUCT_ID = P.PRODUCT_ID) as MODIFICATIONGROUP2,\r\n" +
			"        (select MG.CODE\r\n" +
			"           from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG\r\n" +
			"          where PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n" +
			"            and PMG.SEQUENCENUMBER = 3\r\n" +
			"            and PMG.PRODUCT_ID = P.PRODUCT_ID) as MODIFICATIONGROUP3,\r\n" +
			"        P.THEORETICALWEIGHT,\r\n" +
			"        P.PACKTYPE,\r\n" +
			"        P.PACKINGAMOUNT,\r\n" +
			"        QG.CODE,\r\n" +
			"        P.FULFILLMENTGROUP,\r\n" +
			"        P.CONFIRMPRODUCTONPDA,\r\n" +
			"        P.PACKINGPRODUCTTYPE,\r\n" +
			"        P.ORPACKCONTENTSALLOWED,\r\n" +
			"        P.LOTNUMBERREQUIRED,\r\n" +
			"        POR.STERILE,\r\n" +
			"        EC.CODE,\r\n" +
			"        LL.CODE,\r\n" +
			"        POR.MINACTIVESTOCKLEVEL,\r\n" +
			"        PRK.RANKING,\r\n" +
			"        EP.EMBLEMTYPE,\r\n" +
			"        EPC.CODE,\r\n" +
			"        EPBC.CODE,\r\n" +
			"        EF.DESCRIPTION,\r\n" +
			"        IM.CODE,\r\n" +
			"        IMD.DESCRIPTION,\r\n" +
			"        IM.IMAGENAME,\r\n" +
			"        IM.IMAGE\r\n" +
			"   from PRODUCT P\r\n" +
			"   left outer join REGISTRATIONUNIT RD\r\n" +
			"     on RD.REGISTRATIONUNIT_ID = P.REGISTRATIONUNIT_ID\r\n" +
			"   left outer join COLOR C\r\n" +
			"     on C.COLOR_ID = P.COLOR_ID\r\n" +
			"   join PRODUCTGROUP PG\r\n" +
			"     on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
			"   left outer join FABRIC F\r\n" +
			"     on P.FABRIC_ID = F.FABRIC_ID\r\n" +
			"   left outer join WEIGHINGCATEGORY WC\r\n" +
			"     on P.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n" +
			"   left outer join WASHINGPROCESS WP\r\n" +
			"     on WP.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID\r\n" +
			"   left outer join SUPPLIER SP\r\n" +
			"     on SP.SUPPLIER_ID = P.SUPPLIER_ID\r\n" +
			"   left outer join FINISHINGCODE FC\r\n" +
			"     on FC.FINISHINGCODE_ID = P.FINISHINGCODE_ID\r\n" +
			"   left outer join TREATMENTCHECKSCHEME TS\r\n" +
			"     on TS.TREATMENTCHECKSCHEME_ID = P.TREATMENTCHECKSCHEME_ID\r\n" +
			"   left outer join SIZETYPE ST\r\n" +
			"     on ST.SIZETYPE_ID = P.SIZETYPE_ID\r\n" +
			"   left outer join QUALITYGRADE QG\r\n" +
			"     on QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID\r\n" +
			"   left outer join IMAGE IM\r\n" +
			"     on IM.IMAGE_ID = P.IMAGE_ID\r\n" +
			"   left outer join PRODUCT_DESC PD\r\n" +
			"     on (PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?)\r\n" +
			"   left outer join EMBLEMPRODUCT EP\r\n" +
			"     on EP.PRODUCT_ID = P.PRODUCT_ID\r\n" +
			"   left outer join COLOR EPC\r\n" +
			"     on EP.TEXTCOLOR_ID = EPC.COLOR_ID\r\n" +
			"   left outer join COLOR EPBC\r\n" +
			"     on EP.BORDERCOLOR_ID = EPBC.COLOR_ID\r\n" +
			"   left outer join EMBLEMFONT EF\r\n" +
			"     on EP.EMBLEMFONT_ID = EF.EMBLEMFONT_ID\r\n" +
			"   left outer join IMAGE_DESC IMD\r\n" +
			"     on (IM.IMAGE_ID = IMD.IMAGE_ID and IMD.LANGUAGE_ID = ?)\r\n" +
			"   left outer join PRODUCTTAX PT\r\n" +
			"     on PT.PRODUCT_ID = P.PRODUCT_ID\r\n" +
			"   left outer join TAXGROUP TXG\r\n" +
			"     on PT.TAXGROUP_ID = TXG.TAXGROUP_ID\r\n" +
			"\t\tleft outer join PRODUCTORPACK POR\r\n" +
			"     on POR.PRODUCT_ID = P.PRODUCT_ID\r\n" +
			"   left outer join EXPIRATIONCODE EC\r\n" +
			"     on EC.EXPIRATIONCODE_ID = POR.EXPIRATIONCODE_ID\r\n" +
			"   left outer join TREATMENTTYPE TT\r\n" +
			"     on TT.TREATMENTTYPE_ID = POR.TREATMENTTYPE_ID\r\n" +
			"   left outer join LABELLAYOUT LL\r\n" +
			"     on LL.LABELLAYOUT_ID = POR.ASSEMBLYLABELLAYOUT_ID\r\n" +
			"   left outer join PRODUCTRANKING PRK\r\n" +
			"     on PRK.PRODUCTRANKING_ID = P.PRODUCTRANKING_ID\r\n" +
			"  where (P.TIMESTAMP > ? or\r\n" +
			"        (P.TIMESTAMP = ? and P.PRODUCT_ID > ?))\r\n" +
    	(productCode != null ? " and P.CODE = ?\r\n" : "") +
			"  order by P.TIMESTAMP, P.PRODUCT_ID asc\r\n" +
			"  fetch next ? ROWS only";
			
			// The statement and result set are closed in finally. The connection obtained above is
			// left open here.
			stmt = con.prepareStatement(sqlStatement);
			
			// Placeholders are bound strictly in SQL order: the minimum date for the NVL fallback,
			// the language for PRODUCT_DESC, the language for IMAGE_DESC, the last timestamp twice
			// for the keyset condition, the cursor id, the optional product code, and finally the
			// row limit.
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
	    stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
    	// Bound only when the code filter was added to the SQL; otherwise the limit takes this
    	// position.
    	if(productCode != null) stmt.setString(index++, productCode);
      // Asks for one extra row: with getNrRecords() = 20 the query fetches up to 21. The extra row
      // is never copied and only signals that a further page exists.
      stmt.setInt(index, paginationInfo.getNrRecords()+1);

			rs = stmt.executeQuery();
		
			// The size check comes first so that rs.next() is not called once the page is full.
			// The 21st row from the example then stays unread until the hasNextPage probe below.
			while (productList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				productID = rs.getLong(index++);
				// Overwritten on every row, so after the loop it holds the last copied row's
				// timestamp, in LocalDateTime.toString() form. It stays null when no row matched.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
        GetProductDTO productTypeDTO = new GetProductDTO();
        productTypeDTO.setCode(rs.getString(index++));
        productTypeDTO.setDescription(rs.getString(index++));
        productTypeDTO.setLongDescription(rs.getString(index++));
        productTypeDTO.setShortDescription(rs.getString(index++));
        // Flag columns store 'Y' for true; null or any other value becomes false.
        productTypeDTO.setActive("Y".equals(rs.getString(index++)));
        productTypeDTO.setLegacyCode(rs.getString(index++));
        // JDBC getLong and getInt return 0 for SQL NULL, so missing numeric values reach the DTO
        // as 0 rather than null.
        productTypeDTO.setEANNumber(rs.getLong(index++));
        productTypeDTO.setRegistrationUnitCode(rs.getString(index++));
        productTypeDTO.setProductGroupCode(rs.getString(index++));
        productTypeDTO.setWeighingCategoryCode(rs.getString(index++));
        productTypeDTO.setTypeOfMerchandize(rs.getInt(index++));
        productTypeDTO.setColorCode(rs.getString(index++));
        productTypeDTO.setFabricCode(rs.getString(index++));
        productTypeDTO.setWashingProcessCode(rs.getString(index++));
        productTypeDTO.setSupplierNumber(rs.getLong(index++));
        productTypeDTO.setAutoReplacement(rs.getFloat(index++));
        productTypeDTO.setMinimumTurnAround(rs.getFloat(index++));
        productTypeDTO.setTaxGroupCode(rs.getString(index++));
        productTypeDTO.setInvoiceColumn(rs.getInt(index++));
        productTypeDTO.setPackingSequence(rs.getLong(index++));
        productTypeDTO.setVolumeUnits(rs.getDouble(index++));
        productTypeDTO.setExchangeMethod(rs.getInt(index++));
        productTypeDTO.setFinishingCode(rs.getString(index++));
        productTypeDTO.setSoilCountMethod(rs.getInt(index++));
        productTypeDTO.setPutUpType(rs.getInt(index++));
        productTypeDTO.setMaxWashes(rs.getInt(index++));
        productTypeDTO.setTreatmentCheckSchemeCode(rs.getString(index++));
        productTypeDTO.setRecordPassiveStock("Y".equals(rs.getString(index++)));
        productTypeDTO.setOccupancyRelated("Y".equals(rs.getString(index++)));
        productTypeDTO.setUniquePoolAllowed("Y".equals(rs.getString(index++)));
        productTypeDTO.setSizeTypeCode(rs.getString(index++));
        productTypeDTO.setSpecialSizeAllowed("Y".equals(rs.getString(index++)));
        productTypeDTO.setSquareMeters(rs.getFloat(index++));
        productTypeDTO.setAlternativeSizeReservation("Y".equals((rs.getString(index++))));
        productTypeDTO.setModificationGroup1Code(rs.getString(index++));
        productTypeDTO.setModificationGroup2Code(rs.getString(index++));
        productTypeDTO.setModificationGroup3Code(rs.getString(index++));
        productTypeDTO.setWeight(rs.getFloat(index++));
        productTypeDTO.setPackType(rs.getInt(index++));
        productTypeDTO.setPackingAmount(rs.getLong(index++));
        productTypeDTO.setReturnGradeCode(rs.getString(index++));
        productTypeDTO.setFulfillmentGroup(rs.getLong(index++));
        productTypeDTO.setConfirmProductOnPDA(rs.getInt(index++));
        productTypeDTO.setPackingProductType(rs.getInt(index++));
        productTypeDTO.setOrPackContentAllowed(rs.getInt(index++));
        productTypeDTO.setLotNumberRequired("Y".equals(rs.getString(index++)));
        // The sterile flag is numeric here, unlike the 'Y' flags: only 1 is true, and null (read
        // as 0) is false.
        productTypeDTO.setSterile(rs.getInt(index++) == 1);
        productTypeDTO.setExpirationCode(rs.getString(index++));
        productTypeDTO.setOrPackLabelLayoutCode(rs.getString(index++));
        productTypeDTO.setMinActiveStockLevel(rs.getInt(index++));
				// The setting call does not read the result set, so index still points at
				// PRK.RANKING afterwards.
				boolean allowPackContents =	systemSettingsAndModulesMgr.getBooleanSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "ALLOWPACKSASCONTENTS");
				// True only when pack type is 2, the plant setting is on, and the OR-pack content
				// value is 1 or 2. For example, packType 2 with orPackContentAllowed 1 and the
				// setting true gives true; orPackContentAllowed 0 gives false.
				productTypeDTO.setAllowOrPackAsPackContent(productTypeDTO.getPackType() == 2 && allowPackContents 
					&& (productTypeDTO.getOrPackContentAllowed() == 2 || productTypeDTO.getOrPackContentAllowed() == 1));
				// Ranking is read after the derived flag but keeps its place in the column order,
				// right after MINACTIVESTOCKLEVEL.
				productTypeDTO.setProductRankingCode(rs.getString(index++));

				// wasNull must be checked right after this getInt, because getInt returns 0 for
				// NULL and cannot tell the two apart on its own.
				int emblemType = rs.getInt(index++);
				// A NULL emblem type means no EMBLEMPRODUCT row joined. The else branch then skips
				// the text colour, border colour and font columns (three in all) so that index
				// lands on IM.CODE.
				if(!rs.wasNull()) {
					EmblemSpecificationDTO emblemSpecificationDTO = new EmblemSpecificationDTO();
					emblemSpecificationDTO.setEmblemType(emblemType);
					emblemSpecificationDTO.setTextColorCode(rs.getString(index++));
					emblemSpecificationDTO.setBorderColorCode(rs.getString(index++));
					emblemSpecificationDTO.setEmblemFontDescription(rs.getString(index++));
					productTypeDTO.setEmblemSpecification(emblemSpecificationDTO);
				} else index+=3;

        // A NULL image code means no IMAGE row joined. No image DTO is built then, and the
        // remaining columns are not read; they are the last in the select list.
        String imageCode = rs.getString(index++);
        if(!rs.wasNull()) {
          ImageTypeDTO imageTypeDTO = new ImageTypeDTO();
          imageTypeDTO.setImageCode(imageCode);
          imageTypeDTO.setImageDescription(rs.getString(index++));
          imageTypeDTO.setImageName(rs.getString(index++));
          // The raw image bytes from the final column are Base64-encoded so they can travel as a
          // string in the DTO.
          imageTypeDTO.setImage(Base64.getEncoder().encodeToString(rs.getBytes(index)));
          productTypeDTO.setImageType(imageTypeDTO);
        }

        productList.add(productTypeDTO);
			}
			// Reads one row past the page. It succeeds only when the query returned the extra row
			// asked for by the limit.
			hasNextPage = rs.next();

		} catch(Exception e) {
			// Any SQL or mapping failure is passed to the server exception handler. The method
			// then falls through to return whatever rows were collected so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on both the normal and the exception path, releasing the result set and
			// statement.
			DbUtils.close(rs, stmt);
		}

		// A cursor of 0 tells the caller that no further page exists. The timestamp is returned
		// either way.
		return new PaginableList<>( productList, hasNextPage ? productID : 0, timestamp );
	}

	/**
	 * Returns one page of product groups, optionally narrowed to one group code, using the same
	 * keyset scheme as getProducts. Descriptions are in the profile language.
	 */
	public PaginableList<ProductGroupDTO> getProductGroups(PaginationRequestParamDTO paginationInfo, String productGroupCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductGroupDTO> productGroupList = new ArrayList<>();
		long productID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			// The tax group code is only reported when the tax group's country has DEFINETAX =
			// 'Y'; otherwise the column is NULL. Each turnover group column comes from its own
			// alias of TURNOVERGROUP.
			String sqlStatement = 
			"select PG.PRODUCTGROUP_ID,\r\n" +
			"       GREATEST(NVL(PG.TIMESTAMP, ?), PG.TIMESTAMP),\r\n" +
			"       PG.CODE,\r\n" +
			"       PGD.DESCRIPTION,\r\n" +
			"       PG.ACTIVE,\r\n" +
			"       AC.CODE,\r\n" +
			"       (case\r\n" +
			"         when CT.DEFINETAX = 'Y' then\r\n" +
			"          TG.CODE\r\n" +
			"         else\r\n" +
			"          null\r\n" +
			"       end) as TAXGROUPCODE,\r\n" +
			"       TGRENT.CODE,\r\n" +
			"       TGWASH.CODE,\r\n" +
			"       TGREPL.CODE,\r\n" +
			"       TGSALES.CODE,\r\n" +
			"       TGLOSS.CODE,\r\n" +
			"       TGADVANCE.CODE,\r\n" +
			"       TGCORRECTION.CODE,\r\n" +
			"       TGWASHCOG.CODE,\r\n" +
			"       PG.EXCLUDECORRSHORTAGES,\r\n" +
			"       PG.CORRECTIONOVERDELIVERIES,\r\n" +
			"       PG.LEGACYPRODUCTGROUPCODE\r\n" +
			"  from PRODUCTGROUP PG\r\n" +
			"  left outer join PRODUCTGROUP_DESC PGD\r\n" +
			"    on (PG.PRODUCTGROUP_ID = PGD.PRODUCTGROUP_ID and PGD.LANGUAGE_ID = ?)\r\n" +
			"  left outer join ACTIVITY AC\r\n" +
			"    on PG.ACTIVITY_ID = AC.ACTIVITY_ID\r\n" +
			"  left outer join PRODUCTGROUPTAX PGT\r\n" +
			"    on PG.PRODUCTGROUP_ID = PGT.PRODUCTGROUP_ID\r\n" +
			"  left outer join TAXGROUP TG\r\n" +
			"    on PGT.TAXGROUP_ID = TG.TAXGROUP_ID\r\n" +
			"  left outer join COUNTRY CT\r\n" +
			"    on TG.COUNTRY_ID = CT.COUNTRY_ID\r\n" +
			"  left outer join TURNOVERGROUP TGRENT\r\n" +
			"    on PG.RENTTURNOVERGROUP_ID = TGRENT.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGWASH\r\n" +
			"    on PG.WASHTURNOVERGROUP_ID = TGWASH.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGREPL\r\n" +
			"    on PG.REPLACEMENTTURNOVERGROUP_ID = TGREPL.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGSALES\r\n" +
			"    on PG.SALESTURNOVERGROUP_ID = TGSALES.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGLOSS\r\n" +
			"    on PG.LOSSTURNOVERGROUP_ID = TGLOSS.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGADVANCE\r\n" +
			"    on PG.ADVANCETURNOVERGROUP_ID = TGADVANCE.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGCORRECTION\r\n" +
			"    on PG.CORRECTIONSTURNOVERGROUP_ID = TGCORRECTION.TURNOVERGROUP_ID\r\n" +
			"  left outer join TURNOVERGROUP TGWASHCOG\r\n" +
			"    on PG.WASHCOGTURNOVERGROUP_ID = TGWASHCOG.TURNOVERGROUP_ID\r\n" +
			"  where (PG.TIMESTAMP > ? or\r\n" +
			"        (PG.TIMESTAMP = ? and PG.PRODUCTGROUP_ID > ?))\r\n" +
    	(productGroupCode != null ? " and PG.CODE = ?\r\n" : "") +
			" order by PG.TIMESTAMP, PG.PRODUCTGROUP_ID asc\r\n" +
			" fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);
			
			// Binding order: the minimum date, the description language, the last timestamp twice,
			// the cursor group id, the optional group code, then the limit of the page size plus
			// one.
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
    	// Present only when the SQL contains the PG.CODE filter, which keeps the limit as the last
    	// placeholder either way.
    	if(productGroupCode != null) stmt.setString(index++, productGroupCode);
      stmt.setInt(index, paginationInfo.getNrRecords()+1);

			rs = stmt.executeQuery();
		
			// Stops at the requested page size; the surplus row, if any, is left for the probe
			// after the loop.
			while (productGroupList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				// Holds a product group id despite its name. After the loop it is the id of the
				// last group copied and becomes the next cursor.
				productID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
        ProductGroupDTO productGroupDTO = new ProductGroupDTO();
        productGroupDTO.setCode(rs.getString(index++));
        productGroupDTO.setDescription(rs.getString(index++));
        productGroupDTO.setActive("Y".equals(rs.getString(index++)));
        productGroupDTO.setActivityCode(rs.getString(index++));
        // NULL either when the group has no tax row or when the country does not define tax, per
        // the CASE in the query.
        productGroupDTO.setTaxGroupCode(rs.getString(index++));
        productGroupDTO.setRentTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setWashTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setReplacementTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setSalesTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setLossTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setAdvanceTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setCorrectionsTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setWashCOGTurnoverGroupCode(rs.getString(index++));
        productGroupDTO.setExcludeCorrShortages("Y".equals(rs.getString(index++)));
        productGroupDTO.setExcludeCorrOrderDeliveries("Y".equals(rs.getString(index++)));
        productGroupDTO.setLegacyCode(rs.getString(index++));

        productGroupList.add(productGroupDTO);
			}
			// True only when the query returned more rows than the page size.
			hasNextPage = rs.next();

		} catch(Exception e) {
			// Failures go to the server exception handler, and the partial list is still returned
			// below.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The cursor is 0 when no further page exists; otherwise it is the last group id with its
		// timestamp.
		return new PaginableList<>( productGroupList, hasNextPage ? productID : 0, timestamp );
	}

	/**
	 * Returns one page of size definitions attached to the product with the given code, in the
	 * session's current language. When onlyActive is true, only sizes marked active are returned.
	 * The keyset uses the product size timestamp and the size definition id.
	 */
	public PaginableList<ProductSizeTypeDTO> getProductSizes(PaginationRequestParamDTO paginationInfo, String productCode, Boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductSizeTypeDTO> productSizeList = new ArrayList<>();
		long sizeID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
    // Treats a null onlyActive the same as false, so all sizes are returned.
    boolean showOnlyActive = onlyActive == null ? false : onlyActive;

		try {
			// The active filter is a literal with no placeholder, so adding it does not shift
			// parameter positions. The product code filter is always applied and must be bound.
			String sqlStatement = 
			"select PS.SIZEDEFINITION_ID,\r\n" +
			"       GREATEST(NVL(PS.TIMESTAMP, ?), PS.TIMESTAMP),\r\n"	+
			"       SD.CODE,\r\n" +
			"       PS.SPECIALSIZE,\r\n" +
			"       PS.SQUAREMETERS,\r\n" +
			"       PS.PACKINGAMOUNT,\r\n" +
			"       PS.THEORETICALWEIGHT,\r\n" +
			"       (select SDD.DESCRIPTION\r\n" + 
			"          from SIZEDEFINITION_DESC SDD\r\n" +
			"         where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
			"           and SDD.LANGUAGE_ID = ?),\r\n" +
		  "       PS.SEQUENCENUMBER, PS.ACTIVE\r\n" +
			"  from PRODUCTSIZE PS\r\n" +
			"  join PRODUCT P\r\n" +
			"    on PS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
			"  join SIZEDEFINITION SD\r\n" +
			"    on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
			" where P.CODE = ?\r\n" +
			"   and (PS.TIMESTAMP > ? or (PS.TIMESTAMP = ? and PS.SIZEDEFINITION_ID > ?))\r\n" +
  		(showOnlyActive ? " and PS.ACTIVE = 'Y'" : "") +
			" order by PS.TIMESTAMP, PS.SIZEDEFINITION_ID asc\r\n" +
			" fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);

			// Binding order: the minimum date, the language for the description subquery, the
			// product code, the last timestamp twice, the cursor size id, then the page size plus
			// one.
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
    	stmt.setString(index++, productCode);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
      stmt.setInt(index, paginationInfo.getNrRecords()+1);

			rs = stmt.executeQuery();
		
			while (productSizeList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				// The size definition id of the last row copied; it becomes the next cursor when
				// more rows remain.
				sizeID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
        ProductSizeTypeDTO productSize = new ProductSizeTypeDTO();
        productSize.setCode(rs.getString(index++));
        productSize.setSpecialSize("Y".equals(rs.getString(index++)));
        productSize.setSquareMeters(rs.getFloat(index++));
        productSize.setPackingAmount(rs.getLong(index++));
        productSize.setTheoreticalWeight(rs.getFloat(index++));
        productSize.setDescription(rs.getString(index++));
        productSize.setSequenceNumber(rs.getInt(index++));
        // Last column, read without advancing index; 'Y' gives true.
        productSize.setActive("Y".equals(rs.getString(index)));
				productSizeList.add(productSize);
			}
			// Consumes the surplus row, if there is one, to detect a next page.
			hasNextPage = rs.next();

		} catch(Exception e) {
			// Exceptions go to the server handler, and the rows gathered so far are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The next cursor is the last size definition id when another page exists, otherwise 0.
		return new PaginableList<>( productSizeList, hasNextPage ? sizeID : 0, timestamp );
	}


	/**
	 * Returns one page of finishing methods linked to the product with the given code, with
	 * descriptions in the session's current language. The keyset pairs the link row's timestamp
	 * with the finishing method id.
	 */
	public PaginableList<ProductFinMethodTypeDTO> getProductFinishingMethods(PaginationRequestParamDTO paginationInfo, String productCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductFinMethodTypeDTO> productGroupList = new ArrayList<>();
		long finishingMethodID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			// The timestamp comes from PRODUCTFINISHINGMETHOD while the id comes from
			// FINISHINGMETHOD, and the ORDER BY uses the same pair, so the WHERE condition and the
			// cursor stay consistent.
			String sqlStatement = 
			"select FM.FINISHINGMETHOD_ID,\r\n" +
			"       GREATEST(NVL(PFM.TIMESTAMP, ?), PFM.TIMESTAMP),\r\n"	+
			"       FM.CODE,\r\n" +
			"       (select FMD.DESCRIPTION\r\n"	+
			"          from FINISHINGMETHOD_DESC FMD\r\n" +
			"         where FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" +
      "           and FMD.LANGUAGE_ID = ?)\r\n" +
			"  from PRODUCTFINISHINGMETHOD PFM\r\n" +
			"  join PRODUCT P\r\n" +
			"    on P.PRODUCT_ID = PFM.PRODUCT_ID\r\n" + 
			"  join FINISHINGMETHOD FM\r\n" +
			"    on FM.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID\r\n" +
			" where P.CODE = ?\r\n" +
			"   and (PFM.TIMESTAMP > ? or\r\n" +
			"       (PFM.TIMESTAMP = ? and FM.FINISHINGMETHOD_ID > ?))\r\n" +
			" order by PFM.TIMESTAMP, FM.FINISHINGMETHOD_ID asc\r\n" +
			" fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);

			// Binding order: the minimum date, the language, the product code, the last timestamp
			// twice, the cursor finishing method id, then the page size plus one.
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
    	stmt.setString(index++, productCode);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
      stmt.setInt(index, paginationInfo.getNrRecords()+1);

			rs = stmt.executeQuery();
		
			while (productGroupList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				// The finishing method id of the last copied row, used as the next cursor.
				finishingMethodID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
        ProductFinMethodTypeDTO productFM = new ProductFinMethodTypeDTO();
        productFM.setCode(rs.getString(index++));
        // The description comes from a correlated subquery and is NULL when no translation exists
        // for the language.
        productFM.setDescription(rs.getString(index));
				productGroupList.add(productFM);
			}
			// True only when a row beyond the requested page size was returned.
			hasNextPage = rs.next();

		} catch(Exception e) {
			// Errors go to the server exception handler; the list built so far is still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns the last finishing method id as the cursor only when another page exists,
		// otherwise 0.
		return new PaginableList<>( productGroupList, hasNextPage ? finishingMethodID : 0, timestamp );
	}

	/**
	 * Returns one page of the contents of the pack whose product code is given. Each entry names
	 * the contained product, size and finishing method codes with quantity, location and remark.
	 * The keyset pairs the contents row timestamp with the contained product id.
	 */
	public PaginableList<PackContentsDTO> getPackContents(PaginationRequestParamDTO paginationInfo, String productCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackContentsDTO> packContentsList = new ArrayList<>();
		long productID = 0;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			// PRODUCT appears twice: PK resolves the pack that is filtered by code, and P resolves
			// the contained product whose code is returned. All joins are inner joins, so contents
			// rows missing a size or finishing method are left out.
			String sqlStatement = 
			"select PC.PRODUCT_ID,\r\n" +
			"       GREATEST(NVL(PC.TIMESTAMP, ?), PC.TIMESTAMP),\r\n"	+
			"       P.CODE,\r\n" +
			"       SD.CODE,\r\n" +
			"       FM.CODE,\r\n" +
			"       PC.AMOUNT,\r\n" +
			"       PC.LOCATION,\r\n" +
			"       PC.REMARK\r\n" +
			"  from PACKCONTENTS PC\r\n" +
			"  join PRODUCT PK\r\n" +
			"    on PC.PACK_ID = PK.PRODUCT_ID\r\n" +
			"  join PRODUCT P\r\n" +
			"    on PC.PRODUCT_ID = P.PRODUCT_ID\r\n" +
			"  join SIZEDEFINITION SD\r\n" +
			"    on PC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
			"  join FINISHINGMETHOD FM\r\n" +
			"    on PC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" +
			" where PK.CODE = ?\r\n" +
			"   and (PC.TIMESTAMP > ? or (PC.TIMESTAMP = ? and PC.PRODUCT_ID > ?))\r\n" +
			" order by PC.TIMESTAMP, PC.PRODUCT_ID asc\r\n" +
			" fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);

			// No language is bound here, so the product code follows the minimum date directly.
			// After it come the last timestamp twice, the cursor product id, and the page size
			// plus one.
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
    	stmt.setString(index++, productCode);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
      stmt.setInt(index, paginationInfo.getNrRecords()+1);

			rs = stmt.executeQuery();
		
			while (packContentsList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				// The contained product's id, not the pack's; it becomes the next cursor.
				productID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
        PackContentsDTO packContentsDTO = new PackContentsDTO();
        packContentsDTO.setContentsProductCode(rs.getString(index++));
        packContentsDTO.setContentsSizeCode(rs.getString(index++));
        packContentsDTO.setContentsFinMethodCode(rs.getString(index++));
        // PC.AMOUNT is read as an int; NULL becomes 0.
        packContentsDTO.setQuantity(rs.getInt(index++));
        packContentsDTO.setLocation(rs.getString(index++));
        packContentsDTO.setRemark(rs.getString(index));

				packContentsList.add(packContentsDTO);
			}
			// Detects a further page by reading the surplus row.
			hasNextPage = rs.next();

		} catch(Exception e) {
			// Failures are handed to the server exception handler, and the partial list is
			// returned afterwards.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// A cursor of 0 means this is the last page; otherwise the last contained product id is
		// returned with its timestamp.
		return new PaginableList<>(packContentsList, hasNextPage ? productID : 0, timestamp);
	}

}

package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.bm6.PDProductBM6;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDBackOrderAllocationWOL;
import obvatia.dal.garment.PDBackOrderAllocationWOLE;
import obvatia.dal.garment.PDBackOrderWOL;
import obvatia.dal.garment.PDBackOrderWOLE;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDPickListLine;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDStockValueFifo;
import obvatia.dal.garment.PDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.ors.PDProductORPack;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private final DescriptionObjectPDHelper pdDescriptionObject;
	private final DescriptionObjectPDHelper pdLinkDescriptionObject;
	private final BlobPDHelper blobHelper;
	private PDSortAddressProduct     pdSortAddressProduct;
	private PDProductSize            pdProductSize;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDTaxGroup pdTaxGroup;
	private PDCountry pdCountry;
	private PDLanguage pdLanguage;
	private PDGDTransaction pdGDTransaction;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private PDPackContents pdPackContents;
	private PDFinishingMethod pdFinishingMethod;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductGroup pdProductGroup;
	private PDDepartment pdDepartment;
	private PDProductBM6 pdProductBM6;
	private PDProductGroupBM6 pdProductGroupBM6;
	private PDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
	private PDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	private PDBackOrderAllocationWOLE pdBackOrderAllocationWOLE;
	private PDBackOrderWOL pdBackOrderWOL;
	private PDBackOrderWOLE pdBackOrderWOLE;
	private PDOutOfServiceProduct pdOutOfServiceProduct;
	private PDPickListLine pdPickListLine;
	private PDStockTransaction pdStockTransaction;
	private PDStockValueFifo pdStockValueFifo;
	private PDWorkOrderLineEmblemReservation pdWOrderLineEmblemReservation;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDProductORPack pdProductORPack;
	private PDWeighingCategory pdWeighingCategory;
	
	@Autowired
	public PDProduct(DescriptionObjectPDHelper pdDescriptionObject, DescriptionObjectPDHelper pdLinkDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		this.pdLinkDescriptionObject = pdLinkDescriptionObject;
		// The column list must hold exactly 113 names to match getParams(113). Values are bound in
		// this order, so a new column goes into this list, STORE and TABLE_FIELDS at the same
		// position, and the count goes up by one.
		CREATE =   "insert into PRODUCT (product_id, code, packingsequence, packingamount, active, garmentset, pack,  "
			+"model, occupancyrelated, specialsize, volumeunits, theoreticalweight , legacyproductcode,  "
			+"fabric_id, color_id, supplier_id, sizetype_id, washingprocess_id , productgroup_id, weighingcategory_id,  "
			+"parentproduct_id, registrationunit_id, soilcountmethod, recordpassivestock, typeofmerchandise, "
			+"minimumturnaround, autoreplacement, shortdescription, systemuser_id, timestamp,  invoicecolumn, "
			+"rentturnovergroup_id, washturnovergroup_id, replacementturnovergroup_id,  salesturnovergroup_id, "
			+"image_id, maxwashes, uniquepoolitem, putuptype, exchangemethod, eannumber,  finishingcode_id, "
			+"fulfillmentgroup, storeactivestocklocation, misproduct_id, INTRASTAT_ID, benchmarkrelevant, "
			+"LOSSTURNOVERGROUP_ID, MaxCartQty, ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID,"
			+ "OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id, exportdate, squaremeters,"
			+ "washcogturnovergroup_id,  "
			+ "mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, "
			+ "defaultreturngrade_id, percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id ,  "
			+ "deliverfromonpicklistrsc, alternativesizereservation  ,deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn "
			+ ",lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb,   "
			+ "productranking_id, defaultstockroom_id, fixedstockroom  , minqtytodeliver, maxqtytodeliver, mrpcode_id  , "
			+ "productsortgroup_id, packinggroup, packingproducttype, LOANTURNOVERGROUP_ID, EXTRABAG, MINAPPROVALQTY, SIZEBREAKDOWN, "
			+ "NOOFWASHESNOCHECKPOINT, CHARGELOSSFORPOOL , confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, "
			+ "rentnotretturnovergroup_id, maximumnumberofrepairs, materialmaintenanceprotection, customgarmentcharge "
			+ ", cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID, UHFTAGGED, SALESONLY, BULKPACKINGACTIVESTOCKTYPE, "
			+ "MMPDEFAULTPERCENTAGE, AUTOSOIL, MATERIALLOSSPROTECTION, ALLOWONEOFFORDERINGONRA, CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS) "
			+" values ("+getParams(113)+")";
		// Rows in the other tables keyed by PRODUCT_ID, such as tax, link, emblem and info rows,
		// are not removed by this statement.
		REMOVE =   "delete from PRODUCT where product_id = ?";
		// This uses the same columns as CREATE without product_id, in the same order, which makes
		// 112 set values. product_id is bound last for the where clause, so the binding code must
		// put the key after every set value.
		STORE =   "update PRODUCT set code = ?, packingsequence = ?, packingamount = ?, active = ?,   "
			+"garmentset = ?, pack = ?, model = ?, occupancyrelated = ?, specialsize = ?, volumeunits = ?,    "
			+"theoreticalweight = ?, legacyproductcode = ?, fabric_id = ?, color_id = ?, supplier_id = ?,   "
			+"sizetype_id = ?,  washingprocess_id = ?, productgroup_id = ?, weighingcategory_id = ?,   "
			+"parentproduct_id = ?, registrationunit_id = ?, soilcountmethod = ?,  recordpassivestock = ?,  " 
			+" typeofmerchandise = ?, minimumturnaround = ?, autoreplacement = ?,   shortdescription = ?,  "  
			+"systemuser_id = ?, timestamp = ?, invoicecolumn = ?, rentturnovergroup_id = ?,   "  
			+"washturnovergroup_id = ?, replacementturnovergroup_id = ?,  salesturnovergroup_id = ?, image_id = ?,   "  
			+"maxwashes = ?, uniquepoolitem = ?, putuptype = ?, exchangemethod = ?,  eannumber = ?, finishingcode_id = ?,   "
			+"fulfillmentgroup = ?, storeactivestocklocation = ?, misproduct_id = ?, INTRASTAT_ID = ? , benchmarkrelevant = ?,  " 
			+"LOSSTURNOVERGROUP_ID = ?, MaxCartQty = ?,  ADVANCETURNOVERGROUP_ID = ? , CORRECTIONSTURNOVERGROUP_ID = ?, "
			+ "OPTIMAFACTOR = ?, defaultResidualValueScheme_ID = ?  , abccode = ?, defaultprovisiongroup_id = ? , exportdate = ?, squaremeters = ?, "
			+ "washcogturnovergroup_id = ?,  "
			+ "mountingproduct = ?, showonmountingorder = ?, showondismountingorder = ?, showonpicklistrsc = ?, usegradecategorydefect = ?, defaultreturngrade_id = ?, " 
			+ " percentagefirstdelivery = ?,defaultsalesgrade_id = ?, defaultmountinggrade_id =?, "  
			+ " deliverfromonpicklistrsc = ?, alternativesizereservation = ?  ,deliverfromonpicklistrsc_mo = ?, deliverfromonpicklistrsc_sn = ? "  
			+ " ,lotnumberrequired = ?, orpackcontentsallowed = ?, packtype = ?, treatmentcheckscheme_id = ? , remark = ?, remarkforweb = ? "  
			+ " , productranking_id = ?, defaultstockroom_id = ?, fixedstockroom = ? "  
			+ " , minqtytodeliver = ?, maxqtytodeliver = ?, mrpcode_id = ? "  
			+ " , productsortgroup_id = ?, packinggroup = ?, packingproducttype = ?, "
			+ "LOANTURNOVERGROUP_ID = ?, EXTRABAG = ?, MINAPPROVALQTY = ?, SIZEBREAKDOWN = ? "  
			+ " , NOOFWASHESNOCHECKPOINT = ? "
			+ " , CHARGELOSSFORPOOL = ? "
			+ " , confirmproductonpda = ?, totalpackweight = ?, packvolumeunits = ?, allowprewash = ?, "
			+ "rentnotretturnovergroup_id = ?, maximumnumberofrepairs = ?, materialmaintenanceprotection = ? "  
			+ " , customgarmentcharge = ?, cleanRoomBatchPairScan = ?, DELIVERYTOBILLRELATIONSHIP = ?, "
			+ "FABRIC2_ID = ?, FABRIC3_ID = ?, UHFTAGGED = ?, SALESONLY = ?, BULKPACKINGACTIVESTOCKTYPE = ? " 
			+ " , MMPDEFAULTPERCENTAGE = ?, AUTOSOIL = ?, MATERIALLOSSPROTECTION = ?, ALLOWONEOFFORDERINGONRA = ?, "
			+ "CODETAPEPLACEMENT_ID = ?, SUPPRESSONPACKINGREPORTS = ? where product_id = ?";

		// This keeps the order of CREATE, with product_id first. LOAD selects exactly these
		// columns, so the load code reads the row in this order, and any added or moved column
		// shifts every position after it.
		TABLE_FIELDS =
			"product_id, code, packingsequence, packingamount, active, garmentset "
			+", pack, model, occupancyrelated,  specialsize, volumeunits, theoreticalweight "
			+", legacyproductcode, fabric_id, color_id, supplier_id,  sizetype_id, washingprocess_id "
			+", productgroup_id, weighingcategory_id, parentproduct_id, registrationunit_id,  "
			+ "soilcountmethod, recordpassivestock "
			+", typeofmerchandise, minimumturnaround,  autoreplacement, shortdescription, systemuser_id "
			+", timestamp, invoicecolumn, rentturnovergroup_id,  washturnovergroup_id, replacementturnovergroup_id, salesturnovergroup_id "
			+", image_id, "
			+"maxwashes,  uniquepoolitem, putuptype, exchangemethod, eannumber " 
			+", finishingcode_id, fulfillmentgroup, storeactivestocklocation,  misproduct_id, INTRASTAT_ID, benchmarkrelevant, "
			+ "LOSSTURNOVERGROUP_ID, MaxCartQty,  ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID, OPTIMAFACTOR, defaultResidualValueScheme_ID, "
			+ "abccode, defaultprovisiongroup_id,  exportdate, squaremeters, washcogturnovergroup_id,  mountingproduct, showonmountingorder, "
			+ "showondismountingorder, showonpicklistrsc, usegradecategorydefect, defaultreturngrade_id "
			+", percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id, deliverfromonpicklistrsc, alternativesizereservation ,"
			+ "deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn "
			+" ,lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb  "
			+", productranking_id, defaultstockroom_id, fixedstockroom  "
			+", minqtytodeliver, maxqtytodeliver, mrpcode_id, productsortgroup_id, packinggroup, packingproducttype, "
			+ "LOANTURNOVERGROUP_ID, EXTRABAG, MINAPPROVALQTY, SIZEBREAKDOWN  "
			+ ", NOOFWASHESNOCHECKPOINT"
			+ ",CHARGELOSSFORPOOL, confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, "
			+ "maximumnumberofrepairs, materialmaintenanceprotection, customgarmentcharge, cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, "
			+ "FABRIC2_ID, FABRIC3_ID "
		+", UHFTAGGED, SALESONLY, BULKPACKINGACTIVESTOCKTYPE "
		+", MMPDEFAULTPERCENTAGE, AUTOSOIL, MATERIALLOSSPROTECTION, ALLOWONEOFFORDERINGONRA, CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS";

		LOAD = "select "+  TABLE_FIELDS+" from PRODUCT where product_id = ? ";
			
		// "for update" locks the product row until the transaction ends. Other writers to this row
		// wait on it, so call this inside the transaction that then runs STORE or REMOVE.
		LOCK_AND_GET_UPD_INFO =
			"select systemuser_id, timestamp from PRODUCT where product_id = ?  for update";
		
		// The blob statements are keyed by PRODUCT_ID and DOCUMENTTYPE together, the same as
		// LOADBLOB and STOREBLOB. One product can therefore hold one blob per document type.
		blobHelper =
			new BlobPDHelper("select INFO from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?"
				,"update PRODUCTINFO set INFO = ? where PRODUCT_ID = ? and DOCUMENTTYPE = ?");

		// Each entry holds one or two row numbers followed by a qualified column name. Most point
		// at PRODUCT, but the tax group entry names TAXGROUP. The numbers are positions, so they
		// must be revisited whenever the layout they refer to changes.
		additionalColumnsByRowNum = new Object[][]{{2, 3, "PRODUCT.PRODUCTGROUP_ID"}, {17, 18, "PRODUCT.FABRIC_ID"},
			{19, 20, "PRODUCT.COLOR_ID"}, {22, 21, "PRODUCT.SUPPLIER_ID"}, {23, 24, "PRODUCT.SIZETYPE_ID"},
			{25, 26, "PRODUCT.WASHINGPROCESS_ID"}, {27, 28, "PRODUCT.WEIGHINGCATEGORY_ID"},
			{31, 32, "PRODUCT.REGISTRATIONUNIT_ID"}, {42, "PRODUCT.FINISHINGCODE_ID"},
			{43, 44, "TAXGROUP.TAXGROUP_ID"}, {45, "PRODUCT.PRODUCTRANKING_ID"}, {50, "PRODUCT.MISPRODUCT_ID"},
			{62, 63, "PRODUCT.DEFAULTSTOCKROOM_ID"}, {29, 30, "PRODUCT.PARENTPRODUCT_ID"}};
	}

	/**
	 * This runs after injection and gives each helper its table before any description is read or
	 * written.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("PRODUCT_DESC");
		pdLinkDescriptionObject.initialize("PRODUCT_LINK_DESC");
	}
	
	/**
	 * A link row copies code, productgroupcode and legacyproductcode from the product. STORELINK
	 * keeps code and productgroupcode in step afterwards.
	 */
	private static final String CREATELINK = "insert into product_link ( "
		+ "\t\t\tproduct_link_id, \t\t\tproduct_id, \t\t\tcode, "
		+ "     productgroupcode, \t\t\tlegacyproductcode, \t\t\tsystemuser_id, \t\t\ttimestamp) "
		+ "values ( ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * productgroupcode is looked up from the group id at write time. If no productgroup matches,
	 * the subquery gives null and the stored code becomes null. The update targets product_link by
	 * product_id, so every link row of the product changes.
	 */
	private static final String STORELINK ="update product_link set code = ?, "
		+ "     productgroupcode = (select code from productgroup where productgroup_id = ? ), "
		+ "    SYSTEMUSER_ID = ?, "
		+ "    TIMESTAMP = ? where product_id = ? ";	

	/**
	 * The left outer join keeps tax rows whose TAXGROUP_ID is null or unmatched, and their group
	 * code and description come back null. Only countries with DEFINETAX = 'Y' are listed.
	 */
	private static final String LOAD_PRODUCTTAX =
		"select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID,        "
			+ "TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, "
			+ "PRODUCTTAX.TIMESTAMP from PRODUCTTAX left outer join TAXGROUP on "
			+ "PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY where PRODUCT_ID = ? and "
			+ "PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' ";
	/**
	 * This is kept apart from the query so that other conditions can be appended first. The order
	 * by clause has to stay at the end of the statement.
	 */
	private static final String ORDER_BY_PRODUCTTAX = "order by COUNTRY.CODE";
	private static final String ADD_PRODUCTTAX =
		"insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, "
			+ "TIMESTAMP) values (?, ?, ?, ?, ?)";
	/**
	 * The key is PRODUCT_ID plus COUNTRY_ID. A country that has no row yet needs ADD_PRODUCTTAX,
	 * because this update would change nothing.
	 */
	private static final String MODIFY_PRODUCTTAX =
		"update PRODUCTTAX  set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCT_ID = ? and COUNTRY_ID = ?";
	
	/**
	 * Rows come back ordered by SEQUENCENUMBER, so the sequence numbers written on add decide the
	 * list order.
	 */
	private static final String LOAD_MODIFICATIONGROUP =
		"select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP  "
			+ "from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER";
	private static final String ADD_MODIFICATIONGROUP =
		"insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, "
			+ "SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?)";
	/**
	 * This statement takes no per-group key, so groups cannot be removed one at a time. Replacing
	 * them means deleting them all and then adding the current list again through
	 * ADD_MODIFICATIONGROUP.
	 */
	private static final String DELETE_MODIFICATIONGROUP =
		"delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?";
	
	private static final String CREATE_EMBLEMPRODUCT =
		"insert into EMBLEMPRODUCT(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, "
			+ "BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?, ?, ?)";
	/**
	 * This updates only an existing EMBLEMPRODUCT row. If the product has none,
	 * CREATE_EMBLEMPRODUCT must run first.
	 */
	private static final String STORE_EMBLEMPRODUCT =
		"update EMBLEMPRODUCT  set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?, "
			+ "     BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
			+ "where PRODUCT_ID = ?";
	/**
	 * The left outer join keeps an emblem product whose font is missing, and in that case
	 * DESCRIPTION is null.
	 */
	private static final String LOAD_EMBLEMPRODUCT =
		"select EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID, EF.DESCRIPTION, "
			+ "EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP   "
			+ "from EMBLEMPRODUCT EP left outer join EMBLEMFONT EF on EF.EMBLEMFONT_ID = "
			+ "EP.EMBLEMFONT_ID where PRODUCT_ID = ?";
	private static final String REMOVE_EMBLEMPRODUCT =
		"delete from EMBLEMPRODUCT where PRODUCT_ID = ?";
	
	private static final String CREATE_PRODUCTDETAILMICROSS =
		"insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, "
			+ "CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP)  "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * This update changes nothing when the product has no detail row yet, so
	 * CREATE_PRODUCTDETAILMICROSS must come first.
	 */
	private static final String STORE_PRODUCTDETAILMICROSS =
		"update PRODUCTDETAILMICROSS  set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
			+ "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, "
			+ "     SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCT_ID = ? ";
	private static final String LOAD_PRODUCTDETAILMICROSS =
		"select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE,"
			+ "        AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP "
			+ " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";
	private static final String REMOVE_PRODUCTDETAILMICROSS =
		"delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";
	
	/**
	 * INFO starts as empty_blob(), so the row has a blob before any content exists. The content is
	 * written afterwards through STOREBLOB or blobHelper, and that update only finds the row once
	 * this insert has run.
	 */
	private static final String CREATE_PRODUCTINFO =
		"insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP)  "
			+ "values (?, ?, ?, empty_blob(), ?, ?)";
	private static final String STORE_PRODUCTINFO =
		"update PRODUCTINFO  set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
			+ "where PRODUCT_ID = ? and DOCUMENTTYPE = ?";
	private static final String LOAD_PRODUCTINFO =
		"select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP "
			+ " from PRODUCTINFO where PRODUCT_ID = ?";
	/**
	 * This removes a single document type. Deleting every document of a product needs a call for
	 * each type loaded by LOAD_PRODUCTINFO.
	 */
	private static final String REMOVE_PRODUCTINFO =
		"delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";
	
	private static final String STOREBLOB =
		"update PRODUCTINFO set INFO = ? where PRODUCT_ID = ? and DOCUMENTTYPE = ?";
	
	private static final String LOADBLOB =
		"select INFO from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

}

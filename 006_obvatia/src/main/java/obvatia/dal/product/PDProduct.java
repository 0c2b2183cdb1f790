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
import obvatia.bl.ABSModules;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Iterator;
import obvatia.bl.HelperService;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.SQLException;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductUniqueItemService;
import java.util.ArrayList;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.issueworkordersinbatch.DTOWorkOrderProductSelectionFilter;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Activity;
import obvatia.bl.customer.Language;
import obvatia.bl.billing.TaxGroup;
import obvatia.util.ITableRowHelper;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.bl.plant.BusinessUnit;
import java.util.Collections;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.EmblemFont;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.util.ABSDateUtils;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Department;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import java.util.Arrays;
import obvatia.bl.delivery.PackingNoteLine;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.la.LAProductDTO;
import java.sql.CallableStatement;
import obvatia.bl.product.ProductInfo;
import obvatia.dto.ra.ProductDTO;
import java.time.Month;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseProductDTO;
import java.util.Base64;
import obvatia.dto.DTOCodeDesc;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.dto.bpa.response.BPAReturnProductDTO;
import obvatia.dto.DTONumber;
import java.util.Set;
import obvatia.bl.garment.ImagePurpose;
import obvatia.rest.client.dtos.BundleProductDTO;
import obvatia.rest.client.entities.CompressedImageResource;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductGroupResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;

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
    
    @Override
    public long create(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
    	int idx = 1;
        long id = 0;
        {
	        // The ID is drawn from the PRODUCT sequence before any column is bound, because it is
	        // both the first column and, for non-model products, the parent product column.
	        id = getTableNextID(Transaction.getConnection(), "PRODUCT");
	        product.setID(id);
        }

        stmt.setLong(idx++, product.getID());
        stmt.setString(idx++, product.getCode());                               // Code
        stmt.setInt(idx++, product.getPackingSequence());                      // Packing_Sequence
        stmt.setShort(idx++, product.getPackingAmount());                       // Packing Amount
        stmt.setString(idx++, product.isActive() ? "Y" : "N");                  // Active
        stmt.setString(idx++, product.isGarmentSet() ? "Y" : "N");              // Is Garment Set
        stmt.setString(idx++, product.isPack() ? "Y" : "N");                    // Is pack
        stmt.setString(idx++, product.isModel() ? "Y" : "N");                   // Is product model or not
        stmt.setString(idx++, product.isOccupancyRelated() ? "Y" : "N");        // Is occupancy related or not
        stmt.setString(idx++, product.isSpecialSize() ? "Y" : "N");             // Is special size or not
        stmt.setFloat(idx++, product.getVolumeUnits());                         // VolumeUnits
        stmt.setDouble(idx++, product.getTheoreticalWeight());                  // Theoretical Weight
        stmt.setString(idx++, product.getLegacyProductCode());                  // Legacy Product Code

        stmt.setLong(idx++, product.getFabric().getID());     // Fabric

        stmt.setLong(idx++, product.getColor().getID());                        // Color

        if (product.getSupplier() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getSupplier().getID());     // Supplier

        stmt.setLong(idx++, product.getSizeType().getID());                     // SizeType
        stmt.setLong(idx++, product.getWashingProcess().getID());               // Washing Process
        if (product.getProductGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getProductGroup().getID());             // Product Group

        if (product.getWeighingCategory() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getWeighingCategory().getID());             // WeighingCategory
            
        // A product that is not a model is stored as its own parent. A model must carry a non-null
        // parent product, or getParentProduct().getID() throws.
        if (!product.isModel())
            stmt.setLong(idx++, product.getID());                               // ParentProduct
        else
            stmt.setLong(idx++, product.getParentProduct().getID());            // ParentProduct

        stmt.setLong(idx++, product.getRegistrationUnit().getID());             // Registration Unit
        stmt.setInt(idx++, product.getSoilCountMethod());                       // SoilCountMethod
        stmt.setString(idx++, product.isRecordPassiveStock() ? "Y" : "N");      // Record Passive Stock
        stmt.setInt(idx++, product.getTypeOfMerchandise());                     // Type of Merchandise
        stmt.setDouble(idx++, product.getMinimumTurnAround());                  // Minimum Turnaround

        stmt.setDouble(idx++, product.getAutoReplacement());                    // Auto Replacement


        if (product.getShortDescription() == null)
            stmt.setNull(idx++, Types.VARCHAR);
        else
            stmt.setString(idx++, product.getShortDescription());               // ShortDescription

        stmt.setLong(idx++, sysUserID);                                         // systemuser_id
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));       // timestamp
        stmt.setInt(idx++, product.getInvoiceColumn());                         // invoice_column
        
        if (product.getRentTurnoverGroup() == null)                             // rent_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else	
            stmt.setLong(idx++, product.getRentTurnoverGroup().getID());         
                
        if (product.getWashTurnoverGroup() == null)                             // wash_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getWashTurnoverGroup().getID());
                
        if (product.getReplacementTurnoverGroup() == null)                      // replacement_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getReplacementTurnoverGroup().getID());

        if (product.getSalesTurnoverGroup() == null)                            // sales_turnover_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getSalesTurnoverGroup().getID());       

        if (product.getImage() == null)                                         // image_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getImage().getID());                    
                
        stmt.setInt(idx++, product.getMaxWashes());                             // max_washes
        stmt.setString(idx++, product.isUniquePoolItem() ? "Y" : "N");          // Used in Pool
        stmt.setInt(idx++, product.getPutUpType());                             // Putup type
        stmt.setInt(idx++, product.getExchangeMethod());                        // Exchange method
        // -999 is the sentinel for "no EAN number" and is stored as NULL, not as the number.
        if (product.getEANNumber() == -999)                                     // EAN number
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getEANNumber());
                
        if (product.getFinishingCode() == null)                                 // finishing id
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getFinishingCode().getID());
                
        // As with the EAN number, -999 marks "no fulfillment group" and becomes NULL.
        if (product.getFulFillmentGroup() == -999)                              // fulfillment_group
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getFulFillmentGroup());        
        
        stmt.setString(idx++, product.isStoreActiveStockLocation() ? "Y" : "N");		// StoreToActiveStockLocation
        
        if (product.getMISProduct() == null)                              		// MISProduct
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getMISProduct().getID());

        if (product.getIntrastat() == null)                                     // Intrastat_id
            stmt.setNull(idx++, Types.NUMERIC);
        else
        stmt.setLong(idx++, product.getIntrastat().getID());

        stmt.setString(idx++, product.isBenchmarkRelevant() ? "Y" : "N");        // BenchmarkRelevant

        if (product.getLossTurnoverGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getLossTurnoverGroup().getID());

        stmt.setInt(idx++, product.getMaxCartQty());
        
        {
        	if (product.getAdvanceTurnoverGroup() == null)
                stmt.setNull(idx++, Types.NUMERIC);
            else
                stmt.setLong(idx++, product.getAdvanceTurnoverGroup().getID());
        }
        

        if (product.getCorrectionsTurnoverGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getCorrectionsTurnoverGroup().getID());

        stmt.setInt(idx++, product.getOptimaFactor());

        if (product.getDefaultResidualValueScheme() == null)	
        	stmt.setNull(idx++, Types.NUMERIC);
        else
        	stmt.setLong(idx++, product.getDefaultResidualValueScheme().getID());

        stmt.setString(idx++, product.getABCCode());

        if (product.getDefaultProvisionGroup() == null)		
        	stmt.setNull(idx++, Types.NUMERIC);
        else
        	stmt.setLong(idx++, product.getDefaultProvisionGroup().getID());

        stmt.setTimestamp(idx++, product.getExportDate());

        stmt.setDouble(idx++, product.getSquareMeters());

        if (product.getWashCOGTurnoverGroup() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getWashCOGTurnoverGroup().getID());

        stmt.setString(idx++, product.isMountingProduct() ? "Y" : "N");   
        stmt.setString(idx++, product.isShowOnMountingOrder() ? "Y" : "N"); 
        stmt.setString(idx++, product.isShowOnDisMountingOrder() ? "Y" : "N"); 
        
        stmt.setString(idx++, product.isShowOnPickListRsc() ? "Y" : "N");

        stmt.setString(idx++, product.isUseGradeCategoryDefect() ? "Y" : "N");

        if (product.getDefaultQualityGrade() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getDefaultQualityGrade().getID());

        stmt.setInt(idx++, product.getPercentageFirstDelivery());

        if (product.getDefaultSalesGrade() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getDefaultSalesGrade().getID());

        if (product.getDefaultMountingGrade() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getDefaultMountingGrade().getID());

		stmt.setInt(idx++, product.getDeliverFromOnPickListRSC());

		stmt.setString(idx++, product.isAlternativeSizeReservation() ? "Y" : "N");

		stmt.setInt(idx++, product.getDeliverFromOnPickListRSCMO());
		stmt.setInt(idx++, product.getDeliverFromOnPickListRSCSN());

		stmt.setString(idx++, product.isLotNumberRequired() ? "Y" : "N");

		stmt.setInt(idx++, product.getOrPackContentsAllowed());
		stmt.setInt(idx++, product.getPackType());

		if (product.getTreatmentCheckScheme() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, product.getTreatmentCheckScheme().getID());

		// A single space is stored when there is no remark
		String str = product.getRemark() != null ? product.getRemark().substring(0) : " ";
		stmt.setCharacterStream(idx++, new StringReader(str), str.length());

		// Same rule as the remark: null becomes a single space.
		String strWeb = product.getRemarkForWeb() != null ? product.getRemarkForWeb().substring(0) : " ";
		stmt.setCharacterStream(idx++, new StringReader(strWeb), strWeb.length());

		if (product.getProductRanking() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, product.getProductRanking().getID());

		if (product.getDefaultStockroom() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, product.getDefaultStockroom().getID());

		stmt.setString(idx++, product.isFixedStockRoom() ? "Y" : "N");

		stmt.setInt(idx++, product.getMinQtyToDeliver());
		stmt.setInt(idx++, product.getMaxQtyToDeliver());

        if (product.getMrpCode() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, product.getMrpCode().getID());

		if( product.getProductSortGroup() == null )
			stmt.setNull( idx++, Types.NUMERIC );
		else
			stmt.setLong( idx++, product.getProductSortGroup().getID() );

		stmt.setInt( idx++, product.getPackingGroup() );
		stmt.setInt( idx++, product.getPackingProductType() );

		//
		// Turnover Loan Group
		//
		if (product.getLoanTurnoverGroup() == null) {
			stmt.setNull( idx++, Types.NUMERIC );
		} else {
			stmt.setLong( idx++, product.getLoanTurnoverGroup().getID() );
		}

		stmt.setString( idx++, product.isExtraBag() ? "Y" : "N" );
		
		{
			stmt.setInt( idx++, product.getMinApprovalQty());
		}

		stmt.setString( idx++, product.isSizeBreakDown() ? "Y" : "N" );

		//
		// no of washes without check point
		//
		if( product.getNoOfWashesNoCheckPoint() == null ) {
			stmt.setNull( idx++, Types.NUMERIC );
		} else {
			// The Integer is narrowed to int before binding, so only values within int range are
			// stored as given.
			stmt.setLong( idx++, product.getNoOfWashesNoCheckPoint().intValue() );
		}

    stmt.setString( idx++, product.isChargeLossForPool() ? "Y" : "N" );

    // Default value should be 2
    stmt.setInt(idx++, product.getConfirmProductOnPda() == 0 ? 2 : product.getConfirmProductOnPda());
    stmt.setDouble(idx++, product.getTotalPackWeight());
    
    // Volume of packs
    stmt.setDouble(idx++, product.getPackVolumeUnits());
    
    stmt.setInt(idx++, product.getAllowPreWash());
        
    if(product.getRentNotRetTurnoverGroup() == null)
    	stmt.setNull(idx++, Types.NUMERIC);
    else
    	stmt.setLong(idx++, product.getRentNotRetTurnoverGroup().getID());
    
    stmt.setInt(idx++, product.getMaximumNumberOfRepairs());
    
    stmt.setInt(idx++, product.getMaterialMaintenanceProtection());
    
    stmt.setString( idx++, product.isCustomGarmentCharge() ? "Y" : "N" );
    
    stmt.setString( idx++, product.isCleanRoomBatchPairScan() ? "Y" : "N" );
    stmt.setString( idx++, product.isDirectDeliveryToBillRelationship() ? "Y" : "N" );

    if (product.getFabric2() != null) {
		stmt.setLong( idx++, product.getFabric2().getID() );
	} else {
		stmt.setNull( idx++, Types.NUMERIC );
	}
    
    if (product.getFabric3() != null) {
		stmt.setLong( idx++, product.getFabric3().getID() );
	} else {
		stmt.setNull( idx++, Types.NUMERIC );
	}
    
    stmt.setInt(idx++, product.getUhfTagged());
    stmt.setString(idx++, product.isSalesOnly() ? "Y" : "N");
    stmt.setInt(idx++, product.getBulkPackingActiveStockType());
    stmt.setDouble(idx++, product.getMMPDefaultPercentage());
    stmt.setString( idx++, product.isAutoSoil() ? "Y" : "N" );
    stmt.setInt(idx++, product.getMaterialLossProtection());
    
    // With the one-off ordering module active, merchandise types 4 and 2 can never be ordered on
    // RA. This also changes the Product object itself, not only the stored column, so callers see
    // the flag as false afterwards.
    boolean hasRouteAssistantOneOffOrdering = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
    if(hasRouteAssistantOneOffOrdering && ( product.getTypeOfMerchandise() == 4 || product.getTypeOfMerchandise() == 2)){
    	product.setAllowOrderingOnRA(false);
    }
    
    stmt.setString( idx++, product.isAllowOrderingOnRA() ? "Y" : "N" );
    
    if (product.getCodeTapePlacement() == null)
        stmt.setNull(idx++, Types.NUMERIC);
    else
        stmt.setLong(idx++, product.getCodeTapePlacement().getID());
    
    // Last column: 2 when suppressed on packing reports, 1 otherwise
    stmt.setInt( idx, product.isSuppressOnPackingReports() ? 2 : 1 );
    
    // Everything below relies on the product row existing, so the dependent records are only
    // written after this insert.
    stmt.execute();
    
    long productID = id;
    
    // Get the ID of the product to use it in the create/ update

    // Link table entry
    createLink(Transaction.getConnection(), product, sysUserID);

    // Descriptions are stored twice under the same product ID, once through each helper, with
    // identical inputs.
    pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
    pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());

    // Emblem products are stored after the product, under the product's ID
    if (product.getTypeOfMerchandise() == 4) {
    	//There is already a one-one relation
    	product.getEmblemProduct().setID(product.getID());
    	createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, true);
    }

    // Create a ProductDetailMicross for each created product, but only if the Micross module is installed
    boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
    if(hasMicross){
    	// With Micross installed every product gets a detail record; an empty one is created when
    	// none was supplied, again keyed by the product ID.
    	if(product.getProductDetailMicross() == null)
    		product.setProductDetailMicross(new ProductDetailMicross());
    	
    	product.getProductDetailMicross().setID(product.getID());
    	createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
    }
    // productID is the ID assigned before the insert, not one read back from the database.
    return productID;
}

    /**
     * Runs after the product row exists and writes the child records, all keyed by the product ID.
     * The cast is redundant because obj is already a Product.
     */
    @Override
	protected void actionsAfterCreatePO( Product obj ) throws ServerArchipelException {
    	Product product = obj;

		//Sizes
		genericStoreAll( product.getID(), product.getAllProductSizes() );
		//Finishing methods
		genericStoreAll( product.getID(), product.getAllProductFinishingMethods() );
		//Washingprocesses
		genericStoreAll( product.getID(), product.getAllProductWashingProcesses() );
		//Packcontents
		genericStoreAll( product.getID(), product.getAllPackContents() );

		// Tax groups are inserted per country for this product.
		pdTaxGroup.updateRelatedTaxGroups("insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)", product.getID(), product.getTaxGroups(), false);

		//Modification Groups
		storeAllModificationGroups( product.getID(), product.getAllModificationGroups() );

		//
		// Sort Addresses
		// 
		boolean hasAmtSort = false;
		
		hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
		
		// Sort addresses are only stored when the AMT sort module is present; otherwise they are
		// ignored.
		if (hasAmtSort) {
			pdSortAddressProduct.storeSortAddress(product.getID(), product.getSortAddress());
		}

		// Only pack type 2 has an OR-pack record, and it reuses the product's ID.
		if (product.getPackType() == 2 && product.getProductORPack() != null) {
			product.getProductORPack().setID(product.getID());
			genericCreate(product.getProductORPack());
		}

		if (product.getPlantsProductSetting() != null && !product.getPlantsProductSetting().isEmpty()) {
			// Plant settings are created as they are; their IDs are not set here from the product.
			Iterator it = product.getPlantsProductSetting().iterator();
			
			while (it.hasNext()) {
				PlantProductSettings pps = (PlantProductSettings)it.next();
				genericCreate(pps);
			}
		}

		genericStoreAll(product.getID(), product.getAllProductCatalog());

		// Each product info kind below is stored with the product's ID and its blob under its own
		// fixed slot number (0 to 6); the slot numbers must stay distinct per kind. Every kind has
		// its own try block, so its exceptions go to the server handler one by one.
		if (product.getProductInfo() != null) {
			product.getProductInfo().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProductInfo(), this.getSysUserID(), true);
				blobHelper.storeBlob(product.getID(), product.getProductInfo().getInfo(), 0);
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		if( product.getProdInfoCertificates() != null ) {
			product.getProdInfoCertificates().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoCertificates(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoCertificates().getInfo(), 2 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		if( product.getProdInfoInternalMeasurementTable() != null ) {
			product.getProdInfoInternalMeasurementTable().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoInternalMeasurementTable(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoInternalMeasurementTable().getInfo(), 5 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		if( product.getProdInfoMiscellaneous() != null ) {
			product.getProdInfoMiscellaneous().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoMiscellaneous(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoMiscellaneous().getInfo(), 6 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		if( product.getProdInfoProductDataSheetExtern() != null ) {
			product.getProdInfoProductDataSheetExtern().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetExtern(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoProductDataSheetExtern().getInfo(), 4 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		if( product.getProdInfoProductDataSheetIntern() != null ) {
			product.getProdInfoProductDataSheetIntern().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetIntern(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoProductDataSheetIntern().getInfo(), 3 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		if( product.getProdInfoTechnicalSketches() != null ) {
			product.getProdInfoTechnicalSketches().setID( product.getID() );
			try {
				createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoTechnicalSketches(), this.getSysUserID(), true);
				blobHelper.storeBlob( product.getID(), product.getProdInfoTechnicalSketches().getInfo(), 1 );
			} catch( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		// Flex fields are stored under the entity name "Product".
		dialogFlexFieldPDHelper.storeFlexFields(obj, "Product");

		//My Uniform Assistant Image
		storeMUAProductImage(product);

		// The unique item service and BM6 data are each only written when their module is present,
		// which the two helpers below check.
		createUniqueItemServiceInfo(product);

		createOrStoreProductBM6(product);
	}

	private void createOrStoreProductBM6(Product product)
			throws ServerArchipelException {
		// Both the billing method 6 module and a non-null BM6 object are required; the BM6 record
		// shares the product's ID.
		if(hasBillingMethod6() && product.getProductBM6() != null){
			product.getProductBM6().setID( product.getID() );
			pdProductBM6.createOrStoreProductBM6(product.getProductBM6());
		}
	}

	private boolean hasBillingMethod6() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
	}
	
	/**
	 * Stored with genericStore rather than genericCreate, under the product's ID.
	 */
	private void storeMUAProductImage(Product product) throws ServerArchipelException {
		if (product.getMyUniformAssistantImage() != null) {
			product.getMyUniformAssistantImage().setID( product.getID() );
			genericStore( product.getMyUniformAssistantImage() );
		}
	}
	
	private void createUniqueItemServiceInfo(Product product) throws ServerArchipelException {
		// Needs both the unique item service module and a non-null service object; either one
		// missing means no record.
		if (hasUniqueItemServiceModule())
			if (product.getUniqueItemService() != null) {
				product.getUniqueItemService().setID( product.getID() );
				genericCreate( product.getUniqueItemService() );
			}
	}

	/**
	 * Convenience overload using the current transaction connection and the delegate's own system
	 * user.
	 */
	public void createLink(Product product)  throws ServerArchipelException {
		createLink(Transaction.getConnection(), product, getSysUserID());
	}

	/**
	 * Writes the product_link row, which carries the code of the product's group. The product must
	 * have a product group.
	 */
	public void createLink( Connection con, Product product, long sysUserID ) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement( "select code from productgroup where productgroup_id = ?" );
			stmt.setLong( 1, product.getProductGroup().getID() );
			rs = stmt.executeQuery();

			// A product group ID with no matching row raises ExhaustedResultSetException, which
			// reaches the handler in the catch below.
			if( !rs.next() ) {
				throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
			}

			final String productGroupCode = rs.getString( 1 );
			// The lookup statement is closed before the variable is reused for the insert; the
			// finally block only closes whatever stmt and rs refer to at the end.
			stmt.close();
			rs.close();

			// create the productlink record
			stmt = con.prepareStatement( "insert into product_link ( " +
					"\t\t\tproduct_link_id, " +
					"\t\t\tproduct_id, " +
					"\t\t\tcode, " +
					"     productgroupcode, " +
					"\t\t\tlegacyproductcode, " +
					"\t\t\tsystemuser_id, " +
					"\t\t\ttimestamp) " +
					"values ( ?, ?, ?, ?, ?, ?, ?) " );

			// Binding and executing the insert are done by the four-argument overload, which
			// receives the looked-up group code.
			createLink(stmt, product, sysUserID, productGroupCode);

		} catch(Exception e) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

    public void createLink(PreparedStatement stmt, Product product, long sysUserID, String productGroupCode) throws SQLException {
        // The product ID is bound twice, for two separate columns of the link row.
        stmt.setLong(1, product.getID());
        stmt.setLong(2, product.getID());
        stmt.setString(3, product.getCode());
        stmt.setString(4, productGroupCode);
        stmt.setString(5, product.getLegacyProductCode());
        stmt.setLong(6, sysUserID);
        // The timestamp is taken from the application clock, not the database, and the statement
        // is closed here, so the caller must not reuse it.
        stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));

        stmt.executeUpdate();
        stmt.close();
    }

    @Override
    public void store(PreparedStatement stmt, Product obj, long sysUserID) throws Exception {
        Product product = obj;
        // Parameters are bound strictly in column order through this running index; inserting,
        // removing or reordering any set call shifts every later parameter, including the product
        // ID bound last as the WHERE key.
        int index = 1;

        stmt.setString(index++, product.getCode());
        stmt.setInt(index++, product.getPackingSequence());
        stmt.setShort(index++, product.getPackingAmount());
        stmt.setString(index++, product.isActive() ? "Y" : "N");
        stmt.setString(index++, product.isGarmentSet() ? "Y" : "N");
        stmt.setString(index++, product.isPack() ? "Y" : "N");
        stmt.setString(index++, product.isModel() ? "Y" : "N");
        stmt.setString(index++, product.isOccupancyRelated() ? "Y" : "N");
        stmt.setString(index++, product.isSpecialSize() ? "Y" : "N");
        stmt.setFloat(index++, product.getVolumeUnits());
        stmt.setDouble(index++, product.getTheoreticalWeight());
        stmt.setString(index++, product.getLegacyProductCode());
        // Fabric, color, size type, washing process, parent product and registration unit are
        // bound without null checks, so the product must have all of them set or a
        // NullPointerException is thrown.
        stmt.setLong(index++, product.getFabric().getID());
        stmt.setLong(index++, product.getColor().getID());
        if (product.getSupplier() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getSupplier().getID());
        }
        stmt.setLong(index++, product.getSizeType().getID());
        stmt.setLong(index++, product.getWashingProcess().getID());
        if (product.getProductGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getProductGroup().getID());
        }
        if (product.getWeighingCategory() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getWeighingCategory().getID());
        }
        stmt.setLong(index++, product.getParentProduct().getID());
        stmt.setLong(index++, product.getRegistrationUnit().getID());
        stmt.setInt(index++, product.getSoilCountMethod());
        stmt.setString(index++, product.isRecordPassiveStock() ? "Y" : "N");
        stmt.setInt(index++, product.getTypeOfMerchandise());
        stmt.setDouble(index++, product.getMinimumTurnAround());
        stmt.setDouble(index++, product.getAutoReplacement());

        if (product.getShortDescription() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, product.getShortDescription());
        }
	    //last mutated fields
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(index++, product.getInvoiceColumn());

        if (product.getRentTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getRentTurnoverGroup().getID());
        }

        if (product.getWashTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getWashTurnoverGroup().getID());
        }

        if (product.getReplacementTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getReplacementTurnoverGroup().getID());
        }

        if (product.getSalesTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getSalesTurnoverGroup().getID());
        }

        if (product.getImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getImage().getID());
        }

        stmt.setInt(index++, product.getMaxWashes());
        stmt.setString(index++, product.isUniquePoolItem() ? "Y" : "N");
        stmt.setInt(index++, product.getPutUpType());
        stmt.setInt(index++, product.getExchangeMethod());

        // -999 is the marker for "no EAN" and is written as SQL NULL; any other value, including
        // 0, is stored as a number.
        if (product.getEANNumber()==-999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getEANNumber());
        }

        if (product.getFinishingCode() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getFinishingCode().getID());
        }

        // Same -999 marker as the EAN: it becomes NULL, every other fulfillment group value is
        // stored as is.
        if (product.getFulFillmentGroup() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getFulFillmentGroup());
        }

        stmt.setString(index++, product.isStoreActiveStockLocation() ? "Y" : "N");

        if (product.getMISProduct() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getMISProduct().getID());
        }

        if (product.getIntrastat() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getIntrastat().getID());
        }

        stmt.setString(index++, product.isBenchmarkRelevant() ? "Y" : "N");

        if (product.getLossTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getLossTurnoverGroup().getID());
        }

        stmt.setInt(index++, product.getMaxCartQty());

        if (product.getAdvanceTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getAdvanceTurnoverGroup().getID());
        }

        if (product.getCorrectionsTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getCorrectionsTurnoverGroup().getID());
        }

        stmt.setInt(index++, product.getOptimaFactor());
        if (product.getDefaultResidualValueScheme() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultResidualValueScheme().getID());
        }

        stmt.setString(index++, product.getABCCode());

        if (product.getDefaultProvisionGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultProvisionGroup().getID());
        }

        stmt.setTimestamp(index++, product.getExportDate());
        stmt.setDouble(index++, product.getSquareMeters());

        if (product.getWashCOGTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getWashCOGTurnoverGroup().getID());
        }

        stmt.setString(index++, product.isMountingProduct() ? "Y" : "N");
        stmt.setString(index++, product.isShowOnMountingOrder() ? "Y" : "N");
        stmt.setString(index++, product.isShowOnDisMountingOrder() ? "Y" : "N");
        stmt.setString(index++, product.isShowOnPickListRsc() ? "Y" : "N");

        stmt.setString(index++, product.isUseGradeCategoryDefect() ? "Y" : "N");

        if (product.getDefaultQualityGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultQualityGrade().getID());
        }

        stmt.setInt(index++, product.getPercentageFirstDelivery());

        if (product.getDefaultSalesGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultSalesGrade().getID());
        }

        if (product.getDefaultMountingGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultMountingGrade().getID());
        }

        stmt.setInt(index++, product.getDeliverFromOnPickListRSC());
        stmt.setString(index++, product.isAlternativeSizeReservation() ? "Y" : "N");

        stmt.setInt(index++, product.getDeliverFromOnPickListRSCMO());
        stmt.setInt(index++, product.getDeliverFromOnPickListRSCSN());
        stmt.setString(index++, product.isLotNumberRequired() ? "Y" : "N");
        stmt.setInt(index++, product.getOrPackContentsAllowed());
        stmt.setInt(index++, product.getPackType());
        if (product.getTreatmentCheckScheme() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getTreatmentCheckScheme().getID());
        }

        // A null remark is written as a single space, so the column never receives NULL; the
        // length passed must match the string handed to the reader.
        String str = product.getRemark() != null ? product.getRemark().substring(0) : " ";
        stmt.setCharacterStream(index++, new StringReader(str), str.length());
        // The web remark follows the same rule: null becomes one space.
        String strWeb = product.getRemarkForWeb() != null ? product.getRemarkForWeb().substring(0) : " ";
        stmt.setCharacterStream(index++, new StringReader(strWeb), strWeb.length());

        if (product.getProductRanking() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getProductRanking().getID());
        }

        if (product.getDefaultStockroom() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getDefaultStockroom().getID());
        }

        stmt.setString(index++, product.isFixedStockRoom() ? "Y" : "N");

        stmt.setInt(index++, product.getMinQtyToDeliver());
        stmt.setInt(index++, product.getMaxQtyToDeliver());

        if (product.getMrpCode() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getMrpCode().getID());
        }

        if (product.getProductSortGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getProductSortGroup().getID());
        }

        stmt.setInt(index++, product.getPackingGroup());
        stmt.setInt(index++, product.getPackingProductType());
        if (product.getLoanTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getLoanTurnoverGroup().getID());
        }
        stmt.setString(index++, product.isExtraBag() ? "Y" : "N");
        stmt.setInt(index++, product.getMinApprovalQty());

        stmt.setString(index++, product.isSizeBreakDown() ? "Y" : "N");
        // The washes checkpoint is boxed, so null maps to SQL NULL instead of failing on unboxing.
        if (product.getNoOfWashesNoCheckPoint() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setInt(index++, product.getNoOfWashesNoCheckPoint());

        stmt.setString(index++, product.isChargeLossForPool() ? "Y" : "N");

        stmt.setInt(index++, product.getConfirmProductOnPda());
        //gewicht van gehele pack
        stmt.setDouble(index++, product.getTotalPackWeight());
        //volume van gehele pack
        stmt.setDouble(index++, product.getPackVolumeUnits());
        //voorwas groep
        stmt.setInt(index++, product.getAllowPreWash());

        if (product.getRentNotRetTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getRentNotRetTurnoverGroup().getID());
        }
        stmt.setInt(index++, product.getMaximumNumberOfRepairs());
        stmt.setInt(index++, product.getMaterialMaintenanceProtection());
        stmt.setString(index++, product.isCustomGarmentCharge() ? "Y" : "N");
        stmt.setString(index++, product.isCleanRoomBatchPairScan() ? "Y" : "N");
        stmt.setString(index++, product.isDirectDeliveryToBillRelationship() ? "Y" : "N");
        if (product.getFabric2()!=null) {
            stmt.setLong(index++, product.getFabric2().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (product.getFabric3()!=null) {
            stmt.setLong(index++, product.getFabric3().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, product.getUhfTagged());
        stmt.setString(index++, product.isSalesOnly() ? "Y" : "N");
        stmt.setInt(index++, product.getBulkPackingActiveStockType());
        // The 1/2 encoding here differs from the "Y"/"N" used by the other flags, so this column
        // must not be switched to the Y/N pattern.
        stmt.setDouble(index++, product.getMMPDefaultPercentage());
        stmt.setString(index++, product.isAutoSoil() ? "Y" : "N");
        stmt.setInt(index++, product.getMaterialLossProtection());
        // This check must stay before the allow-ordering flag is bound, because it can change the
        // value that gets written.
        boolean hasRouteAssistantOneOffOrder = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
        // Merchandise types 4 and 2 may not be ordered on RA when the one-off order module is
        // active; the product object itself is changed, so the caller sees false afterwards too.
        if (hasRouteAssistantOneOffOrder && (product.getTypeOfMerchandise() == 4 || product.getTypeOfMerchandise() == 2)) {
            product.setAllowOrderingOnRA(false);
        }
        stmt.setString(index++, product.isAllowOrderingOnRA() ? "Y" : "N");
        if (product.getCodeTapePlacement() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, product.getCodeTapePlacement().getID());
        }
        // The 1/2 encoding differs from the "Y"/"N" flags around it, so copying the neighbouring
        // pattern would store values this column does not use.
        stmt.setInt(index++, product.isSuppressOnPackingReports() ? 2 : 1); // Store yes/no according to the 1/2 values in the database.

        //set id
        stmt.setLong(index++, product.getID());


        int rows = 0;
        PreparedStatement stmtLink = null;
        try {
            rows = stmt.executeUpdate();
            // A zero row count means no product row matched the ID, so the update is turned into
            // an SQLException with vendor code 1403 rather than treated as success; the link
            // update and description writes below then never run.
            if (rows == 0)
                throw new java.sql.SQLException(
                        "", "", 1403);
            // The link row is updated only after the product row is confirmed, and the group code
            // is looked up from productgroup inside the SQL, so parameter 2 of storeLink must be a
            // productgroup ID, not a code.
            stmtLink = stmt.getConnection().prepareStatement("update product_link set code = ?, "
                        + "     productgroupcode = (select code from productgroup where productgroup_id = ? ),"
                        + "     SYSTEMUSER_ID = ?,"
                        + "     TIMESTAMP = ? where product_id = ? ");
            storeLink(stmtLink, product, sysUserID);
        } finally {
            if (stmtLink != null) {
                stmtLink.close();
            }
        }

        // store descriptions
        pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
        pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());


        // Merchandise type 4 also owns an emblem record; its ID is forced to the product ID, and
        // it is inserted when none exists and updated otherwise.
        if (product.getTypeOfMerchandise() == 4) {
            boolean existsEmblemProductRecord = existsEmblemProductForProduct(product.getID());
            product.getEmblemProduct().setID(product.getID());
            createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, !existsEmblemProductRecord);
        }

        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        if (hasMicross) {
            product.getProductDetailMicross().setID(product.getID());

            // With the module on, the detail record gets the product ID and is updated if it
            // exists, otherwise inserted.
            if (existsProductDetailMicross(Transaction.getConnection(), product.getID())) {
                createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, false);
            } else {
                createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
            }
        }
    }


    /**
     * Returns true only when a row with this product ID is found; a lookup failure is logged and
     * reported as false, which makes the caller insert a new emblem record.
     */
    private boolean existsEmblemProductForProduct(long productID) {
        try {
            long emblemProductID = HelperService.getIDByCode("EMBLEMPRODUCT", "PRODUCT_ID", "PRODUCT_ID", Long.valueOf(productID));
            return emblemProductID > 0;
        } catch (ServerArchipelException ex) {
            // a missing EmblemProduct record is only logged, not handled as an error
            ExceptionHandlerServer.handleWithLogOnly(ex, "EmblemProduct record not found for Product with ID" + productID);
        }
        return false;

    }


    @Override
    protected void actionsBeforeStorePO(Product obj) throws ServerArchipelException {
        Product product = obj;
        Product oldProduct = getSessionVariable("oldProduct", null);
        try {
            // Without a cached old product one is built from the ID and filled by loadInfo, so the
            // comparisons below always see the database values.
            if (oldProduct == null) {
                oldProduct = new Product(product.getID());
            }

            loadInfo(oldProduct);
            // put old product information in session variable //
            setSessionVariable("oldProduct", oldProduct);

            // Group-dependent data is rebuilt only when the old product had a group and it
            // differs; a product getting its first group triggers nothing here.
            if (oldProduct.getProductGroup() != null && !oldProduct.getProductGroup().equals(product.getProductGroup())) {
                // product has changed productgroup //
                createPgpcAndCustomerActivities(product);

                updateModelsPerProduct(product);
            }
        } catch (UniqueConstrainedException e) {
            // swallow the exception //
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());

        // if TaxDefinition is "US" then we do nothing here.
        if (!isTaxDefinitionUS && product.getTaxGroup() != null) {
            updateTurnoverGroups(product);
        }

        // Only the switch from on to off deletes stock information; switching on keeps nothing to
        // remove.
        if (oldProduct.isRecordPassiveStock() && !product.isRecordPassiveStock()) {
            // RecordPassiveStock will be switched off: remove the stored stock information.
            deleteStockInfo(product.getID());
        }

        // Updates the per-customer prewash settings when the product's prewash option changes
        if (oldProduct.getAllowPreWash() == 0 && product.getAllowPreWash() == 2) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 1);
        }
        if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 2) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 1);

        }
        if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 0) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 0);
        }
        if (oldProduct.getAllowPreWash() == 2 && product.getAllowPreWash() == 0) {
            pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 0);
        }
    }
	
	@Override
	protected void actionsAfterStorePO(Product obj) throws ServerArchipelException{
		Product product = obj;
		
		// Child collections are stored under the product ID after the product row itself exists.
		genericStoreAll(product.getID(), product.getAllProductSizes());
		genericStoreAll(product.getID(), product.getAllProductFinishingMethods());
		genericStoreAll(product.getID(), product.getAllProductWashingProcesses());
		genericStoreAll(product.getID(), product.getAllProductCatalog());
		
		if ((product.getAllPackContents()!=null)&&(!product.getAllPackContents().isEmpty())){
			 Iterator iter = product.getAllPackContents().iterator();
			 while(iter.hasNext()){
				 PackContents pc = (PackContents)iter.next();
				 genericStore(pc); 
			 }
		 }
		
		pdTaxGroup.updateORCreateRelatedTaxGroups(
				"update PRODUCTTAX " + 
				" set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 			
				" where PRODUCT_ID = ? and COUNTRY_ID = ?"
		,
				"insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "+
				"values (?, ?, ?, ?, ?)",
				product.getID(),product.getTaxGroups());
		
		storeAllModificationGroups(product.getID(), product.getAllModificationGroups());
		pdGDTransaction.createGDTransactionsForProductSizes(product);
		
		
		// Sort addresses are written only when the AMTSORT module is active.
		boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
		
		if(hasAmtSort){
			pdSortAddressProduct.storeSortAddress(product.getID(), product.getSortAddress());
		}
		
		// The snapshot is set by loadInfo when the product was loaded; the code below dereferences
		// it without a null check, so a store that was not preceded by loadInfo in the same
		// session fails here.
		Product oldProduct = getSessionVariable("oldProduct", null);
		
		storeUniqueItemServiceInfo(product, oldProduct);
		
		// Pack types 2 and 3 own a ProductORPack row; for 0 and 1 any existing row is removed, and
		// type 0 also drops its pack contents and their alternatives after they were stored above.
		if (product.getPackType() != 2 && product.getPackType() != 3){
			if ((product.getPackType() == 0 || product.getPackType() == 1) && product.getProductORPack() != null){
				genericRemove(product.getID(), ProductORPack.class);
			}
			if (product.getPackType() == 0 && (product.getAllPackContents()!=null)&&(!product.getAllPackContents().isEmpty())){
				pdPackContents.removeAllContents(product.getID());
				genericRemoveAll(product.getID(),PackContentsAlternative.class);
			}
		} else
		{
			// Same ID as the loaded snapshot means an edit of that product: create the pack row
			// only if the snapshot had none. Otherwise the product is new or a different one, so
			// existence is probed by loading.
			if (oldProduct.getID() == product.getID()){
				if (oldProduct.getProductORPack() == null){
					genericCreate(product.getProductORPack());
				}
				else{
					genericStore(product.getProductORPack());
				}
			}
			else{
				// Any failure while loading, including a missing row or a negative ID, leaves
				// loadOK false and leads to a create instead of a store.
				boolean loadOK = false;
				try{
					if (product.getProductORPack() != null && product.getProductORPack().getID() >= 0){
						ProductORPack pp = new ProductORPack(product.getProductORPack().getID());
						genericLoadInfo(pp);
						loadOK = true;
					}
				}
				catch(Exception e){ }
				if (loadOK)
					genericStore(product.getProductORPack());
				else
					genericCreate(product.getProductORPack());
			}
		}
		
		
		// Product info sections are synced only when the snapshot belongs to this product; for a
		// different ID nothing is created or removed, because the snapshot cannot tell which rows
		// exist.
		if (oldProduct.getID()==product.getID()){
			// Each info section follows the same pattern: present now means create or store plus
			// its blob, absent now but present in the snapshot means remove. The integer passed to
			// storeBlob and removeProductInfo selects the section and must stay paired with its
			// getter.
			if (product.getProductInfo() != null){
				try{
					product.getProductInfo().setID(product.getID());
					// The last argument is true when the snapshot had no such section, so the row
					// is inserted rather than updated.
					createOrStoreProductInfo(Transaction.getConnection(), product.getProductInfo(), getSysUserID(), oldProduct.getProductInfo()==null);
					blobHelper.storeBlob(product.getID(), product.getProductInfo().getInfo(), 0);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else{
				if (oldProduct.getProductInfo() != null){
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 0); }
					catch (Exception e){ ExceptionHandlerServer.handle(e); }
				}
			}
		
			if (product.getProdInfoCertificates() != null){
				try
				{
					product.getProdInfoCertificates().setID(product.getID());
					createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoCertificates(), getSysUserID(), oldProduct.getProdInfoCertificates()==null);
					blobHelper.storeBlob(product.getID(), product.getProdInfoCertificates().getInfo(), 2);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else
			{
				if (oldProduct.getProdInfoCertificates() != null)
				{
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 2); }
					catch (Exception e)
					{ ExceptionHandlerServer.handle(e); }
				}
			}
		
			if (product.getProdInfoInternalMeasurementTable() != null){
				try
				{
					product.getProdInfoInternalMeasurementTable().setID(product.getID());
					createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoInternalMeasurementTable(), getSysUserID(), oldProduct.getProdInfoInternalMeasurementTable()==null);
					blobHelper.storeBlob(product.getID(), product.getProdInfoInternalMeasurementTable().getInfo(), 5);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else{
				if (oldProduct.getProdInfoInternalMeasurementTable() != null){
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 5); }
					catch (Exception e){ ExceptionHandlerServer.handle(e); }
				}
			}
		
			if (product.getProdInfoMiscellaneous() != null){
				try
				{
					product.getProdInfoMiscellaneous().setID(product.getID());
					createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoMiscellaneous(), getSysUserID(), oldProduct.getProdInfoMiscellaneous()==null);
					blobHelper.storeBlob(product.getID(), product.getProdInfoMiscellaneous().getInfo(), 6);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else{
				if (oldProduct.getProdInfoMiscellaneous() != null){
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 6); }
					catch (Exception e){ ExceptionHandlerServer.handle(e); }
				}
			}
		
			if (product.getProdInfoProductDataSheetExtern() != null){
				try
				{
					product.getProdInfoProductDataSheetExtern().setID(product.getID());
					createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetExtern(), getSysUserID(), oldProduct.getProdInfoProductDataSheetExtern()==null);
					blobHelper.storeBlob(product.getID(), product.getProdInfoProductDataSheetExtern().getInfo(), 4);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else {
				if (oldProduct.getProdInfoProductDataSheetExtern() != null){
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 4); }
					catch (Exception e){ ExceptionHandlerServer.handle(e); }
				}
			}
		
			if (product.getProdInfoProductDataSheetIntern() != null){
				try
				{
					product.getProdInfoProductDataSheetIntern().setID(product.getID());
					createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetIntern(), getSysUserID(), oldProduct.getProdInfoProductDataSheetIntern()==null);
					blobHelper.storeBlob(product.getID(), product.getProdInfoProductDataSheetIntern().getInfo(), 3);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else{
				if (oldProduct.getProdInfoProductDataSheetIntern() != null){
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 3); }
					catch (Exception e){ ExceptionHandlerServer.handle(e); }
				}
			}
		
			if (product.getProdInfoTechnicalSketches() != null){
				try
				{
					product.getProdInfoTechnicalSketches().setID(product.getID());
					createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoTechnicalSketches(), getSysUserID(), oldProduct.getProdInfoTechnicalSketches()==null);
					blobHelper.storeBlob(product.getID(), product.getProdInfoTechnicalSketches().getInfo(), 1);
				}
				catch (Exception e){ ExceptionHandlerServer.handle(e); }
			}
			else{
				if (oldProduct.getProdInfoTechnicalSketches() != null){
					try
					{ removeProductInfo(Transaction.getConnection(), product.getID(), 1); }
					catch (Exception e){ ExceptionHandlerServer.handle(e); }
				}
			}
		}
		
		dialogFlexFieldPDHelper.storeFlexFields(obj, "Product");
		storeMUAProductImage(product);
		
		createOrStoreProductBM6(product);
		
	} 
	
	
	/**
	 * Creates, stores or removes the unique item service row by comparing the new product with the
	 * snapshot; does nothing when the module is off. A service present in both is stored.
	 */
	private void storeUniqueItemServiceInfo(Product product, Product oldProduct) throws
			ServerArchipelException{
		if(hasUniqueItemServiceModule()){
			if(oldProduct.getUniqueItemService() == null && product.getUniqueItemService() != null){
				genericCreate(product.getUniqueItemService());
			} else if(product.getUniqueItemService() != null){
				genericStore(product.getUniqueItemService());
			} else if(oldProduct.getUniqueItemService() != null && product.getUniqueItemService() == null){
				// Removal uses the snapshot's ID, which can differ from the current product when
				// the snapshot belongs to another product.
				genericRemove(oldProduct.getID(), ProductUniqueItemService.class);
			}
		}
	}
	
	/**
	 * Modification of link table information in the database given a Product
	 * @param product
	 * @throws ServerArchipelException 
	 **/
	public void storeLink(Product product) throws ServerArchipelException {
		storeLink(Transaction.getConnection(),product, getSysUserID());
	}
	/**
	 * Modification of link information in the database given a connection and a Product
	 * @param con
	 * @param product
	 * @throws ServerArchipelException 
	 **/
	public void storeLink(Connection con,Product product, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {

			stmt = con.prepareStatement("update product_link set code = ?, " + 
					"     productgroupcode = (select code from productgroup where productgroup_id = ? ), " +
					"    SYSTEMUSER_ID = ?, " +
					"    TIMESTAMP = ? where product_id = ? ");
			
			storeLink(stmt, product, sysUserID);			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close( stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}	
	}
	
	/**
	 * Storage of link information in the database given a PreparedStatement and a Product
	 * @param stmt
	 * @param product
	 * @throws SQLException 
	 **/
	public void storeLink(PreparedStatement stmt,Product product, long sysUserID) throws SQLException {		
			stmt.setString(1, product.getCode());
			stmt.setLong(2,product.getProductGroup().getID());
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(5, product.getID());
			stmt.executeUpdate();
			stmt.close(); 
	}

	
	/**
	 * loadInfo a Product product.getID() from the database
	 * @param stmt
	 * @param obj
	 * @throws Exception 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void loadInfo(PreparedStatement stmt, Product obj) throws Exception{	
		// Passing true records a copy of the loaded product in the session as "oldProduct", which
		// actionsAfterStorePO compares against.
		loadInformation(stmt, obj, true);
	} 
	
	

	/**
	 * Load a Product product.getID() from the database
	 * @param product
	 * @throws ServerArchipelException 
	 */
	public void loadInformation(Product product) throws ServerArchipelException{
		PreparedStatement stmt = null;
		try { 
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			loadInformation(stmt, product, false);
		} catch (Exception ex) {  ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close( stmt);
		}
	}
	
    /**
     * Reads only the main row without related data; error code 1403 signals that no row exists for
     * the ID.
     */
    public void loadProductInfo(Product product) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
           	stmt = Transaction.getConnection().prepareStatement(LOAD);
        	stmt.setLong(1,product.getID());
        	rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException( "", "", 1403);
            readDataIntoObject(rs, product, 2);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }
	
	/*
	 *Load of a Product with all of its information from the database
	 */
	@SuppressWarnings("unchecked")
	private void loadInformation(PreparedStatement stmt, Product obj, boolean updateOldProduct) throws Exception {
		Product product = obj;
		ResultSet rs = null;
		try {
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			if (rs.next()){
				readDataIntoObject(rs, product, 2);
				loadAdditional(product);
				if (updateOldProduct){
					setSessionVariable("oldProduct",product.makeCopy());
				}
			} else throw new SQLException( "", "", 1403);
		} finally {
			DbUtils.close( rs);
		}
	}
	
	/**
	 * Load additional information of the product (load all related elements)
	 * @param product
	 * @throws Exception
	 */
	private void loadAdditional(Product product) throws Exception {
		
		// The helper returns a list whose first element holds the descriptions and whose second
		// holds the long descriptions.
		ArrayList descriptionsAndLongDescriptions = (ArrayList)pdDescriptionObject.loadCodesAndDescriptions( product.getID());
		product.setAllDescriptions ( (ArrayList)descriptionsAndLongDescriptions.get(0) );
		product.setAllLongDescriptions ( (ArrayList)descriptionsAndLongDescriptions.get(1) );
		// Emblem data is loaded only for merchandise type 4.
		if (product.getTypeOfMerchandise()==4){
			product.setEmblemProduct(new EmblemProduct(product.getID()));
			loadEmblemProduct(Transaction.getConnection(), product.getEmblemProduct());
		}
		
		boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
		
		if (hasMicross){
			// With MICROSS active the product always gets a detail object, filled only when a row
			// exists.
			product.setProductDetailMicross(new ProductDetailMicross(product.getID()));
			if (existsProductDetailMicross(Transaction.getConnection(), product.getID()))
				loadProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross());
		}
		loadProductInfo(Transaction.getConnection(), product);
		loadUniqueItemServiceInfo(product);

		if(product.getProductGroup() != null){
			// Replaces the group with its minimal info; this must happen before
			// loadBillingMethod6Info, which attaches data to this group object.
			product.setProductGroup(pdProductGroup.getMinimalProductGroupInfo(product.getProductGroup().getID()));
		}
		
		loadBillingMethod6Info(product);

		// The ProductORPack is loaded only for packs of type 2 or 3, matching the types for which
		// it is stored.
		if ((product.isPack())&& (product.getPackType()==2 || product.getPackType()==3) ){
			product.setProductORPack(pdProductORPack.getProductORPackByProduct(product.getID()));
		}
	}

	
	private boolean hasUniqueItemServiceModule(){
		return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
	}
	
	/**
	 * A failed load leaves the service null, which storeUniqueItemServiceInfo then treats as
	 * absent.
	 */
	public void loadUniqueItemServiceInfo(Product product){
		if(hasUniqueItemServiceModule()){
			product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
			try{
				genericLoad(product.getUniqueItemService(), false);
			} catch(ServerArchipelException ex){
				product.setUniqueItemService(null); 
			}
		}
	}	
	
	/**
	 * Attaches billing method 6 data to the product group, which must not be null when that module
	 * is active; a failed load sets it to null.
	 */
	public void loadBillingMethod6Info(Product product){
		if(hasBillingMethod6()){
			product.getProductGroup().setProductGroupBM6(new ProductGroupBM6(product.getProductGroup().getID()));
			try{
				pdProductGroupBM6.load(product.getProductGroup().getProductGroupBM6());
			} catch(ServerArchipelException ex){
				product.getProductGroup().setProductGroupBM6(null);
			}
		}
	}

    @Override
    public int readDataIntoObject(ResultSet rs, Product po, int idx) throws SQLException {
        // Column 1 is never read here; the mapping starts at column 2 and must follow the select's
        // column order exactly. Adding, removing or reordering a column shifts every read after
        // it.
        int index = 2;
        Product product = po;
        product.setCode(rs.getString(index++));
        product.setPackingSequence(rs.getInt(index++));
        product.setPackingAmount(rs.getShort(index++));
        product.setActive("Y".equals(rs.getString(index++)));
        product.setGarmentSet("Y".equals(rs.getString(index++)));
        product.setPack("Y".equals(rs.getString(index++)));
        product.setModel("Y".equals(rs.getString(index++)));
        product.setOccupancyRelated("Y".equals(rs.getString(index++)));
        product.setSpecialSize("Y".equals(rs.getString(index++)));
        product.setVolumeUnits(rs.getFloat(index++));
        product.setTheoreticalWeight(rs.getDouble(index++));
        product.setLegacyProductCode(rs.getString(index++));
        // Fabric, color, size type, washing process, parent product and registration unit are
        // wrapped even when the column is NULL, giving a reference with ID 0 rather than null.
        product.setFabric(new Fabric(rs.getLong(index++)));
        product.setColor(new Color(rs.getLong(index++)));
        long idSupplier = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after the read and
        // before the next get call, or the null state belongs to a different column.
        if (rs.wasNull()) {
            product.setSupplier(null);
        } else {
            product.setSupplier(new Supplier(idSupplier));
        }
        product.setSizeType(new SizeType(rs.getLong(index++)));
        product.setWashingProcess(new WashingProcess(rs.getLong(index++)));
        long idProductGroup = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setProductGroup(null);
        } else {
            product.setProductGroup(new ProductGroup(idProductGroup));
        }
        long idWeighingCategory = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setWeighingCategory(null);
        } else {
            product.setWeighingCategory(new WeighingCategory(idWeighingCategory));
        }
        // A product with no parent still gets a parent Product with ID 0 here, so callers cannot
        // test the parent for null to find top-level products.
        product.setParentProduct(new Product(rs.getLong(index++)));
        product.setRegistrationUnit(new RegistrationUnit(rs.getLong(index++)));
        product.setSoilCountMethod(rs.getInt(index++));
        product.setRecordPassiveStock("Y".equals(rs.getString(index++)));
        product.setTypeOfMerchandise(rs.getInt(index++));
        product.setMinimumTurnAround(rs.getDouble(index++));
        product.setAutoReplacement(rs.getDouble(index++));
        product.setShortDescription(rs.getString(index++));
        product.setSystemUserID(rs.getLong(index++));
        product.setTimestamp(rs.getTimestamp(index++));
        product.setInvoiceColumn(rs.getInt(index++));
        long id = rs.getLong(index++);
        // Each turnover group reuses the same local id; the wasNull test must follow its own
        // getLong directly.
        product.setRentTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setWashTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setReplacementTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setSalesTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setImage(rs.wasNull() ? null : new Image(id));
        product.setMaxWashes(rs.getInt(index++));
        product.setUniquePoolItem("Y".equals(rs.getString(index++)));
        product.setPutUpType(rs.getInt(index++));
        product.setExchangeMethod(rs.getInt(index++));
        product.setEANNumber(rs.getLong(index++));
        if (rs.wasNull()) {
            // The column is nullable but the setter takes a primitive long, so SQL NULL is stored
            // as -999 and readers must treat -999 as "no EAN", not as a number.
            product.setEANNumber(-999L); //-999L => "empty"
        }
        long id43 = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setFinishingCode(null);
        } else {
            product.setFinishingCode(new FinishingCode(id43));
        }
        product.setFulFillmentGroup(rs.getInt(index++));
        product.setStoreActiveStockLocation("Y".equals(rs.getString(index++)));
        long id46 = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setMISProduct(null);
        } else {
            product.setMISProduct(new MISProduct(id46));
        }
        long id47 = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setIntrastat(null);
        } else {
            product.setIntrastat(new Intrastat(id47));
        }
        product.setBenchmarkRelevant("Y".equals(rs.getString(index++)));
        id = rs.getLong(index++);
        product.setLossTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        product.setMaxCartQty(rs.getInt(index++));
        id = rs.getLong(index++);
        product.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        id = rs.getLong(index++);
        product.setCorrectionsTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        product.setOptimaFactor(rs.getInt(index++));
        id = rs.getLong(index++);
        product.setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id));
        product.setABCCode(rs.getString(index++));
        long provisionGroupID = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultProvisionGroup(new ProvisionGroup(provisionGroupID));
        } else {
            product.setDefaultProvisionGroup(null);
        }
        product.setExportDate(rs.getTimestamp(index++));
        product.setSquareMeters(rs.getDouble(index++));
        id = rs.getLong(index++);
        product.setWashCOGTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
        product.setMountingProduct("Y".equals(rs.getString(index++)));
        product.setShowOnMountingOrder("Y".equals(rs.getString(index++)));
        product.setShowOnDisMountingOrder("Y".equals(rs.getString(index++)));
        product.setShowOnPickListRsc("Y".equals(rs.getString(index++)));
        product.setUseGradeCategoryDefect("Y".equals(rs.getString(index++)));
        long idGrade = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setDefaultQualityGrade(null);
        } else {
            product.setDefaultQualityGrade(new QualityGrade(idGrade));
        }
        product.setPercentageFirstDelivery(rs.getInt(index++));
        idGrade = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultSalesGrade(new QualityGrade(idGrade));
        } else {
            product.setDefaultSalesGrade(null);
        }
        idGrade = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultMountingGrade(new QualityGrade(idGrade));
        } else {
            product.setDefaultMountingGrade(null);
        }
        product.setDeliverFromOnPickListRSC(rs.getInt(index++));
        product.setAlternativeSizeReservation("Y".equals(rs.getString(index++)));
        product.setDeliverFromOnPickListRSCMO(rs.getInt(index++));
        product.setDeliverFromOnPickListRSCSN(rs.getInt(index++));
        product.setLotNumberRequired("Y".equals(rs.getString(index++)));
        product.setOrPackContentsAllowed(rs.getInt(index++));
        product.setPackType(rs.getInt(index++));
        long idTreatmentCheckScheme = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setTreatmentCheckScheme(new TreatmentCheckScheme(idTreatmentCheckScheme));
        } else {
            product.setTreatmentCheckScheme(null);
        }
        // Remark columns are character streams and are read fully through saveReader while the row
        // is current.
        product.setRemark(saveReader(rs.getCharacterStream(index++))); //remark
        product.setRemarkForWeb(saveReader(rs.getCharacterStream(index++))); //remarkForWeb
        long idProdRanking = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setProductRanking(new ProductRanking(idProdRanking));
        } else {
            product.setProductRanking(null);
        }
        // Unlike the other nullable references, a NULL default stockroom leaves whatever the
        // object already held; nothing resets it to null.
        long idDefaultStockroom = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setDefaultStockroom(new StockRoom(idDefaultStockroom));
        }
        product.setFixedStockRoom("Y".equals(rs.getString(index++)));
        int res = rs.getInt(index++);
        if (rs.wasNull()) {
            // NULL minimum and maximum delivery quantities both read as 0, so 0 means "not set" as
            // well as a literal zero.
            product.setMinQtyToDeliver(0);
        } else {
            product.setMinQtyToDeliver(res);
        }
        res = rs.getInt(index++);
        if (rs.wasNull()) {
            product.setMaxQtyToDeliver(0);
        } else {
            product.setMaxQtyToDeliver(res);
        }
        long mrpCodeID = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setMrpCode(null);
        } else {
            product.setMrpCode(new MRPCode(mrpCodeID));
        }
        long productSortGroupID = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setProductSortGroup(null);
        } else {
            product.setProductSortGroup(new ProductSortGroup(productSortGroupID));
        }
        product.setPackingGroup(rs.getInt(index++));
        product.setPackingProductType(rs.getInt(index++));
        long loanTurnoverGroupId = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setLoanTurnoverGroup(null);
        } else {
            product.setLoanTurnoverGroup(new TurnoverGroup(loanTurnoverGroupId));
        }
        product.setExtraBag("Y".equals(rs.getString(index++)));
        product.setMinApprovalQty(rs.getInt(index++));
        product.setSizeBreakDown("Y".equals(rs.getString(index++)));
        int noOfWashesNoCheckPoint = rs.getInt(index++);
        if (rs.wasNull()) {
            // This count keeps NULL distinct from 0, unlike the delivery quantities, so the setter
            // must take an Integer.
            product.setNoOfWashesNoCheckPoint(null);
        } else {
            product.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
        }
        product.setChargeLossForPool("Y".equals(rs.getString(index++)));
        product.setConfirmProductOnPda(rs.getInt(index++));
        product.setTotalPackWeight(rs.getDouble(index++));
        product.setPackVolumeUnits(rs.getDouble(index++));
        product.setAllowPreWash(rs.getInt(index++));
        long rentNotRetTurnoverGroupId = rs.getLong(index++);
        if (rs.wasNull()) {
            product.setRentNotRetTurnoverGroup(null);
        } else {
            product.setRentNotRetTurnoverGroup(new TurnoverGroup(rentNotRetTurnoverGroupId));
        }
        product.setMaximumNumberOfRepairs(rs.getInt(index++));
        product.setMaterialMaintenanceProtection(rs.getInt(index++));
        product.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
        product.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
        product.setDirectDeliveryToBillRelationship("Y".equals(rs.getString(index++)));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setFabric2(new Fabric(id));
        } else {
            product.setFabric2(null);
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setFabric3(new Fabric(id));
        } else {
            product.setFabric3(null);
        }
        product.setUhfTagged(rs.getInt(index++));
        product.setSalesOnly("Y".equals(rs.getString(index++)));
        product.setBulkPackingActiveStockType(rs.getInt(index++));
        product.setMMPDefaultPercentage(rs.getDouble(index++));
        product.setAutoSoil("Y".equals(rs.getString(index++)));
        product.setMaterialLossProtection(rs.getInt(index++));
        product.setAllowOrderingOnRA("Y".equals(rs.getString(index++)));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            product.setCodeTapePlacement(new CodeTapePlacement(id));
        } else {
            product.setCodeTapePlacement(null);
        }
        // Only the value 2 sets the flag; 0, 1, any other number or SQL NULL (read as 0 by getInt)
        // leave it false.
        product.setSuppressOnPackingReports(rs.getInt(index++) == 2);
        // Returns the next unread column index, so a caller can go on reading columns that follow
        // the product's own.
        return index;
    }

    @Override
    public void loadDetails(Product obj) throws ServerArchipelException {
        // The plain load skips the partial supplier product sizes and the finishing method charge.
        loadProductDetails(obj, false);
    }

    public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts) throws ServerArchipelException {
        loadProductDetails(obj, loadPartiallySupplierProducts, false);
    }

    /**
     * Fills in the references read as bare IDs in readDataIntoObject and loads the child lists,
     * tax groups, blobs and flex fields. References that can be null are checked first; the
     * always-wrapped ones are loaded unconditionally.
     */
    public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
        Product product = obj;
        if (product.getProductGroup() != null) {
            genericLoadInfo(product.getProductGroup());
        }
        if (product.getWeighingCategory() != null) {
            genericLoadInfo(product.getWeighingCategory());
        }
        genericLoadInfo(product.getSizeType());
        if (product.getSupplier() != null) {
            genericLoadInfo(product.getSupplier());
        }
        genericLoadInfo(product.getColor());
        genericLoadInfo(product.getFabric());
        if (product.getFinishingCode() != null) {
            genericLoadInfo(product.getFinishingCode());
        }
        genericLoadInfo(product.getWashingProcess());
        genericLoadInfo(product.getRegistrationUnit());

        if (loadPartiallySupplierProducts) {
            // With partial supplier loading the sizes go through pdProductSize with -1 for both ID
            // filters; otherwise all ProductSize rows for the product are loaded generically.
            product.setAllProductSizes(pdProductSize.loadAll(product.getID(), -1L, -1L, false, false, true));
        } else {
            product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
        }
        product.setAllProductFinishingMethods(pdProductFinishingMethod.loadAll(product.getID(), false, loadProductFinishingMethodCharge, -1L, -1L));

        product.setAllProductWashingProcesses(genericLoadAll(product.getID(), ProductWashingProcess.class));
        // Pack contents are loaded by pack type, so the pack type from the row must already be
        // set.
        product.setAllPackContents(pdPackContents.loadAllPackContents(product.getID(), null, product.getPackType()));
        product.setAllProductCatalog(genericLoadAll(product.getID(), ProductCatalogue.class));

        // With US tax definition the taxable country comes from the current business unit's plant,
        // which needs a session with a current business unit; otherwise the default taxable
        // country is used.
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        Country country = null;
        if (isTaxDefinitionUS) {
            long countryId = pdCountry.getCountryIdForPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
            country = pdCountry.getTaxableCountry(countryId, false);
        } else {
            country = pdCountry.getTaxableCountry();
        }

        // When a taxable country is found only its tax row is loaded; with a null country every
        // country with DEFINETAX = 'Y' is loaded. The ID is a long, so concatenating it adds only
        // digits to the SQL.
        product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups("select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID, "
                + "       TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP "
                + "from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY "
                + "where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' "
                + (country != null ? " AND PRODUCTTAX.COUNTRY_ID = " + country.getID() : "") //only load tax for the taxable countries
                + "order by COUNTRY.CODE", product.getID()
        ));
        product.setAllModificationGroups(loadAllModificationGroups(product.getID()));

        if (product.getIntrastat() != null) {
            genericLoadInfo(product.getIntrastat());
        }

        boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        if (hasAmtSort) {
            // The sort address is fetched only when the AMTSORT module is present; without it the
            // field keeps its existing value.
            product.setSortAddress(pdSortAddressProduct.getSortAddress(product.getID()));
        }

        if (product.getDefaultResidualValueScheme() != null) {
            genericLoadInfo(product.getDefaultResidualValueScheme());
        }
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        // The provision group details need both the BDE module and a group on the product.
        if (hasBDE && product.getDefaultProvisionGroup() != null) {
            genericLoadInfo(product.getDefaultProvisionGroup());
        }
        if (product.getDefaultQualityGrade() != null) {
            genericLoadInfo(product.getDefaultQualityGrade());
        }
        if (product.getDefaultSalesGrade() != null) {
            genericLoadInfo(product.getDefaultSalesGrade());
        }
        if (product.getDefaultMountingGrade() != null) {
            genericLoadInfo(product.getDefaultMountingGrade());
        }
        
        // The session copy of the product is given the same OR pack and info objects as the loaded
        // product, so both refer to one instance. If a blob branch or the OR pack branch runs with
        // no "oldProduct" in the session, the call on it throws.
        Product oldProduct = getSessionVariable("oldProduct", null);
        // pack types 2 and 3 carry an OR pack
        if (product.getPackType() == 2 || product.getPackType() == 3) {
            ProductORPack productORPack = new ProductORPack(product.getID());
            // A missing OR pack row is tolerated: any exception, including one from the oldProduct
            // call, is swallowed, and the product may then already hold the pack while the session
            // copy does not.
            try {
                genericLoadInfo(productORPack);
                product.setProductORPack(productORPack);
                oldProduct.setProductORPack(productORPack);
            } catch (Exception ex) {
                // do nothing. Tolerate the absence of Product/ORPack
            }
        }
        if (product.getProductInfo() != null) {
            // Each info kind has its own blob slot number: 0 info, 1 technical sketches, 2
            // certificates, 3 data sheet intern, 4 data sheet extern, 5 internal measurement
            // table, 6 miscellaneous. Keep these numbers paired with their getters.
            byte[] buffer = blobHelper.loadInfo(product.getID(), 0);
            // A null buffer means no stored blob; the info object keeps its current content but is
            // still shared with the session copy.
            if (buffer != null) {
                product.getProductInfo().setInfo(buffer);
            }
            oldProduct.setProductInfo(product.getProductInfo());
        }
        if (product.getProdInfoCertificates() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 2);
            if (buffer != null) {
                product.getProdInfoCertificates().setInfo(buffer);
            }
            oldProduct.setProdInfoCertificates(product.getProdInfoCertificates());
        }
        if (product.getProdInfoInternalMeasurementTable() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 5);
            if (buffer != null) {
                product.getProdInfoInternalMeasurementTable().setInfo(buffer);
            }
            oldProduct.setProdInfoInternalMeasurementTable(product.getProdInfoInternalMeasurementTable());
        }
        if (product.getProdInfoMiscellaneous() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 6);
            if (buffer != null) {
                product.getProdInfoMiscellaneous().setInfo(buffer);
            }
            oldProduct.setProdInfoMiscellaneous(product.getProdInfoMiscellaneous());
        }
        if (product.getProdInfoProductDataSheetExtern() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 4);
            if (buffer != null) {
                product.getProdInfoProductDataSheetExtern().setInfo(buffer);
            }
            oldProduct.setProdInfoProductDataSheetExtern(product.getProdInfoProductDataSheetExtern());
        }
        if (product.getProdInfoProductDataSheetIntern() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 3);
            if (buffer != null) {
                product.getProdInfoProductDataSheetIntern().setInfo(buffer);
            }
            oldProduct.setProdInfoProductDataSheetIntern(product.getProdInfoProductDataSheetIntern());
        }
        if (product.getProdInfoTechnicalSketches() != null) {
            byte[] buffer = blobHelper.loadInfo(product.getID(), 1);
            if (buffer != null) {
                product.getProdInfoTechnicalSketches().setInfo(buffer);
            }
            oldProduct.setProdInfoTechnicalSketches(product.getProdInfoTechnicalSketches());
        }
        // Flex fields are loaded last under the "Product" key, after all other details are in
        // place.
        dialogFlexFieldPDHelper.loadFlexFields(product, "Product");
    }

    /**
     * Delegates to the two-argument overload with true.
     */
    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID) throws ServerArchipelException {
        return loadAllModificationGroups(productID, true);
    }

    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        Object cacheKey = null;
        boolean isCachedTransaction = false;
        try {
            isCachedTransaction = Transaction.isCaching();
            /* See if it was cached */
            if (isCachedTransaction) {
                // The key combines the element class and product ID, so lists for different
                // products never share an entry in cache 4.
                cacheKey = "#" + ProductModificationGroup.class + "#" + productID + "#";
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                    return (ArrayList) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        try {
            stmtLoadAll = con.prepareStatement(
                    "select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP " + " from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER");
            stmtLoadAll.setLong(1, productID);
            rs = stmtLoadAll.executeQuery();

            ArrayList<ProductModificationGroup> productModifGroups = new ArrayList<>();
            ProductModificationGroup pmg = new ProductModificationGroup(-1L);
            while (rs.next()) {
                // The sequence is read before the detail lookup and applied afterwards, so copying
                // details onto pmg cannot leave it with another sequence number.
                short realSequence = rs.getShort(3);
                pmg = new ProductModificationGroup(rs.getLong(2));
                pmg.setProductID(productID);
                try {
                    // With details, fields come from the application server cache; without them,
                    // only the generic info for ModificationGroup is loaded.
                    if (loadDetails) {
                        ModificationGroup mg = this.appServerCache.getModificationGroup(pmg.getID());
                        // A group missing from the application server cache is still returned,
                        // just without modifications, code or repair types.
                        if (mg != null) {
                            pmg.setModifications(mg.getModifications());
                            pmg.setCode(mg.getCode());
                            pmg.setRepairType(mg.getRepairType());
                            pmg.setRepairTypeCOG(mg.getRepairTypeCOG());
                            pmg.setUnconfirmedFlag(mg.getUnconfirmedFlag());
                        }
                    } else {
                        this.genericLoadInfo(pmg, ModificationGroup.class);
                    }
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
                pmg.setSequenceNumber(realSequence);
                pmg.setSystemUserID(rs.getLong(4));
                pmg.setTimestamp(rs.getTimestamp(5));
                productModifGroups.add(pmg);
            }

            // The cache write is gated on the last row's product ID; when no rows were read, pmg
            // is still the -1 placeholder, so an empty result is never cached and the next call
            // queries again.
            addProductModificationGroupToCache(cacheKey, isCachedTransaction, productModifGroups, pmg);
            return productModifGroups;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handleWithLogOnly(sqle, "");
            }
        }
    }

    private void addProductModificationGroupToCache(Object cacheKey, boolean isCachedTransaction, ArrayList<ProductModificationGroup> productModifGroups, ProductModificationGroup pmg) {
        try {
            // A non-positive product ID means the list came from no real row, which keeps empty
            // results out of the cache.
            if (isCachedTransaction && pmg.getProductID() > 0) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, productModifGroups);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
    }

    /**
     * Replaces the product's whole set of groups: existing rows are deleted, then each entry is
     * inserted in list order.
     */
    public void storeAllModificationGroups(long productID, ArrayList allModificationGroups) throws ServerArchipelException {
        // A null or empty list returns before the delete, so it cannot be used to clear a
        // product's groups.
        if (allModificationGroups == null || allModificationGroups.size() < 1) {
            return;
        }
        // One timestamp and user ID are taken up front, so every row inserted in this call carries
        // the same values.
        java.sql.Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;

        try {
            stmtCreate = con.prepareStatement(
                    "insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) " + " values (?, ?, ?, ?, ?)");
            stmtRemove = con.prepareStatement("delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?");
            stmtRemove.setLong(1, productID);
            stmtRemove.executeUpdate();
            Iterator it = allModificationGroups.iterator();
            while (it.hasNext()) {
                ProductModificationGroup pmg = (ProductModificationGroup) it.next();
                // Null entries are skipped rather than inserted.
                if (pmg != null) {
                    stmtCreate.setLong(1, productID);
                    stmtCreate.setLong(2, pmg.getID());
                    stmtCreate.setShort(3, pmg.getSequenceNumber());
                    stmtCreate.setLong(4, sysUserID);
                    stmtCreate.setTimestamp(5, sysDate);

                    stmtCreate.executeUpdate();
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }
  @Override
  public List getCollectionForSearchField(SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt1 = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    ArrayList al = null;
    Product product = new Product();
    boolean oneRecordFound = false;
    Date today = Date.valueOf(LocalDate.now());
    long currentBuID = getSession().getCurrentBusinessUnit().getID();
    long languageID = getSession().getCurrentLanguage().getID();
    long filterForProductSupplierID = -1L;
    boolean searchForActiveOnStockProduct = false;
    Date filterForCustomerDateActive = null;
    Date filterForCustomerDateInactive = null;
    boolean searchForRecordPassiveStock = false;
    int filterForPackType = -1;
    boolean filterForORSCleanRoom = false;
    int filterForSterileOnORPacks = -1;
    boolean filterForMultiPlantSettings = false;
    boolean searchWithoutProductGroups = false;
    long filterForPLPCustomerID = -1L;
    long filterForPriceListPerCustomer_CustomerID = -1L;
    boolean filterForUniqueBundle = false;
    String productGroups = null;
    long excludeConversionOfCustomerID = -1L;
    long filterForProductPrefferedSupplierID = -1L;
    long SDISupplierID = -1L;
    long stockroomID = -1L;
    boolean filterInternalProcessingCurrentBU = false;
    long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1L;
    long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1L;
    long filterForInternalBusinessUnitId = -1L;
    long filterForProcessingBusinessUnitId = -1L;
    boolean filterForProdSizeAggSupplProdSize = false;
    long filterForBusinessUnitSpecialScan = -1L;
    boolean excludeBusinessUnitSpecialScans = false;
    long filterForSupplierForAggSupplierProduct = -1L;
    long filterForSupplierProductForAggSupplierProduct = -1L;
    long filterForContractProduct = -1L;
    long filterForSalesOnly = -1L;
    long filterForActiveContractsProductsForCustomerID = -1L;
    long filterForActiveBrandedContractsProductsForCustomerID = -1L;
    boolean filterForProcessingOrAllowedBUs = false;
    boolean filterForProductsLinkedToWorkOrder = false;
    boolean filterForWorkOrderProcessedByCurrentBU = false;
    boolean filterForPersonalizedGarmentWorkOrderType = false;
    long filterForWorkOrderProcessingStockroom = -1L;
    long filterForCustomer = -1L;
    long filterForDeliveryPoint = -1L;
    long filterForDepartment = -1L;
    long filterForWearer = -1L;
    String filterForWorkOrderReference = "";

    long processedBUID = -1L;
    // Each condition taken out here is removed from sc so that getSQLWhere does not turn it into a
    // plain column test. It is turned into the custom clauses below instead. A missing condition
    // leaves the -1 sentinel, which means "no filter".
    SelectionCriteria.ConditionObject cond = sc.getConditionForField("businessUnitID");
    if (cond != null) {
      processedBUID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    long customerID = -1L;
    cond = sc.getConditionForField("customerID");
    if (cond != null) {
      customerID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    long invoicedBUID = -1L;
    cond = sc.getConditionForField("invoiceBuID");
    if (cond != null) {
      invoicedBUID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    long productGroupID = -1L;
    cond = sc.getConditionForField("productGroupID");
    if (cond != null) {
      productGroupID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    // 'B' means both products and models. 'P' keeps rows with MODEL = 'N', and 'M' keeps rows with
    // MODEL = 'Y'.
    char productType = 'B';
    cond = sc.getConditionForField("SelectedType");
    if (cond != null) {
      productType = ((Character)cond.getValue()).charValue();
      sc.removeCondition(cond);
    }

    int orderByCondition = -1;
    cond = sc.getConditionForField("orderByCond");
    if (cond != null) {
      orderByCondition = ((Integer)cond.getValue()).intValue();
      sc.removeCondition(cond);
    }

    List<Object> allowedTypesOfMerchandize = sc.getValuesForFieldAndDelete("allowedTypes");
    List<Object> allowedSoilMethods = sc.getValuesForFieldAndDelete("allowedMethods");

    boolean alsoNotExisting = false;
    cond = sc.getConditionForField("searchNotExisting");
    if (cond != null) {
      alsoNotExisting = ((Boolean)cond.getValue()).booleanValue();
      sc.removeCondition(cond);
    }
    try
    {
      Object filter = null;
      // calculateFilterValue returns null when the filter is absent, and each variable then keeps
      // its default. A value of the wrong type fails the cast and ends in the general catch.
      filter = calculateFilterValue(sc, "filterForProductSupplierID");
      filterForProductSupplierID = filter != null ? ((Long)filter).longValue() : 
        filterForProductSupplierID;
      filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
      searchForActiveOnStockProduct = filter != null ? "Y".equals(filter) : 
        searchForActiveOnStockProduct;
      filter = calculateFilterValue(sc, "dateactive");
      filterForCustomerDateActive = filter != null ? (Date)filter : filterForCustomerDateActive;
      filter = calculateFilterValue(sc, "dateinactive");
      filterForCustomerDateInactive = filter != null ? (Date)filter : filterForCustomerDateInactive;
      filter = calculateFilterValue(sc, "filterForPLPCustomerID");
      filterForPLPCustomerID = filter != null ? ((Long)filter).longValue() : filterForPLPCustomerID;
      filter = calculateFilterValue(sc, "uniquebundle");
      filterForUniqueBundle = filter != null ? "Y".equals(filter) : filterForUniqueBundle;
      filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
      filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long)filter).longValue() : 
        filterForPriceListPerCustomer_CustomerID;
      filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
      searchForRecordPassiveStock = filter != null ? "Y".equals(filter) : searchForRecordPassiveStock;
      filter = calculateFilterValue(sc, "filterForPackType");
      filterForPackType = filter != null ? ((Integer)filter).intValue() : filterForPackType;
      filter = calculateFilterValue(sc, "filterForORSCleanRoom");
      filterForORSCleanRoom = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForORSCleanRoom;
      filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
      filterForSterileOnORPacks = filter != null ? ((Integer)filter).intValue() : 
        filterForSterileOnORPacks;
      filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
      filterForMultiPlantSettings = filter != null ? "Y".equals(filter) : filterForMultiPlantSettings;
      filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
      excludeConversionOfCustomerID = filter != null ? ((Long)filter).longValue() : 
        excludeConversionOfCustomerID;
      filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
      productGroups = filter != null ? (String)filter : productGroups;
      filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
      filterForProductPrefferedSupplierID = filter != null ? ((Long)filter).longValue() : 
        filterForProductPrefferedSupplierID;

      // expected as [supplier id, stockroom id]
      filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
      ArrayList filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList)filter : null;
      // The list must hold exactly two Longs: the supplier id, then the stockroom id. Any other
      // size leaves both at -1, and the stock definition join and filter are then skipped.
      if ((filterForStockDefinitionPerItemSupplierID != null) && 
        (filterForStockDefinitionPerItemSupplierID.size() == 2)) {
        SDISupplierID = ((Long)filterForStockDefinitionPerItemSupplierID.get(0)).longValue();
        stockroomID = ((Long)filterForStockDefinitionPerItemSupplierID.get(1)).longValue();
      }
      filter = calculateFilterValue(sc, "searchWithoutProductGroups");
      searchWithoutProductGroups = filter != null ? "Y".equals(filter) : searchWithoutProductGroups;
      filter = calculateFilterValue(sc, "filterInternalProcessingCurrentBU");
      filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter) : 
        filterInternalProcessingCurrentBU;
      filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
      filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? 
        ((Long)filter).longValue() : 
        filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;
      filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
      filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? 
        ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;
      filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
      filterForInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : 
        filterForInternalBusinessUnitId;
      filter = calculateFilterValue(sc, "filterForProcessingBusinessUnitId");
      filterForProcessingBusinessUnitId = filter != null ? ((Long)filter).longValue() : 
        filterForProcessingBusinessUnitId;
      filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
      filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForProdSizeAggSupplProdSize;
      filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
      filterForSupplierForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : 
        filterForSupplierForAggSupplierProduct;
      filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
      filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : 
        filterForSupplierProductForAggSupplierProduct;
      filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
      filterForBusinessUnitSpecialScan = filter != null ? ((Long)filter).longValue() : 
        filterForBusinessUnitSpecialScan;
      filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
      excludeBusinessUnitSpecialScans = filter != null ? ((Boolean)filter).booleanValue() : 
        excludeBusinessUnitSpecialScans;
      filter = calculateFilterValue(sc, "filterForContractProduct");
      filterForContractProduct = filter != null ? ((Long)filter).longValue() : 
        filterForContractProduct;
      filter = calculateFilterValue(sc, "filterForSalesOnly");
      filterForSalesOnly = filter != null ? ((Long)filter).longValue() : filterForSalesOnly;
      filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
      filterForActiveContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : 
        filterForActiveContractsProductsForCustomerID;
      filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
      filterForActiveBrandedContractsProductsForCustomerID = filter != null ? 
        ((Long)filter).longValue() : filterForActiveBrandedContractsProductsForCustomerID;
      filter = calculateFilterValue(sc, "filterForProductsLinkedToWorkOrder");
      filterForProductsLinkedToWorkOrder = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForProductsLinkedToWorkOrder;
      filter = calculateFilterValue(sc, "filterForWorkOrderProcessedByCurrentBU");
      filterForWorkOrderProcessedByCurrentBU = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForWorkOrderProcessedByCurrentBU;
      filter = calculateFilterValue(sc, "filterForPersonalizedGarments");
      filterForPersonalizedGarmentWorkOrderType = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForPersonalizedGarmentWorkOrderType;
      filter = calculateFilterValue(sc, "filterForWorkOrderReference");
      filterForWorkOrderReference = filter != null ? (String)filter : filterForWorkOrderReference;
      filter = calculateFilterValue(sc, "filterForWorkOrderProcessingStockroom");
      filterForWorkOrderProcessingStockroom = filter != null ? ((Long)filter).longValue() : 
        filterForWorkOrderProcessingStockroom;
      filter = calculateFilterValue(sc, "filterForCustomer");
      filterForCustomer = filter != null ? ((Long)filter).longValue() : filterForCustomer;
      filter = calculateFilterValue(sc, "filterForDeliveryPoint");
      filterForDeliveryPoint = filter != null ? ((Long)filter).longValue() : filterForDeliveryPoint;
      filter = calculateFilterValue(sc, "filterForDepartment");
      filterForDepartment = filter != null ? ((Long)filter).longValue() : filterForDepartment;
      filter = calculateFilterValue(sc, "filterForWearer");
      filterForWearer = filter != null ? ((Long)filter).longValue() : filterForWearer;
      // Only the presence of this filter matters. Its value is ignored.
      filterForProcessingOrAllowedBUs = calculateFilterValue(sc, "filterForProcessingOrAllowedBUs") != null;

      // The status IDs for the contract codes "20" and "30" are bound into both contract filters
      // as the allowed CO.STATUS_ID values.
      long statusIDContractApproved = appServerCache.getStatusID("CO", "20", getSession().getLocale());
      long statusIDContractExtended = appServerCache.getStatusID("CO", "30", getSession().getLocale());

      String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, PRODUCT.PACKTYPE, PRODUCT.CODE,  PRODUCT.TYPEOFMERCHANDISE, " + 
        getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(languageID)) + ", " + 
        getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID)) + 
        ",  PRODUCT.MODEL, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + 
        ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + 
        ",  PRODUCT.SIZETYPE_ID, (SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), " + 
        getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(languageID)) + 
        ",  PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE,  PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS , UPPER(PRODUCT.CODE) codex ";
      // orderByCondition 2 sorts by the upper-cased long description (alias longdescr). 0 sorts by
      // the upper-cased description (alias DESCR). Any other value uses an empty DESCR and sorts
      // by code only. The column must still be present so that column positions stay the same.
      if (orderByCondition == 2) {
        sqlColumns = sqlColumns + ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + " ) longdescr ";
      } else if (orderByCondition == 0) {
        sqlColumns = sqlColumns + ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ") DESCR ";
      } else {
        sqlColumns = sqlColumns + ", '' as DESCR ";
      }
      sqlColumns = sqlColumns + 
        ", PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.ACTIVE, POP.STERILE, PRODUCT.LOTNUMBERREQUIRED , PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID , PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM,  UPPER(" + 
        getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc,  A.ACTIVITY_ID, A.CODE,  UPPER(" + 
        getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + 
        " ) actdesc,  PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME,  PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.SALESONLY ";

      String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID  left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID  left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID  left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID";
      // STOCKDEFINITIONPERITEM is added as a comma join with no ON clause. The matching join
      // condition is supplied later in the WHERE clause, under the same supplier and stockroom
      // test.
      if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
        sqlTables = sqlTables.concat(", STOCKDEFINITIONPERITEM");
      }

      String whereClause = getSQLWhere(sc);
      // The clause "0=0" lets every later clause begin with "and", whether or not criteria
      // conditions exist.
      String sqlWhere = " WHERE 0=0 ";
      if (whereClause != null) {
        sqlWhere = sqlWhere + " and " + whereClause;
      }
      // Pack type 1 keeps PACKTYPE 0. Pack type 2 keeps 0 or 2. Pack type 3 keeps 2. Pack type 5
      // excludes 2. Any other value adds no filter.
      if (filterForPackType == 1) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 0 ";
      } else if (filterForPackType == 2) {
        sqlWhere = sqlWhere + " and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
      } else if (filterForPackType == 3) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 2 ";
      } else if (filterForPackType == 5) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE <> 2 ";
      }
      if (filterForORSCleanRoom) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 3 ";
      }
      // Sterile filter 1 keeps contents values 2 or 3. Sterile filter 2 keeps 1 or 3. So value 3
      // passes both.
      if (filterForSterileOnORPacks == 1) {
        sqlWhere = sqlWhere + 
          " and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
      } else if (filterForSterileOnORPacks == 2) {
        sqlWhere = sqlWhere + 
          " and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
      }
      if (productType == 'P') {
        sqlWhere = sqlWhere + " and PRODUCT.MODEL = 'N' ";
      } else if (productType == 'M') {
        sqlWhere = sqlWhere + " and PRODUCT.MODEL = 'Y' ";
      }
      if (productGroupID != -1L) {
        sqlWhere = sqlWhere + " and PRODUCT.PRODUCTGROUP_ID = ? ";
      }

      // With an empty list or five or more allowed types no merchandise filter is added at all,
      // so every type passes.
      if ((allowedTypesOfMerchandize != null) && (!allowedTypesOfMerchandize.isEmpty()) && (allowedTypesOfMerchandize.size() < 5))
      {
        // One type uses an equality test. Four types use one inequality against the single missing
        // value. Two or three types use an IN list with one placeholder per value.
        if (allowedTypesOfMerchandize.size() == 1) {
          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE = ? ";
        } else if (allowedTypesOfMerchandize.size() == 4) {
          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
        }
        else {
          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE IN (";
          StringBuilder result = new StringBuilder(sqlWhere);
          // The loop appends size-1 "?, " pieces and the closing "?) " supplies the last one. For
          // example, three types give "IN (?, ?, ?) ".
          for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "?, " });
          }
          sqlWhere = result.toString();
          sqlWhere = sqlWhere + "?) ";
        }
      }
      if ((allowedSoilMethods != null) && (!allowedSoilMethods.isEmpty())) {
        sqlWhere = sqlWhere + " and PRODUCT.SOILCOUNTMETHOD IN(";
        StringBuilder result = new StringBuilder(sqlWhere);
        // This builds the placeholder list the same way as the merchandise types. For example, two
        // methods give "IN(?, ?) ".
        for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
          ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "?, " });
        }
        sqlWhere = result.toString();
        sqlWhere = sqlWhere + "?) ";
      }

      // business unit filters are grouped in one block that can be or-ed with the customer type check
      String sqlBUFilters = " and (\n (\n 0 = 0 ";
      boolean buFilterActive = false;
      if (processedBUID != -1L) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + 
          " and exists (select 1 from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG  where BA.BUSINESSUNIT_ID = ? and  BA.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      if (filterInternalProcessingCurrentBU) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + ProductTablePDHelper.getInternalCalcFilterSql(false, false);
      }
      if ((filterForInternalBusinessUnitId != -1L) && (filterForProcessingBusinessUnitId != -1L)) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + ProductTablePDHelper.getInternalCalcFilterSql(true, true);
      }
      if (filterForProcessingOrAllowedBUs) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + ProductTablePDHelper.getInternalCalcFilterSql(true, false);
      }
      if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0L) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + 
          " AND EXISTS (SELECT 1 \n                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ? OR INTERNALPROCESSINGBU_ID = ?) \n                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
      }
      if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0L) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + 
          " AND EXISTS (SELECT 1 \n                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ?) \n                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
      }
      // This closes the inner group of ANDed BU filters. The customer-type EXISTS that may follow
      // is then ORed against the whole group.
      sqlWhere = sqlWhere + (buFilterActive ? sqlBUFilters + " ) " : "");
      // A customer whose customertype is above 0 passes regardless of the BU filters. Its single
      // placeholder is bound after all the BU filter values.
      if ((processedBUID != -1L) && (customerID > 0L)) {
        sqlWhere = sqlWhere + 
          " or EXISTS (SELECT 1\n   FROM customer c\n   WHERE c.customer_id = ?\n   AND c.customertype > 0)";
      }
      // This closes the outer parenthesis that was opened at the start of sqlBUFilters. It is
      // emitted only when that opening was emitted.
      sqlWhere = sqlWhere + (buFilterActive ? " ) " : "");

      // When an invoicing BU is given, the customer's active product groups are not required.
      // Instead, the customer's activities for that invoicing BU are checked.
      if ((!searchWithoutProductGroups) && (customerID != -1L) && (invoicedBUID == -1L)) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from PRODUCTGROUPPERCUSTOMER  where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and  PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
      }
      if ((customerID != -1L) && (invoicedBUID != -1L)) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG  where CA.INVOICEBUSINESSUNIT_ID = ? and  CA.CUSTOMER_ID = ? and  CA.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      // Several IDs are concatenated into the SQL text rather than bound. Because of that, they
      // take no position in the bind counter.
      if (filterForProductSupplierID > -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + 
          filterForProductSupplierID + 
          " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID  and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID  and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";
      }
      if (searchForActiveOnStockProduct) {
        sqlWhere = sqlWhere + " and PRODUCT.ACTIVE = 'Y' ";
      }
      if (searchForRecordPassiveStock) {
        sqlWhere = sqlWhere + " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";
      }
      // The active and inactive dates add placeholders only when they are set. Their binding block
      // checks the same nulls.
      if (filterForPLPCustomerID > -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from  PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = " + 
          filterForPLPCustomerID + 
          " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
        if (filterForCustomerDateActive != null) {
          sqlWhere = sqlWhere + " AND  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
        }
        if (filterForCustomerDateInactive != null) {
          sqlWhere = sqlWhere + " AND  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";
        }
        sqlWhere = sqlWhere + " ) ";
      }
      if (filterForUniqueBundle) {
        sqlWhere = sqlWhere + 
          "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
      }
      // This clause has three union parts, each with a date and a customer placeholder. It is
      // bound as the date, customer pair three times. A price list counts only if today is before
      // its inactive date.
      if (filterForPriceListPerCustomer_CustomerID > -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = w.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    w.product_id = PRODUCT.PRODUCT_ID\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = r.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    r.product_id = PRODUCT.PRODUCT_ID\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = s.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    s.product_id = PRODUCT.PRODUCT_ID)           \n ";
      }
      if (filterForMultiPlantSettings) {
        sqlWhere = sqlWhere + 
          " and exists (  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and  pps.plant_id = " + 
          getSession().getCurrentBusinessUnit().getPlant().getID() + 
          " and pps.active = 'Y' )";
      }
      if (excludeConversionOfCustomerID > -1L) {
        sqlWhere = sqlWhere + 
          "      and not exists(          select 1            from productconversion pc           where pc.startdate <= sysdate             and pc.sourceproduct_id = product.product_id             and pc.status <> 2            and pc.customer_link_id = " + 
          excludeConversionOfCustomerID + "            )";
      }
      List<Long> productGroupIDs = new ArrayList<>();
      // Blank entries are skipped, so for example "4, ,7" yields [4, 7]. A non-numeric entry
      // throws NumberFormatException, which the general catch handles. If only blanks are given,
      // this produces "in ()".
      if ((productGroups != null) && (productGroups.length() > 0)) {
        for (String groupID : productGroups.split(",")) {
          if (!groupID.trim().isEmpty()) {
            productGroupIDs.add(Long.valueOf(groupID.trim()));
          }
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < productGroupIDs.size(); i++) {
          placeholders.append(i == 0 ? "?" : ", ?");
        }
        sqlWhere = sqlWhere + " and product.productgroup_id in (" + placeholders.toString() + ") ";
      }
      // When a preferred supplier is also given, the product passes either through its stock
      // definition row or through PRODUCT.SUPPLIER_ID. The OR is bracketed so it cannot leak into
      // the surrounding AND chain.
      if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
        if (filterForProductPrefferedSupplierID > 0L) {
          sqlWhere = sqlWhere + 
            " and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID  and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + 
            SDISupplierID + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + 
            ")  OR PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID + ")";
        } else {
          sqlWhere = sqlWhere + 
            " and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID and  STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + 
            SDISupplierID + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + 
            ") ";
        }
      } else if (filterForProductPrefferedSupplierID > 0L) {
        sqlWhere = sqlWhere + " and PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID;
      }
      if (filterForProdSizeAggSupplProdSize) {
        sqlWhere = sqlWhere + 
          " AND EXISTS (SELECT 1\r\n  FROM PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n WHERE PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID )";
      }
      if (filterForSupplierForAggSupplierProduct > 0L) {
        sqlWhere = sqlWhere + 
          "AND EXISTS( SELECT 1\r\n  FROM AGGSUPPLIERPRODUCT ASP\r\n WHERE ASP.SUPPLIER_ID = \r\n" + 
          filterForSupplierForAggSupplierProduct + 
          "   AND ASP.DATEACTIVE <= SYSDATE\r\n   AND ASP.DATEINACTIVE > SYSDATE\r\n   AND EXISTS\r\n (SELECT 1\r\n          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n           AND EXISTS\r\n         (SELECT 1\r\n                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
      }
      if (filterForSupplierProductForAggSupplierProduct > 0L) {
        sqlWhere = sqlWhere + 
          "AND EXISTS( SELECT 1\r\n  FROM AGGSUPPLIERPRODUCT ASP\r\n WHERE ASP.AGGSUPPLIERPRODUCT_ID = \r\n" + 
          filterForSupplierProductForAggSupplierProduct + 
          "   AND ASP.DATEACTIVE <= SYSDATE\r\n   AND ASP.DATEINACTIVE > SYSDATE\r\n   AND EXISTS\r\n (SELECT 1\r\n          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n           AND EXISTS\r\n         (SELECT 1\r\n                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
      }
      if (filterForBusinessUnitSpecialScan != -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      if (excludeBusinessUnitSpecialScans) {
        sqlWhere = sqlWhere + 
          " and not exists  (select 1           from BUSINESSUNITSPECIALSCAN BUSS,                PRODUCTGROUP            PG,                CUSTOMERACTIVITIES      CA          where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID            and CA.ACTIVITY_ID = PG.ACTIVITY_ID            and CA.CUSTOMER_ID = ?            and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
      }
      if (filterForContractProduct > 0L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1           from CONTRACTPRODUCT CP          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID          and CO.CONTRACT_ID = ? )";
      }
      if (filterForActiveContractsProductsForCustomerID > 0L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1           from CONTRACTPRODUCT CP          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID  \t\t\t\t\tand sysdate between CC.STARTDATE and CC.ENDDATE            and sysdate between CO.STARTDATE and CO.ENDDATE            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\tand CP.ENDDATE > sysdate            and CO.STATUS_ID in (?, ?) \t\t\t\t\t\tand CP.RELEASED = ?          \tand CC.CUSTOMER_LINK_ID = ? )";
      }
      if (filterForActiveBrandedContractsProductsForCustomerID > 0L) {
        sqlWhere = sqlWhere + 
          "and exists (select 1                           from CONTRACTPRODUCT CP                           join CONTRACT CO                             on CO.CONTRACT_ID = CP.CONTRACT_ID                           join CONTRACTPRODUCTMISCELLANEOUS CPM                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID                           join CONTRACTCUSTOMER CC                             on CC.CONTRACT_ID = CO.CONTRACT_ID                          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID                            and sysdate between CC.STARTDATE and CC.ENDDATE                            and sysdate between CO.STARTDATE and CO.ENDDATE                            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.ENDDATE > sysdate            \t\t\t\t\t\t\t\tand CO.STATUS_ID in (?, ?)                            and CO.BRANDED = ?                            and CC.CUSTOMER_LINK_ID = ? \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.RELEASED = ?                            and (CPM.BRANDLESS = ? OR exists (select 1                                                                from CONTRACTCUSTOMERBRAND CCB                                                                join CONTRACTPRODUCTBRAND CPB                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";
      }
      // The work order clause's placeholders are bound last, in the order the helper emits them.
      // Optional values are bound only when positive or non-empty.
      if (filterForProductsLinkedToWorkOrder) {
        DTOWorkOrderProductSelectionFilter selectionFilter = new DTOWorkOrderProductSelectionFilter();
        selectionFilter.setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
          .setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
          .setFilterForPersonalizedGarments(filterForPersonalizedGarmentWorkOrderType)
          .setFilterForWorkOrderReference(filterForWorkOrderReference)
          .setFilterForWorkOrderProcessingStockroom(filterForWorkOrderProcessingStockroom)
          .setFilterForCustomer(filterForCustomer)
          .setFilterForDeliveryPoint(filterForDeliveryPoint)
          .setFilterForDepartment(filterForDepartment).setFilterForWearer(filterForWearer);
        sqlWhere = sqlWhere + 
          ProductTablePDHelper.getSQLStatementForProductsLinkedToWorkOrder(selectionFilter);
      }
      // Only the value 0 filters out sales-only products. -1 and any other value keep them.
      if (filterForSalesOnly == 0L) {
        sqlWhere = sqlWhere + " and PRODUCT.SALESONLY = 'N' ";
      }

      String sqlStatement = sqlColumns + sqlTables + sqlWhere;
      // Products that do not yet exist are only added when both models and products are searched,
      // that is when productType is 'B'.
      if (productType != 'B') {
        alsoNotExisting = false;
      }

      // also list product links whose code does not exist as a product yet
      if (alsoNotExisting)
      {
        // This UNION ALL branch must produce the same number of columns, in the same order, as
        // sqlColumns. Literal placeholders stand in for the PRODUCT columns that PRODUCT_LINK
        // lacks, and setProductFields reads both branches by the same positions. A column added to
        // the main select needs a matching literal here.
        sqlStatement = sqlStatement + 
          " UNION ALL select distinct 0, 0, PRODUCT_LINK.CODE,  1,  '',  '',  'N', " + 
          getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " + 
          getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + 
          ",  0,  '', '',  0, 0, 0,  'N', 'N', 'N', 'N', null, 0  ,UPPER(PRODUCT_LINK.CODE) codex ";
        // The sort column is chosen with the same rule as the main select, so that the ORDER BY
        // alias resolves for both branches of the union.
        if (orderByCondition == 2) {
          sqlStatement = sqlStatement + ", UPPER(" + 
            getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") longdescr ";
        } else if (orderByCondition == 0) {
          sqlStatement = sqlStatement + ", UPPER(" + 
            getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") DESCR ";
        } else {
          sqlStatement = sqlStatement + ", '' as DESCR ";
        }
        sqlStatement = sqlStatement + 
          ",'N', 'N', 'N', 'N', 'N', null , 100, null, null, null, 'Y', null, 'N', null, 0, 0, 0, null, null, null, 'N', null, null, null, null, null, null, null, 'N', 1, 'N'";
        if ((filterInternalProcessingCurrentBU) || ((filterForInternalBusinessUnitId != -1L) && 
          (filterForProcessingBusinessUnitId != -1L))) {
          sqlColumns = sqlColumns + ", null ";
        }
        sqlStatement = sqlStatement + " from PRODUCT_LINK ";
        if (productGroupID != -1L) {
          sqlStatement = sqlStatement + ", PRODUCTGROUP ";
        }
        // Only link codes with no PRODUCT row under the same code are listed. This keeps a code
        // from appearing twice.
        sqlStatement = sqlStatement + 
          " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
        if (productGroupID != -1L) {
          sqlStatement = sqlStatement + 
            " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE  AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";
        }
        // Code and description conditions from the criteria are repeated against PRODUCT_LINK, but
        // only when the generated main WHERE clause actually contains the matching column. The
        // binding loop further down applies the same test, so the repeated conditions get their
        // values.
        if ((sc != null) && (whereClause != null)) {
          for (int i = 0; i < sc.getNoConditions(); i++) {
            if ((sc.getField(i).equals("code")) && (whereClause.indexOf("PRODUCT.CODE") != -1)) {
              sqlStatement = sqlStatement + " AND " + 
                getOneWhereClause("code", "PRODUCT_LINK.CODE", sc.getRelOperator(i));
            }
            if ((sc.getField(i).equals("description")) && 
              (whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)) {
              sqlStatement = sqlStatement + " AND " + getOneWhereClause("description", 
                "    " + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", 
                String.valueOf(getSession().getCurrentLanguage().getID())), 
                sc.getRelOperator(i));
            }
            if ((sc.getField(i).equals("longDescription")) && 
              (whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)) {
              sqlStatement = sqlStatement + " AND " + getOneWhereClause("longDescription", 
                getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", 
                String.valueOf(getSession().getCurrentLanguage().getID())), 
                sc.getRelOperator(i));
            }
          }
        }
        // This lookup resolves the real PRODUCT_LINK_ID for union rows, which carry ID 0.
        stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
      }

      // The sort always ends on the upper-cased code alias codex, which gives a stable order when
      // descriptions are equal.
      String orderBy = "";
      if (orderByCondition == 2) {
        orderBy = " ORDER BY longdescr, codex ";
      } else if (orderByCondition == 0) {
        orderBy = " ORDER BY descr, codex ";
      } else {
        orderBy = " ORDER BY codex";
      }
      sqlStatement = sqlStatement.concat(orderBy);

      // The result set is scroll-insensitive and read-only.
      stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // Bind positions are handed out by one running counter, so the binding blocks below must
      // follow exactly the order in which their placeholders were appended to the SQL text. Moving
      // a filter in the SQL without moving its binding block shifts every later parameter.
      int numberOfConditions = 0;
      if ((sqlWhere != null) && (sc != null)) {
        numberOfConditions++;
        // The criteria's own conditions come first in the statement, so they are bound starting at
        // position 1.
        doBindVariables(numberOfConditions, stmt, sc);
      }
      if (sc != null) {
        numberOfConditions--;
        // After this line the counter holds the number of positions used by the criteria
        // conditions. The next block increments before it binds, so it writes to the following
        // position. For example, if three criteria values are bound, the product group ID goes to
        // position 4.
        numberOfConditions += sc.getNoOfConditionsUsedToBindVariables();
      }
      if (productGroupID != -1L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, productGroupID);
      }

      if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5))
      {
        // with four allowed types the one missing type is excluded
        if (allowedTypesOfMerchandize.size() == 4) {
          if (!allowedTypesOfMerchandize.contains(Integer.valueOf(3))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 3);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(1))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 1);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(2))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 2);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(4))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 4);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(5))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 5);
          }
        } else {
          // Each value is bound in list order, which must be the same order the placeholders were
          // generated in. The values must be Integers or the cast fails.
          Iterator it = allowedTypesOfMerchandize.iterator();
          while (it.hasNext()) {
            Object obj = it.next();
            numberOfConditions++;
            stmt.setInt(numberOfConditions, ((Integer)obj).intValue());
          }
        }
      }
      if ((allowedSoilMethods != null) && (!allowedSoilMethods.isEmpty())) {
        for (int i = 0; i < allowedSoilMethods.size(); i++) {
          Object obj = allowedSoilMethods.get(i);
          numberOfConditions++;
          stmt.setInt(numberOfConditions, ((Integer)obj).intValue());
        }
      }
      // The values for the processing BU, internal BU, and default-BU clauses are bound in the
      // same order those clauses were appended to sqlBUFilters.
      if (processedBUID != -1L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, processedBUID);
      }
      if (filterInternalProcessingCurrentBU) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
      }
      if ((filterForInternalBusinessUnitId != -1L) && (filterForProcessingBusinessUnitId != -1L)) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForProcessingBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
      }
      if (filterForProcessingOrAllowedBUs) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
      }
      if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
      }
      if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
      }
      if ((processedBUID != -1L) && (customerID > 0L)) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
      }
      if (customerID != -1L) {
        if (invoicedBUID != -1L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, invoicedBUID);
        }
        if (!searchWithoutProductGroups) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, customerID);
        }
      }
      if (filterForPLPCustomerID > -1L) {
        if (filterForCustomerDateActive != null) {
          numberOfConditions++;
          stmt.setDate(numberOfConditions, filterForCustomerDateActive);
        }
        if (filterForCustomerDateInactive != null) {
          numberOfConditions++;
          stmt.setDate(numberOfConditions, filterForCustomerDateInactive);
        }
      }
      if (filterForPriceListPerCustomer_CustomerID > -1L) {
        // The three date, customer pairs match the three union parts of the price list clause.
        numberOfConditions++;
        stmt.setDate(numberOfConditions, today);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
        numberOfConditions++;
        stmt.setDate(numberOfConditions, today);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
        numberOfConditions++;
        stmt.setDate(numberOfConditions, today);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
      }
      // The product group IDs are bound in the same order they were parsed from the
      // comma-separated string.
      for (Long groupID : productGroupIDs) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, groupID.longValue());
      }
      if (filterForBusinessUnitSpecialScan != -1L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForBusinessUnitSpecialScan);
      }
      if (excludeBusinessUnitSpecialScans) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
      }
      // The union branch's placeholders come after all the filters above in the bind order.
      // Binding them here therefore assumes that no later-built main filter placeholders were
      // appended ahead of them in the SQL text.
      if ((alsoNotExisting) && (productGroupID != -1L)) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, productGroupID);
      }
      // The conditions that pass the same tests used when building the union WHERE clause are
      // re-bound, in criteria order, with the values the criteria supplied.
      if ((alsoNotExisting) && (whereClause != null) && (sc != null)) {
        for (int i = 0; i < sc.getNoConditions(); i++) {
          if (((sc.getField(i).equals("code")) && (whereClause.indexOf("PRODUCT.CODE") != -1)) || 
            ((sc.getField(i).equals("description")) && 
            (whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)) || ((sc.getField(i)
            .equals("longDescription")) && 
            (whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1))) {
            numberOfConditions++;
            stmt.setObject(numberOfConditions, getBinding(i, sc));
          }
        }
      }
      if (filterForContractProduct > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForContractProduct);
      }
      if (filterForActiveContractsProductsForCustomerID > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractApproved);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractExtended);
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
      }
      if (filterForActiveBrandedContractsProductsForCustomerID > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractApproved);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractExtended);
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForActiveBrandedContractsProductsForCustomerID);
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
      }
      if (filterForProductsLinkedToWorkOrder) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          appServerCache.getStatusID("WO", "10", getSession().getLocale()));
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          appServerCache.getStatusID("WO", "20", getSession().getLocale()));
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          appServerCache.getStatusID("WO", "25", getSession().getLocale()));
        numberOfConditions++;
        stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getID());
        if (filterForWorkOrderProcessingStockroom > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForWorkOrderProcessingStockroom);
        }
        if (!filterForWorkOrderReference.isEmpty()) {
          numberOfConditions++;
          stmt.setString(numberOfConditions, filterForWorkOrderReference);
        }
        if (filterForCustomer > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForCustomer);
        }
        if (filterForDeliveryPoint > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForDeliveryPoint);
        }
        if (filterForDepartment > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForDepartment);
        }
        if (filterForWearer > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForWearer);
        }
      }

      rs = stmt.executeQuery();
      // getFetchSize is only a capacity hint, and the list grows as needed.
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        oneRecordFound = true;
        long id = rs.getLong(1);
        product = setProductFields(orderByCondition, rs, filterForInternalBusinessUnitId, 
          filterForProcessingBusinessUnitId, invoicedBUID, id);
        // rows from PRODUCT_LINK carry id 0: take the link id instead
        if ((alsoNotExisting) && (id == 0L)) {
          stmt1.setString(1, product.getCode());
          rs1 = stmt1.executeQuery();
          // This assumes each union row's code exists in PRODUCT_LINK. It reads the first matching
          // link.
          rs1.next();
          product.setID(rs1.getLong(1));
        }
        al.add(product);
      }

      // nothing found for an exact code: collect the reasons why that product was filtered out
      if ((!oneRecordFound) && (sqlWhere.indexOf("PRODUCT.CODE = ?") >= 0)) {
        String errorMsg = "";
        try {
          String newSql = "SELECT distinct PRODUCT.PRODUCT_ID, PRODUCT.MODEL, PRODUCT.PRODUCTGROUP_ID, PRODUCT.TYPEOFMERCHANDISE  ,PRODUCTGROUP.CODE, PRODUCT.PACKTYPE, PRODUCT.ORPACKCONTENTSALLOWED ";
          if (filterForProductPrefferedSupplierID > 0L) {
            newSql = newSql + ", PRODUCT.SUPPLIER_ID";
          }
          // The column for every non-code condition is appended to the diagnostic select, and the
          // position of the code condition is remembered for binding. If several code conditions
          // exist, the last one wins.
          int noOfCond = sc.getNoConditions();
          int saveIndexProductCode = 0;
          StringBuilder result = new StringBuilder(newSql);
          for (int i = 0; i < noOfCond; i++) {
            if (sc.getField(i).equals("code")) {
              saveIndexProductCode = i;
            } else {
              ABSStringUtils.concatenateStringsToStringBuilder(result, 
                new String[] { ", ", getDBColumnByProperty(sc.getField(i)) });
            }
          }
          newSql = result.toString();
          String newSqlTables = " FROM PRODUCT  ";
          newSqlTables = newSqlTables + 
            " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
          String newSqlWhere = " where " + getDBColumnByProperty("code") + " = ? ";
          newSql = newSql + newSqlTables + newSqlWhere;
          // The failed main statement is closed before it is replaced, so the finally block closes
          // only the diagnostic statement.
          DbUtils.close(rs, stmt);
          stmt = con.prepareStatement(newSql);
          stmt.setObject(1, sc.getValue(saveIndexProductCode));
          rs = stmt.executeQuery();
          if (rs.next()) {
            long realProductID = rs.getLong(1);
            int realMerchandizeType = rs.getInt(4);
            long realProductGroupID = rs.getLong(3);
            String realProductGroupCode = rs.getString(5);
            // Pack type and OR-pack contents are at positions 6 and 7. posToTakeObject then points
            // at the next column, which is where the optional supplier and criteria columns begin.
            int posToTakeObject = 6;
            int realPackType = rs.getInt(posToTakeObject++);
            int realOrPackContentsAllowed = rs.getInt(posToTakeObject++);
            errorMsg = buildErrorMsg_Part1(sc, productGroupID, productType, 
              allowedTypesOfMerchandize, rs, productGroups, 
              filterForProductPrefferedSupplierID, errorMsg, noOfCond, 
              saveIndexProductCode, realMerchandizeType, realProductGroupID, 
              posToTakeObject);
            if (processedBUID != -1L) {
              DbUtils.close(stmt2);
              stmt2 = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = ?  ");
              stmt2.setLong(1, processedBUID);
              stmt2.setLong(2, realProductGroupID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n - " + 
                  getResourceBundle().getString("msgPDProduct14");
              }
            }
            if ((!searchWithoutProductGroups) && (customerID != -1L) && (invoicedBUID == -1L)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from PRODUCTGROUPPERCUSTOMER  where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = ? and  PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? ");
              stmt2.setLong(1, realProductGroupID);
              stmt2.setLong(2, customerID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct15") + " " + 
                  realProductGroupCode + " " + 
                  getResourceBundle().getString("msgPDProduct15_1");
              }
            }
            if ((customerID != -1L) && (invoicedBUID != -1L)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg  where INVOICEBUSINESSUNIT_ID = ? and  CUSTOMERACTIVITIES.CUSTOMER_ID = ? and  CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = ? ");
              stmt2.setLong(1, invoicedBUID);
              stmt2.setLong(2, customerID);
              stmt2.setLong(3, realProductGroupID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct16");
              }
            }
            if (filterForProductSupplierID > -1L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + 
                filterForProductSupplierID + 
                " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID  and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ?  and SUPPLIERPRODUCT.ACTIVE = 'Y' ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct23");
              } else if ("N".equals(rs2.getString(1))) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct24");
              }
            }
            if (filterForUniqueBundle) {
              errorMsg = errorMsg + "\n - " + 
                getResourceBundle().getString("msgNoProductUniqueBundle");
            }
            if (excludeConversionOfCustomerID > -1L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC WHERE PC.STARTDATE <= SYSDATE AND PC.SOURCEPRODUCT_ID = ? AND PC.STATUS <> 2 AND pc.customer_link_id = " + 
                excludeConversionOfCustomerID + " ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgAlreadyConverted");
              }
            }
            if ((searchForActiveOnStockProduct) || (searchForRecordPassiveStock)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select ACTIVE, RECORDPASSIVESTOCK from PRODUCT  WHERE PRODUCT_ID = ? ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                boolean isActive = "Y".equals(rs2.getString(1));
                boolean isRecordPassiveStock = "Y".equals(rs2.getString(2));
                if ((!isActive) && (searchForActiveOnStockProduct)) {
                  errorMsg = errorMsg + "\n -  " + 
                    getResourceBundle().getString("msgPDProduct28");
                }
                if ((!isRecordPassiveStock) && (searchForRecordPassiveStock)) {
                  errorMsg = errorMsg + "\n -  " + 
                    getResourceBundle().getString("msgPDProduct29");
                }
              }
            }
            if (filterForPriceListPerCustomer_CustomerID > -1L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement(" select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = w.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    w.product_id = ?\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = r.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    r.product_id = ?\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = s.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    s.product_id = ? ");
              stmt2.setDate(1, today);
              stmt2.setLong(2, filterForPriceListPerCustomer_CustomerID);
              stmt2.setLong(3, realProductID);
              stmt2.setDate(4, today);
              stmt2.setLong(5, filterForPriceListPerCustomer_CustomerID);
              stmt2.setLong(6, realProductID);
              stmt2.setDate(7, today);
              stmt2.setLong(8, filterForPriceListPerCustomer_CustomerID);
              stmt2.setLong(9, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct27");
              }
            }
            if ((filterForPackType == 1) && (realPackType != 0)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeNoPack");
            }
            if ((filterForORSCleanRoom) && (realPackType != 3)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeCleanroomProduct");
            }
            if ((filterForPackType == 2) && (realPackType != 0) && (realPackType != 2)) {
              errorMsg = errorMsg + "\n -  " + getResourceBundle()
                .getString("msgSrfProductShouldBeNoPackAndNoORPack");
            }
            if ((filterForPackType == 3) && (realPackType != 2)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeORPack");
            }
            if ((filterForSterileOnORPacks == 2) && (realOrPackContentsAllowed != 1) && 
              (realOrPackContentsAllowed != 3)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeNonSterileOrBoth");
            }
            if ((filterForSterileOnORPacks == 1) && (realOrPackContentsAllowed != 2) && 
              (realOrPackContentsAllowed != 3)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeSterileOrBoth");
            }
            if (filterForMultiPlantSettings) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select pps.product_id from plantproductsettings pps where pps.product_id =? and  pps.plant_id = " + 
                getSession().getCurrentBusinessUnit().getPlant().getID() + 
                " and pps.active = 'Y'");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + getResourceBundle()
                  .getString("msgPDProduct_FilterForMultiPlantSettings");
              }
            }
            if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from stockdefinitionperitem sdi where sdi.product_id = ? and sdi.defaultsupplier_id = ? and sdi.stockroom_id = ?");
              stmt2.setLong(1, realProductID);
              stmt2.setLong(2, SDISupplierID);
              stmt2.setLong(3, stockroomID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProductSDISupplier");
              }
            }
            if (excludeBusinessUnitSpecialScans) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement(" select 1           from BUSINESSUNITSPECIALSCAN BUSS,                PRODUCTGROUP            PG,                CUSTOMERACTIVITIES      CA          where BUSS.PRODUCT_ID = ?            and PG.PRODUCTGROUP_ID = ?            and CA.ACTIVITY_ID = PG.ACTIVITY_ID            and CA.CUSTOMER_ID = ?            and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID ");
              stmt2.setLong(1, realProductID);
              stmt2.setLong(2, realProductGroupID);
              stmt2.setLong(3, customerID);
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProductNoSpecialScans");
              }
            }
            if (filterForContractProduct > 0L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("SELECT CP.PRODUCT_ID  FROM CONTRACTPRODUCT CP  JOIN CONTRACT CO    ON CO.CONTRACT_ID = CP.CONTRACT_ID WHERE CO.CONTRACT_ID = ?   AND CP.PRODUCT_ID = ?");
              stmt2.setLong(1, filterForContractProduct);
              stmt2.setLong(2, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDNoContractProduct");
              }
            }
            if (filterForActiveContractsProductsForCustomerID > 0L) {
              DbUtils.close(rs2, stmt2);
              // This diagnostic query resolves the contract status IDs from the status codes "20"
              // and "30" inside SQL. The main query instead binds IDs already resolved from the
              // cache.
              stmt2 = con.prepareStatement("select CP.PRODUCT_ID          from CONTRACTPRODUCT CP          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID          where CP.PRODUCT_ID = ?  \t\t\t\t\tand sysdate between CC.STARTDATE and CC.ENDDATE            and sysdate between CO.STARTDATE and CO.ENDDATE            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\tand CP.ENDDATE > sysdate            and CO.STATUS_ID in \t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?))          and CC.CUSTOMER_LINK_ID = ?");
              stmt2.setLong(1, realProductID);
              stmt2.setString(2, "20");
              stmt2.setString(3, "30");
              stmt2.setLong(4, filterForActiveContractsProductsForCustomerID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + getResourceBundle()
                  .getString("msgPDNoContractProductOnAllContractsForCustomer");
              }
            }
            if (filterForActiveBrandedContractsProductsForCustomerID > 0L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select CP.PRODUCT_ID                           from CONTRACTPRODUCT CP                           join CONTRACT CO                             on CO.CONTRACT_ID = CP.CONTRACT_ID                           join CONTRACTPRODUCTMISCELLANEOUS CPM                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID                           join CONTRACTCUSTOMER CC                             on CC.CONTRACT_ID = CO.CONTRACT_ID                          where CP.PRODUCT_ID = ?                            and sysdate between CC.STARTDATE and CC.ENDDATE                            and sysdate between CO.STARTDATE and CO.ENDDATE                            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.ENDDATE > sysdate            \t\t\t\t\t\t\t\tand CO.STATUS_ID in \t\t\t\t\t\t\t\t \t\t\t\t\t\t\t\t\t(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?))                            and CO.BRANDED = ?                            and CC.CUSTOMER_LINK_ID = ?                            and (CPM.BRANDLESS = ? OR exists (select 1                                                                from CONTRACTCUSTOMERBRAND CCB                                                                join CONTRACTPRODUCTBRAND CPB                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))");
              stmt2.setLong(1, realProductID);
              stmt2.setString(2, "20");
              stmt2.setString(3, "30");
              stmt2.setString(4, "Y");
              stmt2.setLong(5, filterForActiveBrandedContractsProductsForCustomerID);
              stmt2.setString(6, "Y");
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProductNotBrandless");
              }
            }
            if (filterForSalesOnly == 0L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select SALESONLY from PRODUCT where PRODUCT_ID = ? ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if ((rs2.next()) && ("Y".equals(rs2.getString(1)))) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgProductIsSalesOnly");
              }
            }
          } else {
            // The code matches no product at all.
            errorMsg = "\n - " + getResourceBundle().getString("msgPDProduct17");
          }
        } catch (Exception exx) {
          ExceptionHandlerServer.handleWithLogOnly(exx, "");
        }
        // This warning is thrown inside the outer try, so the general catch below handles it and
        // the method then returns null.
        throw new WarningException(errorMsg, "");
      }
    } catch (ProcessCancelledException pce) {
      // a cancelled search returns the rows collected so far
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On any other failure the method returns null, not a partial list.
      al = null;
    }
    finally
    {
      // All three statement pairs are closed, whichever branches opened them. A close failure is
      // reported but does not replace the return value.
      try {
        DbUtils.close(rs, stmt);
        DbUtils.close(rs1, stmt1);
        DbUtils.close(rs2, stmt2);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

    /**
     * Appends one line, each starting with "\n -  ", for every reason why the row in rs was
     * excluded by the selection. The existing errorMsg is kept, so callers can accumulate
     * messages.
     */
    protected String buildErrorMsg_Part1(SelectionCriteria sc,
            long productGroupIDFromSelCriteria,
            int productType,
            List<Object> allowedTypesOfMerchandize,
            ResultSet rs,
            String productGroupIDs,
            long filterForProductPrefferedSupplierID,
            String errorMsg,
            int noOfCond,
            int saveIndexProductCode,
            int realMerchandizeType,
            long realProductGroupID,
            int posToTakeObject) throws SQLException {
        // Column 2 holds the Y/N flag that is compared against the requested product type.
        if (productType == 80) {
            if ("Y".equals(rs.getObject(2))) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDProduct1");
            }
        }

        if (productType == 77) {
            if ("N".equals(rs.getObject(2))) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDProduct2");
            }
        }

        if (productGroupIDFromSelCriteria != -1) {
            if (productGroupIDFromSelCriteria != realProductGroupID) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDProduct3");
            }
        }

        if (productGroupIDs != null && productGroupIDs.length() > 0) {
            // This is a substring test on the id list, so a group id that occurs inside a longer
            // id in the list also counts as found; for example 12 is found in "112,130".
            if (productGroupIDs.indexOf(String.valueOf(realProductGroupID)) < 0) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString(
                                "msgPDProductProductGroupsMultiple");
            }
        }

        if (filterForProductPrefferedSupplierID > 0) {
            // The preferred supplier column is read only when this filter is active, and the read
            // advances posToTakeObject. Later condition columns therefore shift by one depending
            // on this filter.
            if (filterForProductPrefferedSupplierID != rs.getLong(posToTakeObject++)) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString(
                                "msgPDProductPrefferedSupplier");
            }
        }

        if (allowedTypesOfMerchandize != null) {
            if (!allowedTypesOfMerchandize.contains(realMerchandizeType)) {
                if (realMerchandizeType == 2) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct6");
                } else if (realMerchandizeType == 1) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct7");
                } else if (realMerchandizeType == 3) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct8");
                } else if (realMerchandizeType == 4) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct9");
                } else if (realMerchandizeType == 5) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct26");
                }
            }
        }

        // Each condition except the product code one owns exactly one result column, taken in
        // condition order starting at posToTakeObject. The column order of the query must match
        // the order of the conditions.
        for (int i = 0; i < noOfCond; i++) {
            if (saveIndexProductCode != i) {
                if (sc.getField(i).equals("pack")) {
                    // The requested value is cast to String, so a pack condition must carry a
                    // String value.
                    if (!((String) sc.getValue(i)).equals(rs.getString(posToTakeObject))) {
                        if ("Y".equals(sc.getValue(i))) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct4");
                        } else {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct5");
                        }
                    }
                } else if (sc.getField(i).equals("typeOfMerchandise")) {
                    int realTOM = rs.getInt(posToTakeObject);
                    int fixedTOM = (Integer) sc.getValue(i);

                    // Operator 1 reports when the types differ and operator 2 when they are equal.
                    // Type 5 has no message here, although the allowed-types check above has one.
                    if ((realTOM == fixedTOM && sc.getRelOperator(i) == 2)
                            || (realTOM != fixedTOM && sc.getRelOperator(i) == 1)) {
                        if (realTOM == 2) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct6");
                        } else if (realTOM == 1) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct7");
                        } else if (realTOM == 3) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct8");
                        } else if (realTOM == 4) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct9");
                        }
                    }
                } else if (sc.getField(i).equals("active")) {
                    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject))) {
                        if ("Y".equals(sc.getValue(i))) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct10");
                        } else {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct11");
                        }
                    }
                } else if (sc.getField(i).equals("code")) {
                } else if ("product_id".equals(sc.getField(i))) {
                    // The value is cast and unboxed, so a product_id condition must carry a
                    // non-null Long.
                    long filteredProductID = (Long) sc.getValue(i);
                    if (filteredProductID != rs.getLong(posToTakeObject) && (sc.getRelOperator(i) == 1) || (filteredProductID == rs.getLong(posToTakeObject) && sc.getRelOperator(i) == 2)) {
                        errorMsg += "\n -  "
                                + getResourceBundle().getString("msgPDProduct12");
                    }
                } else if (sc.getField(i).equals("recordPassiveStock")) {
                    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject))) {
                        if ("Y".equals(sc.getValue(i))) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct22");
                        } else {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct21");
                        }
                    }
                } else {
                    // Fields without their own message are reported generically as the column name
                    // followed by the value found in the row.
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct13")
                            + " "
                            + getDBColumnByPropertyName(sc.getField(i))
                            + ":"
                            + rs.getObject(posToTakeObject);
                }
                // The position advances for every non-code condition, even where no message was
                // added, so the next condition reads its own column.
                posToTakeObject++;
            }
        }

        if (allowedTypesOfMerchandize != null) {
            if (allowedTypesOfMerchandize.size() < 5) {
            }
        }
        return errorMsg;
    }

    /**
     * Maps one row into a Product, or into a ProductORPack when the pack type is 2 or 3. Columns
     * are read strictly in order through idx, so any change to the select list must be made in the
     * same place here.
     */
    private Product setProductFields(int orderByCondition,
            ResultSet rs,
            long filterForInternalBusinessUnitId,
            long filterForProcessingBusinessUnitId,
            long invoiceBuID, long id) throws SQLException {
        // Reading starts at column 2; column 1 is not read here.
        int idx = 2;

        PersistentObject object = null;
        int packType = rs.getInt(idx++);
        if (packType == 2
                || packType == 3) {
            object = new ProductORPack(id);
        } else {
            object = new Product(id);
        }
        ((Product) object).setPackType(packType);
        ((Product) object).setCode(rs.getString(idx++));
        ((Product) object).setTypeOfMerchandise(rs.getInt(idx++));
        Color color = new Color();
        color.addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(idx++)));
        ((Product) object).setColor(color);
        Fabric fabric = new Fabric();
        fabric.addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(idx++)));
        ((Product) object).setFabric(fabric);

        ((Product) object).setModel("Y".equals(rs.getString(idx++)));

        // Ordering 2 puts the long description in the second of the two description columns.
        // Either way, both columns are consumed, so idx stays aligned.
        if (orderByCondition == 2) {
            idx++; // skip the column not used for this ordering
            ((Product) object).addLongDescription(new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(), rs.getString(idx++)));
        } else {
            ((Product) object).addDescription(new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(), rs.getString(idx++)));
            idx++; // skip the column not used for this ordering
        }

        ((Product) object).setSizeType(
                new SizeType(rs.getLong(idx++)));
        ((Product) object).getSizeType().setCode(rs.getString(idx++));
        ((Product) object).getSizeType().setDescription(rs.getString(idx++));
        ((Product) object).setSoilCountMethod(rs.getInt(idx++));
            long wpID = rs.getLong(idx++);
            ((Product) object).setWashingProcess(rs.wasNull()
                    ? null
                    : new WashingProcess(wpID));
            ((Product) object).setPutUpType(rs.getInt(idx++));
        ((Product) object).setRecordPassiveStock(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).setActive("Y".equals(rs.getString(idx++)));
        ((Product) object).setStoreActiveStockLocation(
                "Y".equals(rs.getString(idx++)));

        ((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
        Timestamp exportDate = rs.getTimestamp(idx++);
            ((Product) object).setExportDate(rs.wasNull()
                    ? null
                    : exportDate);
        ((Product) object).setSquareMeters(rs.getDouble(idx++));
        // Two columns are skipped here; they must stay in the select list to keep the following
        // positions.
        idx += 2;

        ((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));
        ((Product) object).setShowOnMountingOrder(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).setShowOnDisMountingOrder(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).setShowOnPickListRsc(
                "Y".equals(rs.getString(idx++)));

        ((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
        
        // The default quality, sales and mounting grades treat both SQL NULL and 0 as "no grade".
        // The residual value scheme treats only NULL that way.
        long idGrade = rs.getLong(idx++);
        ((Product) object).setDefaultQualityGrade(!rs.wasNull() && idGrade!=0L ? new QualityGrade(idGrade) : null);
        ((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));
        
        long idResidualValue = rs.getLong(idx++);
        ((Product) object).setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(idResidualValue));
        
        idGrade = rs.getLong(idx++);
        ((Product) object).setDefaultSalesGrade(!rs.wasNull() && idGrade!=0L ? new QualityGrade(idGrade) : null);

        idGrade = rs.getLong(idx++);
        ((Product) object).setDefaultMountingGrade(!rs.wasNull() && idGrade!=0L ? new QualityGrade(idGrade) : null);        
        
        
        ((Product) object).setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
        
        int sterile = rs.getInt(idx++);
        // A sterile value is stored only on OR packs, but its column is always consumed.
        if (!rs.wasNull() && object instanceof ProductORPack){
          ((ProductORPack)object).setSterile(sterile);
        }
        
        ((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));

        ((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
        ((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));
        // A NULL min or max delivery quantity becomes 0.
        int res = rs.getInt(idx++);
        ((Product) object).setMinQtyToDeliver(rs.wasNull() ? 0 : res);
        res = rs.getInt(idx++);
        ((Product) object).setMaxQtyToDeliver(rs.wasNull() ? 0 : res);
        long mrpCodeID = rs.getLong(idx++);
        ((Product) object).setMrpCode(rs.wasNull()?null:new MRPCode(mrpCodeID));
        ((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
        ((Product) object).getProductGroup().setCode(rs.getString(idx++));
        ((Product) object).getProductGroup().setFixedStockroom(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).getProductGroup().setDescription(rs.getString(idx++));
        ((Product) object).getProductGroup().setActivity(
                new Activity(rs.getLong(idx++)));
        ((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
        ((Product) object).getProductGroup().getActivity().setDescription(
                rs.getString(idx++));
        long defaultStockroomID = rs.getLong(idx++);
        // Without a stockroom, its code and name columns are skipped so the next columns line up.
        if (rs.wasNull()) {
            ((Product) object).setDefaultStockroom(null);
            idx += 2;
        } else {
            ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
            ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                ((Product) object).getDefaultStockroom().setName(
                        rs.getString(idx++));
        }
                ((Product) object).setChargeLossForPool(
                        "Y".equalsIgnoreCase(rs.getString(idx++)));
                
                ((Product) object).setAllowPreWash(rs.getInt(idx++));
                
                ((Product) object).setSalesOnly("Y".equals(rs.getString(idx)));
                
                // Only when both business unit filters are set is the legacy group code
                // overwritten, with the form "processing*internal*invoice"; for example 4*7*9.
                if (filterForInternalBusinessUnitId != -1 && 
                        filterForProcessingBusinessUnitId != -1){
                    
                ((Product) object).getProductGroup().setLegacyProductGroupCode(
                        filterForProcessingBusinessUnitId+"*"+
                        filterForInternalBusinessUnitId+"*"+
                        invoiceBuID
                 );
                
        }

        return (Product) object;
    }

    /**
     * Returns the value of the condition for filterName and removes that condition from sc, so the
     * later matching does not see it again. Returns null when sc is null or has no such condition.
     */
    protected Object calculateFilterValue(SelectionCriteria sc, String filterName) {
        SelectionCriteria.ConditionObject co = null;
        Object filterValue = null;

        if (sc != null) {
            co = sc.getConditionForField(filterName);
        }
        if (co != null) {
            filterValue = co.getValue();
            sc.removeCondition(co);
        }

        return filterValue;
    }

    /**
     * When we search for the product in the search field, we have to show the one through PRODUCT_LINK also
     *
     * @param productCode            String describing product code
     * @param searchForNotExisting   boolean
     * @return the product found, or null if none is found
     * @throws ServerArchipelException
     */
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PersistentObject object = null;
        // This flag decides both the extra PUIS.TYPE column and its join, and the matching null in
        // the PRODUCT_LINK branch; all three must stay in step.
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            //fill in regular columns
            String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, POP.STERILE, PRODUCT.CODE, "
                    + " PRODUCT.TYPEOFMERCHANDISE, "
                    + getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(1))
                    + ", "
                    + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID))
                    + ", "
                    + " PRODUCT.MODEL, "
                    + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", "
                    + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", "
                    + " PRODUCT.SIZETYPE_ID, PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, "
                    + " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, "
                    + "PRODUCT.SQUAREMETERS, PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, "
                    + "PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, "
                    + "PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.LOTNUMBERREQUIRED , PRODUCT.PACKTYPE, "
                    + "PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID , "
                    + "PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM, "
                    + " UPPER(" + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc, "
                    + " A.ACTIVITY_ID, A.CODE, "
                    + " UPPER(" + getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc, "
                    + " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME "
                    + ", PRODUCT.PACK, PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.BULKPACKINGACTIVESTOCKTYPE "
                    + (hasUniqueItemServiceModule ? ", PUIS.TYPE" : "");
            //fill in the tables
            String sqlTables = " from PRODUCT "
                    + "left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                    + " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID "
                    + " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID"
                    + (hasUniqueItemServiceModule ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : " ");
            //fill in the WHERE statement
            String sqlStatement = sqlColumns + sqlTables + " where PRODUCT.CODE = ?";
            if (searchForNotExisting) {
                // The PRODUCT_LINK branch must yield the same number of columns, in the same order
                // and compatible types, as the PRODUCT select above, including the optional unique
                // item service column; adding or moving a column in one part without the other
                // breaks the UNION or shifts every later index.
                sqlStatement += " UNION ALL "
                        + "select distinct 0, null, PRODUCT_LINK.CODE, "
                        + " 1, " + " '', " + " '', " + " 'N', "
                        + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", "
                        + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", "
                        + " 0, 0, 0, 0, "
                        + " 'N', 'N', 'N', 'N', null, 0 ,"
                        + "'N', 'N', 'N', 'N', 'N', 0 , 100, "
                        + "null, null, 'N', 0, null, 0, 0, 0, "
                        + "null, null, null, 'N', "
                        + "null, null, null, null, null, null, null, "
                        + "'N', 'N', 0, 0 "
                        + (hasUniqueItemServiceModule ? ", null " : "")
                        + " from PRODUCT_LINK "
                        + " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, productCode);
            rs = stmt.executeQuery();
            // Only the first row is read; if the joins give more than one row for the code, the
            // rest are ignored, and the result depends on the database's row order.
            if (rs.next()) {
                // Columns are read strictly by position, so every read below must advance idx
                // exactly once in the order of sqlColumns, even when the value is discarded.
                int idx = 1;
                long id = rs.getLong(idx++);
                // The UNION branch always returns 0 as its first column, so an id of 0 with
                // searchForNotExisting set marks a row that came from PRODUCT_LINK, not from
                // PRODUCT.
                if (!(searchForNotExisting && id == 0)) {
                    // POP.STERILE comes from a left outer join, so a NULL here means the product
                    // has no PRODUCTORPACK row and is built as a plain Product; any value,
                    // including 0, makes it a ProductORPack.
                    int sterile = rs.getInt(idx++);
                    if (rs.wasNull()) {
                        object = new Product(id);
                    } else {
                        object = new ProductORPack(id);
                        ((ProductORPack) object).setSterile(sterile);
                    }
                } else {//search in the PRODUCT_LINK table
                    // The first statement and result set are closed before reuse, because both
                    // variables are reassigned here and the finally block only closes the last
                    // ones.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
                    stmt.setString(1, productCode);
                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        // A product found only through PRODUCT_LINK carries nothing but the link
                        // id; none of the other fields are filled in.
                        object = new Product(rs.getLong(1));
                        return (Product) object;
                    } else {
                        return null;
                    }
                }
                ((Product) object).setCode(rs.getString(idx++));
                ((Product) object).setTypeOfMerchandise(rs.getInt(idx++));
                // Color and fabric are built without an id and carry only the description in the
                // current session language.
                Color color = new Color();
                color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setColor(color);
                Fabric fabric = new Fabric();
                fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setFabric(fabric);
                ((Product) object).setModel("Y".equals(rs.getString(idx++)));
                ((Product) object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setSizeType(new SizeType(rs.getLong(idx++)));
                ((Product) object).setSoilCountMethod(rs.getInt(idx++));
                // A NULL washing process id leaves the washing process unset rather than creating
                // one with id 0.
                long wpID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setWashingProcess(null);
                } else {
                    ((Product) object).setWashingProcess(new WashingProcess(wpID));
                }
                ((Product) object).setPutUpType(rs.getInt(idx++));
                ((Product) object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                ((Product) object).setActive("Y".equals(rs.getString(idx++)));
                ((Product) object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                ((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
                // The timestamp is kept only when the column was not NULL, so an unset export date
                // stays null.
                Timestamp exportDate = rs.getTimestamp(idx++);
                ((Product) object).setExportDate(rs.wasNull() ? null : exportDate);
                ((Product) object).setSquareMeters(rs.getDouble(idx++));
                ((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
                ((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                // A default grade id of 0 is treated the same as NULL and leaves the grade unset.
                long idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultQualityGrade(null);
                } else {
                    ((Product) object).setDefaultQualityGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultSalesGrade(null);
                } else {
                    ((Product) object).setDefaultSalesGrade(new QualityGrade(idGrade));
                }
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultMountingGrade(null);
                } else {
                    ((Product) object).setDefaultMountingGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setPackType(rs.getInt(idx++));
                ((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
                ((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));
                // A NULL minimum or maximum quantity is stored as 0.
                int res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMinQtyToDeliver(0);
                } else {
                    ((Product) object).setMinQtyToDeliver(res);
                }
                res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMaxQtyToDeliver(0);
                } else {
                    ((Product) object).setMaxQtyToDeliver(res);
                }
                // A NULL MRP code id leaves the MRP code unset.
                long mrpCodeID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMrpCode(null);
                } else {
                    ((Product) object).setMrpCode(new MRPCode(mrpCodeID));
                }
                ((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
                ((Product) object).getProductGroup().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
                ((Product) object).getProductGroup().setDescription(rs.getString(idx++));
                ((Product) object).getProductGroup().setAllDescriptions(pdProductGroup.getAllDescriptions(((Product) object).getProductGroup().getID()));

                ((Product) object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                ((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

                // The stockroom code and name come from the same left join, so when the id is NULL
                // they are skipped by advancing idx twice to keep the later columns aligned.
                long defaultStockroomID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setDefaultStockroom(null);
                    // Both increments are needed: one for S.CODE and one for S.NAME.
                    idx++;
                    idx++;
                } else {
                    ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
                    ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                    ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
                }
                ((Product) object).setPack("Y".equals(rs.getString(idx++)));
                ((Product) object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setAllowPreWash(rs.getInt(idx++));
                ((Product) object).setBulkPackingActiveStockType(rs.getInt(idx++));
                // The unique item service type is the last column and only exists when the module
                // is active; idx is not advanced because nothing is read after it.
                if (hasUniqueItemServiceModule) {
                    ((Product) object).setUniqueItemService(new ProductUniqueItemService(((Product) object).getID()));
                    ((Product) object).getUniqueItemService().setType(rs.getInt(idx));
                }
                ((Product) object).setAllModificationGroups(loadAllModificationGroups(((Product) object).getID()));
            }
        } catch (Exception e) {
            // Any failure, including SQL errors, is passed to the exception handler, and the
            // method then falls through to return whatever object had been built so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing here covers both the first query and the PRODUCT_LINK lookup, since rs and
            // stmt always point to the last opened ones.
            DbUtils.close(rs, stmt);
        }
        return (Product) object;
    }

    /**
     * finds and returns all products according to the provided criteria
     *
     * @param sc selection criteria
     * @return ArrayList all elements that are found
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The value -1L is passed as the second argument to the two-argument overload.
        return getCollection(sc, -1L);
    }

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

    /**
     * Builds and runs one query over products and returns a list with one entry per row: either
     * the Product itself or whatever the row helper maps it to. Returns null if a SQLException
     * occurs. A business unit id of -1 means no business-unit filter.
     */
    public ArrayList getCollection(SelectionCriteria sc,
                                   long              aBusinessUnitId,
                                   ITableRowHelper   aTableRowHelper)
        throws ServerArchipelException
    {
        Connection         con   = Transaction.getConnection();
        PreparedStatement  stmt  = null;
        ResultSet          rs    = null;
        ArrayList          al    = null;
        Product            p     = new Product();

        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String crtLanguageID = String.valueOf(languageID);

        boolean onlyForCurrentPlant = false;
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
	    // With US tax definition, the taxable country follows the plant of the current business
	    // unit. Otherwise the default taxable country is used. A null country drops the tax join,
	    // and the tax group columns become nulls.
	    Country country = (isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(),false) : pdCountry.getTaxableCountry());

	    boolean hasMicross = false;
	    boolean hasBDE = false;

        // A failure to read the setting is logged and treated as 0, so the min/max columns are
        // simply left out rather than failing the whole query.
        int minMaxQtyToDeliverSetting = 0;
        try {
        	minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
        } catch (Exception e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	minMaxQtyToDeliverSetting = 0;
        }
        
        // The plant marker is taken out of the criteria before getSQLWhere sees it, so it is not
        // rendered as an ordinary condition. It is applied instead as a join to
        // PLANTPRODUCTSETTINGS and an extra bound plant id.
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
        	onlyForCurrentPlant = true;
        	sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }
        boolean bcentralStockRoomCondition= false;
        // Like the plant marker, this condition is removed before the where clause is built. It
        // only switches on the extra stockroom columns and join.
        if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
        	bcentralStockRoomCondition = true;
        	sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
        }
        
        hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        try
        {
        	String sqlColumns = 
 	            " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT.PACKINGSEQUENCE,  " +
	            " PRODUCT.PACKINGAMOUNT, PRODUCT.ACTIVE, PRODUCT.GARMENTSET, PRODUCT.PACK, " + 
	            " PRODUCT.MODEL,  PRODUCT.OCCUPANCYRELATED, PRODUCT.SPECIALSIZE, PRODUCT.VOLUMEUNITS, " + 
	            " PRODUCT.THEORETICALWEIGHT,  PRODUCT.LEGACYPRODUCTCODE,  " + 
	            " PRODUCT.SOILCOUNTMETHOD, PRODUCT.RECORDPASSIVESTOCK,  " + 
	            " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.MINIMUMTURNAROUND,  " + 
	            " PRODUCT.AUTOREPLACEMENT, PRODUCT.SHORTDESCRIPTION, PRODUCT.ALLOWONEOFFORDERINGONRA, " + 
	            " PRODUCT.CODETAPEPLACEMENT_ID, " + 
    		    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " +
    		    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + 
                ",  PRODUCT.FABRIC_ID, FABRIC.CODE, " + 
    		    getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", crtLanguageID) +
    		    ",  PRODUCT.COLOR_ID, COLOR.CODE, " + 
    		    getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", crtLanguageID) +
    		    ",  PRODUCT.SUPPLIER_ID, SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, " + 
    		    " PRODUCT.SIZETYPE_ID, SIZETYPE.CODE, " +
    		    getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", crtLanguageID) + 
        	    ",  PRODUCT.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, " + 
        	    getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", crtLanguageID) + 
        	    ",  PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, " + 
        	    getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID) + 
            	",  PRODUCT.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, " + 
            	getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID) + 
            	",  PRODUCT.PARENTPRODUCT_ID, a.CODE, " + 
            	getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", crtLanguageID) + 
            	",  PRODUCT.REGISTRATIONUNIT_ID, REGISTRATIONUNIT.CODE, "+ 
            	getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", crtLanguageID) +
            	",  PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, " +  
            	" a.PRODUCTGROUP_ID, PRODUCTGROUPa.CODE, " + 
            	getCFsDescriptionSubSelect("a.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID) + 
            	", " +
            	" a.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYa.CODE, " + 
            	getCFsDescriptionSubSelect("a.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID) + 
            	", " +
            	" PRODUCT.INVOICECOLUMN, " + 
            	" PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, " + 
            	" PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, " +
				" PRODUCT.LOSSTURNOVERGROUP_ID, " + 
            	" PRODUCT.MAXWASHES, PRODUCT.UNIQUEPOOLITEM, PRODUCT.PUTUPTYPE, PRODUCT.EXCHANGEMETHOD, " + 
            	" PRODUCT.EANNUMBER, " + 
            	" PRODUCT.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, PRODUCT.FULFILLMENTGROUP, " +
            	" PRODUCT.STOREACTIVESTOCKLOCATION, " + 
            	" PRODUCT.MISPRODUCT_ID, MISPRODUCT.CODE, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, " +
            	" PRODUCT.SQUAREMETERS, ";
            
            // The Micross part always adds nine columns, real or literal. The reader skips the
            // same nine (idx += 9) when the module is off, so the count here and there must stay
            // equal.
            if (hasMicross) {
            	sqlColumns = sqlColumns +
            	" pdm.PRODUCT_ID, pdm.STORAGELINE, pdm.OVERFLOWLINE, pdm.OVERFLOWLINE2, pdm.CLEANLINE, " + 
            	" pdm.AMBERWEIGHT, pdm.REDWEIGHT, pdm.OVERWEIGHT, pdm.DRYPROGRAM ";
            } else {
            	// placeholders keep the column positions when the module is absent
            	sqlColumns = sqlColumns +
            	" 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
            }
            
            sqlColumns = sqlColumns +
            ", PRODUCT.MAXCARTQTY, " + 
            "  PRODUCT.ADVANCETURNOVERGROUP_ID , PRODUCT.CORRECTIONSTURNOVERGROUP_ID, PRODUCT.OPTIMAFACTOR, " + 
            "  PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, " +
            	getCFsDescriptionSubSelect("PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME", crtLanguageID) + 
            " , PRODUCT.ABCCODE, null, "; 
            
            // Exactly one column is added in either branch, so the positions of the columns after
            // it are the same with and without BDE.
            if (hasBDE) {
            	sqlColumns = sqlColumns +
            " provgr.PROVISIONGROUP_ID";
            } else {
            	sqlColumns = sqlColumns +
            " 0 ";
            	
            } 
            
            sqlColumns = sqlColumns +
            " , PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID ";
            sqlColumns = sqlColumns +
            " , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID ";
            sqlColumns = sqlColumns + " , PRODUCT.DELIVERFROMONPICKLISTRSC ";
    		sqlColumns = sqlColumns + " , PRODUCT.ALTERNATIVESIZERESERVATION ";
            // Three columns are added either way, matching the three-column step on the read side
            // (the tax group id plus two skipped or read columns).
            if (country != null) {
            	sqlColumns = sqlColumns +
            ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE,TAXGROUP.DESCRIPTION ";
            } else {
            	sqlColumns = sqlColumns +
            ", null, null, null ";
            }
            sqlColumns = sqlColumns +
            ", PRODUCT.REMARK, PRODUCT.REMARKFORWEB " + 
            ", PRODUCT.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING ";
            // These four columns exist only when the central stockroom condition was given. The
            // reader reads them under the same flag, so the two checks must stay in step.
            if(bcentralStockRoomCondition)
               sqlColumns = sqlColumns +", PRODUCT.DEFAULTSTOCKROOM_ID, PRODUCT.FIXEDSTOCKROOM, S.CODE, S.NAME ";
            // These two columns are selected only for setting values 1 and 2. The reader tests the
            // same two values before reading them.
            if (minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2) 
            	sqlColumns = sqlColumns + ", PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER ";
            sqlColumns = sqlColumns +
            ", PRODUCT.LOANTURNOVERGROUP_ID, PRODUCT.EXTRABAG, PRODUCT.SALESONLY, PRODUCT.BULKPACKINGACTIVESTOCKTYPE, PRODUCT.MMPDEFAULTPERCENTAGE, PRODUCT.AUTOSOIL, PRODUCT.MATERIALLOSSPROTECTION ";

            String sqlTables =   " from PRODUCT left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID " + 
            	" left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID " + 
                " left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID " + 
                " left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID " + 
                " left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID " +
                " left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";

            // The country id is written into the SQL text rather than bound as a parameter, so it
            // does not change the parameter numbering below.
            if (country != null) {
            	sqlTables = sqlTables + 
                "left outer join (PRODUCTTAX join TAXGROUP on " + 
                "									PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and " +
            	"									PRODUCTTAX.COUNTRY_ID = " + country.getID() + ") " + 
                " on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
            }
            if (hasMicross) {
            	sqlTables = sqlTables +
            " left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
            }
            if(bcentralStockRoomCondition){
            	sqlTables = sqlTables +  " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";  
            }
            // Comma-joined tables after the outer joins are restricted through the where clause
            // that follows. A product with no matching row in any of them, or in its parent
            // product, is not returned.
            sqlTables = sqlTables + " , FABRIC, COLOR, SUPPLIER, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, " + 
            (onlyForCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "") +   
            " 	PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID  " + 
            "		left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
            // The provision group is joined through the parent product alias a, not the product
            // itself.
            if (hasBDE) {
            	sqlTables = sqlTables + 
            "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID " ;
            } 
         
            String sqlWhere = 		
            " where  PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and " + 
            " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and " + 
            " PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID and " + 
            " PRODUCT.COLOR_ID = COLOR.COLOR_ID and " + 
            " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and " + 
            " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and " + 
            " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";
            
            String whereClause = getSQLWhere(sc);
            if (whereClause != null) {
            	sqlWhere = sqlWhere + " and " + whereClause;
            }

            // This subquery's placeholder comes after those of the selection criteria in the SQL
            // text, and it is bound in that same order below.
            if (aBusinessUnitId != -1) {
                sqlWhere += " and exists " +
                            "(select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
                             " where BUSINESSUNIT_ID = ? and " +
                             " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
                             " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }

            // The plant placeholder is the last one in the text, so it is bound after the business
            // unit id.
            sqlWhere += (onlyForCurrentPlant ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND " +
                                "									PPS.PLANT_ID = ? " : "");
                         
            String sqlStatement = sqlColumns + sqlTables + sqlWhere;
            
            stmt = con.prepareStatement(sqlStatement);
            // Holds the index of the last bound parameter. The criteria take positions 1..n, and
            // the optional business unit and plant ids follow. For example, with 2 conditions plus
            // both options, they bind at 3 and 4.
            int numberOfConditions = 0;
            
            // Criteria parameters are bound only when a where clause was produced, which keeps the
            // count at 0 otherwise.
            if (whereClause != null) {
            	doBindVariables(stmt, sc);
            	if (sc != null) {
            		numberOfConditions = sc.getNoConditions();
            	}
            }
            
            // further parameters follow those bound from the selection criteria
            if (aBusinessUnitId != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, aBusinessUnitId); 
             }
            if (onlyForCurrentPlant) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID()); 
            }

            rs = stmt.executeQuery();
             
            al = new ArrayList();
            while (rs.next()) {
            	
               // Columns are read strictly by position, so idx must advance past every selected
               // column, including those skipped for null ids. Otherwise every later read shifts
               // onto the wrong column.
               int idx = 1;
               long id = rs.getLong(idx++);
               
               p = new Product( id, false );
               p.setCode(rs.getString(idx++));
               p.setPackingSequence(rs.getInt(idx++));
               p.setPackingAmount(rs.getShort(idx++));
               p.setActive("Y".equals(rs.getString(idx++)));
               p.setGarmentSet("Y".equals(rs.getString(idx++)));
               p.setPack("Y".equals(rs.getString(idx++)));
               p.setModel("Y".equals(rs.getString(idx++)));
               p.setOccupancyRelated("Y".equals(rs.getString(idx++)));
               p.setSpecialSize("Y".equals(rs.getString(idx++)));
               p.setVolumeUnits(rs.getFloat(idx++));
               p.setTheoreticalWeight(rs.getDouble(idx++));
               p.setLegacyProductCode(rs.getString(idx++));
               p.setSoilCountMethod(rs.getInt(idx++));
               p.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
               p.setTypeOfMerchandise(rs.getInt(idx++));
               p.setMinimumTurnAround(rs.getDouble(idx++));
               p.setAutoReplacement(rs.getDouble(idx++));
               p.setShortDescription(rs.getString(idx++));
               p.setAllowOrderingOnRA("Y".equals(rs.getString(idx++)));
               // The placement id column is nullable. Only a non-null value creates a
               // CodeTapePlacement.
               long codeTempPlacementID = rs.getLong(idx++);
               if (!rs.wasNull())
            	   p.setCodeTapePlacement(new CodeTapePlacement(codeTempPlacementID));
               
               // Both description columns come from the same subselect, keyed by the product id in
               // the current language.
               p.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
               p.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));

               p.setFabric(new Fabric(rs.getLong(idx++),
            		              rs.getString(idx++),
                                  new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
                		  
               p.setColor(new Color(rs.getLong(idx++),
  	                           rs.getString(idx++),
                               new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
                		  
               p.setSupplier(new Supplier(rs.getLong(idx++),
                               		      false,
    	                                  rs.getInt(idx++),
                                          rs.getString(idx++)));
                		  
               p.setSizeType(new SizeType(rs.getLong(idx++),
    	                                 rs.getString(idx++),
                                         new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
    
               p.setWashingProcess(new WashingProcess(rs.getLong(idx++),
	                                                  rs.getString(idx++),
                                                      new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
                		  
               // For a null product group, its code and description columns are skipped so the
               // following reads stay aligned.
               long idProductGroup = rs.getLong(idx++);
               if (rs.wasNull()) {
                  p.setProductGroup(null);
                  // skip code and description
                  idx++;
    	     	  idx++;
               } else {
                     p.setProductGroup(new ProductGroup(idProductGroup,
                                                           rs.getString(idx++),
                                                           new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               long idWeighingCategory = rs.getLong(idx++);
               if (rs.wasNull()) {
                  p.setWeighingCategory(null);
                  idx++;
    	     	  idx++;
               } else {
                  p.setWeighingCategory(new WeighingCategory(idWeighingCategory, 
                		                                        rs.getString(idx++),
                                                                new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               // The parent is always present because the where clause requires
               // PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID.
               Product parentProduct = new Product(rs.getLong(idx++),
                                                   rs.getString(idx++),
                                                   new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
               
               p.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++),
            		                                         rs.getString(idx++),
                                                             new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               p.setSystemUserID(rs.getLong(idx++));
               p.setTimestamp(rs.getTimestamp(idx++));

               // These columns describe the parent product's group and weighing category from the
               // a alias joins, and are read in the same skip-on-null pattern.
               idProductGroup = rs.getLong(idx++);
               if (rs.wasNull()) {
                  parentProduct.setProductGroup(null);
                  idx++;
    	     	  idx++;
               } else {
                     parentProduct.setProductGroup(new ProductGroup(idProductGroup,
                                                           rs.getString(idx++),
                                                           new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               idWeighingCategory = rs.getLong(idx++);
               if (rs.wasNull()) {
                  parentProduct.setWeighingCategory(null);
                  idx++;
    	     	  idx++;
               } else {
                  parentProduct.setWeighingCategory(new WeighingCategory(idWeighingCategory, 
                		                                        rs.getString(idx++),
                                                                new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               p.setParentProduct(parentProduct);
               p.setInvoiceColumn(rs.getInt(idx++));
               
               // Each turnover group id is nullable. A null leaves that group unset on the product
               // instead of creating one with id 0.
               long tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setRentTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setWashTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setReplacementTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setSalesTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
            	  p.setLossTurnoverGroup(new TurnoverGroup(tgID));
               }
               p.setMaxWashes(rs.getInt(idx++));
               p.setUniquePoolItem("Y".equals(rs.getString(idx++)));
               p.setPutUpType(rs.getInt(idx++));
               p.setExchangeMethod(rs.getInt(idx++));
               // getLong returns 0 for SQL NULL, so -999 is stored to tell a missing EAN apart
               // from a real value.
               p.setEANNumber(rs.getLong(idx++));
               if (rs.wasNull())
            	   p.setEANNumber(-999L);

               // A null finishing code skips its one code column.
               long finishingCodeID = rs.getLong(idx++);
               if (rs.wasNull()) {
                  p.setFinishingCode(null);
            	  idx++;
               } else {
                  p.setFinishingCode(new FinishingCode(finishingCodeID, 
                	                                      rs.getString(idx++)));
               }
               p.setFulFillmentGroup(rs.getInt(idx++));
               p.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
               // A null MIS product skips its one code column.
               long misProductID = rs.getLong(idx++);
               if (rs.wasNull()) {
            	   p.setMISProduct(null);
            	   idx++;
               } else {
            	   p.setMISProduct(new MISProduct(misProductID, rs.getString(idx++)));
               }
               p.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
               Timestamp exportDate = rs.getTimestamp(idx++);
               p.setExportDate(rs.wasNull() ? null : exportDate);
               
               p.setSquareMeters(rs.getDouble(idx++));
               
               // The first Micross column is the detail's own product id, and it is null when no
               // detail row joins. In that case the remaining eight columns are skipped, but the
               // product still gets an empty ProductDetailMicross.
               if (hasMicross) {
            	   p.setProductDetailMicross(new ProductDetailMicross());
            	   rs.getLong(idx++);
            	   if (!rs.wasNull()) {
            		   // 4 int fields, 3 double fields, 1 int field
            		   p.getProductDetailMicross().fillValues(p.getID(), 
   	                    rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++),
   	                    rs.getDouble(idx++), rs.getDouble(idx++), rs.getDouble(idx++), rs.getInt(idx++));
            	   } else {
            		   idx += 8;
            	   }
               } else {
            	   // Skips the nine literal placeholders selected when Micross is absent.
            	   idx += 9;
               }
               p.setMaxCartQty(rs.getInt(idx++));
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setAdvanceTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setCorrectionsTurnoverGroup(new TurnoverGroup(tgID));
               }
               p.setOptimaFactor(rs.getInt(idx++));
               // The sort address comes from a separate lookup per row and does not read from this
               // result set.
               if (hasAmtSort) {
            	   p.setSortAddress(pdSortAddressProduct.getSortAddress(id));
               }
               // When a residual value scheme is present, its code and description columns follow.
               // Otherwise both are skipped.
               long rvsID = rs.getLong(idx++);
               if (!rs.wasNull()) {
            	   p.setDefaultResidualValueScheme(new ResidualValueScheme(rvsID));
            	   p.getDefaultResidualValueScheme().setCode(rs.getString(idx++)); 
            	   p.getDefaultResidualValueScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),rs.getString(idx++)));
               } else {
            	   idx++; idx++;
               }
               // The column after the ABC code is selected as a literal null.
               p.setABCCode(rs.getString(idx++));
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
            	   p.setWashCOGTurnoverGroup(new TurnoverGroup(tgID));
               }
               // This column is the provision group id with BDE, or the literal 0 without it. A
               // literal 0 is not SQL NULL, so it still produces a ProvisionGroup.
               long provisionGroup_ID = rs.getLong(idx++);
               if (!rs.wasNull()) 
                  p.setDefaultProvisionGroup(new ProvisionGroup(provisionGroup_ID));
	           else 
	        	  p.setDefaultProvisionGroup(null);
	           p.setMountingProduct("Y".equals(rs.getString(idx++)));
	           p.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
	           p.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
	           p.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
	           p.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
	           // A null grade id leaves the default quality grade null rather than creating a
	           // grade with id 0.
	           long idGrade = rs.getLong(idx++);
	           if (rs.wasNull()) 
	        	   p.setDefaultQualityGrade(null);
	           else 
	        	   p.setDefaultQualityGrade(new QualityGrade(idGrade, false));
	           p.setPercentageFirstDelivery(rs.getInt(idx++));
	           idGrade = rs.getLong(idx++);
               if (rs.wasNull()) 
            	   p.setDefaultSalesGrade(null);
               else 
            	   p.setDefaultSalesGrade(new QualityGrade(idGrade, false));
               idGrade = rs.getLong(idx++);
               if (rs.wasNull()) 
            	   p.setDefaultMountingGrade(null);
               else 
            	   p.setDefaultMountingGrade(new QualityGrade(idGrade, false));
               p.setDeliverFromOnPickListRSC(rs.getInt(idx++));
               p.setAlternativeSizeReservation("Y".equals(rs.getString(idx++)));
   		       // Consumes the three tax columns in every case. This means reading id, code and
   		       // description when a tax group matched, and skipping two or three columns
   		       // otherwise.
   		       if (country != null) {
	        	   		long idTaxGroup = rs.getLong(idx++);
	        	   		if (!rs.wasNull()) {
	        	   			p.setTaxGroup(new TaxGroup(idTaxGroup, rs.getString(idx++), rs.getString(idx++), country));
	        	   		} else {
	        	   			idx++;idx++;
	        	   		}
	           } else {
	        	   idx += 3;
	           }
               // The remark columns are read as character streams, so large text values are also
               // handled.
               p.setRemark(saveReader(rs.getCharacterStream(idx++)));
               p.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

	           // A null ranking id skips the ranking text column.
	           long idRanking = rs.getLong(idx++);
	           if (!rs.wasNull()) {
	        	   p.setProductRanking(new ProductRanking(idRanking));
	        	   p.getProductRanking().setRanking(rs.getString(idx++));
	           } else {
	        	   p.setProductRanking(null);
	        	   idx++;
	           }
	          // When there is no default stockroom, its fixed flag, code and name columns are
	          // skipped.
	          if (bcentralStockRoomCondition){
	        	   long defaultStockRoomID = rs.getLong(idx++);
	        		   if (!rs.wasNull()) {
	        		   		p.setDefaultStockroom(new StockRoom (defaultStockRoomID));
	        		   		p.setFixedStockRoom("Y".equals(rs.getString(idx++)));
	        		   		p.getDefaultStockroom().setCode(rs.getString(idx++));
	        		   		p.getDefaultStockroom().setName(rs.getString(idx++));	        		   		
        		   } else {
        			   idx++;idx++;idx++;
        			}
	          }
	           
               if (minMaxQtyToDeliverSetting == 1 ||minMaxQtyToDeliverSetting == 2) {
            	  if (!rs.wasNull()) {
                      p.setMinQtyToDeliver(rs.getInt(idx++));
                      p.setMaxQtyToDeliver(rs.getInt(idx++));
               	  } else {
               		  idx++;idx++;
               	  }
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setLoanTurnoverGroup(new TurnoverGroup(tgID));
               } 
               p.setExtraBag("Y".equals(rs.getString(idx++)));
               p.setSalesOnly("Y".equals(rs.getString(idx++)));
               p.setBulkPackingActiveStockType(rs.getInt(idx++));
               p.setMMPDefaultPercentage(rs.getDouble(idx++));
               p.setAutoSoil("Y".equals(rs.getString(idx++)));
               // This is the last selected column, so idx is not advanced after it.
               p.setMaterialLossProtection(rs.getInt(idx));
               
               boolean added = false;
     		   // With a row helper, the list holds the helper's mapped objects instead of
     		   // products. The product reference is dropped after mapping.
     		   if( aTableRowHelper != null ) {
                        Object obj = aTableRowHelper.mapObjectToRow( p );
                        added = al.add(obj);
                        
                        p = null;
               } else {
                      added = al.add(p);
               }
               
            // Reading stops as soon as the list refuses an element.
            if (!added) break; 
            
            }
           
        }
        catch (SQLException e)
        {
            // The error goes to the server exception handler, and the method then returns null
            // instead of a partial list.
            ExceptionHandlerServer.handle(e);
            al = null;
        }
        finally
        {
            // The result set and statement are closed whether or not the query succeeded. The
            // connection belongs to the transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /** @return the list of products allowed for the customer
     * @param customerID customer ID for which products are read
     * @param businessUnitID business unit for which the products are read
     * @param onlyActive whether to return only the active products as opposed to all (active + inactive)
     * @param checkInvoiceBU - indicates in method getProductListPerCustomer(...) if Invoice Business unit must be checked
     * @param allowedMerchandizeTypes merchandize types allowed for the calling context */
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive, boolean checkInvoiceBU, ArrayList allowedMerchandizeTypes) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, Boolean.valueOf(onlyActive), allowedMerchandizeTypes, null, checkInvoiceBU);
    }

    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, null, null, null, false, false, false, null);
    }

    /**
     * The invoice business unit is -1 and processingBuID is not forwarded; only internalBuID and
     * isCalledFromORS go on.
     */
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException {
        // no invoice business unit is passed on here
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, null, null, Boolean.valueOf(activeProducts), false, false, isCalledFromORS, internalBuID, false, null, true, false);
    }

    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean checkInvoiceBU) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, null, null, false, checkInvoiceBU, false, null);
    }

    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException {
        // uniquePoolProducts is not passed on and the invoice business unit is not checked
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, null, null, false, false, false, null);
    }

    protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, false, -1, checkCleanCount, deliveryDate, true, false);
    }

    /**
     * The invoice business unit is always -1 here even when checkInvoiceBU is set.
     */
    public ArrayList getProductListPerCustomer(DTOProductSearchCriteria dtoProductSearchCriteria) throws ServerArchipelException {
        return getProductListPerCustomer(dtoProductSearchCriteria.getCustomerID(),
                dtoProductSearchCriteria.getBusinessUnitID(), -1,
                Boolean.valueOf(dtoProductSearchCriteria.isOnlyActive()), dtoProductSearchCriteria.getAllowedTypesOfMerchandise(),
                null, null, null, false, dtoProductSearchCriteria.isCheckInvoiceBU(), false, -1, false
                , null, dtoProductSearchCriteria.isAllowedProdUniqueItemService(), dtoProductSearchCriteria.isOnlyNonPlpcBM6());
    }

/** @return the list of active products allowed for the customer
 * @param customerID customer ID for which products are read
 * @param allowedMerchandiseTypes merchandise types allowed for the calling context
 * @param deliveryDate date the product list entries must be active on; today if null
 * @param sc optional selection criteria (internal calculation filter, clean count, uniquely coded) */
    public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, Date deliveryDate, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> productList = null;

        boolean filterForInternalCalc = false;
        long processingBuID = -1;
        long internalBuID = -1;
        long invoiceBuID = -1;
        boolean checkInvoiceBu = false;
        boolean checkCleanCount = false;
        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        long languageID = getSession().getCurrentLanguage().getID();

        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        int idx = 1;

        //SelectionCriteria parameters
        String checkForUniquelyCoded = "";

        try {
            String sqlStatement = null;
            // compose statement depending on type of query - with or without joins to most detail tables
            if (sc != null) {
                // The filter is switched on by the mere presence of the condition; its value is
                // not read.
                filterForInternalCalc = sc.getConditionForField("filterForInternalCalc") != null;
                if (filterForInternalCalc) {
                    if (sc.getConditionForField("processingBusinessUnitID") != null) {
                        processingBuID = ((Long) sc.getConditionForField("processingBusinessUnitID").getValue()).longValue();
                    }
                    if (sc.getConditionForField("internalBusinessUnitID") != null) {
                        internalBuID = ((Long) sc.getConditionForField("internalBusinessUnitID").getValue()).longValue();
                    }
                    checkInvoiceBu = sc.getConditionForField("checkInvoiceBU") != null;
                    if (sc.getConditionForField("invoiceBusinessUnitID") != null) {
                        invoiceBuID = ((Long) sc.getConditionForField("invoiceBusinessUnitID").getValue()).longValue();
                    }
                }
                checkCleanCount = sc.getConditionForField("checkCleanCount") != null;
                // Only when the codeUniquely condition is present is the CODEUNIQUELY filter
                // added; an empty string means neither the condition nor its bind is used.
                if (sc.getConditionForField("codeUniquely") != null) {
                    if (((Boolean) sc.getConditionForField("codeUniquely").getValue()).booleanValue()) {
                        checkForUniquelyCoded = "Y";
                    } else {
                        checkForUniquelyCoded = "N";
                    }

                }
            }

            // Column order in this select must match the read order below: product fields, emblem
            // columns, Micross columns, the two descriptions, then the unique item service type.
            sqlStatement = "select\r\n" + getTableFields("P") + ",\r\n" +
                    ((allowedMerchandiseTypes != null) && allowedMerchandiseTypes.contains(Integer.valueOf(4)) ?
                            "\t\t\tEP.PRODUCT_ID,\r\n\t\t\t\tEP.EMBLEMTYPE,\r\n       EP.EMBLEMFONT_ID,\r\n       EP.TEXTCOLOR_ID,\r\n       EP.BORDERCOLOR_ID,\r\n       EP.SYSTEMUSER_ID,\r\n       EP.TIMESTAMP,\r\n"
                            : "") +
                    ((hasMicross) ?
                            "\t\t\tPDM.PRODUCT_ID,\r\n       PDM.STORAGELINE,\r\n       PDM.OVERFLOWLINE,\r\n       PDM.OVERFLOWLINE2,\r\n       PDM.CLEANLINE,\r\n       PDM.AMBERWEIGHT,\r\n       PDM.REDWEIGHT,\r\n       PDM.OVERWEIGHT,\r\n       PDM.DRYPROGRAM,\r\n       PDM.SYSTEMUSER_ID,\r\n       PDM.TIMESTAMP,\r\n" : "") +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ",\r\n" +
                    getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                    "\r\n" + ((hasUniqueItemServiceModule) ? ", PUIS.TYPE" : "") +
                    "\r\nfrom PRODUCT P\r\n" +
                    ((hasUniqueItemServiceModule) ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID " :
                            "") + "\r\n" +
                    (((allowedMerchandiseTypes != null) && allowedMerchandiseTypes.contains(Integer.valueOf(4))) ?
                            "  left outer join EMBLEMPRODUCT EP\r\n    on EP.PRODUCT_ID = P.PRODUCT_ID\r\n" :
                            "") +
                    ((hasMicross) ? "  left outer join PRODUCTDETAILMICROSS PDM\r\n    on PDM.PRODUCT_ID = P.PRODUCT_ID\r\n" : "") +
                    " where P.PRODUCT_ID in\r\n       (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT \r\n \t\t\t\t" +
                    "where PLPC.CUSTOMER_ID = ?\r\n \t\t\t\tand PRODUCT.PRODUCT_ID = PLPC.PRODUCT_ID \r\n" +
                    (!checkForUniquelyCoded.isEmpty() ? " and PLPC.CODEUNIQUELY = ? " : "") +
                    (checkCleanCount ? " and PLPC.CLEANCOUNT = ? " : "");

            // A null or empty list adds no type restriction; the bind loop below then binds
            // nothing, matching this.
            if ((allowedMerchandiseTypes != null) && !allowedMerchandiseTypes.isEmpty()) {
                sqlStatement += " AND " + prepareConditionsForSqlInSplitted("PRODUCT.TYPEOFMERCHANDISE", allowedMerchandiseTypes.size());
            }

            //filter active from general
            sqlStatement += " and PRODUCT.ACTIVE = 'Y'";

            //Filter for InternalCalc
            if (filterForInternalCalc) {
                // Refers to PLPC from the sub-select, so this text must be appended while that
                // sub-select is still open.
                sqlStatement += "and exists\r\n (select 1\r\n          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n         where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n";
                sqlStatement += "and ( ";
                // Without a processing BU the activity may match either the internal BU by process
                // BU or the allowed internal calc filter; with one, both the process BU (and
                // optionally invoice BU) and the filter must hold.
                if (processingBuID == -1) {
                    //no processing BU requested: the internal BU is bound instead
                    sqlStatement += " CA.PROCESSBUSINESSUNIT_ID = ? or " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                } else {
                    //with requested ProcessingBU
                    sqlStatement += " CA.PROCESSBUSINESSUNIT_ID = ?\r\n"
                            + ((checkInvoiceBu && (invoiceBuID > 0)) ? "and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" : "")
                            + " and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                }
                sqlStatement += ") ";
                // The product group is matched both on the product itself and on its parent, so a
                // model product is accepted through its parent's group.
                sqlStatement +=
                        "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "           and PG.PRODUCTGROUP_ID in\r\n" + "               (select PRODUCTGROUP_ID\r\n"
                                + "                  from PRODUCT\r\n" + "                 where PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
                                + "                union all\r\n" + "                select PROD.PRODUCTGROUP_ID\r\n"
                                + "                  from PRODUCT PROD, PRODUCT MODEL\r\n"
                                + "                 where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID\r\n"
                                + "                   and MODEL.PRODUCT_ID = PLPC.PRODUCT_ID))";

            }

            // The delivery date placeholder is always the last one and closes the PLPC sub-select
            // opened in the where clause, so any new filter on PLPC must be appended before this
            // line.
            sqlStatement += " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE\r\n)";
            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the exact order their placeholders appear in the text:
            // customer, codeUniquely, clean count, merchandise types, internal calc BUs, then the
            // delivery date. Adding a condition to the SQL without a matching bind at the same
            // position shifts every later value.
            idx = 1;
            stmt.setLong(idx++, customerID);
            if (!checkForUniquelyCoded.isEmpty()) {
                stmt.setString(idx++, checkForUniquelyCoded);
            }
            if (checkCleanCount) {
                stmt.setString(idx++, "Y");
            }

            if (allowedMerchandiseTypes != null) {
                for (int i = 0; i < allowedMerchandiseTypes.size(); i++) {
                    stmt.setInt(idx++, allowedMerchandiseTypes.get(i).intValue());
                }
            }

            if (filterForInternalCalc) {

                // Mirrors the SQL built above: without a processing BU the first placeholder is
                // filled with the internal BU, and the invoice BU is only bound when the
                // with-processing-BU branch added its placeholder.
                if (processingBuID != -1) {
                    stmt.setLong(idx++, processingBuID);
                } else {
                    stmt.setLong(idx++, internalBuID);
                }

                // The same condition as when composing the SQL, including invoiceBuID > 0, so that
                // the placeholder and its bind stay in step; an invoice BU of -1 or 0 adds
                // neither.
                if (checkInvoiceBu && (invoiceBuID > 0)) {
                    stmt.setLong(idx++, invoiceBuID);
                }
                // The SQL returned by getInternalCalcFilterForAllowedSql is bound with the
                // internal BU twice here, so it is expected to contain two placeholders; this
                // holds in both the processing BU and the internal BU branch.
                stmt.setLong(idx++, internalBuID);
                stmt.setLong(idx++, internalBuID);
            }

            if (deliveryDate != null) {
                stmt.setDate(idx++, deliveryDate);
            } else {
                // No delivery date means the entries must be active today.
                stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            }

            // execute statement and process results
            rs = stmt.executeQuery();

            productList = new ArrayList<>();
            while (rs.next()) {

                idx = 1;
                Product product = new Product(rs.getLong(idx++));
                idx = readDataIntoObject(rs, product, idx);

                // read detail tables
                if ((allowedMerchandiseTypes != null) && allowedMerchandiseTypes.contains(Integer.valueOf(4))) {
                    // Emblem columns are selected for every row once type 4 is allowed, because of
                    // the outer join, so the index must move past them even when this product is
                    // not an emblem.
                    if (product.getTypeOfMerchandise() == 4) {
                        product.setEmblemProduct(new EmblemProduct(rs.getLong(idx++)));
                        idx = readDataIntoObjectEmblem(rs, product.getEmblemProduct(), idx);
                    } else {
                        // skip over the emblem columns if not an emblem
                        idx += 7;
                    }
                }
                // also for micross
                if (hasMicross) {
                    product.setProductDetailMicross(new ProductDetailMicross(rs.getLong(idx++)));
                    idx = readDataIntoObjectMicross(rs, product.getProductDetailMicross(), idx);
                }

                // inflate descriptions (long and non-long)
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                if (filterForInternalCalc) {
                    // Carries the BU IDs used for the filter as "processing*internal*invoice",
                    // e.g. "12*-1*-1" when only a processing BU of 12 was given; unset values
                    // appear as -1.
                    String buIDs = processingBuID + "*" + internalBuID + "*" + invoiceBuID;
                    product.getProductGroup().setLegacyProductGroupCode(buIDs);
                }
                if (hasUniqueItemServiceModule) {

                    product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
                    // Read without advancing idx because it is the last column of the row; any
                    // column added after PUIS.TYPE would need idx++ here.
                    product.getUniqueItemService().setType(rs.getInt(idx));

                }
                productList.add(product);
            }

        } catch (Exception e) {
            // Failures are passed to the handler; if it returns, the result is null rather than an
            // empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return (productList);
    }

	protected ArrayList getProductListPerCustomer( long customerID, long businessUnitID, long invoiceBusinessUnitID, Boolean onlyActive,
												   ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean isCalledFromORS, long internalBuID, boolean checkCleanCount, Date deliveryDate, boolean isAllowedProdUniqueItemService, boolean isOnlyNonBM6)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
		boolean hasBillingMethod6Module = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);

		long languageID = getSession().getCurrentLanguage().getID();
		try {
			sqlStatement = " select " + getTableFields("P") +
					(allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4))
							? "	, EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID,   " +
							" (select EF.DESCRIPTION from EMBLEMFONT EF    " +
							" where  EP.EMBLEMFONT_ID = EF.EMBLEMFONT_ID) DESCRIPTION," +
							" EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP "
							:
							"") +
					(hasMicross
							? "	, PDM.PRODUCT_ID, PDM.STORAGELINE, PDM.OVERFLOWLINE, PDM.OVERFLOWLINE2, PDM.CLEANLINE, " +
							"	PDM.AMBERWEIGHT, PDM.REDWEIGHT, PDM.OVERWEIGHT, PDM.DRYPROGRAM, PDM.SYSTEMUSER_ID, " +
							"PDM.TIMESTAMP"
							: "") +
					", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "\r\n" +
					", " + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "\r\n" +
					(filterInternalProcessingCurrentBU ? ", ( " + getLegacyProductGroupCodeSQL("P") + " ) " : "") +
					(hasUniqueItemServiceModule ? ", PUIS2.TYPE " : " ") +
					"   from PRODUCT P "+
					(hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS2 on P.PRODUCT_ID = PUIS2.PRODUCT_ID " : " ") +
					(allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4)) ? "	left outer join EMBLEMPRODUCT EP on EP.PRODUCT_ID = P.PRODUCT_ID " : "") +
					(hasMicross ? " left outer join PRODUCTDETAILMICROSS PDM on PDM.PRODUCT_ID = P.PRODUCT_ID " : "") +
					"  where ";
			// Placeholders for the merchandise types come first in the where clause. Their values
			// are bound right after the legacy group code values.
			if (allowedMerchandizeTypes != null && !allowedMerchandizeTypes.isEmpty()) {
				sqlStatement +=  prepareConditionsForSqlInSplitted("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes.size());
				sqlStatement = sqlStatement + " and ";
			}
			// Each of these filters ends with "and" because the exists clause on
			// PRODUCTLISTPERCUSTOMER always follows.
			if (uniquePoolProducts != null)
				sqlStatement += " P.UNIQUEPOOLITEM = ? and";
			if (onlyActiveProducts != null)
				sqlStatement += " P.ACTIVE = ? and";

			// Crea uno statement SQL per aggiungere solo i prodotti specifici
			// alla lista
			sqlStatement += " exists ( select 1 from PRODUCTLISTPERCUSTOMER ";
			sqlStatement += " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? ";
			sqlStatement += "  and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID ";

			if (isCalledFromORS) {
				sqlStatement += " and P.PACKTYPE = 2";
			}

			if (checkCleanCount) {
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
			}

			if (allowedBillingMethods != null && !allowedBillingMethods.isEmpty())
				sqlStatement +=  " and " + prepareConditionsForSqlInSplitted("PRODUCTLISTPERCUSTOMER.BILLINGMETHOD", allowedBillingMethods.size());

			// Aggiunge il filtro per product group
			if (businessUnitID > 0) {
				sqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where "+
						"CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID AND " + (hasInternalCalc && internalBuID > 0 ? " CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? " : " CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ") +
						(checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : " ") +
						(isCalledFromORS ? " AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID IN (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID FROM ORDELIVERBUSINESSUNIT ORBU WHERE ORBU.ORBUSINESSUNIT_ID = ?) \n" : " ") +
						"AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "+
						"and PRODUCTGROUP.PRODUCTGROUP_ID " +
						"in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " +
						"union all "+
						"select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			// Aggiunge il filtro per invoiceBusinessUnit
			if (invoiceBusinessUnitID > 0) {
				sqlStatement+= "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where "+
						"CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID "+
						"and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? "+
						"and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "+
						"and PRODUCTGROUP.PRODUCTGROUP_ID " +
						"in  (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " +
						"union all "+
						"select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			if (filterInternalProcessingCurrentBU) {
				sqlStatement+= "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where "+
						"CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and "+
						" (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " +
						(checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : "")+
						" OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) "+
						" and  CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "+
						"and PRODUCTGROUP.PRODUCTGROUP_ID " +
						"in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " +
						"union all "+
						"select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			// Null skips date filtering. True keeps rows active on the date. False keeps rows not
			// yet expired on the date.
			if (onlyActive != null) {
				if (onlyActive.booleanValue()) {
					// Aggiunge il filtro per data
					sqlStatement = sqlStatement.concat(" and ? " +
							"between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
				} else {
					sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
				}
			}

			// Without permission, products whose unique item service type is 1 are left out. Other
			// types and products without a row still pass.
			if (hasUniqueItemServiceModule && !isAllowedProdUniqueItemService) {
				sqlStatement = sqlStatement.concat(" and not exists (select 1 \r\n" + 
						"                  from PRODUCTUNIQUEITEMSERVICE PUIS \r\n" + 
						"                 where PUIS.PRODUCT_ID = P.PRODUCT_ID \r\n" + 
						"                   and PUIS.TYPE = 1 )");
			}

			if (hasBillingMethod6Module && isOnlyNonBM6) {
				sqlStatement = sqlStatement.concat("and productlistpercustomer.billingmethod <> ") + "6";
			}

			// Chiude la sottoquery (exists)
			sqlStatement += ")";

			stmt = con.prepareStatement(sqlStatement);
			int pos = 1;

			// These six values are bound first because the legacy product group code sub-select
			// sits in the select list, ahead of every placeholder in the where clause. They
			// alternate customer and current business unit.
			if (filterInternalProcessingCurrentBU) {
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			}
			// Values are bound even for an empty list, but no placeholders were added for it, so
			// an empty list binds nothing.
			if (allowedMerchandizeTypes != null) {
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++)
					stmt.setInt(pos++, ((Integer) allowedMerchandizeTypes.get(i)).intValue());
			}
			if (uniquePoolProducts != null)
				stmt.setString(pos++, "Y".equals(uniquePoolProducts)?uniquePoolProducts:"N");

			if (onlyActiveProducts != null)
				stmt.setString(pos++, onlyActiveProducts.booleanValue() ? "Y" : "N");

			stmt.setLong(pos++, customerID);

			if (checkCleanCount) {
				stmt.setString(pos++, "Y");
			}

			if (allowedBillingMethods != null) {
				for (int i = 0; i < allowedBillingMethods.size(); i++)
					stmt.setInt(pos++, ((Integer) allowedBillingMethods.get(i)).intValue());
			}
			// Bind values in the same order as the business unit sub-select: the processing or
			// internal unit, then the optional invoice unit, then the optional ORS unit.
			if (businessUnitID > 0) {
				if(hasInternalCalc && internalBuID > 0)
					stmt.setLong(pos++, internalBuID);
				else
					stmt.setLong(pos++, businessUnitID);
				if(checkInvoiceBU)
					stmt.setLong(pos++, businessUnitID);
				if(isCalledFromORS) {
					if(hasInternalCalc && internalBuID > 0)
						stmt.setLong(pos++, internalBuID);
					else
						stmt.setLong(pos++, businessUnitID);
				}
			}
			if (invoiceBusinessUnitID > 0) {
				stmt.setLong(pos++, invoiceBusinessUnitID);
			}
			if (filterInternalProcessingCurrentBU) {
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				if(checkInvoiceBU)
					stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			}
			if (onlyActive != null) {
				if (deliveryDate != null) {
					// The date is always the last placeholder, so pos is not advanced.
					stmt.setDate(pos, deliveryDate);
				} else {
					stmt.setDate(pos, Date.valueOf(LocalDate.now()));
				}
			}
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint for the list.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));
				idx = readDataIntoObject(rs, product, idx);

				// The emblem columns are selected only when type 4 is allowed, so the reader must
				// skip exactly the same condition to keep idx aligned with the select list.
				if (allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(4)) {
					if (product.getTypeOfMerchandise() == 4) {
						long id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							product.setEmblemProduct(new EmblemProduct(id));
							idx = readDataIntoObjectEmblem(rs, product.getEmblemProduct(), idx);
						} else {
							// No emblem row was joined. Skip the seven remaining emblem columns
							// (type, font, font description, two colours, user, timestamp) after
							// the PRODUCT_ID that was just read.
							idx += 7;
						}
					} else {
						// Products of another type still carry the eight emblem columns from the
						// outer join, so all eight are skipped.
						idx += 8;
					}
				}
				if (hasMicross) {
					long id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						product.setProductDetailMicross(new ProductDetailMicross(id));
						idx = readDataIntoObjectMicross(rs, product.getProductDetailMicross(), idx);
					} else {
						// No Micross row was joined. Skip its ten remaining columns after
						// PDM.PRODUCT_ID, from STORAGELINE through TIMESTAMP.
						idx += 10;
					}
				}

				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

				// The column is read only if it was selected and the product has a group. If a
				// product has no group, idx is not advanced past this column, so the unique item
				// service TYPE read below depends on this order.
				if(filterInternalProcessingCurrentBU && product.getProductGroup() != null) {
					String buIds = rs.getString(idx++);
					if(rs.wasNull()) {
						// A null code falls back to the current business unit three times, joined
						// by '*', for example 12*12*12 for unit 12.
						buIds = getSession().getCurrentBusinessUnit().getID() + "*" +
								getSession().getCurrentBusinessUnit().getID() + "*" +
								getSession().getCurrentBusinessUnit().getID();
					}
					product.getProductGroup().setLegacyProductGroupCode(buIds);
				}
				if (hasUniqueItemServiceModule) {
					product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
					// TYPE is the last selected column, so idx is not advanced. A missing
					// PRODUCTUNIQUEITEMSERVICE row reads as 0.
					product.getUniqueItemService().setType(rs.getInt(idx));
				}
				resultArrayList.add(product);
			}
			// A query failure is passed to ExceptionHandlerServer. If that returns normally, the
			// method returns null rather than an empty list.
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close result set and statement
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the distinct product IDs of the customer whose activity belongs to the given
	 * business unit, as processing or invoice unit. Each product is then loaded through loadInfo.
	 */
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID,boolean onlyActive, boolean checkCleanCount, Date deliveryDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID "+
					"from PRODUCTLISTPERCUSTOMER, PRODUCT, PRODUCTGROUP "+
					"where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "+
					"and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "+
					"and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "+
					"and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ?) and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID)  " +
					(invoiceBusinessUnitID != -1  ? " and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID) " : "");

			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			}
			if (checkCleanCount) {
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
			}

			// The excluded merchandise type is always bound as 5 below.
			sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			if (invoiceBusinessUnitID != -1) {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, invoiceBusinessUnitID);
			}
			if (onlyActive) {
				if (deliveryDate != null) {
					stmt.setDate(idx++, deliveryDate);
				} else {
					stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
				}
			}
			if (checkCleanCount) {
				stmt.setString(idx++, "Y");
			}
			// Merchandise type 5 is always excluded from this list.
			stmt.setInt(idx++, 5);
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// One loadInfo call is made per product row, so the work grows with the list size.
				loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close result set and statement
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Lists customer-related products that record passive stock. The business unit filter applies
	 * only when its ID is positive.
	 */
	public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID,boolean onlyActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID "+
					"from PRODUCTLISTPERCUSTOMER, PRODUCT "+
					"where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "+
					" and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND  PRODUCT.RECORDPASSIVESTOCK ='Y' AND PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED ='Y' ";

			if (businessUnitID > 0) {
				// Aggiunge il filtro per product group
				sqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID) ";
			}

			// Both branches add exactly one date placeholder, so today's date is always bound
			// last.
			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			} else {
				sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
			}

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);

			if (businessUnitID > 0) {
				stmt.setLong(idx++, businessUnitID);
			}
			// Stock lists always use today's date. There is no delivery date parameter here.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close result set and statement
			DbUtils.close(rs, stmt);
		}
		return null;
	}


    /*
    * Returns a list of all DISTINCT products per Standard Delivery Line that belong to the given
    * Distribution Point ID and to the given Department ID
    */
    public List<Product> getAllProductsPerDistributionPoint(long customerID, long distribPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack, boolean isFromDV)
                                                        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Read once up front because the same flag decides both the SQL text and the extra binds
        // below; reading it twice could let the two disagree.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        long currentBuID = getSession().getCurrentBusinessUnit().getID();

        try {
            // Placeholder order is customer, distribution point, department, then the delivery
            // date twice (active-from and active-until), then, only when internal calc applies and
            // the call comes from DV, the business-unit binds; the optional SQL fragments must
            // stay after the fixed ones so the indexes keep matching.
            String sqlStatement = "select distinct P.PRODUCT_ID \n\t\t\t" +
                                                    " from  STANDARDDELIVERYLINE SDL\t\n             " +
                                                    "left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n             STANDARDDELIVERY SD, \n             standarddeliveryamount sda, \n\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n\t\t\t where \n\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n\t\t\t       DIP.ACTIVE = 'Y' AND  \n\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n\t\t\t       DEP.ACTIVE = 'Y' AND       \n\t\t\t       DEP.CUSTOMER_ID = ? AND " +
                                                    "SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = " +
                                                    "SD.DISTRIBUTIONPOINT_ID AND   \t\t\n\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? and \n            " +
                                                    "DEP.DEPARTMENT_ID = ? and \n            " +
                                                    "SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n            " +
                                                    "PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n            " +
                                                    "P.TYPEOFMERCHANDISE <> 5 AND \n            " +
                                                    "PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n            " +
                                                    "PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n            " +
                                                    "sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n            " +
                                                    "sda.day_id = D.DAY_ID \n" +
                                                    (onlySER ? "and exists (select 1 from productlistpercustomer plpc " +
                                                               "            where plpc.productlistpercustomer_id = sdl.productlistpercustomer_id " +
                                                               "              and plpc.straightevenexchange = 'Y')" : "") +
                                                    (isORPack ? "and P.PACKTYPE = 2" : "") +
                                                    (hasInternalCalc && isFromDV ? " and exists\r\n" 
                                                                                 + " (select 1\r\n          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n         "
                                                                                 + "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n           and CA.CUSTOMER_ID = DEP.CUSTOMER_ID\r\n           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
                                                                                 + "           and (CA.PROCESSBUSINESSUNIT_ID = ? or \r\n"
                                                                                 + PDCustomerActivities.getInternalCalcFilterForAllowedSql()
                                                                                 + "))" : "") + 
                                                    "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n\t\t " +
                                                      "\t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distribPointID);
            stmt.setLong(idx++, departmentID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            // The internal-calc subquery adds one placeholder of its own plus whatever the shared
            // allowed-filter SQL contributes; three binds of the current business unit are made
            // here, so the placeholder count in that filter text must stay in step with these
            // calls or execution fails with a missing or extra parameter.
            if (hasInternalCalc && isFromDV) {
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx, currentBuID);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint for the list, not a row count.
            List<Product> resultArrayList = new ArrayList<Product>(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                // Each row triggers a separate load of the full product, so the cost grows with
                // the number of matching products.
                loadInfo(product);
                resultArrayList.add(product);
            }

            return resultArrayList;
        } catch (Exception e) {
			// On any failure the handler is called and, if it returns, an empty list is given back
			// instead of null.
			ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement only; the connection belongs to the surrounding
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /*
    * Returns a list of all products per Treatment Check Scheme that belong to the given
    * Treatment Check Scheme ID
    */

    @SuppressWarnings("unchecked")
    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList products = null;
        String sqlStatement = null;
        try {
            // The four language placeholders come first in column order, then the scheme id, then
            // any selection-criteria binds starting at index 6.
            sqlStatement = "select product.code,\n" +
                    "       (select pd.description\n" +
                    "          from product_desc pd\n" +
                    "         where pd.product_id = product.product_id\n" +
                    "           and pd.language_id = ?),\n" +
                    "       (select pg.code\n" +
                    "          from productgroup pg\n" +
                    "         where pg.productgroup_id = product.productgroup_id),\n" +
                    "       (select f.code from fabric f where f.fabric_id = product.fabric_id),\n" +
                    "       (select wp.code\n" +
                    "          from washingprocess wp\n" +
                    "         where wp.washingprocess_id = product.washingprocess_id),\n" +
                    "       (select pgd.description\n" +
                    "          from productgroup_desc pgd\n" +
                    "         where pgd.productgroup_id =\n" +
                    "               (select pg.productgroup_id\n" +
                    "                  from productgroup pg\n" +
                    "                 where pg.productgroup_id = product.productgroup_id)\n" +
                    "           and pgd.language_id = ?),\n" +
                    "       (select fd.description\n" +
                    "          from fabric_desc fd\n" +
                    "         where fd.fabric_id =\n" +
                    "               (select f.fabric_id\n" +
                    "                  from fabric f\n" +
                    "                 where f.fabric_id = product.fabric_id)\n" +
                    "           and fd.language_id = ?),\n" +
                    "       (select wpd.description\n" +
                    "          from washingprocess_desc wpd\n" +
                    "         where wpd.washingprocess_id =\n" +
                    "               (select wp.washingprocess_id\n" +
                    "                  from washingprocess wp\n" +
                    "                 where wp.washingprocess_id = product.washingprocess_id)\n" +
                    "           and wpd.language_id = ?),\n" +
                    "       product.typeofmerchandise,\n" +
                    "       (select s.suppliernumber\n" +
                    "          from supplier s\n" +
                    "         where s.supplier_id = product.supplier_id),\n" +
                    "       (select s.name from supplier s where s.supplier_id = product.supplier_id),\n" +
                    "       product.systemuser_id,\n" +
					"\t\t\t\tproduct.timestamp\n" +
                    "  from product where product.treatmentcheckscheme_id = ?\n";

            // The criteria clause is appended with "and" after the scheme filter, so the column
            // names it uses must come from getDBColumnByProperty below and refer to the product
            // table as written here.
            String whereClause = getSQLWhere(sc);
            if (whereClause != null)
                sqlStatement = sqlStatement + " and " + whereClause;

            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // All four description subselects use the session language, so rows show descriptions
            // in the current user's language or null where none exists.
            stmt.setLong(1, languageID); stmt.setLong(2, languageID); stmt.setLong(3, languageID); stmt.setLong(4, languageID);
            stmt.setLong(5, treatmentCheckSchemeID);
            if (whereClause != null)
                doBindVariables(6, stmt, sc);

            rs = stmt.executeQuery();

            Product product;
            products = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                product = new Product();
                product.setCode(rs.getString(1));
                product.setShortDescription(rs.getString(2));
                product.setProductGroup(new ProductGroup());
                product.getProductGroup().setCode(rs.getString(3));
                product.setFabric(new Fabric());
                product.getFabric().setCode(rs.getString(4));
                product.setWashingProcess(new WashingProcess());
                product.getWashingProcess().setCode(rs.getString(5));
                // Columns 6 to 8 hold the product-group, fabric and washing-process descriptions
                // but are stored in the ABC code, legacy code and sort address fields; callers
                // reading those fields get descriptions.
                product.setABCCode(rs.getString(6));
                product.setLegacyProductCode(rs.getString(7));
                product.setSortAddress(rs.getString(8));
                product.setTypeOfMerchandise(rs.getInt(9));
                product.setSupplier(new Supplier());
                // A null supplier number reads as 0 through getInt.
                product.getSupplier().setSupplierNumber(rs.getInt(10));
                product.getSupplier().setName(rs.getString(11));
                product.setSystemUserID(rs.getLong(12));
				product.setTimestamp(rs.getTimestamp(13));
                products.add(product);
            }
        } catch (Exception e) {
			// Unlike the distribution-point query, this method returns null on failure, so callers
			// must check for it.
			ExceptionHandlerServer.handle(e);
			return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return products;
    }


    /**
     * Maps a property name from selection criteria or sorting to the SQL expression for it; an
     * unknown name throws IllegalArgumentException rather than returning null.
     */
    public String getDBColumnByPropertyName(String property) {
        if (property.equals("description")) {
            // "description" and "longDescription" resolve to the same language-dependent
            // subselect.
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("code")) {
            return "PRODUCT.CODE";
        } else if (property.equals("longDescription")) {
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("shortDescription")) {
            return "PRODUCT.SHORTDESCRIPTION";
        } else if (property.equals("autoReplacement")) {
            return "PRODUCT.AUTOREPLACEMENT";
        } else if (property.equals("garmentSet")) {
            return "PRODUCT.GARMENTSET";
        } else if (property.equals("active")) {
            return "PRODUCT.ACTIVE";
        } else if (property.equals("legacyProductCode")) {
            return "PRODUCT.LEGACYPRODUCTCODE";
        } else if (property.equals("minimumTurnAround")) {
            return "PRODUCT.MINIMUMTURNAROUND";
        } else if (property.equals("model")) {
            return "PRODUCT.MODEL";
        } else if (property.equals("occupancyRelated")) {
            return "PRODUCT.OCCUPANCYRELATED";
        } else if (property.equals("pack")) {
            return "PRODUCT.PACK";
        } else if (property.equals("packingAmount")) {
            return "PRODUCT.PACKINGAMOUNT";
        } else if (property.equals("packingSequence")) {
            return "PRODUCT.PACKINGSEQUENCE";
        } else if (property.equals("recordPassiveStock")) {
            return "PRODUCT.RECORDPASSIVESTOCK";
        } else if (property.equals("soilCountMethod")) {
            return "PRODUCT.SOILCOUNTMETHOD";
        } else if (property.equals("specialSize")) {
            return "PRODUCT.SPECIALSIZE";
        } else if (property.equals("theoreticalWeight")) {
            return "PRODUCT.THEORETICALWEIGHT";
        } else if (property.equals("typeOfMerchandise")) {
            return "PRODUCT.TYPEOFMERCHANDISE";
        } else if (property.equals("volumeUnits")) {
            return "PRODUCT.VOLUMEUNITS";
        } else if (property.equals("parentProduct.code")) {
            // Columns with prefixes such as "a.", "pdm.", "PARENTPRODUCT." or other tables only
            // work in queries that join those tables under exactly these aliases.
            return "a.CODE";
        } else if (property.equals("parentProduct")) {
            return "PRODUCT.PARENTPRODUCT_ID";
        } else if (property.equals("invoiceColumn")) {
            return "PRODUCT.INVOICECOLUMN";
        } else if (property.equals("maxWashes")) {
            return "PRODUCT.MAXWASHES";
        } else if (property.equals("exchangeMethod")) {
            return "PRODUCT.EXCHANGEMETHOD";
        } else if (property.equals("squareMeters")) {
            return "PRODUCT.SQUAREMETERS";
        } else if ("language_id".equals(property)) {
            return "PRODUCT_DESC.LANGUAGE_ID";
        } else if ("businessunit_id".equals(property)) {
            return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
        } else if (property.equals("RANKING")) {
            return "PRODUCTRANKING.RANKING";
        } else if (property.equals("productGroup")) {
            return "PRODUCT.PRODUCTGROUP_ID";
        } else if ("parentproductgroup_id".equals(property)) {
            return "PARENTPRODUCT.PRODUCTGROUP_ID";
        } else if ("product_id".equals(property)) {
            return "PRODUCT.PRODUCT_ID";
        } else if (property.equals("uniquePoolItem")) {
            return "PRODUCT.UNIQUEPOOLITEM";
        } else if (property.equals("putUpType")) {
            return "PRODUCT.PUTUPTYPE";
        } else if (property.equals("finishingcode")) {
            return "FINISHINGCODE.FINISHINGCODE";
        } else if (property.equals("fulfillmentgroup")) {
            return "PRODUCT.FULFILLMENTGROUP";
        } else if (property.equals("misproduct")) {
            return "MISPRODUCT.CODE";
        } else if (property.equals("benchmarkrelevant")) {
            return "PRODUCT.BENCHMARKRELEVANT";
        } else if (property.equals("storageLine")) {
            return "pdm.STORAGELINE";
        } else if (property.equals("overFlowLine")) {
            return "pdm.OVERFLOWLINE";
        } else if (property.equals("overFlowLine2")) {
            return "pdm.OVERFLOWLINE2";
        } else if (property.equals("cleanLine")) {
            return "pdm.CLEANLINE";
        } else if (property.equals("amberWeight")) {
            return "pdm.AMBERWEIGHT";
        } else if (property.equals("redWeight")) {
            return "pdm.REDWEIGHT";
        } else if (property.equals("overWeight")) {
            return "pdm.OVERWEIGHT";
        } else if (property.equals("dryProgram")) {
            return "pdm.DRYPROGRAM";
        } else if (property.equals("maxcartqty")) {
            return "PRODUCT.MAXCARTQTY";
        } else if (property.equals("optimafactor")) {
            return "PRODUCT.OPTIMAFACTOR";
        } else if (property.equals("packType")) {
            return "PRODUCT.PACKTYPE";
        } else if (property.equals("productGroupCode")) {
            // These subselects refer to the table as "product" and match the shape of the
            // treatment-check-scheme query, so they can be used in its where clause.
            return "       (select pg.code\n" +
                    "          from productgroup pg\n" +
                    "         where pg.productgroup_id = product.productgroup_id)";
        } else if (property.equals("fabricCode")) {
            return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
        } else if (property.equals("washingProcessCode")) {
            return "       (select wp.code\n" +
                    "          from washingprocess wp\n" +
                    "         where wp.washingprocess_id = product.washingprocess_id)";
        } else if (property.equals("productGroupDesc")) {
            return "       (select pgd.description\n" +
                    "          from productgroup_desc pgd\n" +
                    "         where pgd.productgroup_id =\n" +
                    "               (select pg.productgroup_id\n" +
                    "                  from productgroup pg\n" +
                    "                 where pg.productgroup_id = product.productgroup_id)\n" +
                    "           and pgd.language_id = " + getSession().getCurrentLanguage().getID() + ")";
        } else if (property.equals("fabricDesc")) {
            return "       (select fd.description\n" +
                    "          from fabric_desc fd\n" +
                    "         where fd.fabric_id =\n" +
                    "               (select f.fabric_id\n" +
                    "                  from fabric f\n" +
                    "                 where f.fabric_id = product.fabric_id)\n" +
                    "           and fd.language_id = " + getSession().getCurrentLanguage().getID() + ")";
        } else if (property.equals("washingProcessDesc")) {
            return "       (select wpd.description\n" +
                    "          from washingprocess_desc wpd\n" +
                    "         where wpd.washingprocess_id =\n" +
                    "               (select wp.washingprocess_id\n" +
                    "                  from washingprocess wp\n" +
                    "                 where wp.washingprocess_id = product.washingprocess_id)\n" +
                    "           and wpd.language_id = " + getSession().getCurrentLanguage().getID() + ")";
        } else if (property.equals("supplierNumber")) {
            return "       (select s.suppliernumber\n" +
                    "          from supplier s\n" +
                    "         where s.supplier_id = product.supplier_id)";
        } else if (property.equals("supplierName")) {
            return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";
        } else if (property.equals("productranking_id")) {
            return "PRODUCT.PRODUCTRANKING_ID";
        } else if (property.equals("lotnumberrequired")) {
            return "PRODUCT.LOTNUMBERREQUIRED";
        } else if (property.equals("minApprovalQty")) {
            return "PRODUCT.MINAPPROVALQTY";
        } else if (property.equals("totalPackWeight")) {
            return "PRODUCT.TOTALPACKWEIGHT";
        } else if (property.equals("packVolumeUnits")) {
            return "PRODUCT.PACKVOLUMTEUNITS";
        } else if (property.equals("materialMaintenanceProtection")) {
            // Turns the numeric flag into 'Y' when it equals 1 and 'N' for any other value,
            // including null.
            return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" + "         when 1 then\r\n" + "          'Y'\r\n"
                    + "         else\r\n" + "          'N'\r\n" + "       END)";
        } else if (property.equals("customGarmentCharge")) {
            return "PRODUCT.CUSTOMGARMENTCHARGE";
        } else if (property.equals("cleanRoomBatchPairScan")) {
            return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
        } else if (property.equals("uhfTagged")) {
            return "PRODUCT.UHFTAGGED";
        } else if (property.equals("bulkPackingActiveStockType")) {
            return "PRODUCT.BULKPACKINGACTIVESTOCKTYPE";
        } else {
            throw new IllegalArgumentException("Wrong column property " + property); 
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.startsWith("supplier.")) {
            return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
        } else if (property.startsWith("color.")) {
            return "COLOR.CODE";
        } else if (property.startsWith("fabric.")) {
            return "FABRIC.CODE";
        } else if (property.startsWith("productGroup.")) {
            return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
        } else if (property.startsWith("sizeType.")) {
            return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
        } else if (property.startsWith("washingProcess.")) {
            return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
        } else if (property.startsWith("weighingCategory.")) {
            return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
        } else if (property.startsWith("taxgroup.")) {
            return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
        } else {
            // Anything without a known prefix falls through to the product mapper, which throws
            // for unknown names.
            return getDBColumnByPropertyName(property);
        }
    }

    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
    	 return getInvoiceBusinessUnit(customerID, productID, false);
    }

    /**
     * With no current business unit in the session, both current-business-unit filters are
     * excluded; otherwise both are applied.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, getSession().getCurrentBusinessUnit() == null,
                                      getSession().getCurrentBusinessUnit() == null, checkInternalBU);
    }

    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID,
                                               boolean excludeFilterForCurrentBUCustomerActivities,
                                               boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException {
        // Internal business units are not checked unless the caller asks for it.
        return getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities, excludeFilterForCurrentBUBusinessActivities, false);
    }

	/**
	 * Gets the BusinessUnit which will be considered for issuing the invoice.
	 * First we check in the CustomerActivities table, then we take the default
	 * InvoiceBusinessUnit from the Customer table and last we check in the
	 * BusinessActivities table. Returns null if nothing is found.
	 *
	 * @param customerID
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID,
			boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities,
			boolean checkInternalBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// We check for the customeractivities
			if (customerID > -1) {
				sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION "
						+ " from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU"
						+ " where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID and  P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID"
						+ " and  BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID and P.PRODUCT_ID = ? ";
				// The current business unit filter is optional. With checkInternalBU it also
				// matches customer activities where the current unit is only the internal
				// processing unit. The same id is then bound to both placeholders.
				if (!excludeFilterForCurrentBUCustomerActivities) {
					sqlStatement += "AND (CA.PROCESSBUSINESSUNIT_ID = ? ";
					if (checkInternalBU) {
						sqlStatement += " OR CA.INTERNALPROCESSINGBU_ID = ?";
					}
					sqlStatement += ")";
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				if (!excludeFilterForCurrentBUCustomerActivities) {
					// This needs a session with a current business unit whenever a current-unit
					// filter is applied.
					stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getID());
					if (checkInternalBU) {
						stmt.setLong(4, this.getSession().getCurrentBusinessUnit().getID());
					}
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					BusinessUnit bu = new BusinessUnit(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				}
				rs.close();
				stmt.close();

				// Then we check for the defaultInvoiceBusinessUnit from
				// the customer table.
				sqlStatement = "select C.DEFAULTINVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from CUSTOMER C, BUSINESSUNIT BU where C.CUSTOMER_ID = ?  "
						+ "and BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					BusinessUnit bu = new BusinessUnit(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				}
				rs.close();
				stmt.close();
			}

			// We check in the business activities
			sqlStatement = "select BA.INVOICEDBYBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION "
					+ "from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU "
					+ "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = BA.ACTIVITY_ID and P.PRODUCT_ID = ? "
					+ " and BU.BUSINESSUNIT_ID = BA.INVOICEDBYBUSINESSUNIT_ID "
					+ (excludeFilterForCurrentBUBusinessActivities ? "" : " AND BA.BUSINESSUNIT_ID = ?");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			if (!excludeFilterForCurrentBUBusinessActivities) {
				stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				BusinessUnit bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				return bu;
			}
			// Null when no level yields a business unit. A handled exception also ends in null.
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Get the receiver internal Business unit by the initial Business unit is assigning processing for him
	 * @param processBusinessUnitId
	 * @param customerID
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	
	public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		BusinessUnit internalBu = null;
		try {
			sqlStatement = "SELECT ca.internalprocessingbu_id \n" + 
					"FROM customeractivities ca, productgroup pg, product p \n" + 
					"WHERE ca.customer_id = ? \n" + 
					"      AND ca.activity_id = pg.activity_id \n" + 
					"      AND pg.productgroup_id = p.productgroup_id \n" + 
					"      AND p.product_id = ? \n" + 
					"      AND ca.processbusinessunit_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, processBusinessUnitId);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The column is read once so that wasNull can report whether
				// internalprocessingbu_id is NULL. Without this, getLong would return 0 and build
				// a business unit with id 0.
				rs.getLong(1);
				if(!rs.wasNull()) {
					internalBu = new BusinessUnit(rs.getLong(1));
				}else {
					internalBu = null;
				}
			}
		} catch (Exception e) {
			internalBu = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return internalBu;
	}

	/**
	 * get the Business Unit where the processing of this material will happen.
	 * First the processing activities check is looked
	 * especially for the current plant of the user, if nothing is found, general
	 * looking is made in all the plants.
	 * 
	 * @param customerID
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
		// Falls back to -1 (all plants) when there is no session, current business unit or plant.
		// In that case both lookups below run the same unfiltered query.
		long plantID = (this.getSession() != null && this.getSession().getCurrentBusinessUnit() != null
				&& this.getSession().getCurrentBusinessUnit().getPlant() != null)
						? this.getSession().getCurrentBusinessUnit().getPlant().getID()
						: -1;
		BusinessUnit bu = getProcessBusinessUnit(customerID, productID, plantID);
		if (bu != null) {
			return bu;
		}
		// Second pass without the plant filter, used when the user's own plant has no processing
		// unit for this customer and product.
		return getProcessBusinessUnit(customerID, productID, -1);
	}

	/**
	 * get the Business Unit where the processing of this material will happen
	 * 
	 * @param customerID
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID, long plantID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		BusinessUnit bu = null;
		try {
			sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID , BU.PLANT_ID, PL.LANGUAGE_ID, BU.CODE , PL.CODE"
					+ "   from CUSTOMERACTIVITIES CA , PRODUCTGROUP PG, PRODUCT P, \n" + "        BUSINESSUNIT BU, PLANT PL \n"
					+ " \t\t\t\twhere CA.CUSTOMER_ID = ? and  \n" + "\t\t\t\t\t\t\tCA.ACTIVITY_ID = PG.ACTIVITY_ID and  \n"
					+ "\t\t\t\t\t\t\tP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  \n"
					+ "\t\t\t\t \t\t  P.PRODUCT_ID = ?  AND \n" 
					+ "              BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID AND "
					+ "\t\t\t\t\tPL.PLANT_ID = BU.PLANT_ID "
					+ (plantID > -1 ? " AND PL.PLANT_ID = ? " : "");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			// The plant placeholder exists only when plantID is not negative; -1 disables the
			// filter.
			if (plantID > -1)
				stmt.setLong(3, plantID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setPlant(new Plant(rs.getLong(2)));
				bu.getPlant().setLanguage(new Language(rs.getLong(3)));
				// Column 5 is the plant code and column 4 the business unit code, matching the
				// select list order rather than the order of these setters.
				bu.getPlant().setCode(rs.getString(5));
				bu.setCode(rs.getString(4));
				return bu;
			}
			rs.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return bu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	/**
	 * Get info of a specific product -- non cross table
	 * 
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	public Product getInfoProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Product product = null;
		try {
			sqlStatement = "select code, pack, parentproduct_id, TYPEOFMERCHANDISE, active, theoreticalweight from PRODUCT "
					+ " where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				// Null is returned when no row has this id or when the query fails.
				product = new Product(productID);
				product.setCode(rs.getString(idx++));
				// Flags are stored as 'Y'; any other value, including NULL, reads as false.
				product.setPack("Y".equals(rs.getString(idx++)));
				// A NULL parent id reads as 0, so a parent product object is always set, with id 0
				// in that case.
				product.setParentProduct(new Product(rs.getLong(idx++)));
				product.setTypeOfMerchandise(rs.getInt(idx++));
				product.setActive("Y".equals(rs.getString(idx++)));
				product.setTheoreticalWeight(rs.getDouble(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return product;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		TreatmentCheckScheme tcs = null;
		try {
			sqlStatement = "select TREATMENTCHECKSCHEME_ID from PRODUCT "
					+ " where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				// A NULL scheme id reads as 0 and still produces a scheme object; null is returned
				// only when the product row is missing or the query fails.
				tcs = new TreatmentCheckScheme(rs.getLong(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return tcs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return tcs;
	}
	
	public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID,
			long sizeDefinitionID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		String sqlStatement;
		try {

			con = Transaction.getConnection();
			sqlStatement = "";
			
			if (("PRODUCTLISTPERDISTRIBPOINT").equals(tableName)) {
				sqlStatement = "select count(*) \n"
						+ "from productlistperdistribpoint a , standarddeliveryline b \n"
						+ "where a.productlistperdistribpoint_id = b.productlistperdistribpoint_id \n"
						+ " and ? between b.dateactive and b.dateinactive \n"
						+ " and product_id = ?";
			} else if (("STANDARDLOCATIONPERPRODUCT").equals(tableName)) {
				sqlStatement = "select count(*) \n"
						+ "  from STANDARDLOCATIONPERPRODUCT SLP \n"
						+ "  join STANDARDLOCATIONPERSIZE SLS \n"
						+ "    on SLP.STANDARDLOCATIONPERPRODUCT_ID = SLS.STANDARDLOCATIONPERPRODUCT_ID \n"
						+ " where SLP.PRODUCT_ID = ? \n";
			} else {
				// Any other table name is placed directly into the SQL. The table must have a
				// PRODUCT_ID column, and the optional FINISHINGMETHOD_ID and SIZEDEFINITION_ID
				// filters also need those columns.
				sqlStatement = "SELECT COUNT(*) FROM " + tableName
						+ " WHERE PRODUCT_ID = ? ";
			}
			
			if (("PRODUCTLISTPERCUSTOMER").equals(tableName)) {
				sqlStatement = sqlStatement.concat(" AND ? between DATEACTIVE AND DATEINACTIVE ");
			}
			
			if (finishingMethodID != -1) {
				sqlStatement += " AND FINISHINGMETHOD_ID = ? ";
			}
			
			// In the location query the size filter must name the SLS alias, because the size
			// definition lives in the joined per-size table.
			if (("STANDARDLOCATIONPERPRODUCT").equals(tableName)) {
				if (sizeDefinitionID != -1) {
					sqlStatement += " and SLS.SIZEDEFINITION_ID = ? ";
				}
			} else {
				if (sizeDefinitionID != -1) {
					sqlStatement += " AND SIZEDEFINITION_ID = ? ";
				}
			}

			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// For the distribution-point query the date placeholder comes before the product id.
			// For the customer product list it comes after, because there the date clause is
			// appended after the product condition.
			if (("PRODUCTLISTPERDISTRIBPOINT").equals(tableName)) {
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			}
			stmt.setLong(idx++, productID);
			
			if (("PRODUCTLISTPERCUSTOMER").equals(tableName)) {
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			}
			
			// The binds follow the appended clauses: finishing method first, then size definition.
			// Each one is bound only when it is not -1, so -1 means "no filter".
			if (finishingMethodID != -1) {
				stmt.setLong(idx++, finishingMethodID);
				if (sizeDefinitionID != -1) {
					stmt.setLong(idx++, sizeDefinitionID);
				}
			} else {
				if (sizeDefinitionID != -1) {
					stmt.setLong(idx++, sizeDefinitionID);
				}
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				// True when at least one matching row exists. If the query fails the error is
				// handled and false is returned.
				if (rs.getLong(1) > 0) {
					found = true;
				}
			}
		} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return found;
	}

	/**
	 * Gets all the Merchandise Garments from PLPC cross table.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomer(customerID, billingMethod, false);
	}


	/**
	 * Gets all the Merchandise Garments from PLPC cross table.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		// Billing method 0 disables the billing method filter, since it is applied only when
		// positive.
		return getMerchandiseGarmentsPerCustomer(customerID, 0, excludeConvertedPlpc);
	}


	/**
	 * Gets all the Merchandise Garments from PLPC cross table.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			// 1st case, add the model products based on the plpc rule
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and"
					+ " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2"
					+ " and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";

			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}

			// The same conversion filter is appended to each side of the UNION ALL, since a
			// condition added after the union applies only to the last select.
			if (excludeConvertedPlpc) {
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" + 
						"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" + 
						"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" + 
						"                       AND pc.status = ? AND pc.startdate <= ?) ";
			}

			// The second branch returns non-model products that are their own parent, unless the
			// customer already has an active model product whose parent is that product. A product
			// is thus listed either through its model or on its own, not both.
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID  from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  "
					+ " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 "
					+ "and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";

			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			
			sqlStatement += " and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B"
					+ " where A.CUSTOMER_ID = ? and A.PRODUCT_ID = B.PRODUCT_ID and B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and"
					+ " B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  and ? between A.DATEACTIVE and A.DATEINACTIVE  ";

			if (billingMethod > 0) {
				sqlStatement += " AND A.BILLINGMETHOD = ? ";
			}

			sqlStatement += ")";
			
			if (excludeConvertedPlpc) {
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" + 
						"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" + 
						"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" + 
						"                       AND pc.status = ? AND pc.startdate <= ?) ";				
			}			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they appear in the SQL text: model branch
			// (customer, date, billing method, conversion status and date), then the non-model
			// branch, then its NOT EXISTS subquery, then the trailing conversion filter. Moving
			// any clause requires reordering these binds.
			int index = 1;
			Date sysDate = Date.valueOf(LocalDate.now());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			
			if (excludeConvertedPlpc) {
				// Status 1 is the only conversion status bound here. Only conversions with this
				// status that have already started (start date on or before today) exclude a line.
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate);
			}			
			
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}

			if (excludeConvertedPlpc) {
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate);
			}

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows for any number
			// of rows. An empty result gives an empty list, while any failure returns null
			// instead.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// Each row runs further loads for the product, so the cost grows with the number
				// of products found.
				this.loadInfo(product);
				this.loadProductDefined(product, customerID);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Gets all the Merchandise Garments from PLPC cross table with minimal info,
	 * without excluding converted PLPC lines.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}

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

	public void createOrStoreEmblemProduct(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
		EmblemProduct eProduct = (EmblemProduct)obj;

		PreparedStatement stmt = null;
		int index = 1;
		try
		{
			// createOrStore true inserts a new row and false updates the existing one. PRODUCT_ID
			// is the first parameter in the insert and the last in the update, so the running
			// index keeps every later value at the right position in both statements.
			stmt = conn.prepareStatement(createOrStore ? 

												 "insert into EMBLEMPRODUCT" +
												 "(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) " +
												 " values (?, ?, ?, ?, ?, ?, ?)" : 
												 
												 "update EMBLEMPRODUCT " +
												 " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?, " +
												 "     BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
												 " where PRODUCT_ID = ?");		

			// The insert binds the product id first. The update binds it last, after the
			// timestamp.
			if (createOrStore)
				stmt.setLong(index++, eProduct.getID());		
			
			stmt.setInt(index++, eProduct.getEmblemType());		
			
			// A missing font, text color or border color is stored as SQL NULL rather than as an
			// id. Each branch still advances the index exactly once.
			if (eProduct.getFont() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, eProduct.getFont().getID());		
			
			if (eProduct.getTextColor() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, eProduct.getTextColor().getID());		

			if (eProduct.getBorderColor() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, eProduct.getBorderColor().getID());		
			
			stmt.setLong(index++, sysUserID);		
			// The timestamp comes from the application server's local clock, not from the
			// database.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					
			if (!createOrStore)
				stmt.setLong(index++, eProduct.getID());		
			
			stmt.executeUpdate();
		}
		finally{
			DbUtils.close(stmt);
		}
	
	}
	
	public void removeEmblemProduct(Connection conn, PersistentObject obj) throws Exception {
		EmblemProduct eProduct = (EmblemProduct)obj;
		
		// The text color id is read before any delete runs.
		long textColorID = eProduct.getTextColor() == null ? -1L : eProduct.getTextColor().getID();

		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("delete from EMBLEMPRODUCT where PRODUCT_ID = ?");		
			stmt.setLong(1, eProduct.getID());		
			stmt.executeUpdate();
			
			// delete also the text color of the emblem, if it has one
			if (eProduct.getTextColor() != null)
			{
				// The first statement is closed before the variable is reused, because the finally
				// block only closes the statement held last.
				stmt.close();
				stmt = conn.prepareStatement("delete from color where color_id = ?");
				stmt.setLong(1, textColorID);		
				stmt.executeUpdate();
			}
		}
		finally{
			DbUtils.close(stmt);
		}
	
	}

	/**
	 * When a product has moved to another product group, customers who have the product in their
	 * product list are given a row in the new group. If the group's activity changed, their
	 * customer activities are copied from the old activity to the new one.
	 */
	protected void createPgpcAndCustomerActivities(Product product) throws ServerArchipelException
	{
		getSession().getSysUserProfile().getObjectID();
		
		long newPGID = product.getProductGroup().getID();
		long newActivityID = -1;
		long oldActivityID = -1;
		long oldPGID = -1; 

		// haal zowel oude PG id als oude activity id op , omdat dat altijd bij elkaar horen
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = Transaction.getConnection();
			// en query om oude PG id op te halen uit PRODUCT
			String sqlStatement = 						 
				" SELECT PG.PRODUCTGROUP_ID, PG.ACTIVITY_ID " +               
				" from PRODUCT, PRODUCTGROUP PG " +                                
				" WHERE PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID" ;    
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			
			// If the product row is not found, oldPGID stays -1. The work then goes on unless the
			// new group id is also -1.
			if(rs.next())
			{
				oldPGID = rs.getLong(1);
				oldActivityID = rs.getLong(2);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// The product group did not change, so there is nothing to synchronise.
			if (oldPGID == newPGID)
				return;
			
			// haal het nieuwe activity id op
			sqlStatement = " select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?"; 
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, newPGID);	
			rs = stmt.executeQuery();
			
			// If the new group has no row, newActivityID stays -1, which always differs from any
			// real old activity.
			if(rs.next())
			{
				newActivityID = rs.getLong(1);
			}
			DbUtils.close(rs, stmt);

			// lees alle PGPC behorende tot oude pg en niet tot nieuwe, en die een product bevatten (met ofwel product_id =, of parentproduct)
			sqlStatement = "select PGPC.CUSTOMER_ID" +
                           "  from PRODUCTGROUPPERCUSTOMER PGPC" +
                           " where PGPC.PRODUCTGROUP_ID = ?" +
                           "   and not exists (select X.PRODUCTGROUP_ID" +
                           "                     from PRODUCTGROUPPERCUSTOMER X" +
                           "                    where X.PRODUCTGROUP_ID = ?" +
                           "                      and X.CUSTOMER_ID = PGPC.CUSTOMER_ID)" +
                           "   and exists (select distinct X.PRODUCT_ID" +
                           "                 from PRODUCTLISTPERCUSTOMER X" +
                           "                where X.CUSTOMER_ID = PGPC.CUSTOMER_ID" +
                           "                  and (X.PRODUCT_ID = ? or exists (select PRODUCT_ID" +
                           "                                                     from PRODUCT" +
                           "                                                    where PARENTPRODUCT_ID = ?" +
                           "                                                      and PRODUCT_ID != PARENTPRODUCT_ID)))" ;
			// Parameters: 1 is the old group, 2 is the new group that the customer must not have
			// yet, and 3 and 4 are the product id, matched directly or as a parent product.
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, oldPGID);	
			stmt.setLong(2, newPGID);	
			stmt.setLong(3, product.getID());
			stmt.setLong(4, product.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				long customerID = rs.getLong(1);

				// klant bestaat al in nieuwe PG
				if (pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPGID, customerID))
					continue;
					
				ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
				pg.setProductGroup(new ProductGroup(newPGID));
				pg.setCustomer(new Customer(customerID));
				// Rows created in the new group always start active.
				pg.setActive(true);
				try  // an error here is only logged, the remaining customers are still processed
				{
					genericCreate(pg, false);
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() + " " + newPGID + "/" + customerID);
				}
			}
			DbUtils.close(rs, stmt);

			
			// nu ook customerActivities synchroniseren als activity is gewijzigd
			// haal per klant in de nieuwe PG de gegevens binnen de oude activity op
			if (oldActivityID != newActivityID)
			{		
				// This takes the business units, cut-off date and invoice frequency from the
				// customer's old activity. It selects only customers in the new group that do not
				// yet have the new activity, and whose process business unit also supports the new
				// activity.
				sqlStatement = "select  newPGPC.CUSTOMER_ID, oldCA.PROCESSBUSINESSUNIT_ID , oldCA.INVOICEBUSINESSUNIT_ID, oldCA.CUTOFFDATE, oldCA.INVOICEFREQUENCY_ID " +    
				 			 "FROM PRODUCTGROUPPERCUSTOMER newPGPC, CUSTOMERACTIVITIES oldCA " +                                 
							 " WHERE newPGPC.CUSTOMER_ID = oldCA.CUSTOMER_ID AND oldCA.ACTIVITY_ID = ? " +  
							 " and newPGPC.PRODUCTGROUP_ID = ? " +   
							 " and  NOT EXISTS " +                                                                                
							 " (SELECT x.ACTIVITY_id from CUSTOMERACTIVITIES x " +                                                          
							 " WHERE x.ACTIVITY_ID = ? AND  " +                                                                     
							 " x.CUSTOMER_ID = newPGPC.CUSTOMER_ID  ) " +                                                           
							 " AND  EXISTS (SELECT newBUA.ACTIVITY_id from BUSINESSUNITACTIVITIES newBUA  " +                                       
							 " WHERE newBUA.ACTIVITY_ID = ?" +  
							 " AND  newBUA.BUSINESSUNIT_ID = oldCA.PROCESSBUSINESSUNIT_ID) " ;      
				
				// Parameters: 1 is the old activity, 2 is the new group, and 3 and 4 are the new
				// activity, used for the not-exists and the business unit check.
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, oldActivityID);	
				stmt.setLong(2, newPGID);	
				stmt.setLong(3, newActivityID);	
				stmt.setLong(4, newActivityID);	
				rs = stmt.executeQuery();
				while (rs.next())
				{
					CustomerActivities cua = new CustomerActivities();
					cua.setActivity(new Activity(newActivityID));
					cua.setCustomer(new Customer(rs.getLong(1)));
					cua.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
					cua.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(3)));
					// A copied activity always starts without a final invoice, whatever state the
					// old one had.
					cua.setFinalInvoiceCreated(false);
					cua.setCutOffDate(rs.getDate(4));
					cua.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(5)));

					try	// an error here is ignored, the remaining customers are still processed
					{
						genericCreate(cua, false);
					}
					catch (Exception ex){}
				}
				DbUtils.close(stmt);
				DbUtils.close(rs);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try 
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}

	}
	
	/**
	 * Forwards with excludeGarments set to false.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID,
													poolItem,
													codeUniquely,
													onlyCleanCount,
													false,
													filterForSalesOnly);			
	}

	/**
	 * Fixes poolItem and excludeGarments to false and passes -1 for filterForSalesOnly, while
	 * keeping the distribution point and delivery date.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, Date delDate) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, 
											   false, 
											   codeUniquely, 
											   onlyCleanCount, 
											   false,
											   processingBusinessUnitId, 
											   internalBusinessUnitId,
											   distrPointId,
											   delDate,
											   -1);			
	}
		
	/**
	 * Fixes poolItem to true and excludeGarments to false, with -1 for filterForSalesOnly.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException
	{
		return 	getGarmentsAndNonGarmentsPerCustomer(customerID, 
													 true, 
													 codeUniquely, 
													 onlyCleanCount,
													 false,
													 -1);			
	}

	/**
	 * Fixes poolItem to true and excludeGarments to false, with -1 for filterForSalesOnly, and
	 * keeps both business unit ids.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, 
											   true, 
											   codeUniquely, 
											   onlyCleanCount,
											   false,
											   processingBusinessUnitId, 
											   internalBusinessUnitId,											   
											   -1);			
	}
	
	/**
	 * Passes -1 for both business unit ids.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, int filterForSalesOnly) throws ServerArchipelException
	{
		return 	getGarmentsAndNonGarmentsPerCustomer(customerID, 
													 poolItem, 
													 codeUniquely,
													 onlyCleanCount,
													 excludeGarments,
													 -1L, 
													 -1L, 
													 filterForSalesOnly);			
	}

	/**
	 * Passes -1 for the distribution point and null for the delivery date.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, long processingBusinessUnitId, long internalBusinessUnitId, int filterForSalesOnly) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, 
												    poolItem, 
												    codeUniquely, 
												    onlyCleanCount, 
													excludeGarments,
												    processingBusinessUnitId, 
												    internalBusinessUnitId, 
												    -1L, 
												    null,
												    filterForSalesOnly);			
	}

	/**
	 * Returns Product objects for the customer's product list: models that are not their own
	 * parent, plus top-level non-models with no active model of their own. Every bound value below
	 * must follow the exact order of the '?' markers in the assembled SQL, so any new condition
	 * needs its binding added at the matching spot.
	 */
	protected ArrayList getGarmentsAndNonGarmentsPerCustomer(long CustomerID, boolean PoolItem,
			boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, long processingBusinessUnitId,
			long internalBusinessUnitId, long distrPointID, Date delDate, int filterForSalesOnly)
			throws ServerArchipelException {
		// The connection belongs to Transaction; only the result set and statement are closed
		// here.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList resultArrayList = null;

		String sqlStatement = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr
				.hasModule(ABSModules.INTERNALCALC);
		boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		try {
			// Stays -1 unless both modules are active, and it is only bound in the
			// plant-department branch, which needs the same two modules.
			long departmentID = -1;
			if (hasInternalCalc && hasBatchJob) {
				Department department = pdDepartment
						.getDepartmentForDistributionPointId(distrPointID);
				departmentID = department.getID();
			}
			long currentPlantDepartmentID = getSession().getCurrentPlantDepartmentID();
			long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();

			/* Get Models */
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID \n" +
					"from PRODUCTLISTPERCUSTOMER, PRODUCT \n" +
					"where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n" +
					"      and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
					"      and PRODUCT.MODEL = 'Y' \n" +
					"      and (" +
					((excludeGarments == false) ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") +
					" (PRODUCT.TYPEOFMERCHANDISE = 1)) \n" +
					"      and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID \n" +
					"      and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";

			if (codeUniquely) {
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			}

			if (PoolItem) {
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			}

			if (onlyCleanCount) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";
			}

			// A positive processing business unit replaces the plant-department check, so the two
			// filters never apply together.
			if (processingBusinessUnitId > 0) {
				sqlStatement += "" +
						"      AND EXISTS (SELECT 1 " +
						"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
						"WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" +
						"                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
						"                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
						"                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc) {
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				}
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}

			// A value of 0 keeps only SALESONLY = 'N'. A value of 1 also admits billing method 4.
			// Any other value adds no sales filter, and no values are bound for it.
			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}

			/* Get non-models that have no active model of their own */
			sqlStatement += " \n union all \n" +
					" select distinct PRODUCT.PRODUCT_ID \n" +
					" from PRODUCTLISTPERCUSTOMER, PRODUCT \n" +
					" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n" +
					"       and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
					"       and PRODUCT.MODEL != 'Y' \n" +
					"       and (" +
					((excludeGarments == false) ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") +
					" (PRODUCT.TYPEOFMERCHANDISE = 1)) \n" +
					"       and PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID \n" +
					"       and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n" +
					"       and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B \n" +
					"                       where A.CUSTOMER_ID = ? \n" +
					"                             and A.PRODUCT_ID = B.PRODUCT_ID \n" +
					"                             and B.MODEL = 'Y' \n" +
					"                             and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE \n" +
					"                             and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
					"                             and ? between A.DATEACTIVE and A.DATEINACTIVE ) \n";

			if (codeUniquely) {
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			}

			if (PoolItem) {
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			}

			if (onlyCleanCount) {
				sqlStatement += "       and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";
			}

			if (processingBusinessUnitId > 0) {
				sqlStatement += "" +
						"      AND EXISTS (SELECT 1 " +
						"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
						"WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" +
						"                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
						"                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
						"                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc) {
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				}
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}

			// The distribution-point filter is appended only to this second half of the union,
			// after the business-unit conditions, so its three values are bound after them.
			if (distrPointID > 0) {
				sqlStatement += "      AND exists (SELECT 1\r\n" +
						"          FROM ProductListPerDistribPoint PLDP, StandardDeliveryLine SDL \r\n" +
						"         Where PLDP.DistributionPoint_ID = ? \r\n" +
						"           And PLDP.Product_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID \r\n" +
						"           And PLDP.SizeDefinition_ID = PRODUCTLISTPERCUSTOMER.SizeDefinition_ID \r\n" +
						"           And PLDP.FinishingMethod_ID = PRODUCTLISTPERCUSTOMER.FinishingMethod_ID \r\n" +
						"           And SDL.ProductListPerDistribPoint_ID = \r\n" +
						"               PLDP.ProductListPerDistribPoint_ID \r\n" +
						"           And SDL.DateActive <= ? \r\n" +
						"           And SDL.DateInactive > ?) ";
			}

			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Product-list validity is checked against today's date, while the delivery lines
			// below use delDate.
			Date sysDate = Date.valueOf(LocalDate.now());

			stmt.setLong(idx++, CustomerID);
			stmt.setDate(idx++, sysDate);
			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if (hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) {
				// Part 1 covers the '= ?' branch: customer, three business-unit values,
				// department, then plant department compared against the subselect result.
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 2
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 3
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}

			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			// The second half starts with customer and date for the outer query, then customer and
			// date again for the NOT EXISTS subquery.
			stmt.setLong(idx++, CustomerID);
			stmt.setDate(idx++, sysDate);
			stmt.setLong(idx++, CustomerID);
			stmt.setDate(idx++, sysDate);

			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if (hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) {
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 2
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 3
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}

			if (distrPointID > 0) {
				stmt.setLong(idx++, distrPointID);
				// delDate is bound twice, so a delivery line matches when DateActive <= delDate <
				// DateInactive.
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);
			}
			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity. The list still grows to fit every
			// row.
			resultArrayList = new ArrayList(rs.getFetchSize());
			Product product = null;
			while (rs.next()) {
				product = new Product(rs.getLong(1));
				// Each row triggers further loads, so the number of queries grows with the number
				// of products.
				loadInfo(product);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns null when the failure
			// came before the list was created, or a partly filled list when it came after.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Keeps a row when the CASE yields 1. That happens when the department-specific plant
	 * department equals the current one. If it exists but differs, the row is rejected. If no
	 * department-specific row exists, the row is kept when the current plant department is among
	 * the activity-level ones.
	 */
	private String getSqlForPlantDepartmentValidation() {
		return " and  (select (case\r\n" + 
				"                 when (" + getSqlSubselectPlantDepartmentID() + " = ?) then\r\n" + 
				"                  1\r\n" + 
				"                 when (" + getSqlSubselectPlantDepartmentID() + "<> ?) then\r\n" + 
				"                  0\r\n" + 
				"                 when (? in " + getSqlSubselectPlantDeptID() + " ) then\r\n" + 
				"                  1\r\n" + 
				"                 else\r\n" + 
				"                  0\r\n" + 
				"               end)\r\n" + 
				"          from DUAL) = 1 \r\n";
	}

	/**
	 * Five markers, in order: customer, internal BU, PDCAD internal BU, internal BU for the
	 * INTERNALBUACTIVITIES test, department. It references PRODUCT and PRODUCTLISTPERCUSTOMER from
	 * the outer query, so it only works inside that query.
	 */
	private String getSqlSubselectPlantDepartmentID() {
		// Used as a scalar in '=' and '<>', so more than one matching row makes the database raise
		// an error.
		return "(select PLANTDEPARTMENT_ID\r\n" + 
				"  from PLANTDEPTPERCUSTACTDEPT PDCAD\r\n" + 
				"  join PRODUCTGROUP PG\r\n" + 
				"    on PG.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n" + 
				"   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n" + 
				"   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n" + 
				"  join CUSTOMERACTIVITIES CA\r\n" + 
				"    on CA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n" + 
				"   and CA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\r\n" + 
				"   and CA.PROCESSBUSINESSUNIT_ID = PDCAD.PROCESSBUSINESSUNIT_ID\r\n" + 
				" where PDCAD.CUSTOMER_ID = ?\r\n" + 
				"   and ((CA.INTERNALPROCESSINGBU_ID = PDCAD.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\tand CA.INTERNALPROCESSINGBU_ID = ?)\r\n" + 
				"" + 
				" \t\tor (PDCAD.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\t\t\t\tand PDCAD.INTERNALPROCESSINGBU_ID = ?\r\n" + 
				"   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n" + 
				"       \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n" + 
				"                 from INTERNALBUACTIVITIES IBUA\r\n" + 
				"                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
				"                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n" + 
				"" + 
				" \t\t))\r\n" + 
				"" + 
				"\t\t\t\t\tand PDCAD.DEPARTMENT_ID = ? )\r\n" + 
				"";
	}

	/**
	 * Four markers, in order: customer, internal BU, PDCA internal BU, internal BU for the
	 * INTERNALBUACTIVITIES test. There is no department condition.
	 */
	private String getSqlSubselectPlantDeptID() {
		return "(select PLANTDEPARTMENT_ID\r\n" + 
				"  from PLANTDEPTPERCUSTACT PDCA\r\n" + 
				"  join PRODUCTGROUP PG\r\n" + 
				"    on PG.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n" + 
				"   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n" + 
				"   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n" + 
				"  join CUSTOMERACTIVITIES CA\r\n" + 
				"    on CA.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n" + 
				"   and CA.CUSTOMER_ID = PDCA.CUSTOMER_ID\r\n" + 
				"   and PDCA.PROCESSBUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
				" where PDCA.CUSTOMER_ID = ?\r\n" + 
				"   and ((CA.INTERNALPROCESSINGBU_ID = PDCA.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\tand CA.INTERNALPROCESSINGBU_ID = ?) " + 
				" \t\tor (PDCA.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\t\t\t\tand PDCA.INTERNALPROCESSINGBU_ID = ?\r\n" + 
				"   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n" + 
				"       \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n" + 
				"                 from INTERNALBUACTIVITIES IBUA\r\n" + 
				"                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
				"                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n" + 
				" ))\r\n" + 
				")\r\n";
	}

	/**
	 * Returns null when the product does not exist or has no matching supplier. Only the currency
	 * ID is set on the Currency.
	 */
	public Supplier getSupplierInfo(long productID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "SELECT SUPPLIER.SUPPLIER_ID,\n"
					+ "       SUPPLIER.CURRENCY_ID,\n"
					+ "       SUPPLIER.SUPPLIERNUMBER,\n" + "       SUPPLIER.NAME,\n"
					+ "       SUPPLIER.SUPPLIERTYPE,\n" + "       SUPPLIER.DATEACTIVE,\n"
					+ "       SUPPLIER.DATEINACTIVE\n" + "  FROM PRODUCT, SUPPLIER\n"
					+ " WHERE SUPPLIER.SUPPLIER_ID = PRODUCT.SUPPLIER_ID\n"
					+ "   AND PRODUCT.PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			Supplier supplier;
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			supplier = new Supplier(rs.getLong(1));
			supplier.setCurrency(new Currency(rs.getLong(2)));
			supplier.setSupplierNumber(rs.getInt(3));
			supplier.setName(rs.getString(4));
			supplier.setSupplierType(rs.getInt(5));
			supplier.setDateactive(rs.getDate(6));
			supplier.setDateinactive(rs.getDate(7));

			return supplier;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns -1 when the product is not found. A SQL NULL SUPPLIER_ID comes back as 0 through
	 * getLong.
	 */
	public long getSupplierID(long product_id) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long supplierID = -1;
		try {
			conn = Transaction.getConnection();

			String sqlStatement = "select SUPPLIER_ID   from PRODUCT  where PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, product_id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				supplierID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return supplierID;
	}

	/**
	 * Returns -1 when the product is not found, and 0 when PARENTPRODUCT_ID is NULL. A top-level
	 * product returns its own ID, as the PRODUCT_ID = PARENTPRODUCT_ID test above relies on.
	 */
	public long getParentProductId(long product_id) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long result = -1;
		String sqlStatement = null;

		try {
			sqlStatement = "select parentproduct_id  from product where product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, product_id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
    // clears every turnover group whose tax group differs from the product's tax group
    public void updateTurnoverGroups(Product po) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "SELECT TURNOVERGROUP.TAXGROUP_ID"+
                " FROM TURNOVERGROUP WHERE TURNOVERGROUP_ID = ?";
        try{
            // One statement serves all nine checks. Each executeQuery closes the previous result
            // set, so only the last one is left for the finally block to close.
            stmt = con.prepareStatement(sqlStatement);
            if (po.getRentTurnoverGroup() != null){
                stmt.setLong(1,po.getRentTurnoverGroup().getID());
                rs = stmt.executeQuery();
                // wasNull must come after getLong. A NULL column reads as 0, and only wasNull
                // tells it apart from a real id 0.
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setRentTurnoverGroup(null);
                }
            }

            if (po.getWashTurnoverGroup() != null){
                stmt.setLong(1,po.getWashTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setWashTurnoverGroup(null);
                }
            }

            if (po.getReplacementTurnoverGroup() != null){
                stmt.setLong(1,po.getReplacementTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setReplacementTurnoverGroup(null);
                }
            }

            if (po.getSalesTurnoverGroup() != null){
                stmt.setLong(1,po.getSalesTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setSalesTurnoverGroup(null);
                }
            }
            if (po.getLossTurnoverGroup() != null){
                stmt.setLong(1,po.getLossTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setLossTurnoverGroup(null);
                }
            }

            if (po.getAdvanceTurnoverGroup() != null){
                stmt.setLong(1,po.getAdvanceTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setAdvanceTurnoverGroup(null);
                }
            }

            if (po.getCorrectionsTurnoverGroup() != null){
                stmt.setLong(1,po.getCorrectionsTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setCorrectionsTurnoverGroup(null);
                }
            }

            if (po.getWashCOGTurnoverGroup() != null){
                stmt.setLong(1,po.getWashCOGTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setWashCOGTurnoverGroup(null);
                }
            }

            if (po.getLoanTurnoverGroup() != null){
                stmt.setLong(1,po.getLoanTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setLoanTurnoverGroup(null);
                }
            }

            if (po.getRentNotRetTurnoverGroup() != null){
                stmt.setLong(1,po.getRentNotRetTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setRentNotRetTurnoverGroup(null);
                }
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Copies the parent's product group to all its models, which are rows whose PARENTPRODUCT_ID
     * points here. The parent's own row is excluded, and every changed row is stamped with the
     * current user and time.
     */
    private void updateModelsPerProduct(Product po) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try{
            sqlStatement = "UPDATE PRODUCT set PRODUCTGROUP_ID = ?, "+
                    "systemuser_id = ?, timestamp = ? where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,po.getProductGroup().getID());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, po.getID());
            stmt.executeUpdate();
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    /**
     * Models are products whose PARENTPRODUCT_ID is this id, excluding the product's own row. If
     * the query fails, the method answers false.
     */
    public boolean hasModels(long productID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select COUNT(*) "+
                    " from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,productID);
            rs = stmt.executeQuery();
            if (rs.next()){
                int count = rs.getInt(1);
                return count != 0;
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * An item counts as in stock if any joined row has a non-zero on-hand, ordered or reserved
     * total. If the query fails, the method answers true, so callers treat the item as still
     * holding stock.
     */
    public boolean existItemsInStock(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT * FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C "
                + " WHERE product_id = ? and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID "
                + "AND (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 OR B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED <> 0 OR B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED <> 0)";
        try{
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Any row for the product counts. If the query fails, the method answers true, like
     * existItemsInStock.
     */
    public boolean existStandardLocations(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT * FROM STANDARDLOCATIONPERPRODUCT "
                + " WHERE PRODUCT_ID = ? ";
        try{
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Stock information is removed first. Then product links are detached by nulling their
     * product_id rather than deleted, and each is stamped with the current user and time.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException{
        deleteStockInfo(id);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try{
            // put to null all old links :
            String sqlStatement = "update product_link set product_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where product_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,getSysUserID());
            stmt.setTimestamp(2,java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3,id);
            stmt.executeUpdate();
            // Closed here because the variable is reused for the next statement. The finally block
            // only closes whichever statement was opened last.
            stmt.close();
            // delete the old-to-new item mappings pointing to this product :
            sqlStatement = "delete from olditemtonewitem where newproduct_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,id);
            stmt.executeUpdate();
            stmt.close();
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            try{
                DbUtils.close(stmt);
            } catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Only the value "Y" counts as true. NULL, any other value or a missing product all give
     * false.
     */
    public boolean isRecordPassiveStock(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select recordpassivestock " +
                    " from PRODUCT where PRODUCT_ID = ?";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return ("Y".equals(rs.getString(1)));
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The product's own row is excluded, so a product keeps its own EAN on update. When no row
     * comes back, or on any error, the answer is false, meaning not unique.
     */
    public boolean isEANNumberUnique(long pID, long eanNo) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select count(*) from PRODUCT "
                    + "where PRODUCT_ID != ? and EANNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pID);
            stmt.setLong(2, eanNo);

            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt(1) == 0;
            }
            else {
                throw new ExhaustedResultSetException(
                        getResourceBundle().getString("No_data_found"));
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Gives 0 when the product is missing, the column is NULL or the query fails. Callers cannot
     * tell these cases apart from a real group 0.
     */
    public int getFulfillmentGroup(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select fulfillmentgroup " +
                    " from product where product_id = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Same rule as getFulfillmentGroup: 0 stands for missing, NULL or failure.
     */
    public int getTypeOfMerchandise(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select TYPEOFMERCHANDISE " +
                    "\tfrom PRODUCT  where PRODUCT_ID = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists active unique-pool products that can be bundled, with one entry per size and finishing
     * method pair. Returns null if an SQLException happens before the list is created. Other
     * exception types are not caught here.
     */
    public ArrayList<BundleProduct> getAllBundleProducts(long inCustomerID, long inProductID, String inDescription, boolean unique) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BundleProduct> all = null;

        String sqlStatement = null;
        int sysSetting;
        try {
            sysSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
        } catch (Exception e) {
            // If the setting cannot be read, 1 is used, which keeps the minimum bundle size at 2.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            sysSetting = 1;
        }
        try {
            long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
            // The column order is fixed by the reads below: 8 is the product description, 9 is
            // fin_descr, 10 is pack, 11 is shortdescription, and 12 is custombundlesize, which is
            // present only with a customer. Adding a column means renumbering those reads.
            sqlStatement ="select a.product_id , a.code , d.sizedefinition_id ,d.code ,e.finishingmethod_id ,e.code , b.packingamount, "
                    + getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID()+"")+"," +
                    getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID()+"")+" fin_descr, a.pack ";
            sqlStatement +=",a.shortdescription ";
            if (inCustomerID > 0){
                sqlStatement +=",plpc.custombundlesize ";
            }
            sqlStatement += " from product a ,productsize b, productfinishingmethod c, sizedefinition d, finishingmethod e ";
            if (inCustomerID > 0){
                sqlStatement += ", productlistpercustomer plpc ";
            }
            // A product qualifies if it is marked as a pack, or if its packing amount reaches
            // tsize. With a customer, the customer's custom bundle size can also reach tsize.
            int tsize = 2;
            // setting value 2: a bundle may consist of a single piece
            if (sysSetting == 2 ){
                tsize = 1;
            }
            sqlStatement += "where a.active = 'Y' and a.product_id = b.product_id "+
                    "and a.product_id = c.product_id and b.sizedefinition_id = d.sizedefinition_id "+
                    "and c.finishingmethod_id = e.finishingmethod_id " +
                    ( inProductID > 0?" and a.product_id = "+inProductID:"") +
                    (inCustomerID > 0?
                            "and ((a.pack = 'Y') or (b.packingamount >= "+tsize+" or plpc.custombundlesize >= "+tsize+")) ":
                            "and ((a.pack = 'Y') or (b.packingamount >= "+tsize+")) ")+
                    "and a.uniquepoolitem = 'Y' "+
                    "and b.sizedefinition_id <> ? ";
            // The customer row must match the size exactly or use the "*" size, and it must be
            // active today. Both date parameters take today's date.
            if (inCustomerID > 0){
                sqlStatement +=" and plpc.customer_id = ? "+
                        "and plpc.product_id = a.product_id "+
                        " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "+
                        " and plpc.finishingmethod_id = c.finishingmethod_id " +
                        " and plpc.dateactive <= ? and plpc.dateinactive >= ? ";
            }
            // The description filter is a case-insensitive prefix match, because "%" is appended
            // when binding. An empty string adds no filter, but any non-null description still
            // switches the sort to shortdescription.
            boolean filterOnDescription = inDescription != null && !"".equals(inDescription);
            if (filterOnDescription) {
                sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
            }
            if (inDescription != null) {
                sqlStatement += " order by a.shortdescription ";
            } else {
                sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";

            }
            // Parameter positions follow the order of the placeholders. The "*" size is 1. The
            // customer, "*" size again and two dates are 2 to 5. The description is 6 with a
            // customer, or 2 without one.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,sizestar_id);
            if (inCustomerID > 0){
                stmt.setLong(2,inCustomerID);
                stmt.setLong(3,sizestar_id);
                stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
                stmt.setDate(5, java.sql.Date.valueOf(LocalDate.now()));
            }
            if (filterOnDescription) {
                stmt.setString(inCustomerID > 0 ? 6 : 2, inDescription + "%");
            }
            rs = stmt.executeQuery();
            all = new ArrayList<BundleProduct>();
            while (rs.next()){
                BundleProduct prod = new BundleProduct(rs.getLong(1));
                prod.setCode(rs.getString(2));
                prod.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(8)));

                ProductSize size = new ProductSize(rs.getLong(3));
                size.setCode(rs.getString(4));

                ProductFinishingMethod fin = new ProductFinishingMethod(rs.getLong(5));
                fin.setCode(rs.getString(6));
                fin.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(9)));

                size.setPackingAmount(rs.getLong(7));
                prod.setPack("Y".equals(rs.getString(10)));
                prod.setShortDescription(rs.getString(11));
                // A custom bundle size replaces the size's packing amount only when it is above 1.
                // A NULL column reads as 0, so the size's own packing amount is kept in that case.
                if (inCustomerID > 0){
                    if (rs.getLong(12) > 1){
                        size.setPackingAmount(rs.getLong(12));
                    }
                }
                prod.addProductSize(size);
                prod.addProductFinishingMethod(fin);
                // With unique set, duplicates are judged through contains and therefore by
                // BundleProduct's equality. The first row in sort order wins.
                if (!unique || (unique && !all.contains(prod))){
                    if(!all.add(prod)){
                        return all;
                    }
                }
            }
        } catch (SQLException e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            // Two inner selects are joined with UNION ALL: the first sums non-unique stock, the
            // second sums unique stock (including unique stock with modifications) minus
            // reservations. The outer select adds both per product. Without onlyStock no stock
            // tables are joined, each branch yields 0, and every active product in the group is
            // listed with quantity 0.
            sqlStatement =
                " select prodid, prodcode, proddescr, sum(a)  " +
                "from (select prodid, prodcode, proddescr, sum(NUN) a  " +
                "from (SELECT p.product_id prodid,  p.code prodcode, " +
                getCFsDescriptionSubSelect("p.product_id", "product", "" + getSession().getCurrentLanguage().getID()) + " proddescr, " +
                (onlyStock ? " SRPG.STOCKRESERVATIONPERGRADE_ID id,  (" +
                             " (select sum(SQ.QTYNONUNIQUE) " +
                             "  from STOCKQUANTITY SQ " +
                             "  where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) " +
                             " + SRPG.QTYNONUNIQUE - srpg.qtynonuniquereserved) NUN " :
                             " -1, 0 NUN ") +
                "FROM " + (onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,   STOCKDEFINITIONPERITEM   SDPI,   STOCKRESERVATIONPERGRADE SRPG, " :" ") +
                "  Product                  p " +
                " WHERE  p.productgroup_id = ? AND p.active = 'Y' " +
                (onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.PRODUCT_ID = p.product_id  " + (sizeID > 0l ?
                        " AND SDPI.SIZEDEFINITION_ID = ?  " : "") + " ) where NUN > 0 " : " ) ") +
                                  " group by prodid, prodcode, proddescr " +
                                  " UNION ALL " +
                                  " select prodid, prodcode, proddescr, sum(UN) a " +
                                  " from (SELECT p.product_id prodid,  p.code prodcode,  " + getCFsDescriptionSubSelect("p.product_id", "product",
                                          "" + getSession().getCurrentLanguage().getID()) + " proddescr, " +
                                            (onlyStock ? " SRPG.STOCKRESERVATIONPERGRADE_ID id,  (" +
                                             "select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS)" +
                                             "    from STOCKQUANTITY SQ" +
                                             "    where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) -" +
                                             "        (srpg.qtyuniquereserved +srpg.qtyuniquewiithmodifreserved) UN " : " -1, 0 UN") +
                                            " FROM " + (onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,  STOCKDEFINITIONPERITEM   SDPI,  STOCKRESERVATIONPERGRADE SRPG, ":" ") + " Product                  p " +
                                            " WHERE  p.productgroup_id = ? AND p.active = 'Y'  " + (onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.PRODUCT_ID = p.product_id  " + (sizeID > 0l ? " AND SDPI.SIZEDEFINITION_ID = ?  " : "") + " ) where UN > 0 " : " ) ") +
                                            " group by prodid, prodcode, proddescr " +
                                            " order by 2)  group by prodid, prodcode, proddescr " +
                                            " order by prodcode ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // Placeholders must be bound in the order they appear in the SQL text. The first
            // branch of the UNION ALL takes group, then business unit and size only when onlyStock
            // (and size only when sizeID > 0), and the second branch repeats the same sequence.
            // Adding or removing a condition in one branch without matching this binding order
            // shifts every later parameter.
            stmt.setLong(index++, productGroupID);

            if (onlyStock) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (sizeID > 0l) {
                    stmt.setLong(index++, sizeID);
                }
            }
            stmt.setLong(index++, productGroupID);
            if (onlyStock) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (sizeID > 0l) {
                    stmt.setLong(index++, sizeID);
                }
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and may be 0. It does not affect how many rows
            // are read, only the list's starting capacity.
            all = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                SubstituteProduct sp = new SubstituteProduct();
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                sp.setProduct(product);

                // A null sum leaves the quantity unset, so getQtyOnStock() may return null and
                // must be null-checked before unboxing.
                long qtyOnStock = rs.getLong(4);
                if (!rs.wasNull()) {
                    sp.setQtyOnStock(qtyOnStock);
                }

                // With onlyStock, products whose summed quantity is null or not positive are
                // dropped. Without onlyStock, every row is kept, including those with quantity 0.
                // The inner "where NUN > 0" / "where UN > 0" filters each branch separately, so
                // the summed total can still be checked here.
                if(onlyStock &&
                        !(onlyStock &&
                            sp.getQtyOnStock() != null &&
                            sp.getQtyOnStock() > 0 )){
                    continue;
                }
                    all.add(sp);
            }
        } catch (Exception e) {
            // On failure the handler is called and the method returns null if the exception got no
            // further, so callers must allow a null list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            // One row is produced per size and quality grade. Column 5 is available non-unique
            // stock (stock-quantity sum plus the grade row's own quantity minus reserved). Columns
            // 6 and 7 are the unique stock sum and the negated unique reservations, and they are
            // added in Java. Example: 10 unique on stock and 3 reserved give 10 + (-3) = 7.
            sqlStatement =
                "select d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, \n" +
                "      sum((select sum(SQ.QTYNONUNIQUE)               from STOCKQUANTITY SQ              where SQ.STOCKRESERVATIONPERGRADE_ID =  c.STOCKRESERVATIONPERGRADE_ID)" +
                "         + c.qtynonunique - c.qtynonuniquereserved),  \n" +
                "      sum((select sum(f.qtyunique+f.qtyuniquewithmodifications) \n" +
                "\t\t\t  \t\tfrom stockquantity f where f.stockreservationpergrade_id = c.stockreservationpergrade_id)), \n" +
                "\t\t\t -sum(c.qtyuniquereserved+c.qtyuniquewiithmodifreserved), e.priority  \n" +
                "from stockdefinitionperitem a, stockroomsservicingbu b, stockreservationpergrade c, sizedefinition d, qualitygrade e  \n" +
                "where b.businessunit_id = ? and  \n" +
                "\t\t\ta.stockroom_id = b.stockroom_id and \n" +
                "\t\t\ta.product_id = ? and  \n" +
                "\t\t\t" + (sizeID > 0l ? "a.sizedefinition_id = ? and " : "") + "\n" +
                "\t\t\ta.stockdefinitionperitem_id = c.stockdefinitionperitem_id and \n" +
                "\t\t\ta.sizedefinition_id = d.sizedefinition_id and  \n" +
                "\t\t\tc.qualitygrade_id = e.qualitygrade_id  \n" +
                "group by d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, e.priority";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, productID);
            // The size placeholder exists in the SQL only when sizeID > 0, so index 3 is bound
            // only in that case, matching the conditional SQL fragment.
            if (sizeID > 0l) {
                stmt.setLong(3, sizeID);
            }
            rs = stmt.executeQuery();
            all = new ArrayList(rs.getFetchSize());
            ArrayList sizes = new ArrayList();
            while (rs.next()) {
                SubstituteSize ss = new SubstituteSize();
                SizeDefinition size = new SizeDefinition(rs.getLong(1));
                size.setCode(rs.getString(2));
                QualityGrade qg = new QualityGrade(rs.getLong(3));
                qg.setCode(rs.getString(4));
                qg.setPriority(rs.getInt(8));
                ss.setSize(size);
                ss.setQualityGrade(qg);
                ss.setQtyNonUnique(rs.getLong(5));
                ss.setQtyUnique(rs.getLong(6) + rs.getLong(7));
                // Reservations can exceed stock, so negative results are clamped to 0 before
                // filtering and display.
                if (ss.getQtyNonUnique() < 0) {
                    ss.setQtyNonUnique(0l);
                }
                if (ss.getQtyUnique() < 0) {
                    ss.setQtyUnique(0l);
                }
                // With onlyAvailableStock, a size and grade row is skipped only when both unique
                // and non-unique quantities are zero after clamping. Without the flag, every row
                // is kept.
                if(onlyAvailableStock &&
                        (!onlyAvailableStock ||
                        (ss.getQtyNonUnique() <= 0 &&
                        ss.getQtyUnique() <= 0))){
                    continue;
                }
                all.add(ss);
                // This records sizes already returned with stock. The check below relies on
                // SizeDefinition equality by ID to avoid listing a size twice.
                sizes.add(size);
            }
            // without the stock filter, also list the product's sizes that have no stock rows
            if (!onlyAvailableStock) {
                List productSizes = genericLoadAll(productID, ProductSize.class);
                if (productSizes != null) {
                    Iterator it = productSizes.iterator();
                    while (it.hasNext()) {
                        ProductSize ps = (ProductSize) it.next();
                        // The "*" size code is never offered as a substitute. The added entries
                        // have no quality grade, and their quantities are left at SubstituteSize
                        // defaults.
                        if ("*".equals(ps.getCode()) || sizes.contains(new SizeDefinition(ps.getID()))) {
                            continue;
                        } else {
                            SubstituteSize ss = new SubstituteSize();
                            ss.setSize(new SizeDefinition(ps.getID()));
                            ss.getSize().setCode(ps.getCode());
                            ss.setQualityGrade(null);
                            all.add(ss);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            // "distinct" is needed because a product has one row per stock quantity record at the
            // location, but should be listed once.
            sqlStatement = "select distinct a.product_id , a.code , " + getCFsDescriptionSubSelect("a.product_id", "product", "" + getSession().getCurrentLanguage().getID()) +
                " , A.USEGRADECATEGORYDEFECT  from product a , stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq  " +
                " where a.active = 'Y' and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and   sdi.product_id = a.product_id and sq.stockroomlocation_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, locationID);

            rs = stmt.executeQuery();
            all = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                product.setUseGradeCategoryDefect("Y".equals(rs.getString(4)));
                all.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }
    /**
     * product detail micross
     **/
    public void createOrStoreProductDetailMicross(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
        ProductDetailMicross productDetailMicross = (ProductDetailMicross) obj;
        PreparedStatement stmt = null;
        try {
            // createOrStore true means insert, and false means update. PRODUCT_ID comes first in
            // the insert but last, in the where clause, of the update. That is why the ID is bound
            // before or after the shared columns depending on the mode.
            stmt = conn.prepareStatement(createOrStore
                                         ? "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) "
                                         + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

                                         : "update PRODUCTDETAILMICROSS "
                                         + " set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
                                         + "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, "
                                         + "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                                         + " where PRODUCT_ID = ? "
                                        );
            // The shared columns must stay in the same order in both statements, because one index
            // sequence binds both.
            int index = 1;

            if (createOrStore) {
                stmt.setLong(index++, productDetailMicross.getID());
            }

            stmt.setInt(index++, productDetailMicross.getStorageLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine2());
            stmt.setInt(index++, productDetailMicross.getCleanLine());
            stmt.setDouble(index++, productDetailMicross.getAmberWeight());
            stmt.setDouble(index++, productDetailMicross.getRedWeight());
            stmt.setDouble(index++, productDetailMicross.getOverWeight());
            stmt.setInt(index++, productDetailMicross.getDryProgram());
            stmt.setLong(index++, sysUserID);
            // The timestamp is taken from the application server clock at write time, not from the
            // object.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            if (!createOrStore) {
                stmt.setLong(index++, productDetailMicross.getID());
            }
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void loadProductDetailMicross(Connection conn, PersistentObject obj) throws ServerArchipelException, SQLException {
        ProductDetailMicross productDetailMicross = (ProductDetailMicross) obj;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement("select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, "
                                         + "       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP "
                                         + " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
            int index = 1;
            stmt.setLong(index++, productDetailMicross.getID());
            rs = stmt.executeQuery();
            // A missing row raises an exception, which the handler below reports with the product
            // ID. Depending on the handler flags it may not reach the caller, and then the object
            // keeps its previous values.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            // Reading starts at column 2 because column 1 is PRODUCT_ID, which the object already
            // holds.
            readDataIntoObjectMicross(rs, productDetailMicross, 2);
            } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, "", getResourceBundle().getString("msgPDProduct25") + " ID = " + productDetailMicross.getID() + " "
                                                                                                             + getResourceBundle().getString("msgPDProduct19"), false, true);
            } finally {
            if (rs != null) {
                rs.close();
            }
            DbUtils.close(stmt);
        }
    }

    /**
     * This reads ten consecutive columns starting at index, in the same order as the select list.
     * It returns the next unread column index, so callers can continue reading the same row.
     * Example: a start of 2 returns 12.
     */
    public int readDataIntoObjectMicross(ResultSet rs, ProductDetailMicross productDetailMicross, int index) throws Exception {
        productDetailMicross.setStorageLine(rs.getInt(index++));
        productDetailMicross.setOverFlowLine(rs.getInt(index++));
        productDetailMicross.setOverFlowLine2(rs.getInt(index++));
        productDetailMicross.setCleanLine(rs.getInt(index++));
        productDetailMicross.setAmberWeight(rs.getDouble(index++));
        productDetailMicross.setRedWeight(rs.getDouble(index++));
        productDetailMicross.setOverWeight(rs.getDouble(index++));
        productDetailMicross.setDryProgram(rs.getInt(index++));
        productDetailMicross.setSystemUserID(rs.getLong(index++));
        productDetailMicross.setTimestamp(rs.getTimestamp(index++));
        return index;
    }

    public void loadProductDefined(Product prod, long customerID) throws ServerArchipelException {
            PreparedStatement stmt = null;
            ResultSet rs = null;

            // Inactive products are never treated as defined, and no query is run for them.
            if (!prod.isActive()) {
                prod.setProductDefined(false);
                return;
            }

            try {
                String LOAD_PRODUCT_DEFINED =
                    " select "
                    + PDWearerInventory.getExistPLPCForWearerInventory("PRODUCT", false, false) +
                    "   from PRODUCT where product_id = ? ";

                stmt = Transaction.getConnection().prepareStatement(LOAD_PRODUCT_DEFINED);
                int index = 1;
                Date now = Date.valueOf(LocalDate.now());
                // The bind order is customer, the same date twice, then product ID. It must match
                // the placeholders produced by the shared subselect followed by "product_id = ?".
                // Changing that subselect's parameters requires changing these bindings.
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, now);
                stmt.setDate(index++, now);
                stmt.setLong(index++, prod.getID());

                rs = stmt.executeQuery();

                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                }

                // Any value other than "Y" (case-insensitive), including null, counts as not
                // defined.
                prod.setProductDefined("Y".equalsIgnoreCase(rs.getString(1)));

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "");
            } finally {
                try {
                    DbUtils.close(rs, stmt);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, "");
                }
            }
        }

    public boolean existsProductDetailMicross(Connection conn, long productID) throws ServerArchipelException, SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement("SELECT PRODUCT_ID FROM PRODUCTDETAILMICROSS WHERE PRODUCT_ID = ? ");
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            // Any error or an absent row gives false, so a database failure reads the same as
            // "does not exist".
            if (!rs.next() || rs.getLong(1) != productID) {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "");
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            DbUtils.close(stmt);
        }
        return true;
    }

    public void removeProductDetailMicross(Connection conn, PersistentObject obj) throws Exception {
            ProductDetailMicross productDetailMicross = (ProductDetailMicross) obj;
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement("delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
                stmt.setLong(1, productDetailMicross.getID());
                stmt.executeUpdate();
            } finally {
                DbUtils.close(stmt);
            }
        }

   /*
    *  Counts the Customers whose TaxDefinition will be changed after saving the new TaxGroup for Product
    */
    public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerRecords = 0;
        try {

            // This counts distinct customers whose turnover group for the product points to a tax
            // group other than the new one, excluding customers with their own product tax
            // definition, since those keep their explicit tax. The product ID is bound twice, at
            // positions 1 and 3.
            String sqlStatement= "SELECT COUNT (DISTINCT CPTOGDEF.CUSTOMER_ID) " +
                                 "FROM CUSTOMERPRODUCTTOGDEF CPTOGDEF, TURNOVERGROUP TG " +
                                 "WHERE CPTOGDEF.PRODUCT_ID = ? " +
                                 "AND CPTOGDEF.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID " +
                                 "AND TG.TAXGROUP_ID <> ? " +
                                 "AND NOT EXISTS (SELECT 1 FROM CUSTOMERPRODUCTTAXDEF CPTAXDEF " +
                                                 "     WHERE CPTAXDEF.CUSTOMER_ID = CPTOGDEF.CUSTOMER_ID and CPTAXDEF.PRODUCT_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, newTaxID);
            stmt.setLong(3, productID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            customerRecords = rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
             // On failure this returns 0, which callers cannot tell apart from "no customers
             // affected".
             return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerRecords;
    }

    /**
     * This delegates with the extra boolean set to false and passes the remaining arguments
     * through unchanged.
     */
    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException {
        return getGarmentsAndNonGarmentsForWorkOrder(customerID, distributionPointID, false, filterForSalesOnly);
    }


    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, boolean excludeGarments, int filterForSalesOnly)
        throws ServerArchipelException    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {
            sqlStatement =
            " select distinct PRODUCT.PRODUCT_ID " +
            " from   PRODUCTLISTPERCUSTOMER, PRODUCT " +
            " where  PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " +
                 " and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
            " and PRODUCT.MODEL = 'Y'  and ("+
                (excludeGarments ? " " : " (PRODUCT.TYPEOFMERCHANDISE = 2) or ") +
                " (PRODUCT.TYPEOFMERCHANDISE = 1)" +
            ")  and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and " +
                " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";

            // A distribution point of zero or less adds no restriction and binds no value; above
            // zero, a product qualifies when it is a uniquely coded pool item or is listed for
            // that point.
            if (distributionPointID > 0){
                 sqlStatement +=
             " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or " +
                    " exists (select 1 from productlistperdistribpoint plpdp  " +
                            " where plpdp.distributionpoint_id = ?  " +
                                 " and plpdp.product_id = product.product_id)) " ;

            }

             // filterForSalesOnly 0 adds one placeholder, 1 adds two, and any other value adds no
             // filter and no binds; the bind blocks below test the same values.
             if ( filterForSalesOnly == 0 ){
                 sqlStatement += " and PRODUCT.SALESONLY = ? " ;
            } else if ( filterForSalesOnly == 1 ){
                 sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) " ;
            }

            sqlStatement +=
            " union all " +
            " select distinct PRODUCT.PRODUCT_ID " +
            " from   PRODUCTLISTPERCUSTOMER, PRODUCT  " +
            " where  PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " +
            " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
            " PRODUCT.MODEL != 'Y'  and ("+
                (excludeGarments ? " " : "(PRODUCT.TYPEOFMERCHANDISE = 2) or ") +
                " (PRODUCT.TYPEOFMERCHANDISE = 1)" +
            ") and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and " +
            " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE and " +
            " not exists  (SELECT B.PRODUCT_ID " +
            "   FROM   PRODUCTLISTPERCUSTOMER A, PRODUCT B  " +
            "     WHERE " +
            "       A.CUSTOMER_ID = ? AND  " +
            "        A.PRODUCT_ID = B.PRODUCT_ID AND " +
            "        B.MODEL = 'Y'  AND  " +
            "        B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE AND " +
            "        B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  AND  " +
            "        ? BETWEEN A.DATEACTIVE AND A.DATEINACTIVE) ";

            if (distributionPointID > 0){
                 sqlStatement +=
             " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or " +
                    " exists (select 1 from productlistperdistribpoint plpdp  " +
                            " where plpdp.distributionpoint_id = ?  " +
                                 "and plpdp.product_id = product.product_id)) " ;
            }

             if ( filterForSalesOnly == 0 ){
                 sqlStatement += " and PRODUCT.SALESONLY = ? " ;
            } else if ( filterForSalesOnly == 1 ){
                 sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) " ;
            }

            // Placeholders are bound strictly left to right, so the bind sequence below must
            // mirror the order in which the SQL fragments were appended; adding a condition in one
            // place without the matching bind shifts every later value.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, customerID);
            // Today's date is the value tested by the first branch's BETWEEN against the
            // active/inactive range; each branch binds its own copy.
            stmt.setDate(index++, java.sql.Date.valueOf(java.time.LocalDate.now()));
            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID);
            }
            if ( filterForSalesOnly == 0 ){
                 stmt.setString(index++, "N");
            } else if ( filterForSalesOnly == 1 ){
                 stmt.setString(index++, "N");
                 // The value 4 is matched against BILLINGMETHOD, so customer-list rows with that
                 // method pass even when the product is sales-only.
                 stmt.setInt(index++, 4);
            }

            // Second branch binds customer and today, then customer and today again for the
            // correlated NOT EXISTS subquery, before the optional distribution point and
            // sales-only values.
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, java.sql.Date.valueOf(java.time.LocalDate.now()));
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, java.sql.Date.valueOf(java.time.LocalDate.now()));

            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID);
            }
            if ( filterForSalesOnly == 0 ){
                 stmt.setString(index++, "N");
            } else if ( filterForSalesOnly == 1 ){
                 stmt.setString(index++, "N");
                 stmt.setInt(index++, 4);
            }

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                // Each row triggers further loading of product details and modification groups, so
                // the cost grows with the number of rows returned.
                loadInfo(product);
                product.setAllModificationGroups(this.loadAllModificationGroups(product.getID()));
                resultArrayList.add(product);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Errors are passed to the handler and null is returned rather than an empty list, so
            // callers must check for null.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    public long getMaxLegacyProductCode()throws ServerArchipelException{

       Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select getmaxlegacyproductcode() from dual ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // An empty result yields 0, and so does any failure once it has gone to the handler.
            if (rs.next())
                return rs.getLong(1);
            else
                return 0l;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0l;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();
        String sqlStatement = null;
        // Description text is picked in the session's current language.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            sqlStatement =
    "select PRODUCT.PRODUCT_ID , " +
        "       coalesce(PRODUCT.LEGACYPRODUCTCODE, PRODUCT.CODE), "+
        "      " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
        "      PRODUCT.VOLUMEUNITS,  " +
        "      SIZEDEFINITION.SIZEDEFINITION_ID,  " +
        "      coalesce(SIZEDEFINITION.LEGACYSIZECODE, SIZEDEFINITION.CODE) " +
    " from PRODUCT, PRODUCTSIZE, SIZEDEFINITION " +
    " where  PRODUCT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID  " +
    " and SIZEDEFINITION.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID  "+
        " and " + getSQLWhere(sc) + " order by " +
        " PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";


             stmt = con.prepareStatement(sqlStatement);
            doBindVariables(stmt, sc);
              rs = stmt.executeQuery();

            while (rs.next()) {

                // One row per product size; each size gets its own Product instance, so one
                // product appearing for several sizes is not shared between them.
                Product product = new Product(  rs.getLong(1));
                product.setLegacyProductCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
                product.setVolumeUnits((float) rs.getDouble(4));
                ProductSize ps = new ProductSize(rs.getLong(5));
                ps.setLegacySizeCode(rs.getString(6));

                ps.setProduct(product);

                resultArrayList.add(ps);
            }

            return resultArrayList;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    

	/**
	 * Writes one separator-delimited line per activity, product and size, with delivered pieces,
	 * rental and delivered amounts, supplier price, new pieces issued, lost and damaged values,
	 * and out-of-circulation quantity for the date range. Returns the number of lines, or -1 when
	 * no writer is given.
	 */
	public long writeExportWeekly(OutputStreamWriter osw, ProxyCallbackProgressListener proxyPL,
			Date minDate, Date maxDate,
			String minProductGroup, String maxProductGroup, boolean allProductGroups,
			String minProduct, String maxProduct, boolean allProducts,
			long sizeStarID,
			String separator, String msgProduct)
	throws ServerArchipelException
	{
		if(osw==null)
		{
			return -1;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Language and business unit ids are read from the session and concatenated into the SQL
		// text rather than bound as parameters.
		long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
		long buID = getSession().getCurrentBusinessUnit().getID();
		long noOfProducts = 0;
		try
		{
			long statusPNID = appServerCache.getStatusID("PN","30", getSession().getLocale());

			int type1 = 1;
			int type2 = 2;
			int type5 = 5;
			int type9 = 9;
			int subType = 36;
			
			// Columns of every union branch: 1 product code, 2 customer activity (1 = active before minDate, else 2),
			// 3-12 out of circulation qty, lost amount, lost pieces, damaged amount, damaged pieces,
			// new pieces in circulation, rental amount, delivered amount, pieces delivered, supplier price,
			// 13 product description, 14 group code, 15 group description, 16 size code
			String sqlStatement =
			" select p.code,\n"+
			"       ochTable.custactiv,\n"+//2
			"       SUM(ochTable.quantity),\n"+
			"       0,0,0, 0,0,0, 0,0, 0,\n"+
			"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
			"       pg.code,\n"+
			"       (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
			"       sd.code\n"+
			"  from productgroup            pg,\n"+
			"       product                 p,\n"+
			"       productsize             ps,\n"+
			"       sizedefinition          sd,\n"+
			"       (select (case\n"+
			"           when (c.dateactive < ? ) then\n"+
			"            1\n"+
			"           else\n"+
			"            2\n"+
			"         end) custactiv,\n"+
			"         och.quantity,\n"+
			"         och.product_link_id,\n"+
			"         och.sizedefinition_link_id\n"+
			"    from customer c, outofcirculationhistory och\n"+
			"   where och.processbusinessunit_id = "+buID+" \n"+
			"          and och.customer_link_id = c.customer_id \n"+
			"         and och.ragreason_id is not null\n"+
			"         and och.outofcircdate >= ? \n"+
			"         and och.outofcircdate <= ? and och.quantity <> 0) ochTable\n"+
			" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
			"   and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
			"    and p.product_id = ps.product_id\n"+
			"   and ps.sizedefinition_id = sd.sizedefinition_id\n"+
			"   and ochTable.product_link_id = p.product_id\n"+
			"   and ochTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
			" GROUP BY P.CODE, p.product_id, ochTable.custactiv, pg.code, pg.productgroup_id, sd.code "+
			" UNION ALL\n"+
			"select p.code,\n"+
			"       lostTable.custactiv,\n"+//2
			"       0,\n"+
			"       SUM(lostTable.amount),\n"+
			"       SUM(lostTable.billedqty),\n"+
			"       0,0,0,0,0,"+
			" 0, 0,\n"+
			"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
			"       pg.code"+
			" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
			"        sd.code\n"+
			"  from productgroup       pg,\n"+
			"       product            p,\n"+
			"       productsize        ps,\n"+
			"       sizedefinition     sd,\n"+
			"        (select (case\n"+
			"                 when (c.dateactive < ?) then\n"+
			"                  1\n"+
			"                 else\n"+
			"                  2\n"+
			"               end) custactiv,\n"+
			"               il.amount, il.billedqty,\n"+
			"               ilp.product_link_id,\n"+
			"               ilp.sizedefinition_link_id\n"+
			"          from customer           c,\n"+
			"               invoiceheader      ih,\n"+
			"               invoiceline        il,\n"+
			"               invoicelineproduct ilp ----\\n"+
			"  + \n"+
			"         where ih.invoiceheader_id = il.invoiceheader_id\n"+
			"           and ih.invoicebusinessunit_id = "+buID+" \n"+
			"            and ih.invoicedate >= ? \n"+
			"           and ih.invoicedate <= ? \n"+
			"           and il.invoicelinetype_id = "+type9+" and il.invoicelinesubtype <> "+subType+" \n"+
			"            and il.invoiceline_id = ilp.invoiceline_id\n"+
			"           and il.extend = 'Y'\n"+
			"           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) lostTable\n"+
			" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
			"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
			"    and lostTable.product_link_id = p.product_id\n"+
			"   and lostTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
			" GROUP BY P.CODE, p.product_id, lostTable.custactiv, pg.code, pg.productgroup_id, sd.code "+
			" UNION ALL\n"+
			"select p.code,\n"+
			"       damagedTable.custactiv,\n"+//2
			"       0,0,0,\n"+
			"       SUM(damagedTable.amount),\n"+//6
			"       SUM(damagedTable.billedqty),\n"+//7
			"       0,0, 0,0,0,\n"+
			"        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
			"        pg.code"+
			" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
			"        sd.code\n"+
			"  from productgroup       pg,\n"+
			"       product            p,\n"+
			"       productsize        ps,\n"+
			"       sizedefinition     sd,\n"+
			"       (select (case\n"+
			"                 when (c.dateactive < ? ) then\n"+
			"                  1\n"+
			"                 else\n"+
			"                  2\n"+
			"               end) custactiv,\n"+
			"               il.amount, il.billedqty,\n"+
			"               ilp.product_link_id,\n"+
			"               ilp.sizedefinition_link_id\n"+
			"          from customer           c,\n"+
			"               invoiceheader      ih,\n"+
			"               invoiceline        il,\n"+
			"               invoicelineproduct ilp ----\\n"+
			"  + \n"+
			"         where ih.invoiceheader_id = il.invoiceheader_id\n"+
			"           and ih.invoicebusinessunit_id =  "+buID+" \n"+
			"            and ih.invoicedate >= ? \n"+
			"           and ih.invoicedate <= ? \n"+
			"           and il.invoicelinetype_id = "+type9+" and il.invoicelinesubtype = "+subType+" \n"+
			"            and il.invoiceline_id = ilp.invoiceline_id\n"+
			"           and il.extend = 'Y'\n"+
			"           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) damagedTable\n"+
			" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
			"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
			"    and damagedTable.product_link_id = p.product_id\n"+
			"   and damagedTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, damagedTable.custactiv, pg.code, pg.productgroup_id, sd.code"+
		" UNION ALL\n"+//newPiecesinCircTable
		"select p.code,\n"+
		"       newPiecesinCircTable.custactiv,\n"+//2 
		"       0,0,0,0,0,\n"+
		"       sum(newPiecesinCircTable.quantity),\n"+//8
		"       0,0,0,0,\n"+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" ,(select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code \n"+
		"  from productgroup   pg,\n"+
		"       product        p,\n"+
		"       productsize    ps,\n"+
		"       sizedefinition sd,\n"+
		"       (select (case\n"+
		"           when (c.dateactive < ?) then\n"+
		"            1\n"+
		"           else\n"+
		"            2\n"+
		"         end) custactiv,\n"+
		"         ish.quantity,\n"+
		"         ish.product_link_id,\n"+
		"         ish.sizedefinition_link_id\n"+
		"    from customer c, issuehistory ish,\n"+
		"         qualitygrade qg\n"+
		"   where ish.customer_link_id = c.customer_id\n"+
		"         and ish.processbusinessunit_id = "+buID+" \n"+
		"          and ish.issuegrade_id = qg.qualitygrade_id\n"+
		"         and qg.newgarment = 'Y'\n"+
		"         and ish.assigndate >= ? \n"+
		"         and ish.assigndate <= ? and ish.quantity<>0) newPiecesinCircTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    AND newPiecesinCircTable.product_link_id = P.PRODUCT_ID\n"+
		"   and newPiecesinCircTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, newPiecesinCircTable.custactiv, pg.code, pg.productgroup_id, sd.code"+
		" UNION ALL\n"+//rentTable
		"select p.code,\n"+
		"       rentTable.custactiv, "+//2
		"      0,0,0,0, 0, 0,\n"+
		"       SUM(rentTable.amount),\n"+
		"       0, 0, 0,\n"+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code\n"+
		"  from productgroup       pg,\n"+
		"       product            p,\n"+
		"       productsize        ps,\n"+
		"       sizedefinition     sd,\n"+
		"       (select (case\n"+
		"                 when (c.dateactive < ?) then\n"+
		"                  1\n"+
		"                 else\n"+
		"                  2\n"+
		"               end) custactiv,\n"+
		"               il.amount,\n"+
		"               ilp.product_link_id,\n"+
		"               ilp.sizedefinition_link_id\n"+
		"          from customer           c,\n"+
		"               invoiceheader      ih,\n"+
		"               invoiceline        il,\n"+
		"               invoicelineproduct ilp ----\\n"+
		"  + \n"+
		"         where ih.invoiceheader_id = il.invoiceheader_id\n"+
		"           and ih.invoicebusinessunit_id =  "+buID+" \n"+
		"            and ih.invoicedate >= ? \n"+
		"           and ih.invoicedate <= ? \n"+
		"       and il.invoicelinetype_id = "+type1+" \n"+
		"            and il.invoiceline_id = ilp.invoiceline_id\n"+
		"           and il.extend = 'Y'\n"+
		"           and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) rentTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
		"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
		(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
		(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    AND rentTable.product_link_id = P.PRODUCT_ID\n"+
		"   and rentTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, rentTable.custactiv, pg.code, pg.productgroup_id, sd.code"+
		" union all select p.code, totalDelAmount.custactiv,0, 0, 0, 0, 0,0, 0, SUM(totalDelAmount.amount),0, 0, "+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code "+
	"     from productgroup pg, product p, productsize ps, sizedefinition sd, "+
	"          (select (case when (c.dateactive < ?) then 1 "+
	" else 2 end ) custactiv, il.amount, ilp.product_link_id, ilp.sizedefinition_link_id "+
	"                from customer c, invoiceheader ih, invoiceline il, invoicelineproduct ilp ----\\n"+
	"  + \n"+
	"              where ih.invoiceheader_id = il.invoiceheader_id AND ih.invoiceheader_id = il.invoiceheader_id \n"+ 
	"                    and ih.invoicebusinessunit_id =  "+buID+" \n"+
	"                     and ih.invoicedate >= ? and ih.invoicedate <= ?"+
	"       and il.invoicelinetype_id in ("+type2+", "+type5+" ) \n"+
	"                     and il.invoiceline_id = ilp.invoiceline_id \n"+
	"                    and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) totalDelAmount \n"+
	"   where p.productgroup_id = pg.productgroup_id \n"+
	 "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
	 (allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
	 (allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
	 "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
	"        and p.product_id = totalDelAmount.product_link_id "+
	"       and totalDelAmount.sizedefinition_link_id = sd.sizedefinition_id \n"+
	"        GROUP BY P.CODE, p.product_id, totalDelAmount.custactiv "+
	        ", pg.code, "+
	       "pg.productgroup_id, sd.code       \n"+
		" UNION ALL\n"+//piecesDeliveredTable
		"select p.code,\n"+
		"       piecesDeliveredTable.custactiv,\n"+//2
		"       0,0,0,0,0,0,0,0,\n"+
		"       SUM(piecesDeliveredTable.deliveredamount),\n"+
		"       0,\n"+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"       pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"       sd.code \n"+
		"  from productgroup    pg,\n"+
		"       product         p,\n"+
		"       productsize     ps,\n"+
		"       sizedefinition  sd,\n"+
		"       (select (case\n"+
		"           when (c.dateactive < ?) then\n"+
		"            1\n"+
		"           else\n"+
		"            2\n"+
		"         end) custactiv,\n"+
		"         pnl.deliveredamount,\n"+
		"         pnl.product_id,\n"+
		"         pnl.sizedefinition_id\n"+
		"    from customer c, packingnoteline pnl,\n"+
		"         packingnote pn, distributionpoint_link dpl, department_link dl\n"+
		"   where pn.distributionpoint_id = dpl.distributionpoint_id and dpl.department_link_id = dl.department_link_id and dl.customer_link_id = c.customer_id\n"+
		"         and pn.packingnote_id = pnl.packingnote_id\n"+
		"         and pn.processbusinessunit_id =  "+buID+" \n"+
		"          and pn.deliverydate >= ? \n"+
		"         and pn.deliverydate <= ? \n"+
		"         and pn.status_id = "+statusPNID+"  and pnl.deliveredamount<>0) piecesDeliveredTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
		"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
		(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
		(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    AND piecesDeliveredTable.product_id = P.PRODUCT_ID\n"+
		"   and piecesDeliveredTable.sizedefinition_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, piecesDeliveredTable.custactiv, pg.code, pg.productgroup_id, sd.code "+
		"\n UNION ALL\n"+//priceTableTable
		"select p.code,\n"+
		"       priceTableTable.custactiv,\n"+//2
		"       0, 0, 0, 0, 0, 0, 0, 0, 0,\n"+
		"       MAX(priceTableTable.purchaseprice),\n"+
		"        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code \n"+
		"  from productgroup             pg,\n"+
		"       product                  p,\n"+
		"       productsize              ps,\n"+
		"       sizedefinition           sd,\n"+
		"        (select (case\n"+
		"           when (c.dateactive < ? ) then\n"+
		"            1\n"+
		"           else\n"+
		"            2\n"+
		"         end) custactiv,\n"+
		"         spp.purchaseprice,\n"+
		"         pspsp.product_id,\n"+
		"         pspsp.sizedefinition_id,\n"+
		"         sp.supplier_id\n"+
		"    from customer c, SUPPLIERPRODUCTPRICE spp,\n"+
		"         productsizepersupproduct pspsp,\n"+
		"         supplierproduct sp\n"+
		"   where spp.supplierproduct_id = pspsp.supplierproduct_id\n"+
		"     and pspsp.supplierproduct_id = sp.supplierproduct_id\n"+
		"     and spp.purchaseprice <> 0\n"+
		"     and spp.startdate =\n"+
		"       (select MAX(spp2.startdate)\n"+
		"          from SUPPLIERPRODUCTPRICE spp2\n"+
		"         where spp2.supplierproduct_id = spp.supplierproduct_id\n"+
		"           and spp2.startdate <= ? \n"+
		"           and spp2.purchaseprice <> 0)) priceTableTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
		"   and p.product_id = ps.product_id\n"+
		"   and sd.sizedefinition_id = ps.sizedefinition_id \n"+
		"       and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    and priceTableTable.product_id = p.product_id\n"+
		"   and priceTableTable.sizedefinition_id = sd.sizedefinition_id   \n"+
		"   and priceTableTable.supplier_id = p.supplier_id\n"+
		"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
		(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
		(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		" group by p.code, p.product_id, priceTableTable.custactiv, pg.code, pg.productgroup_id, sd.code\n"+
		" order by 2 desc ,1,16 ";
		
		// The number of "?" placeholders depends on allProducts and allProductGroups, so the
		// binding below must add or drop the same two pairs of range values for every branch.
		stmt = con.prepareStatement(sqlStatement);
		// Placeholders are bound strictly in text order. Each of the first seven union branches
		// takes minDate for the customer activity test, then minDate and maxDate for its date
		// range, then the optional code ranges.
		int idx = 1;
		
		//tab1
		stmt.setDate(idx++, minDate);
		// This is the lower bound of the date range. The minDate above feeds the customer activity
		// case.
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab2
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab3
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab4
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab5
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab6
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab7
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab8
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		// Rows come ordered by activity descending, then product code, then size code. So all rows
		// with the same activity, product and size arrive next to each other, and one running
		// total per key is enough.
		rs = stmt.executeQuery();
		
		String prodCode ="";
		String prodDesc ="";
		String prodGroup ="";
		String prodGroupDesc ="";
		String sizeCode ="";
		boolean productChanged = false;
		boolean sizeChanged = false;
		// Running totals for the current activity, product and size key. Each union branch fills
		// only its own column and leaves zeros elsewhere, so adding every column of every row
		// yields the per-key sums.
		int ochQty=0;
		int newBusiness=0;
		double amountLost=0;
		double piecesLost=0;
		double amountDamaged=0;
		double piecesDamaged=0;
		int ishQty=0;
		double totalDeliveredAmount=0;
		double totalRentalAmount=0;
		int piecesDelivered=0;
		double supplierPrice=0;
		
		String prevProduct="";
		String prevDesc="";
		String prodCodeToWrite="";
		String prevSize="";
		// Supplier price of the current row, kept apart so that a zero cannot overwrite a price
		// already found.
		double d = 0;
		
		// nf0 prints whole numbers and nf2 prints two decimals, both without thousands grouping so
		// the separator cannot clash with a grouping mark. Lost and damaged pieces are doubles
		// printed through nf0, so any fraction is rounded away, for example 2.6 prints as 3.
		NumberFormat nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);//no migliaia
		NumberFormat nf2 = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		nf2.setGroupingUsed(false);//no migliaia
		boolean firstLine = true;
		boolean businessChanged = false;//customer activity (column 2) differs from the previous row
		int previousBusiness = 0;
		if(proxyPL!=null)
		{
			// The progress bar is sized from the result set's fetch size plus one for the trailing
			// line.
			proxyPL.setNoOfUnitsBar(rs.getFetchSize()+1);
		}
		while(rs.next())
		{
			idx = 1;
			prodCode = rs.getString(idx++);
			
			// Both prevProduct and prevSize start as empty strings. The firstLine check below
			// keeps the first row from flushing an empty record.
			productChanged = !prevProduct.equals(prodCode);
			
			// Description and size are read by absolute position, columns 13 and 16, while the
			// remaining columns are read in sequence through idx.
			prodDesc = rs.getString(13);
			
			sizeCode = rs.getString(16);
			
			sizeChanged = !prevSize.equals(sizeCode);
			
			newBusiness = rs.getInt(idx++);
			businessChanged = previousBusiness!=newBusiness;
			// A line is written whenever the key of activity, product or size changes. The totals
			// belong to the previous key, so they are written before the current row is added to
			// them.
			if(!firstLine && (productChanged || (!productChanged && sizeChanged) || businessChanged))
			//in presenza di sizedefinition si deve gestire la reinizializzazione di molte variabili anche in caso di size diversa e non solamente in caso di product diverso
			{
				// Supplier price is left out of this test. A key with only a price and no
				// movements produces no line, and its price is cleared only when a line is
				// written.
				if(piecesDelivered!=0
				|| totalRentalAmount!=0
				|| totalDeliveredAmount!=0
				|| ishQty!=0
				|| piecesLost!=0
				|| amountLost!=0
				|| piecesDamaged!=0
				|| amountDamaged!=0
				|| ochQty!=0)
				{
					if(proxyPL!=null)
					{
						proxyPL.setMessage(msgProduct+" "+
								ABSStringUtils.rightPad(this.fmtForWeeklyExport(prodCodeToWrite, separator, false),12,' ')+
								"     "+
								this.fmtForWeeklyExport(prevDesc, separator, false)+" "+
								ABSStringUtils.rightPad(this.fmtForWeeklyExport(prevSize, separator, false),12,' ')
							);
					}
					//write the previous line
					if(previousBusiness>1) // se diverso da 1 inserire il carattere *
					{
						osw.write(this.fmtForWeeklyExport("*", separator, false));
					}
					// The field order here differs from the query's column order. Both this block
					// and the final block must keep the same order.
					osw.write(this.fmtForWeeklyExport(prodGroup, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prodGroupDesc, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prodCodeToWrite, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prevDesc, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prevSize, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(supplierPrice), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(ishQty) , separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(piecesLost), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(amountLost) , separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(amountDamaged), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(ochQty), separator, true));
					osw.write("\r\n");
					osw.flush();
	
					// Counts written lines, not distinct products. One product can produce a line
					// per size and per activity value.
					noOfProducts++;
					//reinitialize
					ochQty=0;
					amountLost=0;
					amountDamaged=0;
					piecesLost=0;
					piecesDamaged=0;
					ishQty=0;
					totalDeliveredAmount=0;
					totalRentalAmount=0;
					piecesDelivered=0;
					supplierPrice=0;
				}
				// These previous values are updated only when their own part of the key changed,
				// so the label of the next written line matches the totals gathered after this
				// point.
				if(productChanged)
				{
					prevProduct=prodCode;
					prevDesc=prodDesc;
					prodCodeToWrite=prodCode;
				}
				if(sizeChanged)
				{
					prevSize=sizeCode;
				}
				if(businessChanged)
				{
					previousBusiness=newBusiness;
					businessChanged=false;
				}
			}
			// The current row is added only after any flush, so it always counts toward its own
			// key.
			ochQty+=rs.getInt(idx++);
		    amountLost+=rs.getDouble(idx++);
			piecesLost+=rs.getDouble(idx++);
			amountDamaged+=rs.getDouble(idx++);
			piecesDamaged+=rs.getDouble(idx++);
			ishQty+=rs.getInt(idx++);
			totalRentalAmount+=rs.getDouble(idx++);
			totalDeliveredAmount+=rs.getDouble(idx++);
			piecesDelivered+=rs.getInt(idx++);
			d= rs.getDouble(idx++);
			// Zero prices do not overwrite the last non-zero price.
			if(d!=0)// zero prices do not overwrite the last non-zero price
			{
				supplierPrice = d;
			}
			idx++;//column 13, the product description, is already read
			// The group code and description are taken from the latest row. Within one product
			// they stay the same, because each product has a single group.
			prodGroup = rs.getString(idx++);
			prodGroupDesc = rs.getString(idx++);
			// The first row only sets the key trackers. Its amounts were already added above.
			if(firstLine)
			{
				firstLine=false;
				prevProduct=prodCode;
				prevSize=sizeCode;
				prodCodeToWrite=prodCode;
				prevDesc=prodDesc;
				previousBusiness=newBusiness;
			}
			if(proxyPL!=null)
			{
				proxyPL.incrementBar();
			}
		}
		
		//scrive l'ultimo prodotto
		if(!firstLine
		&&(piecesDelivered!=0
		|| totalRentalAmount!=0
		|| totalDeliveredAmount!=0
		|| ishQty!=0
		|| piecesLost!=0
		|| amountLost!=0
		|| piecesDamaged!=0
		|| amountDamaged!=0
		|| ochQty!=0))
		{
			if(proxyPL!=null)
			{
				proxyPL.setMessage(msgProduct+" "+
						ABSStringUtils.rightPad(this.fmtForWeeklyExport(prodCodeToWrite, separator, false),12,' ')+
						"     "+
						this.fmtForWeeklyExport(prodDesc, separator, false)+" "+
						ABSStringUtils.rightPad(this.fmtForWeeklyExport(sizeCode, separator, false),12,' ')
					);
			}
			// At this point the current row values (newBusiness, prodDesc, sizeCode) are the last
			// key's values, so they stand in for the "prev" fields.
			if(newBusiness>1) // se diverso da 1 inserire il carattere *
			{
				osw.write(this.fmtForWeeklyExport("*", separator, false));
			}
			osw.write(this.fmtForWeeklyExport(prodGroup, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(prodGroupDesc, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(prodCodeToWrite, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(prodDesc, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(sizeCode, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf2.format(supplierPrice), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf0.format(ishQty), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(piecesLost), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf2.format(amountLost), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf2.format(amountDamaged), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(ochQty), separator, true));
			osw.write("\r\n");
			osw.flush();
	
			// The return value counts every line written, including this final one.
			noOfProducts++;
				
			if(proxyPL!=null)
			{
				proxyPL.incrementBar();
			}
		}
			
		}
		catch (ProcessCancelledException pce)
		{
			// cancelled: return the number of lines written so far
		}
		catch(Exception exc)
		{
			// Any other failure is passed to the handler and the method reports 0, even if some
			// lines were already written and flushed.
			ExceptionHandlerServer.handle(exc);
			noOfProducts=0;
		}
		finally
		{
			// Only the statement and result set are closed here. The connection comes from the
			// transaction and is not closed in this method.
			DbUtils.close(rs,stmt);
		}
		return noOfProducts;
	}

	/**
	 * Used with isDoudouble true, a comma or dot decimal separator becomes a dot. In every other
	 * case the separator is removed, for example "1,5" with "," gives "15". A null input gives an
	 * empty string.
	 */
	private String fmtForWeeklyExport(String s, String decimalSep, boolean isDoudouble) {
		if (s == null) {
			return "";
		}
		else if (isDoudouble) {
			if (",".equals(decimalSep)) {
				return s.trim().replace(decimalSep, ".");
			}	
			else if (".".equals(decimalSep)) {
				return s.trim().replace(decimalSep, ".");
			}
		}
		return s.trim().replace(decimalSep, "");
	}

	/**
	 * Both statements must already have parameters 1 and 2 bound (the excluded size definition and
	 * the price date); only the product id at index 3 is set here. On an exception the list may
	 * hold fewer than three entries.
	 */
	public ArrayList getPricesPerProduct(PreparedStatement stmtPrice, PreparedStatement stmtPrice1, long id) throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList pricePerProduct = new ArrayList();
		try {
			stmtPrice.setLong(3, id);
			rs = stmtPrice.executeQuery();
			if (rs.next()) {
				pricePerProduct.add(rs.getDouble(1));
			}
			else {
				pricePerProduct.add(0.0);
			}
			stmtPrice1.setLong(3, id);
			// The first result set is closed before the second query runs; the finally block then
			// closes only the second one.
			DbUtils.close(rs);
			rs = stmtPrice1.executeQuery();
			int i = 0;
			// The counter is checked after rs.next(), so the cursor can move one row past the last
			// price taken; that row is never read.
			while (rs.next() && i < 2) {
				i++;
				pricePerProduct.add(rs.getDouble(1));
			}
			// Pads so that exactly two other-supplier prices are always returned. For example, one
			// matching row gives [main, p1, 0.0].
			while (i < 2) {
				i++;
				pricePerProduct.add(0.0);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs);
			}
			catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return pricePerProduct;
	}

	public ArrayList getProductsForProteusExport(String fromProduct, String toProduct, int select, boolean onlyActive) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtPrice = null;
		PreparedStatement stmtPrice1 = null;
		ArrayList products = null;
		try {
			//sizestar_id = Current SizeDefinition with code = '*'
			Date today = Date.valueOf(LocalDate.now());
			// The size definition with code '*' is excluded from both price queries.
			long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			Language languageFIN = pdLanguage.getLanguageForCode("FI_FI");
			Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
			String fromDescription = null;
			String toDescription = null;
			long currentLanguageId = this.getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
			Language currentLanguage = new Language();
			currentLanguage.setID(currentLanguageId);
			genericLoadInfo(currentLanguage);

			con = Transaction.getConnection();
			String sqldef = " select p.product_id, p.code, ";

			if (languageFIN != null) { // we got the description
				sqldef = sqldef + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageFIN.getID())) + ", ";
			}
			else { // there is no such language, use an empty description
				fromDescription = "";
			}
			// now the second language
			if (languageSVE != null) { // we got the description
				sqldef = sqldef + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageSVE.getID())) + ", ";
			}
			else { // there is no such language, use an empty description
				toDescription = "";
			}
			// now the language from current BU
			sqldef = sqldef + "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "
					+ currentLanguageId + " ), " + "     p.exportdate, p.active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code,  "
					+ "   coalesce((select t.code from turnovergroup t where t.turnovergroup_id = p.washturnovergroup_id), "
					+ "              (select t.code from turnovergroup t where t.turnovergroup_id = pg.washturnovergroup_id )),   " + "      pr.code  "
					+ "          ,  (select tg.taxrate " + " from producttax pt , taxgroup tg " + " where pt.product_id = p.product_id "
					+ " and pt.country_id = ? "// Plant's country_id
					+ " and tg.taxgroup_id = pt.taxgroup_id) " + "  ,  (select tg.taxrate " + " from productgrouptax pgt , taxgroup tg "
					+ " where pgt.productgroup_id = p.productgroup_id " + " and pgt.country_id = ? "// Plant's country_id
					+ " and tg.taxgroup_id = pgt.taxgroup_id) "
					+ " from product p left outer join " + " weighingcategory wc on p.weighingcategory_id = wc.weighingcategory_id " + ", product pr , registrationunit ru"
					+ ", productgroup pg " + " where p.parentproduct_id = pr.product_id and " + "        p.registrationunit_id = ru.registrationunit_id and "
					+ "        p.productgroup_id = pg.productgroup_id and "
					+ "        p.typeofmerchandise in (1,2,3)";
			// The code range is applied only when both bounds are given; one bound alone is
			// ignored.
			if (fromProduct != null && toProduct != null) {
				sqldef = sqldef + " and p.code >= ? and p.code <= ? ";
			}
			// select 2 keeps only products never exported (null or the 0001-01-01 placeholder
			// date). select 3 also keeps products changed after their last export. Any other value
			// adds no export filter.
			if (select == 2) {
				sqldef = sqldef + " and nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
			}
			else if (select == 3) {
				sqldef = sqldef + " and ( nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " + "  or p.exportdate < p.timestamp) ";
			}
			if (onlyActive) {
				sqldef = sqldef + " and p.active = 'Y' ";
			}
			stmt = con.prepareStatement(sqldef);
			// Parameters 1 and 2 are the plant country for the product tax and product group tax
			// sub-selects; the optional code range therefore starts at index 3.
			stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
			int i = 3;
			if (fromProduct != null && toProduct != null) {
				stmt.setString(i++, fromProduct);
				stmt.setString(i++, toProduct);
			}
			rs = stmt.executeQuery();
			stmtPrice = con.prepareStatement(" select spp.purchaseprice from \n" + "      product p, supplier s, supplierproduct sp, sizedefinition sd,  "
					+ "   productsize ps ," + "\n      supplierproductprice spp,  productsizepersupproduct pspsp " + "  where \n"
					+ "      p.supplier_id = s.supplier_id and sp.supplier_id = s.supplier_id " + "  and \n" + "      pspsp.supplierproduct_id = sp.supplierproduct_id and "
					+ "  \n" + "      pspsp.product_id = p.product_id and "
					+ "  \n" + "      pspsp.sizedefinition_id = ps.sizedefinition_id and " + "      "
					+ "  ps.sizedefinition_id = sd.sizedefinition_id and \n" + "      ps.product_id = p.product_id and \n" + "      sd.sizedefinition_id <> ? and spp.startdate <= ? and \n"
					+ "      spp.supplierproduct_id = sp.supplierproduct_id  and \n" +

					"      p.product_id = ?  and spp.purchaseprice <> 0   \n" + "       order by ps.sequencenumber asc ");

			stmtPrice1 = con
					.prepareStatement(
							" select spp.purchaseprice from " + "       "
									+ "product p, supplierproduct sp, sizedefinition sd,  productsize ps ,\n"
									+ "       supplierproductprice spp,  productsizepersupproduct pspsp   where \n"
									+ "       ps.sizedefinition_id = sd.sizedefinition_id and \n"
									+ "       pspsp.supplierproduct_id = sp.supplierproduct_id and "
									+ " \n       pspsp.product_id = p.product_id and "
									+ "  \n       pspsp.sizedefinition_id = ps.sizedefinition_id and " + "  "
									+ "       ps.product_id = p.product_id and sp.supplier_id <> p.supplier_id and\n"
									+ "       sd.sizedefinition_id <> ? and spp.startdate <= ?  and \n"
									+ "       spp.supplierproduct_id = sp.supplierproduct_id and p.product_id = ? and spp.purchaseprice <> 0  ");
			stmtPrice.setLong(1, sizestar_id);
			stmtPrice.setDate(2, today);
			stmtPrice1.setLong(1, sizestar_id);
			stmtPrice1.setDate(2, today);
			products = new ArrayList();
			Product cur_object = null;
			while (rs.next()) {
				i = 1;
				cur_object = new Product(rs.getLong(i++));
				cur_object.setCode(rs.getString(i++));
				if (fromDescription == null) {
					cur_object.addDescription(new DescriptionObject('X', languageFIN, rs.getString(i++)));
				}
				else {
					cur_object.addDescription(new DescriptionObject('X', languageFIN, fromDescription));
				}
				if (toDescription == null) {
					cur_object.addDescription(new DescriptionObject('X', languageSVE, rs.getString(i++)));
				}
				else {
					cur_object.addDescription(new DescriptionObject('X', languageSVE, toDescription));
				}
				cur_object.addDescription(new DescriptionObject('X', currentLanguage, rs.getString(i++))); // descriere din BU language
				Timestamp ts = rs.getTimestamp(i++);
				cur_object.setExportDate(rs.wasNull() ? null : ts);
				cur_object.setActive("Y".equals(rs.getString(i++)));
				cur_object.setRegistrationUnit(new RegistrationUnit());
				cur_object.getRegistrationUnit().setCode(rs.getString(i++));
				cur_object.setTheoreticalWeight(rs.getDouble(i++));
				// The EAN column is tested as a string first because getLong returns 0 for SQL
				// NULL, which could not be told apart from a stored zero.
				int colidx = i++;
				if (rs.getString(colidx) != null) {
					cur_object.setEANNumber(rs.getLong(colidx));
				}
				else {
					cur_object.setEANNumber(1111111);
				}
				cur_object.setProductGroup(new ProductGroup());
				cur_object.getProductGroup().setCode(rs.getString(i++));
				cur_object.setWeighingCategory(new WeighingCategory());
				cur_object.getWeighingCategory().setCode(rs.getString(i++));
				cur_object.setWashTurnoverGroup(new TurnoverGroup());
				cur_object.getWashTurnoverGroup().setCode(rs.getString(i++));

				cur_object.setParentProduct(new Product());
				String parentProdCode = rs.getString(i++);
				// A product whose parent is itself gets no parent code in the export. The inner
				// join on the parent product means parentProdCode is never null here.
				if (parentProdCode.equals(cur_object.getCode())) {
					cur_object.getParentProduct().setCode(null);
				}
				else {
					cur_object.getParentProduct().setCode(parentProdCode);
				}

				// Exchange method takes the product's own tax rate first and falls back to the
				// product group's rate only when the first is SQL NULL; the second column is read
				// only in that case, so the index advances once or twice. With neither rate
				// present the value is 0.
				int val = rs.getInt(i++);
				if (!rs.wasNull()) {
					cur_object.setExchangeMethod(val);
				}
				else {
					// Reached only when the product-level rate column was NULL, so this reads the
					// group-level rate column that follows it.
					val = rs.getInt(i++);
					if (!rs.wasNull()) {
						cur_object.setExchangeMethod(val);
					}
					else {
						cur_object.setExchangeMethod(0);
					}
				}
				// The price statements are prepared once, before the loop, and rebound per
				// product. The list always holds exactly three prices: the main supplier's first
				// price, then two prices from other suppliers, padded with 0.0.
				cur_object.setAllModificationGroups(getPricesPerProduct(stmtPrice, stmtPrice1, cur_object.getID()));
				products.add(cur_object);
			}
		}
		catch (SQLException ex1) {
			ExceptionHandlerServer.handle(ex1);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtPrice != null) {
					stmtPrice.close();
				}
				if (stmtPrice1 != null) {
					stmtPrice1.close();
				}
			}
			catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return products;
	}

	public void updateExportDate(long pID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = this.getSession().getSysUserProfile().getID();
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			// The same timestamp is written to exportdate and TIMESTAMP. That keeps exportdate <
			// timestamp false, so the product is not picked up again by the select 3 filter of the
			// export query.
			String update = "UPDATE product SET exportdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE PRODUCT_ID = ? ";
			stmt = con.prepareStatement(update);
			int index = 1;
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, pID);
			stmt.executeUpdate();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList getProductsForExportToIndaut(long languageId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Product pr = null;
		ProductGroup productgroup = null;
		RegistrationUnit ru = null;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "select pr.product_id, pr.code , ( select product_desc.description \n"
					+ "	                                                     from product_desc " + "	                                                    where product_desc.language_id= ? and"
					+ "		                                               " + "	 " + "		pr.product_id=product_desc.product_id ) " + "\n,						 pg.code, pr.packingsequence,"
					+ "\n	" + "     	 			pr.occupancyrelated, r.code, pr.theoreticalweight" + "\n	" + "			from product pr , productgroup pg, registrationunit r "
					+ "\n	" + "		where pr.productgroup_id=pg.productgroup_id" + "\n				and" + "				r.registrationunit_id=pr.registrationunit_id";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, languageId);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				pr = new Product(rs.getLong(index++));

				pr.setCode(rs.getString(index++));

				pr.setShortDescription(rs.getString(index++));
				// A missing description becomes a single space, not null.
				if (rs.wasNull()) {
					pr.setShortDescription(" ");
				}
				productgroup = new ProductGroup();
				productgroup.setCode(rs.getString(index++));
				pr.setProductGroup(productgroup);

				pr.setPackingSequence(rs.getInt(index++));

				pr.setOccupancyRelated("Y".equals(rs.getString(index++)));

				ru = new RegistrationUnit();
				ru.setCode(rs.getString(index++));
				pr.setRegistrationUnit(ru);

				pr.setTheoreticalWeight(rs.getDouble(index++));
				al.add(pr);

			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
		return getAllProductsMinimalInfo(sc, -1);
	}

	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Product p = new Product();
		Language crtLanguage = this.getSession().getCurrentLanguage();
		long languageID = crtLanguage.getID();
		String crtLanguageID = String.valueOf(languageID);
		WeighingCategory wc = null;
		ProductGroup pg = null;

		try {
			String sqlStatement = " SELECT PRODUCT.PRODUCT_ID, "
					+ " PRODUCT.CODE, PRODUCT.TYPEOFMERCHANDISE, " + " PRODUCT.UNIQUEPOOLITEM, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
					+ " ,PRODUCT.RECORDPASSIVESTOCK " + "FROM PRODUCT ";
			String sqlWhere = " WHERE 0 = 0 ";

			String where = getSQLWhere(sc);
			if (where != null) { // there is a condition
				sqlWhere += " and " + where;
			}
			// -1 means no business unit filter. Otherwise only products whose product group's
			// activity belongs to that business unit are kept.
			if (buID != -1) {
				sqlWhere += " and exists " + "(select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
			}

			sqlStatement = sqlStatement + sqlWhere;
			sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE "); // this is a code not an id
			stmt = con.prepareStatement(sqlStatement);
			// Bind variables from the selection criteria take the first positions, so the business
			// unit id goes at getNoConditions() + 1.
			int index = 0;
			if (where != null) { // there is a condition
				doBindVariables(stmt, sc);
				if (sc != null) {
					index = sc.getNoConditions();
				}
			}
			if (buID != -1) {
				stmt.setLong(++index, buID);
			}
			rs = stmt.executeQuery();
			// The fetch size is only used as an initial capacity hint; it is not the row count.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++);
				p = new Product(id);
				p.setCode(rs.getString(i++));
				p.setTypeOfMerchandise(rs.getInt(i++));
				p.setUniquePoolItem("Y".equals(rs.getString(i++)));
				p.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(i++)));
				p.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(i++)));
				p.setRecordPassiveStock("Y".equals(rs.getString(i++)));

				al.add(p);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure this overload returns null instead of a partial list, unlike the other
			// methods here.
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	public ArrayList<Product> getAllCustomerProductsForWeb(long customerID , int productType ,WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> al = null;
		Product product = null;
		boolean showLongProductDesc = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
		try {
			String sqlStatement = " SELECT distinct p.product_id, p.code, \n" + 
									" COALESCE(plpc.customdescription,  " + getProductDescription(showLongProductDesc, "P.PRODUCT_ID", "PRODUCT") +") descr" + 
									" FROM product p, productlistpercustomer plpc " + 
									" WHERE p.product_id = plpc.product_id " + 
									"       AND p.typeofmerchandise = ? " + 
									"       AND plpc.customer_id = ? " + 
									" ORDER BY descr";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first two parameters are placeholders inside the description sub-select from
			// getProductDescription: the web user's language, then the plant's language. The type
			// and customer parameters follow them.
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setInt(idx++, productType);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				// The description is added without a language.
				product.addDescription(new DescriptionObject('X', null,rs.getString(idx++)) );
				al.add(product);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	

	
	public ArrayList getAllProductsPerProductGroupAndActivePLPC(
			long productGroupID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT";
			// PRODUCTGROUP is joined, and its third placeholder bound, only when a group id above
			// 0 is given. With 0 or less, all of the customer's active products are listed
			// regardless of group.
			if (productGroupID > 0)
				sqlStatement = sqlStatement.concat(", PRODUCTGROUP ");
			sqlStatement = sqlStatement
							.concat(" where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
								+ " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and "
								+ " ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE");
			if (productGroupID > 0)
				sqlStatement = sqlStatement.concat(" and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ " PRODUCTGROUP.PRODUCTGROUP_ID = ?");
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			// Active means today lies between DATEACTIVE and DATEINACTIVE, with both ends
			// inclusive.
			stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
			if (productGroupID > 0)
				stmt.setLong(3, productGroupID);
			rs = stmt.executeQuery();
			// The fetch size is only a sizing hint for the list; the driver may report 0.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// Every product id triggers its own loadInfo call.
				loadInfo(product);
				resultArrayList.add(product);
			}
		}
		catch (Exception e) {
			// Failures are passed to the handler and reported to the caller as null, not as an
			// empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}
	
	public boolean existsFinMethodSize(long productID,long fmID) throws ServerArchipelException{
		return pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
	}
	
	
	public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate , int productCategory) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String conditionForProductCategory = "",customerField = "customer_id";
        
        
        // Picks the customer column the filter is matched against. Any other customerSelection
        // keeps "customer_id". The value is concatenated into the SQL rather than bound, so it may
        // only ever come from this fixed set.
        switch(customerSelection){
	        case 0:
	        	customerField = "customer_id";
	        	break;
	        case 1:
	        	customerField = "debtor_id";
	        	break;
	        case 2:
	        	customerField = "masteraccount_id";
	        	break;
	        case 3:
	        	customerField = "commoncustomer_id";
	        	break;
	        case 4:
	        	customerField = "othercustomer_id";
	        	break;
        }
        
        switch(productCategory){
           // Each case adds one or two "?" markers that are bound in both setter switches below. A
           // productCategory outside 0 to 2 leaves the condition empty, so the query begins with
           // "where and" and fails when prepared; the caught exception makes the method return
           // null.
           case 0: conditionForProductCategory = " p.typeofmerchandise = ? ";break;
           case 1: conditionForProductCategory = " p.packtype = ? ";break;
           case 2: conditionForProductCategory = " p.typeofmerchandise = ? and p.packtype <> ? ";break;
           
           
        }
        
        try{
	       
        	// Both UNION branches list products for the chosen customer field whose price-list
        	// line is active today. The first keeps lines whose product and size-definition pair
        	// has no conversion for that customer. The second keeps lines with no conversion line
        	// and whose product has no conversion at all. UNION removes rows returned by both
        	// branches.
        	sqlStatement =  "  select p.product_id,          " + 
	                	    "p.code, " + 
	                	    		getCFsDescriptionSubSelect("p.product_id", "product", "?") + 
	                	    ",          s1.sizetype_id,          " + 
	                	    "s1.code, " + 
	                	    		getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
	                	    "    from product p, sizetype s1    " +  
                            "where " + conditionForProductCategory +
                            "     and s1.sizetype_id = p.sizetype_id      " + 
                            "and p.product_id in (                     " +
                            "select plpc.product_id                       " +
                            "from productlistpercustomer plpc, customer c                      " +
                            "where plpc.customer_id = c.customer_id                        " + 
                            "and plpc.dateactive <= ?                        " +
                            "and plpc.dateinactive > ?                        " +
                            "and c."+customerField+" = ?             " +  
                            "and ( ( plpc.product_id, plpc.sizedefinition_id ) " + 
                            " not in\n" + 
                            "               (select pc.sourceproduct_id, ps.sourcesizedefinition_id\n" + 
                            "                  from productconversion pc\n" + 
                            "                  left outer join productconversionline pcl\n" + 
                            "                    on pc.productconversion_id = pcl.productconversion_id\n" + 
                            "                , productconversionsize ps\n" + 
                            "                 where pc.customer_link_id = plpc.customer_id\n" + 
                            "                      and pc.productconversion_id=ps.productconversion_id\n" + 
                            "                   and pc.sourceproduct_id = plpc.product_id\n" + 
                            "                   and pc.customer_link_id = c.customer_id\n" + 
                            "                   and pc.sourceproduct_id = p.product_id\n" + 
                            "                   and nvl(pcl.sourceplpc_id, plpc.productlistpercustomer_id) =\n" + 
                            "                       plpc.productlistpercustomer_id\n" + 
                            "                   and nvl(pc.sourceproduct_id, plpc.product_id) =\n" + 
                            "                       plpc.product_id\n" + 
                            "                   ) )                         " + 
                            ")  UNION   " + 
                            "select p.product_id,          " + 
                            "p.code, " + 
                            		getCFsDescriptionSubSelect("p.product_id", "product", "?") + 
                            ",          s1.sizetype_id,          " + 
                            "s1.code, " + 
                            		getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
                            "    from product p, sizetype s1    " +  
                            "where " + conditionForProductCategory +
                            "     and s1.sizetype_id = p.sizetype_id      " + 
                            "and p.product_id in (                     " + 
                            "select plpc.product_id                       " + 
                            "from productlistpercustomer plpc, customer c                      " + 
                            "where plpc.customer_id = c.customer_id                        " + 
                            "and plpc.dateactive <= ?                        " + 
                            "and plpc.dateinactive > ?                        " + 
                            "and c."+customerField+" = ?                        " + 
                            "and plpc.productlistpercustomer_id not in\n" + 
                            "               (select pcl.sourceplpc_id\n" + 
                            "                  from productconversionline pcl, productconversion pc\n" + 
                            "                 where pc.productconversion_id = pcl.productconversion_id\n" + 
                            "                   and pc.sourceproduct_id = p.product_id\n" + 
                            "                   and pc.customer_link_id = c.customer_id\n" + 
                            "                \n" + 
                            "                )\n" + 
                            "           and p.product_id not in\n" + 
                            "               (select pc.sourceproduct_id\n" + 
                            "                  from productconversion pc\n" + 
                            "                 where pc.sourceproduct_id = p.product_id\n" + 
                            "                   and pc.customer_link_id = c.customer_id)                          " +
                            ") ";
            
                  stmt = con.prepareStatement(sqlStatement);
                  
                  int idx=1;
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  
                  switch(productCategory){
                   // Placeholder order of the first UNION branch: product-description language,
                   // size-description language, then the category values, two dates and the
                   // customer id. The second branch repeats the same sequence, so any edit to the
                   // SQL text must keep these setter blocks in step.
                   case 0: stmt.setLong(idx++, 2);break;
                   case 1: stmt.setLong(idx++, 2);break;
                   case 2: stmt.setLong(idx++, 1);
                    	   stmt.setLong(idx++, 2);
                    	   break;
                   }
                  
                  
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //Start Date
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //End Date
                  stmt.setLong(idx++, customerID);
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                  
                  switch(productCategory){
                  case 0: stmt.setLong(idx++, 2);break;
                  case 1: stmt.setLong(idx++, 2);break;
                  case 2: stmt.setLong(idx++, 1);
                   	   stmt.setLong(idx++, 2);
                   	   break;
                  }
                  
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //Start Date
                  stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now())); //End Date
                  stmt.setLong(idx++, customerID);
                  rs = stmt.executeQuery();
        	      resultArrayList = new ArrayList(rs.getFetchSize());
   	
        	      Product p;
        	      SizeType st;
	
    	while (rs.next()) {
    		 	         // Column order follows the select list: product id, code, description,
    		 	         // then size type id, code, description. The index restarts at 1 on every
    		 	         // row.
    		 	         idx=1;
                         p = new Product(rs.getLong(idx++));
                         p.setCode(rs.getString(idx++));
                         p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                         st = new SizeType(rs.getLong(idx++));
                         st.setCode(rs.getString(idx++));
                         st.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                         p.setSizeType(st);
        				 // Runs two extra lookups for every product row, so a long result list
        				 // means many round trips on the same connection.
        				 p.setAllProductSizes(pdSizeDefinition.getAllSizesForConversion(customerID, customerField, p.getID()));
        				 p.setAllProductFinishingMethods(pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField, p.getID()));
        				 resultArrayList.add(p);
    	         }
	}
	catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally {
		DbUtils.close(rs, stmt);
	}
	
	return resultArrayList;
    }
	
	public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPlpcEmblemTemplateInfo> resultArrayList = null;
        String customerField = "customer_id";
        
        
        // Same customer-column mapping as refreshProductsForConversion; the value is concatenated
        // into the SQL, not bound.
        switch(customerSelection){
	        case 0:
	        	customerField = "customer_id";
	        	break;
	        case 1:
	        	customerField = "debtor_id";
	        	break;
	        case 2:
	        	customerField = "masteraccount_id";
	        	break;
	        case 3:
	        	customerField = "commoncustomer_id";
	        	break;
	        case 4:
	        	customerField = "othercustomer_id";
	        	break;
        }
        try {
            String sqlStatement = 
            	"SELECT DISTINCT plpc.customer_id, plpc.sizedefinition_id, plpc.finishingmethod_id, et.emblemtemplate_id, et.code, et.description \n" + 
            	"FROM productlistpercustomer plpc LEFT OUTER JOIN emblemtemplate et on plpc.emblemtemplate_id = et.emblemtemplate_id " + 
            	"    , customer c, product p \n" + 
            	"WHERE plpc.customer_id = c.customer_id \n" + 
            	"      AND plpc.product_id = p.product_id \n" + 
            	"      AND plpc.product_id = ? \n" + 
            	"      AND p.typeofmerchandise = ? \n" + 
            	"      AND plpc.dateactive <= ? \n" + 
            	"      AND plpc.dateinactive > ? \n" + 
            	"      AND c." + customerField + " = ? \n ";
	                  stmt = con.prepareStatement(sqlStatement);
	                  // One date value is used for both bounds, so a line counts as active when
	                  // dateactive <= today < dateinactive.
	                  Date sysDate = java.sql.Date.valueOf(LocalDate.now());
	                  
	                  int idx =1;
	                  stmt.setLong(idx++, productId);
	                  // Only products whose typeofmerchandise is 2 are returned.
	                  stmt.setLong(idx++, 2);
	                  stmt.setDate(idx++, sysDate); //Start Date
	                  stmt.setDate(idx++, sysDate); //End Date
	                  stmt.setLong(idx++, customerID);
	                  rs = stmt.executeQuery();
	        		  resultArrayList = new ArrayList<>(rs.getFetchSize());
	        		  DTOPlpcEmblemTemplateInfo dto;
	        		  long id;
	        		  
	        		  while(rs.next()){
	        			 
	        			  idx = 1;
	        			  dto = new DTOPlpcEmblemTemplateInfo();
	        			  dto.setCustomerId(rs.getLong(idx++));
	        			  dto.setSizeDefinitionId(rs.getLong(idx++));
	        			  dto.setFinishingMethodId(rs.getLong(idx++));
	        			  // The emblem template comes from a LEFT OUTER JOIN, so its id is null
	        			  // when the line has no template. In that case -1 marks it absent, and
	        			  // code and description are skipped by advancing the index twice.
	        			  id = rs.getLong(idx++);
	        			  if(!rs.wasNull()){
	        				  dto.setEmblemTemaplateId(id);
	        				  dto.setEmblemTemplateCode(rs.getString(idx++));
	        				  dto.setEmblemTemplateDescription(rs.getString(idx++));
	        			  }
	        			  else{
	        				  dto.setEmblemTemaplateId(-1);
	        				  idx++; idx++;
	        			  }
	        			  resultArrayList.add(dto);
	        		  }
	        		  
	    }
	    catch (Exception e) {
	    	// Unlike the other queries here, a failure is not turned into a null return. The list
	    	// is null only if the failure happened before it was built; otherwise rows read so far
	    	// are returned.
	    	ExceptionHandlerServer.handle(e);
	    } finally{
	    	DbUtils.close(rs, stmt);
	    }
	    return resultArrayList;
	}
	
	public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
    	String sqlStatement =
			              "SELECT PRODUCT.UNIQUEPOOLITEM " +
			              "FROM PRODUCT WHERE 0 = 0 ";
    	SelectionCriteria sc = new SelectionCriteria();
    	// Filters on the given product id; the meaning of the arguments 1 and 9 is defined by
    	// SelectionCriteria.
    	sc.addCondition("PRODUCT.PRODUCT_ID", 1, productID, 9);
    	String s = (String)selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
		
    	// Only the exact value "Y" counts as true. Null or any other value gives false.
    	return ("Y".equals(s));
    }
	
	/**
	 * Returns lot-number stock for one product as DTOProductLotNumber rows, with received and used
	 * quantities. If the query fails, the list holds only the rows read before the failure.
	 */
	public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID)
	throws ServerArchipelException {
		ArrayList list = new ArrayList();
		Connection con = Transaction.getConnection();
	     PreparedStatement stmt = null;
	     ResultSet rs =  null;
	     String sqlStatement = 
	    		 "select vlr.lotnumber, bu.code, bu.description, sd.code," + 
	    		 		getCFsDescriptionSubSelect("vlr.sizedefinition_link_id", "sizedefinition", "?") + 
	    		 " , vlr.quantity, vlu.quantity, vlr.Businessunit, vlr.Sizedefinition_link_id, vlr.Product_link_id, p.code, "+
	    		 			getCFsDescriptionSubSelect("vlr.product_link_id", "product", "?") + 
	    		 " from v_lotnumberreceived vlr left outer join v_lotnumberused vlu \n" + 
	    		 "                                                   on vlr.product_link_id = vlu.product_id and "+ 
	    		 "                         vlr.sizedefinition_link_id = vlu.sizedefinition_id\n" + 
	    		 "                         and vlr.lotnumber = vlu.lotnumber,\n" + 
	    		 "     sizedefinition sd,\n" + 
	    		 "     businessunit bu,\n" + 
	    		 "     product p\n" + 
	    		 "where vlr.product_link_id = ?  and p.product_id = vlr.product_link_id " +
	    		 (lotNumber != null && lotNumber.length() > 0 ? " and vlr.lotnumber like ?||'%'" : "") +
	    		 (businessUnitID > 0 ? " and vlr.businessunit = ?" : " and vlr.businessunit in (select businessunit_id from businessunitsperusergroup buu where buu.usergroup_id = ?)") +
	    		 " and vlr.businessunit = bu.businessunit_id" +
	    		 " and sd.sizedefinition_id = vlr.sizedefinition_link_id" +
	    		 (showOnlyAvailable ? " and vlr.quantity > nvl(vlu.quantity, 0)" : "");
	     
	     try {
	    	 stmt = con.prepareStatement(sqlStatement);
	    	 int index = 1;
	    	 // The two language ids fill the size-definition and product description subselects,
	    	 // which come before the product id in the SQL text.
	    	 stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    	 stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    	 
	    	 stmt.setLong(index++, productID);
	    	 if(lotNumber != null && lotNumber.length() > 0)
	    		 stmt.setString(index++, lotNumber);
	    	 
	    	 if(businessUnitID > 0)
	    		 stmt.setLong(index++, businessUnitID);
	    	 else{
	    		 long userGroupID = getSession().getSysUserProfile().getUserGroup().getID();
	    		 stmt.setLong(index++, userGroupID);
	    	 }
	    	 
	    	 rs = stmt.executeQuery();
	         while(rs.next()){
	        	 DTOProductLotNumber dto = new DTOProductLotNumber();
	        	 dto.setLotNumber(rs.getString(1));
	        	 dto.setBusinessUnitCode(rs.getString(2));
	        	 dto.setBusinessUnitDescription(rs.getString(3));
	        	 dto.setSizeDefinitionCode(rs.getString(4));
	        	 dto.setSizeDefinitionDescription(rs.getString(5));
	        	 dto.setQuantityVLR(rs.getInt(6));
	        	 // getInt returns 0 when the outer join finds no usage row.
	        	 dto.setQuantityVLU(rs.getInt(7));
	        	 dto.setBusinessUnitID(rs.getLong(8));
	        	 dto.setSizeDefinitionID(rs.getLong(9));
	        	 dto.setProductID(rs.getLong(10));
	        	 dto.setProductCode(rs.getString(11));
	        	 dto.setProductDescription(rs.getString(12));
	        	 list.add(dto);
	         }
	     } catch (Exception e){
	        	ExceptionHandlerServer.handle(e);
	        } finally{
	        	DbUtils.close(rs, stmt);
	        }
		return list;
	}

	/**
	 * Returns one DTOProductLotNumberDetails per matching row, newest first. The lot number is
	 * compared case-insensitively. Errors are passed to ExceptionHandlerServer, and the rows
	 * collected so far are returned.
	 */
	public ArrayList getCollectionForProductLotNumberDetails (long bunitL, long productL, String lotNumberS, long sizeDefinitionL, int receivedOrUsedI) throws ServerArchipelException {
		ArrayList	al = new ArrayList ();

		Connection 	con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		PreparedStatement stmtSupplier1 = null;
		PreparedStatement stmtSupplier2 = null;
		ResultSet 				rs = null;
		ResultSet rsSupplier = null;

  	String 		 sqlStatementS = null;
  	String 		 sqlStatementSupplier1S = null;
  	String 		 sqlStatementSupplier2S = null;

  	// receivedOrUsedI selects the source: 1 reads receive-in-stock history, 2 reads unique items
  	// or packs that contain the lot. For any other value sqlStatementS stays null,
  	// prepareStatement fails, and the handler below takes over.
  	if (receivedOrUsedI ==1) {
  		sqlStatementS =
  			"select rsh.receivedate," +  "\n" +
  			"       rsh.quantity," +  "\n" +
  			"       stk.code," +  "\n" +
  			"       stk.name," +  "\n" +
  			"       rsh.rowcode," +  "\n" +
  			"       rsh.locationcode," +  "\n" +
  			"       ssu.username," +  "\n" +
  			"       rsh.timestamp," +  "\n" +
  			"       rsh.purchaseordernumber," +  "\n" +
  			"       rsh.customer_link_id," +  "\n" +
  			"       rsh.customerowned," +  "\n" +
  			"       rsh.stockroom_id" +  "\n" +
  			"       from receiveinstockhistory rsh," +  "\n" +
  			"       stockroom stk, systemuser ssu" +  "\n" +
  			"       where rsh.processbusinessunit_id = ?" +  "\n" +
  			"       and rsh.product_link_id = ?" +  "\n" +
  			"       and rsh.sizedefinition_link_id = ?" +  "\n" +
  			"       and upper(rsh.lotnumber) = upper(?)" +  "\n" +
  			"       and rsh.stockroom_id = stk.stockroom_id" +  "\n" +
  			"       and rsh.systemuser_id = ssu.systemuser_id" +  "\n" +
  			"       order by rsh.receivedate desc";
  	} else if (receivedOrUsedI ==2) {
  		sqlStatementS = 
        "select vuorp.assembletimestamp,\n" +
        "       c.customernumber,\n" +
        "       c.name,\n" +
        "       vuorp.primaryid,\n" +
        "       vuorp.chargenumber,\n" +
        "       upc.remark,\n" +
        "       upc.packsequence,\n" +
        "       uop.deliverytimestamp,\n" +
        "       s.code,\n" +
        getCFsDescriptionSubSelect ("vuorp.status_id","status","?") + "," +
        "        e.employeenumber,\n" +
        "       e.name,\n" +
        "       ste.code,\n" +
        "       ste.description,\n" +
        "       p.code,\n" +
        getCFsDescriptionSubSelect ("vuorp.product_id","product","?") + "," +
        "        upc.qtynonunique,\n" +
        "       pkn.notenumber\n" +
        "  from uniqueorpackcontents upc,\n" +
        "       v_uniqueorpack       vuorp left outer join customer c on vuorp.customer_id = c.customer_id\n" +
        "                                  left outer join sterilizer ste on vuorp.sterilizer_id = ste.sterilizer_id\n" +
        "                                  left outer join packingnote pkn on vuorp.packingnote_id = pkn.packingnote_id,\n" +
        "       employee             e,\n" +
        "       uniqueorpack         uop,\n" +
        "       status               s,\n" +
        "       product              p\n" +
        " where vuorp.uniqueitem_id = uop.uniqueitem_id\n" +
        "   and vuorp.uniqueitem_id = upc.uniqueitem_id\n" +
        "   and vuorp.assembleemployee_id = e.employee_id\n" +
        "   and vuorp.status_id = s.status_id\n" +
        "   and vuorp.product_id = p.product_id\n" +
        "   and upc.product_id = ?\n" +
        "   and upc.sizedefinition_id = ?\n" +
  	  	"   and upper(upc.lotnumber) = upper(?)\n" +
        " order by vuorp.assembletimestamp desc\n";
  	}

  	// Both supplier queries are prepared once before the loop and reused for every history row;
  	// they are only run when receivedOrUsedI is 1.
  	sqlStatementSupplier1S ="select SPL.SUPPLIERNUMBER, SPL.NAME\n" +
  													"  from SUPPLIER SPL, PURCHASEORDERHEADER POH\n" +
  													" where SPL.SUPPLIER_ID = POH.SUPPLIER_ID\n" +
  													"   and POH.BUSINESSUNIT_ID = ?\n" +
  													"   and POH.PURCHASEORDERNUMBER = ?";
  	sqlStatementSupplier2S ="select SPL.SUPPLIERNUMBER, SPL.NAME\n" +
										  				 "  from SUPPLIER SPL, STOCKDEFINITIONPERITEM STKI\n" +
										  				 " where STKI.STOCKROOM_ID = ?\n" +
										  				 "   and STKI.PRODUCT_ID = ?\n" +
										  				 "   and STKI.SIZEDEFINITION_ID = ?\n" +
										  				 "   and STKI.CUSTOMER_ID = ?\n" +
										  				 "   and UPPER(STKI.CUSTOMEROWNED) = UPPER(?)";
  	try {
  		stmt = con.prepareStatement (sqlStatementS);
  		stmtSupplier1 = con.prepareStatement (sqlStatementSupplier1S);
  		stmtSupplier2 = con.prepareStatement (sqlStatementSupplier2S);
  		int index = 1;
  		if (receivedOrUsedI ==1) {
    		stmt.setLong(index++, bunitL);
    		stmt.setLong(index++, productL);
    		stmt.setLong(index++, sizeDefinitionL);
    		stmt.setString(index++, lotNumberS);
  		} else if (receivedOrUsedI ==2) {
    		// The two language IDs fill the "?" inside each getCFsDescriptionSubSelect call, which
    		// come before upc.product_id in the SQL text, so they must be bound first.
    		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
    		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
    		stmt.setLong(index++, productL);
    		stmt.setLong(index++, sizeDefinitionL);
    		stmt.setString(index++, lotNumberS);
  		}
  		rs = stmt.executeQuery ();

  		while (rs.next ()) {
  			DTOProductLotNumberDetails dto = new DTOProductLotNumberDetails ();

  			if (receivedOrUsedI ==1 ) {
    			dto.setDate (rs.getDate(1));
    			dto.setQuantity (rs.getInt(2));
    			dto.setStockRoomCode (rs.getString(3));
    			dto.setStockRoomName (rs.getString(4));
    			dto.setRowCode (rs.getString(5));
    			dto.setLocationCode (rs.getString(6));
    			dto.setUsername (rs.getString(7));
    			dto.setTimestamp (rs.getTimestamp(8));

    			int poNumber = rs.getInt(9);
    			// wasNull must be read right after getInt(9), before any other column is read, to
    			// tell a missing purchase order number from 0.
    			if (!rs.wasNull()) {
      			stmtSupplier1.setLong(1, bunitL);
      			stmtSupplier1.setInt(2, poNumber);
  	    		// The previous row's supplier result set is closed before the statement is run
  	    		// again, so only one stays open.
  	    		DbUtils.close(rsSupplier);
        		rsSupplier = stmtSupplier1.executeQuery ();
    			} else {
    				// Without a purchase order, the supplier is looked up from the stock
    				// definition for the row's stockroom, customer and customer-owned flag, using
    				// columns 10 to 12 of the receive row.
    				long stockRoomID = rs.getLong(12);
    				long customerID  = rs.getLong(10);
    				String custOwned = rs.getString(11);

      			stmtSupplier2.setLong(1, stockRoomID);
      			stmtSupplier2.setLong(2, productL);
      			stmtSupplier2.setLong(3, sizeDefinitionL);
      			stmtSupplier2.setLong(4, customerID);
      			stmtSupplier2.setString(5, custOwned);

      			DbUtils.close(rsSupplier);
        		rsSupplier = stmtSupplier2.executeQuery ();
    			}

        	// If no supplier row matches, supplier number and name stay unset in the DTO.
        	if (rsSupplier.next ()) {
      			dto.setSupplierNumber(rsSupplier.getInt(1));
      			dto.setSupplierName (rsSupplier.getString(2));
        	}
  			} else if (receivedOrUsedI == 2) {
    			dto.setTimestamp (rs.getTimestamp(1));

					int custNo = rs.getInt(2);
					// A missing customer is stored as customer number -1, because getInt would
					// otherwise return 0.
					if (rs.wasNull())
						dto.setCustomerNumber(-1);
					else
						dto.setCustomerNumber(custNo);

					String custName = rs.getString(3);
					if (rs.wasNull())
						dto.setCustomerName(null);
					else
						dto.setCustomerName(custName);

    			dto.setPrimaryID(rs.getString(4));
    			dto.setChargeNumber(rs.getString(5));
    			dto.setRemark(rs.getString(6));
    			dto.setPackSequence (rs.getInt(7));
    			dto.setDeliveryTimestamp (rs.getTimestamp(8));

    			dto.setStatusCode(rs.getString(9));
    			dto.setStatusDescription(rs.getString(10));

    			dto.setEmployeeNumber (rs.getInt(11));
    			dto.setEmployeeName (rs.getString(12));

    			dto.setSterilizerCode (rs.getString(13));
    			dto.setSterilizerDescription (rs.getString(14));

    			dto.setProductCode (rs.getString(15));
    			dto.setProductDescription (rs.getString(16));

    			dto.setQuantity (rs.getInt(17));
    			dto.setNoteNumber (rs.getLong(18));
  			}

  			al.add (dto);
  		}
  	} catch (Exception e) {
  		ExceptionHandlerServer.handle (e);
  	} finally {
  		// Closing happens here in every case, whether the loop finished or
  		// ExceptionHandlerServer.handle returned.
  		DbUtils.close (rs, stmt);
      DbUtils.close(rsSupplier);
      DbUtils.close(stmtSupplier1);
      DbUtils.close(stmtSupplier2);
  	}

    return al;
	}

  /**
   * Returns the customer's products that are active today, sorted by description, or null if
   * ExceptionHandlerServer.handle returns after an error.
   */
  public ArrayList<Product> getResidentialItemsForWeb (long customerL, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
    Connection 	con = Transaction.getConnection ();
    PreparedStatement stmt = null;
    ResultSet rs          = null;
    ArrayList<Product> al;
    Product product       = null;
    // Built from LocalDate.now(), so it carries no time part and compares by day against
    // DATEACTIVE and DATEINACTIVE.
    Date today            = Date.valueOf(LocalDate.now());
    long sizeStarIDL      = pdSizeDefinition.getSizeStarID();

    boolean showLongProductDescription = false;
		try {
			// If the setting cannot be read, the short description is used.
			showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
		} catch (Exception ex) {
			showLongProductDescription = false;
		}

    try {
      String  sqlStatementS;

    	// distinct removes duplicate rows when a product has more than one matching list row.
    	sqlStatementS = "select distinct P.PRODUCT_ID,\n" +
    			             "                P.CODE,\n" +
										 "       COALESCE(PLPC.CUSTOMDESCRIPTION, \n" +
                             getProductDescription (showLongProductDescription, "P.PRODUCT_ID", "PRODUCT") +
               ") DESCR, \n" +
                             "                P.WASHINGPROCESS_ID,\n" +
                             "                P.COLOR_ID,\n" +
                             "                PLPC.SIZEDEFINITION_ID,\n" +
                             getCFsDescriptionSubSelectForWeb ("P.WASHINGPROCESS_ID","WASHINGPROCESS") + ",\n" +
                             "                (select WS.CODE\n" +
                             "                   from WASHINGPROCESS WS\n" +
                             "                  where WS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID)\n" +
                             "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"+
    			             " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
					  "\t\tand PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                             "   and PLPC.CUSTOMER_ID = ?\n" +
                             "   and P.TYPEOFMERCHANDISE = ?\n" +
                             "   and PLPC.DATEACTIVE <= ?\n" +
                             "   and PLPC.DATEINACTIVE > ?\n" +
                             "   and (C.CLIENTFILTERASSIGNPRODUCT <> ?\n" +
                             "       or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC1\n" +
                             "                     where PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                             "                       and PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                             "                       and ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n" +
                             "                       and PLPC1.CLIENTFILTERSTANDARD = ?))\n";

      sqlStatementS += " order by descr\n";

      stmt = con.prepareStatement (sqlStatementS);

      int idx = 1;
      // Language parameters come first because getProductDescription and
      // getCFsDescriptionSubSelectForWeb put their placeholders into the select list, ahead of the
      // where clause; the order here must match the order of "?" in the text.
      stmt.setLong    (idx++, webLanguagesDTO.getWebUserLanguageID());
    	stmt.setLong    (idx++, webLanguagesDTO.getWebUserPlantLanguageID());
      stmt.setLong    (idx++, webLanguagesDTO.getWebUserLanguageID());
      stmt.setLong    (idx++, webLanguagesDTO.getWebUserPlantLanguageID());
      stmt.setLong    (idx++, customerL);
      // Only products whose TYPEOFMERCHANDISE is 5 are listed.
      stmt.setInt     (idx++, 5);
      // The active window is half-open here: DATEACTIVE <= today < DATEINACTIVE. The exists
      // sub-select uses BETWEEN, which also includes DATEINACTIVE itself.
      stmt.setDate    (idx++, today);
      stmt.setDate    (idx++, today);
      // When the customer's CLIENTFILTERASSIGNPRODUCT is 2, every active product passes; for any
      // other value, the product also needs an active list row with CLIENTFILTERSTANDARD = 1
      // (bound next).
      stmt.setInt     (idx++,2);
      stmt.setDate    (idx++, today);
      stmt.setInt     (idx++, 1);

      rs = stmt.executeQuery ();

      // getFetchSize is only a driver hint for the capacity; the list grows as needed.
      al = new ArrayList<Product> (rs.getFetchSize());
      while (rs.next ()) {
        product = new Product(rs.getLong(1));
        product.setCode(rs.getString(2));
        // 'X' is the description type the portal reads this text back with.
        product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
        product.setWashingProcess (new WashingProcess (rs.getLong (4)));
        product.setColor (new Color (rs.getLong (5)));
        long sizeID = rs.getLong(6);
        // A size definition equal to the star size ID marks the product as special size and sets
        // no SizeType.
        if (sizeID == sizeStarIDL) {
          product.setSpecialSize(true);
        } else {
          product.setSizeType(new SizeType (rs.getLong(6)));
        }
        // Washing process description from the language sub-select, and its code
        product.getWashingProcess().addDescription(new DescriptionObject('X', null, rs.getString(7)));
        product.getWashingProcess().setCode(rs.getString(8));
        al.add (product);
      }
      return (al);
    } catch (Exception e) {
      ExceptionHandlerServer.handle (e);
    } finally {
      DbUtils.close (rs, stmt);
    }
    return (null);
  }

	/**
	 * Maps a grid column index to the SQL expression used for it. Indexes 73 to 79 and any unknown
	 * index return an empty string. Description columns embed the current session language ID as a
	 * literal.
	 */
	@Override
	public String getDBColumnNameByIndex (int column) {
		switch (column) {
		case 0:
			return ("PRODUCT.CODE");
		case 1:
			return (getCFsDescriptionSubSelect ("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 2:
			return ("PRODUCTGROUP.CODE");
		case 3:
			return (getCFsDescriptionSubSelect ("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 4:
			return ("PRODUCT.PACKINGSEQUENCE");
		case 5:
			return ("PRODUCT.PACK");
		case 6:
			return ("PRODUCT.ACTIVE");
		case 7:
			return ("PRODUCT.PACKINGAMOUNT");
		case 8:
			return ("PRODUCT.GARMENTSET");
		case 9:
			return ("PRODUCT.MODEL");
		case 10:
			return ("PRODUCT.OCCUPANCYRELATED");
		case 11:
			return ("PRODUCT.SPECIALSIZE");
		case 12:
			return ("PRODUCT.VOLUMEUNITS");
		case 13:
			return ("PRODUCT.THEORETICALWEIGHT");
		case 14:
			return ("PRODUCT.LEGACYPRODUCTCODE");
		case 15:
			return ("PRODUCT.SYSTEMUSER_ID");
		case 16:
			return ("PRODUCT.TIMESTAMP");
		case 17:
			return ("FABRIC.CODE");
		case 18:
			return (getCFsDescriptionSubSelect ("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 19:
			return ("COLOR.CODE");
		case 20:
			return (getCFsDescriptionSubSelect ("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 21:
			return ("SUPPLIER.SUPPLIERNUMBER");
		case 22:
			return ("SUPPLIER.NAME");
		case 23:
			return ("SIZETYPE.CODE");
		case 24:
			return (getCFsDescriptionSubSelect ("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 25:
			return ("WASHINGPROCESS.CODE");
		case 26:
			return (getCFsDescriptionSubSelect ("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 27:
      return ("WEIGHINGCATEGORY.CODE");
		case 28:
			return (getCFsDescriptionSubSelect ("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 29:
			return ("a.CODE");
		case 30:
			return (getCFsDescriptionSubSelect ("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 31:
			return ("REGISTRATIONUNIT.CODE");
		case 32:
			return (getCFsDescriptionSubSelect ("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 33:
			return (getCFsLongDescriptionSubSelect ("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())));
		case 34:
			return ("PRODUCT.SHORTDESCRIPTION");
		case 35:
			return ("PRODUCT.TYPEOFMERCHANDISE");
		case 36:
			return ("PRODUCT.MAXWASHES");
		case 37:
			return ("PRODUCT.PUTUPTYPE");
		case 38:
			return ("PRODUCT.SOILCOUNTMETHOD");
		case 39:
			return ("PRODUCT.RECORDPASSIVESTOCK");
		case 40:
			return ("PRODUCT.EXCHANGEMETHOD");
		case 41:
			return ("PRODUCT.UNIQUEPOOLITEM");
		case 42:
			return ("FINISHINGCODE.FINISHINGCODE");
		case 43:
			return ("TAXGROUP.CODE");
		case 44:
			return ("TAXGROUP.DESCRIPTION");
		case 45:
			return ("PRODUCTRANKING.RANKING");
		case 46:
			return ("PRODUCT.SQUAREMETERS");
		case 47:
			return ("PRODUCT.FULFILLMENTGROUP");
		case 48:
			return ("PRODUCT.EANNUMBER");
		case 49:
			return ("PRODUCT.STOREACTIVESTOCKLOCATION");
		case 50:
			return ("MISPRODUCT.CODE");
		case 51:
			return ("pdm.STORAGELINE");
		case 52:
			return ("pdm.OVERFLOWLINE");
		case 53:
			return ("pdm.OVERFLOWLINE2");
		case 54:
			return ("pdm.CLEANLINE");
		case 55:
			return ("pdm.AMBERWEIGHT");
		case 56:
			return ("pdm.REDWEIGHT");
		case 57:
			return ("pdm.OVERWEIGHT");
		case 58:
			return ("pdm.DRYPROGRAM");
		case 59:
			return ("PRODUCT.MAXCARTQTY");
		case 60:
			return ("PRODUCT.OPTIMAFACTOR");
		case 61:
			return ("provgr.PROVISIONGROUP_ID");

		case 62:
			return ("S.CODE");
		case 63:
			return ("S.NAME");
		case 64:
			return ("PRODUCT.FIXEDSTOCKROOM");
		case 65:
			return ("PRODUCT.PACKINGGROUP");
		case 66:
			return ("PRODUCT.PACKINGPRODUCTTYPE");
		case 67:
			return ("PRODUCT.MINAPPROVALQTY");
		case 68:
			return ("PRODUCT.TOTALPACKWEIGHT");
		case 69:
			return ("PRODUCT.PACKVOLUMEUNITS");
		// Shown as 'Y' only when the flag is 1; null or any other value shows 'N'.
		case 70:
			return ("(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" +
					"         when 1 then\r\n" +
					"          'Y'\r\n" +
					"         else\r\n" +
					"          'N'\r\n" +
					"       END)");
		case 71:
			return ("PRODUCT.CUSTOMGARMENTCHARGE");
		case 72:
			return ("PRODUCT.CLEANROOMBATCHPAIRSCAN");
		case 80:
			return ("PRODUCT.UHFTAGGED");
		default:
			return ("");
		}
	}

    @Override
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtForRoute = null;
        ResultSet rs = null, rsForRoute = null;
        ArrayList al = null;
        Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        boolean selectOnlyCurrentPlant = false;
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        // With the US tax definition the taxable country comes from the plant of the current
        // business unit; otherwise the default taxable country is used. A null result removes the
        // tax join below.
        Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) 
            : pdCountry.getTaxableCountry();
        // These pseudo conditions are flags rather than real columns, so they are taken out of the
        // criteria before the where clause and bind variables are built from it.
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
            selectOnlyCurrentPlant = true;
            sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }
        boolean forCentralStockRoom = false;
        if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
            forCentralStockRoom = true;
            sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
        }

            try {

                // hasBDE and hasMicross tell whether the BDE and MICROSS modules are present
                boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
                boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
                
                String sqlStatement = " from PRODUCT " +
                        "left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID " +
                        "left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID " +
                        "left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID " +
                        "left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID " + 
                        "left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID " + 
                        "left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";

                if (country != null) {
                    sqlStatement += "left outer join (PRODUCTTAX join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and PRODUCTTAX.COUNTRY_ID = "
                        + country.getID() + ") on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
                }
                if (hasMicross) {
                    sqlStatement += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
                }
                if (forCentralStockRoom) {
                    sqlStatement += " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
                }
                sqlStatement += " left outer join SUPPLIER on  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID ";
                // The comma starts old-style inner joins; their join predicates are in sqlWhere,
                // so each table listed here needs a matching condition there or the query becomes
                // a cross product.
                sqlStatement += " , FABRIC, COLOR, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, " + (selectOnlyCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "") +
                    " PRODUCT a " +
                        "left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID " +
                        "left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
                    // provgr is only joined when the BDE module is present, so any column
                    // referring to it can only be selected in that case.
                    if (hasBDE) {
                        sqlStatement += "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
                    }


                // the user id condition is taken out of the selection criteria
                long userID = -1;
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
                    if (co != null) {
                        userID = (Long) co.getValue();
                        sc.removeCondition(co);
                    }
                }

                //attachments Additional Info, Certificates, Product Data Sheet Intern, Product Data Sheet Extern, Prod Data Int Measurement, Miscellaneous
                //Tecnical Sketches
                String sqlWhereAtt = "";
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Additional Info");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 0)";
                    }
                }
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Certificates");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 2)";
                    }
                }
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Intern");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 3)";
                    }
                }
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Extern");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 4)";
                    }
                }
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Prod Data Int Measurement");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 5)";
                    }
                }
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Miscellaneous");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 6)";
                    }
                }
                if (sc != null) {
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Tecnical Sketches");
                    if (co != null) {
                        sc.removeCondition(co);
                        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n"
                        +          "  where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n"
                        +          "    and pi.documenttype = 1)";
                    }
                }

                // Joining PRODUCT.PARENTPRODUCT_ID to alias a makes every returned product have a
                // parent row, and the size type, color, fabric, registration unit and washing
                // process are inner joins, so products lacking any of them are not returned.
                String sqlWhere = " where  PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and " +
                        " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and " +
                        " PRODUCT.COLOR_ID = COLOR.COLOR_ID and " +
                        " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and " +
                        " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and " +
                        " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";
                
                // Each attachment fragment starts with "and", so it can be appended directly after
                // the fixed conditions.
                sqlWhere += sqlWhereAtt;

                String whereClause = getSQLWhere(sc);
                if (whereClause != null) {
                    sqlWhere += " and " + whereClause;
                }

                // Filter on the current plant
                sqlWhere += selectOnlyCurrentPlant ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? " : "";

                sqlStatement += sqlWhere;
                // 81 is the number of visible-column flags requested; indexes up to 80 are used
                // below.
                boolean[] columns = getVisibleColumns(sc, 81);
                boolean[] extraColumns = getVisibleAdditionalColumns(sc);
                String fixedColumns = "PRODUCT.PRODUCT_ID";
                if (hasMicross) {
                    fixedColumns += ", pdm.PRODUCT_ID PDM_PROD";
                }
                // Besides the selected columns, the fixed columns are always selected first, which
                // is what the per-row reads rely on.
                String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "PRODUCT.PRODUCT_ID", this);
                // Without a taxable country the PRODUCTTAX/TAXGROUP join is never added, so any
                // TAXGROUP column in the select would not resolve; replacing those names with null
                // keeps the column count and positions intact while yielding no value.
                if (country == null && (columns[44] || columns[43])) {
                    List<String> taxgroupList = Arrays.asList(new String[] {"TAXGROUP.TAXGROUP_ID", "TAXGROUP.CODE", "TAXGROUP.DESCRIPTION"});
                    for (String tax : taxgroupList) {
                        sqlToExecute = sqlToExecute.replace(tax, "null");
                    }
                }
                
                stmt = con.prepareStatement(sqlToExecute);
                int index = 1;
                doBindVariables(index, stmt, sc);
                // sc is dereferenced here without a null check, so this path needs non-null
                // criteria even though earlier steps allow null.
                int numberOfConditions = sc.getNoConditions();
                if (selectOnlyCurrentPlant) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID());
                }

                doBindRowLoadVariables(stmt, sc);
                rs = stmt.executeQuery();
                // getFetchSize is only a hint used as initial capacity; the list still grows as
                // rows are added.
                al = new ArrayList(rs.getFetchSize());
                // For a count query the single row holds only the count; it is returned as the
                // only list element. If no row comes back, the normal loop runs and finds nothing.
                if (isCountSelect(sc)) {
                    if (rs.next()) {
                        al.add(rs.getLong(1));
                        return al;
                    }
                }
                while (rs.next()) {
                    // Columns are read strictly left to right with one running index, so every
                    // block below must consume exactly the columns the generated select list
                    // holds, in the same order; a skipped or extra read shifts every later field
                    // onto the wrong value.
                    int idx = 1;
                    long id = rs.getLong(idx++);
                    product = new Product(id);

                    // The micross key is the second fixed column, right after PRODUCT.PRODUCT_ID,
                    // so it must be read before any optional column.
                    if (hasMicross) {
                        product.setProductDetailMicross(new ProductDetailMicross());
                        long productDetailMicrossID = rs.getLong(idx++);
                        // A null here means the product has no PRODUCTDETAILMICROSS row; the
                        // detail object then keeps its default id, which the micross columns
                        // further down compare against -1 to decide whether to fill it or just
                        // skip the column.
                        if (!rs.wasNull()) {
                            product.getProductDetailMicross().setID(productDetailMicrossID);
                        }
                    }

                    // In the no-country case tax groups are loaded per product in a separate query
                    // over every country that defines tax, instead of from the single joined row.
                    if (country == null && (columns[44] || columns[43])) {
                        product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups(
                            "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID,"
                                + "        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP from "
                                + "PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY where PRODUCT_ID = ? "
                                + "and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' order by COUNTRY.CODE",
                            product.getID()));
                    }

                    if (extraColumns[0]) {
                        product.setProductGroup(new ProductGroup(rs.getLong(idx++)));
                    }
                    if (extraColumns[1]) {
                        product.setFabric(new Fabric(rs.getLong(idx++)));
                    }
                    if (extraColumns[2]) {
                        product.setColor(new Color(rs.getLong(idx++)));
                    }
                    if (extraColumns[3]) {
                        product.setSupplier(new Supplier(rs.getLong(idx++)));
                    }
                    if (extraColumns[4]) {
                        product.setSizeType(new SizeType(rs.getLong(idx++)));
                    }
                    if (extraColumns[5]) {
                        product.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
                    }
                    // Nullable foreign keys are detected with wasNull because getLong returns 0
                    // for SQL null; the reference is then set to null so the related code and
                    // description columns are skipped.
                    if (extraColumns[6]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setWeighingCategory(new WeighingCategory(id));
                        } else {
                            product.setWeighingCategory(null);
                        }
                    }
                    if (extraColumns[7]) {
                        product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++)));
                    }
                    if (extraColumns[8]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setFinishingCode(new FinishingCode(id));
                        } else {
                            product.setFinishingCode(null);
                        }
                    }
                    // Only the id of the tax group is known here; code and description are filled
                    // from later columns, and the group is bound to the country used in the join.
                    if (extraColumns[9]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setTaxGroup(new TaxGroup(id, "", "", country));
                        }
                    }
                    if (extraColumns[10]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setProductRanking(new ProductRanking(id));
                        } else {
                            product.setProductRanking(null);
                        }
                    }
                    if (extraColumns[11]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setMISProduct(new MISProduct(id));
                        } else {
                            product.setMISProduct(null);
                        }
                    }
                    if (extraColumns[12]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setDefaultStockroom(new StockRoom(id));
                        } else {
                            product.setDefaultStockroom(null);
                        }
                    }
                    if (extraColumns[13]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setParentProduct(new Product(id));
                        } else {
                            product.setParentProduct(null);
                        }
                    }
                    if (columns[0]) {
                        product.setCode(rs.getString(idx++));
                    }
                    if (columns[1]) {
                        product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                    }
                    if (columns[2]) {
                        if (product.getProductGroup() != null) {
                            product.getProductGroup().setCode(rs.getString(idx++));
                        } else {
                            // The column is still in the result set when the referenced object was
                            // not loaded, so the index must advance anyway to keep later reads
                            // aligned.
                            idx++;
                        }
                    }
                    if (columns[3]) {
                        if (product.getProductGroup() != null) {
                            product.getProductGroup().addDescription(new DescriptionObject('X', crtLanguage, (rs.getString(idx++))));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[4]) {
                        product.setPackingSequence(rs.getInt(idx++));
                    }
                    if (columns[5]) {
                        product.setPack("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[6]) {
                        product.setActive("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[7]) {
                        product.setPackingAmount(rs.getShort(idx++));
                    }
                    if (columns[8]) {
                        product.setGarmentSet("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[9]) {
                        product.setModel("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[10]) {
                        product.setOccupancyRelated("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[11]) {
                        product.setSpecialSize("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[12]) {
                        product.setVolumeUnits(rs.getFloat(idx++));
                    }
                    if (columns[13]) {
                        product.setTheoreticalWeight(rs.getDouble(idx++));
                    }
                    if (columns[14]) {
                        product.setLegacyProductCode(rs.getString(idx++));
                    }

                    if (columns[15]) {
                        product.setSystemUserID(rs.getLong(idx++));
                    }
                    if (columns[16]) {
                        product.setTimestamp(rs.getTimestamp(idx++));
                    }
                    if (columns[17]) {
                        if (product.getFabric() != null) {
                            product.getFabric().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[18]) {
                        if (product.getFabric() != null) {
                            product.getFabric().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[19]) {
                        if (product.getColor() != null) {
                            product.getColor().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[20]) {
                        if (product.getColor() != null) {
                            product.getColor().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[21]) {
                        if (product.getSupplier() != null) {
                            product.getSupplier().setSupplierNumber(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[22]) {
                        if (product.getSupplier() != null) {
                            product.getSupplier().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[23]) {
                        if (product.getSizeType() != null) {
                            product.getSizeType().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[24]) {
                        if (product.getSizeType() != null) {
                            product.getSizeType().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[25]) {
                        if (product.getWashingProcess() != null) {
                            product.getWashingProcess().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[26]) {
                        if (product.getWashingProcess() != null) {
                            product.getWashingProcess().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[27]) {
                        if (product.getWeighingCategory() != null) {
                            product.getWeighingCategory().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[28]) {
                        if (product.getWeighingCategory() != null) {
                            product.getWeighingCategory().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[29]) {
                        if (product.getParentProduct() != null) {
                            product.getParentProduct().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[30]) {
                        if (product.getParentProduct() != null) {
                            product.getParentProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[31]) {
                        if (product.getRegistrationUnit() != null) {
                            product.getRegistrationUnit().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[32]) {
                        if (product.getRegistrationUnit() != null) {
                            product.getRegistrationUnit().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[33]) {
                        product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                    }
                    if (columns[34]) {
                        product.setShortDescription(rs.getString(idx++));
                    }
                    if (columns[35]) {
                        product.setTypeOfMerchandise(rs.getInt(idx++));
                    }
                    if (columns[36]) {
                        product.setMaxWashes(rs.getInt(idx++));
                    }
                    if (columns[37]) {
                        product.setPutUpType(rs.getInt(idx++));
                    }
                    if (columns[38]) {
                        product.setSoilCountMethod(rs.getInt(idx++));
                    }
                    if (columns[39]) {
                        product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[40]) {
                        product.setExchangeMethod(rs.getInt(idx++));
                    }
                    if (columns[41]) {
                        product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[42]) {
                        if (product.getFinishingCode() != null) {
                            product.getFinishingCode().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[43]) {
                        // The tax group code and description are only meaningful when the TAXGROUP
                        // join was present, which requires a country; otherwise the column holds
                        // the literal null and is only stepped over.
                        if (product.getTaxGroup() != null && country != null) {
                            product.getTaxGroup().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[44]) {
                        if (product.getTaxGroup() != null && country != null) {
                            product.getTaxGroup().setDescription(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[45]) {
                        if (product.getProductRanking() != null) {
                            product.getProductRanking().setRanking(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[46]) {
                        product.setSquareMeters(rs.getDouble(idx++));
                    }
                    if (columns[47]) {
                        product.setFulFillmentGroup(rs.getInt(idx++));
                    }
                    // A null EAN number is stored as -999 instead of the 0 that getLong returns
                    // for null.
                    if (columns[48]) {
                        product.setEANNumber(rs.getLong(idx++));
                        if (rs.wasNull()) {
                            product.setEANNumber(-999);
                        }
                    }
                    if (columns[49]) {
                        product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[50]) {
                        if (product.getMISProduct() != null) {
                            product.getMISProduct().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    // Micross columns are only present when the module is installed, so both the
                    // visibility flag and the module check decide whether a column is consumed.
                    if (columns[51] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setStorageLine(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[52] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setOverFlowLine(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[53] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setOverFlowLine2(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[54] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setCleanLine(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[55] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setAmberWeight(rs.getDouble(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[56] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setRedWeight(rs.getDouble(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[57] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setOverWeight(rs.getDouble(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[58] && hasMicross) {
                        if (product.getProductDetailMicross().getID() != -1) {
                            product.getProductDetailMicross().setDryProgram(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }

                    if (columns[59]) {
                        product.setMaxCartQty(rs.getInt(idx++));
                    }
                    if (columns[60]) {
                        product.setOptimaFactor(rs.getInt(idx++));
                    }
                    if (columns[61]) {
                        product.setDefaultProvisionGroup(new ProvisionGroup(rs.getLong(idx++)));
                    }
                    // Stockroom columns come from the STOCKROOM join that is added only for
                    // central stockroom selection, so they are read only in that mode.
                    if (columns[62] && forCentralStockRoom) {
                        if (product.getDefaultStockroom() != null) {
                            product.getDefaultStockroom().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[63] && forCentralStockRoom) {
                        if (product.getDefaultStockroom() != null) {
                            product.getDefaultStockroom().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[64] && forCentralStockRoom) {
                        product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[65]) {
                        product.setPackingGroup(rs.getInt(idx++));
                    }
                    if (columns[66]) {
                        product.setPackingProductType(rs.getInt(idx++));
                    }
                    if (columns[67]) {
                        product.setMinApprovalQty(rs.getInt(idx++));
                    }
                    if (columns[68]) {
                        product.setTotalPackWeight(rs.getDouble(idx++));
                    }
                    if (columns[69]) {
                        product.setPackVolumeUnits(rs.getDouble(idx++));
                    }
                    if (columns[70]) {
                        // The Y/N flag is stored as 1 or 0.
                        product.setMaterialMaintenanceProtection("Y".equals(rs.getString(idx++)) ? 1 : 0);
                    }
                    if (columns[71]) {
                        product.setCustomGarmentCharge("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[72]) {
                        product.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
                    }

                    // Flags 73 to 79 are never read here, so the generated select list must not
                    // contain columns for them or this read lands on the wrong column.
                    if (columns[80]) {
                        product.setUhfTagged(rs.getInt(idx++));
                    }

                    // LOAD PROD INFO
                    try {
                        loadProductInfo(con, product);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    }
                    al.add(product);
                }
                return al;
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    // The route statement and result set are never opened in this method, so they
                    // stay null and are only closed for completeness.
                    DbUtils.close(rs, stmt);
                    if (rsForRoute != null) {
                        rsForRoute.close();
                    }
                    if (stmtForRoute != null) {
                        stmtForRoute.close();
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

        return al;
    }

	/**
	 * Method get the packing sequence for a given product by
	 * first checking if there is a packing sequence defined on plant level
	 * if that does not exist use the packing sequence defined on product level  
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getPackingSequence(long productID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select (CASE WHEN pps.packingsequence is null THEN p.PACKINGSEQUENCE ELSE pps.packingsequence END) seq\n" + 
                    "from product p\n" + 
                    "left outer join plantproductsettings pps\n" + 
                    "on pps.product_id = p.product_id and pps.plant_id = ? \n" + 
                    "where p.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The plant of the session's current business unit selects the plant level override.
			// The left join keeps the product row when no override exists.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// Returns 0 for an unknown product as well as on failure, so 0 cannot tell "no
			// sequence" from an error.
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Method to get the packing sequences for multiple products for a given plant
	 * by first checking if there is a packing sequence defined on plant level
	 * if that does not exist use the packing sequence defined on product level
	 * @param packingNoteLines
	 * @return
	 * @throws ServerArchipelException
	 */
	public Map<Long, Integer> getPackingSequencesFromPNLs(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, Integer> productPackingSequences = new HashMap<Long, Integer>();
		// Calls getProduct() on every line, so a line without a product fails here, outside the
		// try block. Duplicate product IDs are passed through unchanged.
		List<Long> productIDs = packingNoteLines.stream().map(packingNoteLine -> packingNoteLine.getProduct().getID()).collect(Collectors.toList());
		// An empty list returns at once, so an empty IN condition is never built.
		if (productIDs.isEmpty()) return productPackingSequences;
		try {
			String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
                    "       (case\r\n" + 
                    "         when PPS.PACKINGSEQUENCE is null then\r\n" + 
                    "          P.PACKINGSEQUENCE\r\n" + 
                    "         else\r\n" + 
                    "          PPS.PACKINGSEQUENCE\r\n" + 
                    "       end) SEQ\r\n" + 
                    "  from PRODUCT P\r\n" + 
                    "  left outer join PLANTPRODUCTSETTINGS PPS\r\n" + 
                    "    on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
                    "   and PPS.PLANT_ID = ?\r\n" + 
                    " where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Products with no row in PRODUCT are missing from the map, and callers must
				// handle an absent key.
				productPackingSequences.put(rs.getLong(1), rs.getInt(2));
			}
		} catch (Exception e) {
			// On failure, whatever entries were read so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productPackingSequences;
	}

	/**
	 * Method load light objects for the touchscreen search
	 * @param sc
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		// Stays null when the query fails, so callers get null rather than an empty list after an
		// SQLException.
		ArrayList result = null;	
		int idx;

		Language language = getSession().getSysUserProfile().getLanguage();
		long languageID = language.getID();
		try {
			String sqlStatement =
				"SELECT PRODUCT.PRODUCT_ID," +
				"\nPRODUCT.CODE," + 
				"\n"+getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")+"," +
				"\n"+getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR")+"," +
				"\n"+getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC")+"," +
				"\nPRODUCTGROUP.CODE," +
				"\nPRODUCT.SIZEBREAKDOWN" +
				"\nFROM PRODUCT," +
				"\nPRODUCTGROUP" +
				"\nWHERE PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
			String sqlWhere = null;
			if (sc!=null) sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " AND " + sqlWhere;
			// Sorts on the third select column, the product description, so the column order in
			// the select list must not change.
			sqlStatement = sqlStatement.concat(" order by 3 asc");

			stmt = con.prepareStatement(sqlStatement);

			// The three language binds must come first because the description subselects appear
			// in the select list before any WHERE condition; doBindVariables then continues
			// numbering from idx = 4.
			idx = 1;
			//bind variables for subselects
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);

			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			result = new ArrayList();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));

				product.addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));		
				product.setColor(new Color());
				product.getColor().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setFabric(new Fabric());
				product.getFabric().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(idx++));
				// Size breakdown is stored as a flag string; anything other than "Y", including
				// null, maps to false.
				product.setSizeBreakDown("Y".equals(rs.getString(idx++)));

				result.add(product);
			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	/** 
	 * load the product sizes and product finishing methods
	 * @param product
	 */
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException{
		// Returns null for a missing or unsaved product (ID <= 0) instead of loading anything.
		if(product == null || product.getID() <= 0) return null;
		product.setAllProductSizes(genericLoadAll(product.getID(),ProductSize.class));
		product.setAllProductFinishingMethods(genericLoadAll(product.getID(),ProductFinishingMethod.class));
		// Reads SIZEBREAKDOWN with a separate lookup; only the exact value "Y" sets the flag.
		String sizeBreakDown = (String)HelperService.getObjectByCode("PRODUCT", "SIZEBREAKDOWN", 1, new String[]{"PRODUCT_ID"}, new Object[]{Long.valueOf(product.getID())});
		product.setSizeBreakDown("Y".equals(sizeBreakDown));
		return product;
	}

	/**
	 * get the processbusinessunit based on the productgroup for the given customer
	 * IF defaultBusinessUnitID != -1 then the default BU will be returned if exist
	 * because the datasource can have multiple PROCESSBUSINESSUNIT_ID !
	 * @param productID
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException {
		//Default BU will be ignored!
		return getProcessingBUByProductGroup(productID, customerID, -1, true);
	}

	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID, boolean loadInfoBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Rows are ordered by business unit code, so "first record" means the processing
			// business unit with the lowest code for the product group's activity.
			String sqlStatement =
				"select CA.PROCESSBUSINESSUNIT_ID," +
				"\n       (select BU.CODE" +
				"\n          from BUSINESSUNIT BU" +
				"\n         where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID)" +
				"\n  from CUSTOMERACTIVITIES CA" +
				"\n where CA.ACTIVITY_ID = (select PG.ACTIVITY_ID" +
				"\n                           from PRODUCTGROUP PG, PRODUCT P" +
				"\n                          where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
				"\n                            and P.PRODUCT_ID = ?)" +
				"\n   and CA.CUSTOMER_ID = ?" +
				"\n order by 2 asc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++,productID); 
			stmt.setLong(index++,customerID); 
			rs = stmt.executeQuery();
			if(rs.next()){
				//As a lookup return the first record!
				index = 1;
				// Only the first row is turned into the candidate; its ID is then compared with
				// the default, so a default that is not first is found only by the scan below.
				BusinessUnit bu = new BusinessUnit(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				
				if(defaultBusinessUnitID != -1){
					if(bu.getID() == defaultBusinessUnitID){
						if(loadInfoBU) {
							genericLoad(bu);		
						}
						//if default BU found, return it else scan next or return null
						return bu;
					}else{
						// Scans the remaining rows for the default business unit. A match found
						// here is returned without genericLoad, even when loadInfoBU is true, so
						// it only carries ID and code.
						while(rs.next()){
							index = 1;
							long businessUnitID = rs.getLong(index++);
							if(businessUnitID == defaultBusinessUnitID){
								bu = new BusinessUnit(businessUnitID);
								bu.setCode(rs.getString(index++));
								
								return bu;
							}
						}	
						// A default was requested but no row matched it, so null is returned even
						// though other processing business units exist for this customer and
						// activity.
						return null;
					}	
				}
				// Reached only when no default was given (-1); the first row, ordered by business
				// unit code, is used as the lookup result.
				if(loadInfoBU) {
					genericLoad(bu);		
				}
				return bu;
			}else{		
				return null;		
			}			
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);		
			return null;		
		} finally {			
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Method to load the product fabric info via a dedicated sqlstatement 
	 * @param productID
	 * @return product
	 * @throws ServerArchipelException
	 */
	public Product getProductFabricInfo(long productID, long languageID)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select  p.remarkforweb, \n "+
				getCFsDescriptionSubSelect("P.COLOR_ID", "COLOR",String.valueOf(languageID))+",  "+
				getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC",String.valueOf(languageID))+", p.image_id   from product p \n where p.product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (!rs.next()) return null;
			Product product = new Product(productID);
			// The remark is read as a character stream, so it is read first, in select-list order,
			// before the other columns.
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

			Color color = new Color();	
			ArrayList descrColor = new ArrayList(1);
			DescriptionObject dobColor = new DescriptionObject();
			dobColor.setLanguage(new Language(languageID));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor );	
			color.setAllDescriptions(descrColor);				
			product.setColor(color);

			Fabric fabric = new Fabric();	
			ArrayList descrFabric = new ArrayList(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languageID));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF );	
			fabric.setAllDescriptions(descrFabric);			
			product.setFabric(fabric);

			product.setImage(new Image(rs.getLong(idx++)));


			return product;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;			
		}finally {
			DbUtils.close(rs, stmt);
		}

		
	}


	/**
	 * Method to load the product fabric info via a dedicated sqlstatement 
	 * @param productID
	 * @return product
	 * @throws ServerArchipelException
	 */
	public Product getProductFabricInfoForWeb(long productID, WebLanguagesDTO languages)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select  p.remarkforweb, \n"+
				getCFsDescriptionSubSelectForWeb("P.COLOR_ID", "COLOR")+", "+
				getCFsDescriptionSubSelectForWeb("P.FABRIC_ID", "FABRIC")+", p.image_id   from product p \n where p.product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order follows the two web subselects: each takes the user language and then the
			// plant language, and the product ID is bound last at position 5.
			stmt.setLong(idx++,languages.getWebUserLanguageID());
			stmt.setLong(idx++,languages.getWebUserPlantLanguageID());
			stmt.setLong(idx++,languages.getWebUserLanguageID());
			stmt.setLong(idx++,languages.getWebUserPlantLanguageID());
			stmt.setLong(idx,productID);
			rs = stmt.executeQuery();
			idx = 1;
			if (!rs.next()) return null;
			Product product = new Product(productID);
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

			Color color = new Color();	
			ArrayList descrColor = new ArrayList(1);
			DescriptionObject dobColor = new DescriptionObject();
			// Both descriptions are tagged with the web user language even when the text may come
			// from the plant language.
			dobColor.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor );	
			color.setAllDescriptions(descrColor);				
			product.setColor(color);

			Fabric fabric = new Fabric();	
			ArrayList descrFabric = new ArrayList(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF );	
			fabric.setAllDescriptions(descrFabric);			
			product.setFabric(fabric);

			product.setImage(new Image(rs.getLong(idx++)));


			return product;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;			
		}finally {
			DbUtils.close(rs, stmt);
		}

	}

	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select DEFAULTSALESGRADE_ID \n" +
			"from product p\n" +
			"where p.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	

			rs = stmt.executeQuery();
			// Returns null for an unknown product. A NULL DEFAULTSALESGRADE_ID is read by getLong
			// as 0, which gives a grade with ID 0.
			if (!rs.next()) return null;
			return new QualityGrade(rs.getLong(1));
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally {
			DbUtils.close(rs, stmt);
		}
	}

	public List<Product> getAllProductsFromDeliveryHistory(List<Long> customerIDs, WebLanguagesDTO languages, boolean showLongDesc) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> result = null;		
		try {			
			String sqlStatement ="select distinct WINV.PRODUCT_ID, " + getProductCodeDescriptionSql(showLongDesc) +
			"\t\t\t\t\tfrom WEARERINVENTORY WINV, PRODUCT P, WEAREREMPLOYMENT WEMP, WEARER W \n" +
			"\t\t\t\t\twhere WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
			"\t\t\t\t\t      and WEMP.WEARER_ID = W.WEARER_ID " +
			"\n\t\t\t\t\t\t\t\tand WINV.PRODUCT_ID = P.PRODUCT_ID " +
			"\n and W.CUSTOMER_ID in ("+getParams(customerIDs.size())+") " +
			"\nand exists (select 1 \n" +
            "          from DELIVERYHISTORY DH \n" + 
            "           where dh.product_link_id = p.product_id  \n" + 
			"           and DH.CUSTOMER_LINK_ID in ("+getParams(customerIDs.size())+")) \n" +
            " order by PCODE ";				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// The long description columns add two extra language binds that must come before the
			// code or description binds. Their order must match getProductCodeDescriptionSql.
			if(showLongDesc){
				stmt.setLong(index++, languages.getWebUserLanguageID()); 
				stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			}

			stmt.setLong(index++,languages.getWebUserLanguageID());
			stmt.setLong(index++,languages.getWebUserPlantLanguageID());	

			// The customer IDs are bound twice, once for the wearer IN list and once for the
			// delivery history IN list, both of size customerIDs.size().
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}
			
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}

			rs = stmt.executeQuery();
			result = new ArrayList<Product>();	
			Product p = null;
			while (rs.next()) {
				index = 1;
				p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				// Deduplicates on top of select distinct, relying on Product equality; contains
				// makes this quadratic in the number of products.
				if(!result.contains(p)){
					result.add(p);
				}
			}
		} catch (Exception e) {
			// Null instead of a partial list signals failure to callers.
			result = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

    private String getProductCodeDescriptionSql(boolean showLongDesc){
        return
           "\t\t\t\t\tCOALESCE((select PLPC.CUSTOMCODE \n" +
           "\t\t\t\t\t                          from PRODUCTLISTPERCUSTOMER PLPC \n" +
           "\t\t\t\t\t                         where PLPC.PRODUCT_ID = WINV.PRODUCT_ID \n" +
           "\t\t\t\t\t                           and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                             and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                           and PLPC.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                           and PLPC.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                           and PLPC.DATEINACTIVE > sysdate), \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select PLPC1.CUSTOMCODE \n" +
           "\t\t\t\t\t                          from PRODUCTLISTPERCUSTOMER PLPC1 \n" +
           "\t\t\t\t\t                         where PLPC1.PRODUCT_ID = WINV.PRODUCT_ID \n" +
           "\t\t\t\t\t                           and PLPC1.SIZEDEFINITION_ID = (select SDSTAR.SIZEDEFINITION_ID from SIZEDEFINITION SDSTAR where SDSTAR.CODE = '*')\n" +
           "\t\t\t\t\t                           and PLPC1.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                           and PLPC1.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                           and PLPC1.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                           and PLPC1.DATEINACTIVE > sysdate), \n" +
           "\t\t\t\t\t                        P.CODE) pcode, \n" +
           "\t\t\t\t\t COALESCE((select PLPC.CUSTOMDESCRIPTION  \n" +
           "\t\t\t\t\t                           from PRODUCTLISTPERCUSTOMER PLPC  \n" +
           "\t\t\t\t\t                          where PLPC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                            and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                            and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  \n" +
           "\t\t\t\t\t                            and PLPC.CUSTOMER_ID = w.CUSTOMER_ID  \n" +
           "\t\t\t\t\t                            and PLPC.DATEACTIVE <= sysdate  \n" +
           "\t\t\t\t\t                            and PLPC.DATEINACTIVE > sysdate),  \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select PLPC2.CUSTOMDESCRIPTION \n" +
           "\t\t\t\t\t                           from PRODUCTLISTPERCUSTOMER PLPC2 \n" +
           "\t\t\t\t\t                          where PLPC2.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                            and PLPC2.SIZEDEFINITION_ID = (select SDSTAR.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                                    from SIZEDEFINITION SDSTAR \n" +
           "\t\t\t\t\t                                   where SDSTAR.CODE = '*') \n" +
           "\t\t\t\t\t                            and PLPC2.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                            and PLPC2.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                            and PLPC2.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                            and PLPC2.DATEINACTIVE > sysdate), " +
            (showLongDesc ?
           "         \t\t\t\t(select LONGDESCRIPTION  \n" +
           "\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?), \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select LONGDESCRIPTION  \n" +
           "\t\t\t\t\t\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?), "
            : "") +
           "\t\t\t\t\t                        (select DESCRIPTION  \n" +
           "\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?),  \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select DESCRIPTION  \n" +
           "\t\t\t\t\t\t\t\t\t\t                            from PRODUCT_DESC  \n" +
           "\t\t\t\t\t\t\t\t\t\t                           where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t\t\t\t\t\t                             and PRODUCT_DESC.LANGUAGE_ID = ?), \n" +
           "\t\t\t\t\t                        (select PLPC.CUSTOMCODE  \n" +
           "\t\t\t\t\t                            from PRODUCTLISTPERCUSTOMER PLPC  \n" +
           "\t\t\t\t\t                           where PLPC.PRODUCT_ID = WINV.PRODUCT_ID  \n" +
           "\t\t\t\t\t                             and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID \n" +
           "\t\t\t\t\t                             and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID  \n" +
           "\t\t\t\t\t                             and PLPC.CUSTOMER_ID = w.CUSTOMER_ID  \n" +
           "\t\t\t\t\t                             and PLPC.DATEACTIVE <= sysdate  \n" +
           "\t\t\t\t\t                             and PLPC.DATEINACTIVE > sysdate),  \n" +
           "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(select PLPC3.CUSTOMCODE \n" +
           "\t\t\t\t\t                            from PRODUCTLISTPERCUSTOMER PLPC3 \n" +
           "\t\t\t\t\t                           where PLPC3.PRODUCT_ID = WINV.PRODUCT_ID \n" +
           "\t\t\t\t\t                             and PLPC3.SIZEDEFINITION_ID = (select SDSTAR.SIZEDEFINITION_ID  \n" +
           "\t\t\t\t\t                                     from SIZEDEFINITION SDSTAR  \n" +
           "\t\t\t\t\t                                    where SDSTAR.CODE = '*') \n" +
           "\t\t\t\t\t                             and PLPC3.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID \n" +
           "\t\t\t\t\t                             and PLPC3.CUSTOMER_ID = w.CUSTOMER_ID \n" +
           "\t\t\t\t\t                             and PLPC3.DATEACTIVE <= sysdate \n" +
           "\t\t\t\t\t                             and PLPC3.DATEINACTIVE > sysdate), " +
           "\t\t\t\t\t                         p.code ) \n";
    }

    public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
            // The order of the SET columns must match the setLong/setTimestamp calls below one for
            // one. With the loan module there are 13 placeholders, 12 columns plus product_id;
            // without it there are 12.
            String sqlStatement = "update product set rentturnovergroup_id = ?, " +
                                    "washturnovergroup_id = ?, " +
                                    "washcogturnovergroup_id = ?, " +
                                    "replacementturnovergroup_id = ?, " +
                                    "salesturnovergroup_id = ?, " +
                                    "lossturnovergroup_id = ?, " +
                                    "advanceturnovergroup_id = ?, " +
                                    "correctionsturnovergroup_id = ?, " +
                                    "SYSTEMUSER_ID = ?, " +
                                    "TIMESTAMP = ?, " +
                                    "rentnotretturnovergroup_id = ? ";
           // The loan column exists in the statement only when the RELATEDLOANBILLING module is
           // active. Its leading comma and the where clause are added here so both branches stay
           // valid SQL.
           if(hasRelatedLoanBilling){
               sqlStatement += ",loanturnovergroup_id = ?  where product_id = ? ";
           }else{
               sqlStatement += "where product_id = ?";
           }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, p.getRentTurnoverGroup().getID());
            stmt.setLong(index++, p.getWashTurnoverGroup().getID());
            stmt.setLong(index++, p.getWashCOGTurnoverGroup().getID());
            stmt.setLong(index++, p.getReplacementTurnoverGroup().getID());
            stmt.setLong(index++, p.getSalesTurnoverGroup().getID());
            stmt.setLong(index++, p.getLossTurnoverGroup().getID());
            stmt.setLong(index++, p.getAdvanceTurnoverGroup().getID());
            stmt.setLong(index++, p.getCorrectionsTurnoverGroup().getID());
            // The row is stamped with the session's user and the current server time, not the
            // database clock.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, p.getRentNotRetTurnoverGroup().getID());
            // This bind must stay inside the same module check that added the column, or every
            // following index shifts by one.
            if(hasRelatedLoanBilling){
                stmt.setLong(index++, p.getLoanTurnoverGroup().getID());
            }
            // product_id is always the last placeholder, whichever branch built the statement.
            stmt.setLong(index++, p.getID());
            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            // Failures are passed to the handler; no rollback happens here, unlike
            // populateLastCustomerProduct.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Resolves the description language for a web user acting for a customer. It takes the first
     * language marked translatedescription = 'Y' in this order: the web user's, the customer's,
     * the user's plant's, then the lowest such language id overall. It returns -1 when the user is
     * not linked to the customer, the plant row is missing, or an exception was handled.
     */
    public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = -1;
        try
        {
            String sqlStatement =
"select w.webuser_id,\n" +
      "       c.customer_id,\n" +
      "       coalesce((select l1.language_id\n" +
      "                  from languages l1\n" +
      "                 where l1.language_id = w.language_id\n" +
      "                   and l1.translatedescription = 'Y'),\n" +
      "                (select l2.language_id\n" +
      "                   from languages l2\n" +
      "                  where l2.language_id = c.language_id\n" +
      "                    and l2.translatedescription = 'Y'),\n" +
      "                (select l3.language_id\n" +
      "                   from languages l3\n" +
      "                  where l3.language_id = p.language_id\n" +
      "                    and l3.translatedescription = 'Y'),\n" +
      "                (select min(l4.language_id)\n" +
      "                   from languages l4\n" +
      "                  where l4.translatedescription = 'Y')) language_id\n" +
      "  from webusercustomer wc, webuser w, customer c, plant p\n" +
      " where wc.webuser_id = w.webuser_id\n" +
      "   and wc.customer_id = c.customer_id\n" +
      "   and p.plant_id = w.plant_id\n" +
      "   and w.webuser_id = ?\n" +
      "   and c.customer_id = ?\n";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            if(rs.next())
            {
                // If no language at all is marked 'Y', the column is SQL NULL and getLong returns
                // 0, not -1.
                languageID = rs.getLong(3);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // Closing errors are handled separately so they cannot hide the language already
                // read.
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return languageID;
    }

    /**
     * Picks the long or short description sub-select for the given id column and table.
     */
    public String getProductDescription(boolean showLongProductDescription, String columnIDName, String tableName)
    {
        String productDescription = showLongProductDescription ? getCFsLongDescriptionSubSelectForWeb(columnIDName, tableName)
                : getCFsDescriptionSubSelectForWeb(columnIDName, tableName);
        return productDescription;
    }

    /**
     * Runs the stored procedure that fills LACUSTOMERPRODUCT for one customer.
     * getProductDataOnlyLA reads that table, so this must run first.
     */
    private void populateLastCustomerProduct(long customerID) throws ServerArchipelException
    {
        CallableStatement stmt = null;
        try
        {
            Connection conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call populate_lacustomerproduct(?)}");
            int i = 1;
            stmt.setLong(i++, customerID);
            stmt.execute();
        }
        catch(Exception thr)
        {
            ExceptionHandlerServer.handle(thr);
            // On failure the whole current transaction is rolled back, not only this call.
            Transaction.rollback();
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Reads the LACUSTOMERPRODUCT rows for a customer. An empty list means the customer has no
     * rows or the query failed and was handled.
     */
    private ArrayList<LAProductDTO> getProductDataOnlyLA(long languageID, long customerID) throws ServerArchipelException
    {
        ArrayList<LAProductDTO> products = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // Placeholders: three language ids, for the product, size and finishing method
            // descriptions, then the customer id. A custom product description takes precedence
            // over the translated one.
            String sqlStatement =
"select a.lacustomerproduct_id,\n" +
      "       a.customer_id,\n" +
      "       a.product_id,\n" +
      "       a.sizedefinition_id,\n" +
      "       a.finishingmethod_id,\n" +
      "       a.productcode,\n" +
      "       a.sizecode,\n" +
      "       a.finmethodcode,\n" +
      "       nvl(a.productcustomdesc,\n" +
      "           (select pd.description\n" +
      "              from product_desc pd\n" +
      "             where pd.product_id = a.product_id\n" +
      "               and pd.language_id = ?)) productdesc,\n" +
      "       (select sd.description\n" +
      "          from sizedefinition_desc sd\n" +
      "         where sd.sizedefinition_id = a.sizedefinition_id\n" +
      "           and sd.language_id = ?) sizedesc,\n" +
      "       (select fd.description\n" +
      "          from finishingmethod_desc fd\n" +
      "         where fd.finishingmethod_id = a.finishingmethod_id\n" +
      "           and fd.language_id = ?) finmethoddesc,\n" +
      "       a.typeofmerchandise,\n" +
      "       a.sizesequence,\n" +
      "       a.codeuniquely,\n" +
      "       a.onsiteinventorycount,\n" +
      "       a.occupancyrelated\n" +
      "  from lacustomerproduct a\n" +
      " where a.customer_id = ?\n";

            // The bind order must follow the placeholder order in the text above.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, customerID);

            LAProductDTO product = null;
            rs = stmt.executeQuery();
            int indx = 1;
            while(rs.next())
            {
                // The column reads below depend on the select order; adding a column means
                // updating both places.
                indx = 1;
                product = new LAProductDTO();
                product.setCustomerProductID(rs.getLong(indx++));
                product.setCustomerID(rs.getLong(indx++));
                product.setProductID(rs.getLong(indx++));
                product.setSizeDefinitionID(rs.getLong(indx++));
                product.setFinishingMethodID(rs.getLong(indx++));
                product.setProductCode(rs.getString(indx++));
                product.setSizeCode(rs.getString(indx++));
                product.setFinishingMethodCode(rs.getString(indx++));
                product.setProductDescription(rs.getString(indx++));
                product.setSizeDescription(rs.getString(indx++));
                product.setFinishingMethodDescription(rs.getString(indx++));
                product.setTypeOfMerchandise(rs.getLong(indx++));
                product.setSizeSequence(rs.getLong(indx++));
                product.setCodeUniquely(rs.getString(indx++));
                product.setOnSiteInventory(rs.getString(indx++));
                // This is the last column, so the index is not advanced. Only "Y" gives true; NULL
                // or any other value gives false.
                product.setOccupancyRelated("Y".equals(rs.getString(indx)));
                products.add(product);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return products;
    }

    /**
     * The order matters: the language is resolved first, then the table is refreshed, then read.
     * Reading before populating would return rows left from an earlier fill.
     */
    public ArrayList<LAProductDTO> getProductDataForLA(long webUserID, long customerID) throws ServerArchipelException
    {
        //determine the language ID - the language of the product descriptions:
        long languageID = determineLanguageTranslateDescriptionLA(webUserID, customerID);
        //populate the LACUSTOMERPRODUCT table:
        populateLastCustomerProduct(customerID);
        //get product data:
        return getProductDataOnlyLA(languageID, customerID);
    }

    /**
     * This is the GA counterpart of getProductDataOnlyLA with the same binds and column order, but
     * without the occupancyrelated column.
     */
    private ArrayList<GAProductDTO> getProductDataOnlyGA(long languageID, long customerID) throws ServerArchipelException
    {
        ArrayList<GAProductDTO> products = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement =
"select a.gacustomerproduct_id,\n" +
      "       a.customer_id,\n" +
      "       a.product_id,\n" +
      "       a.sizedefinition_id,\n" +
      "       a.finishingmethod_id,\n" +
      "       a.productcode,\n" +
      "       a.sizecode,\n" +
      "       a.finmethodcode,\n" +
      "       nvl(a.productcustomdesc,\n" +
      "           (select pd.description\n" +
      "              from product_desc pd\n" +
      "             where pd.product_id = a.product_id\n" +
      "               and pd.language_id = ?)) productdesc,\n" +
      "       (select sd.description\n" +
      "          from sizedefinition_desc sd\n" +
      "         where sd.sizedefinition_id = a.sizedefinition_id\n" +
      "           and sd.language_id = ?) sizedesc,\n" +
      "       (select fd.description\n" +
      "          from finishingmethod_desc fd\n" +
      "         where fd.finishingmethod_id = a.finishingmethod_id\n" +
      "           and fd.language_id = ?) finmethoddesc,\n" +
      "       a.typeofmerchandise,\n" +
      "       a.sizesequence,\n" +
      "       a.codeuniquely,\n" +
      "       a.onsiteinventorycount\n" +
      "  from gacustomerproduct a\n" +
      " where a.customer_id = ?\n";


            // There are three language binds, then the customer id, as in the LA query.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, customerID);

            GAProductDTO product = null;
            rs = stmt.executeQuery();
            int indx = 1;
            while(rs.next())
            {
                indx = 1;
                product = new GAProductDTO();
                product.setCustomerProductID(rs.getLong(indx++));
                product.setCustomerID(rs.getLong(indx++));
                product.setProductID(rs.getLong(indx++));
                product.setSizeDefinitionID(rs.getLong(indx++));
                product.setFinishingMethodID(rs.getLong(indx++));
                product.setProductCode(rs.getString(indx++));
                product.setSizeCode(rs.getString(indx++));
                product.setFinishingMethodCode(rs.getString(indx++));
                product.setProductDescription(rs.getString(indx++));
                product.setSizeDescription(rs.getString(indx++));
                product.setFinishingMethodDescription(rs.getString(indx++));
                product.setTypeOfMerchandise(rs.getLong(indx++));
                product.setSizeSequence(rs.getLong(indx++));
                product.setCodeUniquely(rs.getString(indx++));
                product.setOnSiteInventory(rs.getString(indx++));
                products.add(product);
            }

        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return products;
    }

    /**
     * The same three-step order applies as for LA: language, then filling GACUSTOMERPRODUCT, then
     * reading it.
     */
    public ArrayList<GAProductDTO> getProductDataForGA(long webUserID, long customerID) throws ServerArchipelException
    {
        //determine the language ID - the language of the product descriptions:
        long languageID = determineLanguageTranslateDesciptionGA(webUserID, customerID);
        //populate the GACUSTOMERPRODUCT table:
        populateLastCustomerProductGA(customerID);
        //get product data:
        return getProductDataOnlyGA(languageID, customerID);
    }

    /**
     * The language chain matches determineLanguageTranslateDescriptionLA: web user, customer,
     * plant, then lowest translatable id. The result is -1 when there is no matching row and 0
     * when no language is translatable.
     */
    private long determineLanguageTranslateDesciptionGA(long webUserID, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = -1;
        try
        {
            String sqlStatement =
"select w.webuser_id,\n" +
      "       c.customer_id,\n" +
      "       coalesce((select l1.language_id\n" +
      "                  from languages l1\n" +
      "                 where l1.language_id = w.language_id\n" +
      "                   and l1.translatedescription = 'Y'),\n" +
      "                (select l2.language_id\n" +
      "                   from languages l2\n" +
      "                  where l2.language_id = c.language_id\n" +
      "                    and l2.translatedescription = 'Y'),\n" +
      "                (select l3.language_id\n" +
      "                   from languages l3\n" +
      "                  where l3.language_id = p.language_id\n" +
      "                    and l3.translatedescription = 'Y'),\n" +
      "                (select min(l4.language_id)\n" +
      "                   from languages l4\n" +
      "                  where l4.translatedescription = 'Y')) language_id\n" +
      "  from webusercustomer wc, webuser w, customer c, plant p\n" +
      " where wc.webuser_id = w.webuser_id\n" +
      "   and wc.customer_id = c.customer_id\n" +
      "   and p.plant_id = w.plant_id\n" +
      "   and w.webuser_id = ?\n" +
      "   and c.customer_id = ?\n";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            if(rs.next())
            {
                languageID = rs.getLong(3);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e1)
            {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return languageID;
    }
	
	
	 /**
	  * Runs the populate_gacustomerproduct procedure for one customer. Any failure is passed to
	  * the handler and then the transaction is rolled back, so work done earlier in the same
	  * transaction is discarded as well.
	  */
	 private void populateLastCustomerProductGA(long customerID) throws ServerArchipelException{
		 CallableStatement stmt = null;
		 try {
			 Connection conn = Transaction.getConnection();
			 stmt = conn.prepareCall("{call populate_gacustomerproduct(?)}");
			 if (stmt == null) return;
			 int i=1;
			 stmt.setLong(i++, customerID);
			 stmt.execute();
		 }
		 catch (Exception thr) {
			 ExceptionHandlerServer.handle(thr);
			 Transaction.rollback();
		 }
		 finally {
			 DbUtils.close(stmt);
		 }		 
		 return;
	 }
	
		/**
		 * Builds the product list for RA as a union of up to four sources: the customer product
		 * lists (plus packing note lines when given), products held in wearer inventory but not in
		 * those lists, unrelated loans, and, when given, the rsContracts product ids. Returns null
		 * when customerIDList is null or empty. If the query fails, the SQLException goes to the
		 * handler and the method also returns null.
		 */
		public List<ProductDTO> getAllProductsForRA(List<Long> customerIDList
				                                    , List<Long> rsContractsProdIds
				                                    , List<Long> packingNoteList) throws ServerArchipelException {
			if(customerIDList!=null &&!customerIDList.isEmpty()) {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;			
				ResultSet rs = null;	
				List<ProductDTO> list = null;
				String sqlStatement=null;
				boolean hasSmartBarcodes=systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);
				try {					
					// The id lists are written into the SQL text by
					// prepareConditionsForSqlInSplitted rather than bound. The only bind
					// parameters are the language ids, one per union branch, so there are 3 or 4
					// placeholders in total.
					sqlStatement = "select p.product_id,\n" + 
							"       p.code,\n" + 
							"       nvl((select pd.description\n" + 
							"              from product_desc pd\n" + 
							"              where pd.product_id = p.product_id\n" + 
							"              and pd.language_id = ?),p.code) description,\n" + 
							"       p.productgroup_id,\n" + 
							"       p.typeofmerchandise,\n" + 
							"       p.active,\n" + 
							"				p.allowoneofforderingonra\n" + 
							(hasSmartBarcodes?", (select psg.code\n" +
			          			"							from productsortgroup psg\n" +
			        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+ 							
					" from product p\n where p.typeofmerchandise <= 3\n and p.product_id in ((select pl.product_id\n" + 
							"                          from productlistpercustomer pl\n" + 
							"                         where " + prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") \n" +  
					  (packingNoteList!=null&&!packingNoteList.isEmpty()? "                      union 							"
								                                          + "                                     (select distinct PNL.PRODUCT_ID\r\n" + 
  								                                          "  									     from PACKINGNOTELINE PNL\r\n" + 
  								                                          " 									     where " + prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNoteList, packingNoteList.size())
  								                                          + ")" : " ") +
							" ) \n union\n select p.product_id,\n" + 
							"       p.code,\n" + 
							"       nvl((select pd.description\n" + 
							" 						from product_desc pd\n" + 
							"						  where pd.product_id = p.product_id\n" + 
							" 						and pd.language_id = ?),p.code) description,\n" + 
							"       p.productgroup_id,\n" + 
							"       p.typeofmerchandise,\n" + 
							"       p.active,\n" + 
									"				p.allowoneofforderingonra\n" + 
									(hasSmartBarcodes?", (select psg.code\n" +
					          			"							from productsortgroup psg\n" +
					        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+
							" from product p\n" + 
							" where p.typeofmerchandise <= 3\n" + 
							" and p.product_id in (select wi.product_id\n" + 
							"						   from wearerinventory wi, wearer w, weareremployment we\n" + 
							" 						where wi.weareremployment_id = we.weareremployment_id\n" + 
							" 						and w.wearer_id = we.wearer_id\n" +
							" and "+ prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") " + 
	                        " and p.product_id not in (select pl.product_id\n" + 
							"                          from productlistpercustomer pl\n" + 
	                        "                         where  "+ prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") " + 
	                        " union\n" + 	 						
	 						"	select p.product_id,\n" + 
	 						"       p.code,\n" + 
	 						"       nvl((select pd.description\n" + 
	 						"             from product_desc pd\n" + 
	 						"            where pd.product_id = p.product_id\n" + 
	 						"              and pd.language_id = ?),\n" + 
	 						"           p.code) description,\n" + 
	 						"       p.productgroup_id,\n" + 
	 						"       p.typeofmerchandise,\n" + 
	 						"       p.active,\n" + 
	 						"				p.allowoneofforderingonra\n" + 
	 						(hasSmartBarcodes?", (select psg.code\n" +
				          			"							from productsortgroup psg\n" +
				        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+
	 						" from unrelatedloan u, product p" + 
	 						" where u.product_id = p.product_id" + 
	 						" and "+ prepareConditionsForSqlInSplitted("U.CUSTOMER_ID", customerIDList, customerIDList.size()) +
	 						(rsContractsProdIds!=null&&!rsContractsProdIds.isEmpty()
	 						  ? " union\n" +
                                "	select p.product_id,\n" + 
                                "       p.code,\n" + 
                                "       nvl((select pd.description\n" + 
                                "             from product_desc pd\n" + 
                                "            where pd.product_id = p.product_id\n" + 
                                "              and pd.language_id = ?),\n" + 
                                "           p.code) description,\n" + 
                                "       p.productgroup_id,\n" + 
                                "       p.typeofmerchandise,\n" + 
                                "       p.active,\n" +
                                "				p.allowoneofforderingonra\n" + 
                                (hasSmartBarcodes?", (select psg.code\n" +
 			          			"							from productsortgroup psg\n" +
 			        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+
                                " from product p\n" + 
	 						    " where "+ prepareConditionsForSqlInSplitted("P.PRODUCT_ID", rsContractsProdIds, rsContractsProdIds.size()):"");
					
					// Bind order must match the branch order. Placeholders 1 to 3 belong to the
					// three fixed branches, and 4 exists only when rsContractsProdIds is
					// non-empty, mirroring the condition used while building the SQL.
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, getSession().getCurrentLanguage().getID());
					stmt.setLong(2, getSession().getCurrentLanguage().getID());
					stmt.setLong(3, getSession().getCurrentLanguage().getID());
					if(rsContractsProdIds!=null&&!rsContractsProdIds.isEmpty()) {
						stmt.setLong(4, getSession().getCurrentLanguage().getID());
					}
					rs = stmt.executeQuery();
					
					// The fetch size is only a starting capacity. The list still grows as rows are
					// added.
					list = new ArrayList<ProductDTO>(rs.getFetchSize());
					
					while (rs.next()) {
						ProductDTO prodDTO = new ProductDTO();
						// Column positions are fixed. There are seven columns, plus an eighth
						// holding the product sort group code when the SMARTBARCODES module is
						// active.
						int index=1;
						prodDTO.setId(rs.getLong(index++));
						prodDTO.setProductCode(rs.getString(index++));
						prodDTO.setProductDesc(rs.getString(index++));
						prodDTO.setProductGroupID(rs.getLong(index++));	
						prodDTO.setTypeOfMerchandise(rs.getInt(index++));
						// Only "Y" counts as true. Null or any other value gives false.
						prodDTO.setActiveYN("Y".equals(rs.getString(index++)) ? true : false);
						prodDTO.setAllowOneOffOrderingOnRA("Y".equals(rs.getString(index++)) ? true:false);
						// After the seventh read, index is 8, which is the sort group column.
						// Without the module, the field is set to an empty string instead of being
						// read.
						prodDTO.setProductSortGroup(hasSmartBarcodes?rs.getString(index):"");
						
						list.add(prodDTO);
					}
					
				} catch (SQLException sqle) {
					ExceptionHandlerServer.handle(sqle);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return list;
			}
			return null;
		}
		/**
		 * Returns the long description in the session language, or null when there is no row for
		 * that product and language, or when the query fails.
		 */
		public String getProductDescriptionForProduct(long productID) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;			
			ResultSet rs = null;	
			
			String sqlStatement = null;
			String result = null;
			
			try {
				
				sqlStatement = "SELECT PD.LONGDESCRIPTION\n" + 
						"  FROM PRODUCT_DESC PD\n" + 
						" WHERE PD.PRODUCT_ID = ?\n" + 
						"   AND PD.LANGUAGE_ID = ?";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, productID);
				stmt.setLong(2, getSession().getCurrentLanguage().getID());
				
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					result = rs.getString(1);
				}
				
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
				return result;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return result;
		}
		
		public Product getProductMinimalInfo(long productID) throws ServerArchipelException {
			return getProductMinimalInfo(productID, getSession().getCurrentLanguage().getID());
		}

		/**
		 * Although the result is a Product, the query reads product_link, and productID is matched
		 * against product_link_id. Placeholder 1 is the language used inside the description
		 * subselect, and placeholder 2 is the id. Returns null when no row is found or on error.
		 */
		public Product getProductMinimalInfo(long productID, long languageID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				String sqlStatement = "select p.code, \n" + 
						getCFsDescriptionSubSelect("p.product_link_id","PRODUCT_LINK",String.valueOf("?")) + 
						"  from product_link p\n" + 
				        " where p.product_link_id = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, languageID);
				stmt.setLong(2, productID);
				rs = stmt.executeQuery();

				int idx = 1;
				if (!rs.next()) {
					return null;
				}

				Product product = new Product(productID);
				product.setCode(rs.getString(idx++));

				// The single description is stored under the requested language, not the session
				// language.
				ArrayList descrProd = new ArrayList(1);
				DescriptionObject dobProd = new DescriptionObject();
				dobProd.setLanguage(new Language(languageID));
				dobProd.setDescription(rs.getString(idx++));
				descrProd.add(dobProd);
				product.setAllDescriptions(descrProd);
			      
				return product;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return null;
		}
		
		/**
		 * Returns products on active distribution points of active departments of the given
		 * customers that have a standard delivery line not inactive before the cutoff date.
		 * Duplicates are removed by distinct. A null or empty customer list gives an empty list,
		 * not null.
		 */
		public List<Product> getAllProductsForWebReport(List<Long> customerIDs,WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {

			if(customerIDs != null && !customerIDs.isEmpty()) {
				PreparedStatement stmt = null;			
				ResultSet rs = null;
				ArrayList al = new ArrayList();			
				Product p = null;

				try {
					Connection con = Transaction.getConnection();
					String sqlStatement = "select distinct p.product_id, p.code,\n" +
							              getCFsDescriptionSubSelectForWeb("p.product_id", "product") +
							              "  from product                    p\n" +
									      "	 join productlistperdistribpoint plpd on plpd.product_id = p.product_id\r\n"+
									      "  join  distributionpoint          dip on plpd.distributionpoint_id = dip.distributionpoint_id and dip.active='Y'\r\n"+
									      "  join  department                 dep on dip.department_id = dep.department_id and dep.active='Y'\r\n"+
									      "  and dep.customer_id in (" + getParams(customerIDs.size()) + ")\n" +
									      "  join  standarddeliveryline       sdl on sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and sdl.dateinactive >= ?\n";

					int idx = 1;
					// The cutoff is January 1 of the previous year. For example, when run during
					// 2024, the cutoff is 2023-01-01.
					java.sql.Date dateSQL = Date.valueOf(LocalDate.of(LocalDate.now().getYear()-1, Month.JANUARY, 1));
					stmt = con.prepareStatement(sqlStatement);
					
					// Bind order is: web user language, plant language (both used by the
					// description subselect), one placeholder per customer id, and then the cutoff
					// date.
					stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
					stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

					for (Long customerID : customerIDs) {
						stmt.setLong(idx++, customerID);
					}
					stmt.setDate(idx++, dateSQL);	
					rs = stmt.executeQuery();

					while(rs.next()){
						p = new Product(rs.getLong(1));
						p.setCode(rs.getString(2));
						String desc = rs.getString(3);						
						// The description is stored under the language marker 'X' because it is
						// not tied to a single language id.
						p.addDescription(new DescriptionObject('X',null,desc));//we put descr languageID=X
						p.setDescription(desc);//we put desc too
						
						al.add(p);			
					}			
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
	
				return al;
			}else {
				return new ArrayList<>();
			}
		}
		
		
		
		/**
		 * Insert a new record into or update an existing record in this table.
		 */
		public void createOrStoreProductInfo(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
			ProductInfo pi = (ProductInfo)obj;
			
			PreparedStatement stmt = null;
			int index = 1;
			try {
				stmt = conn.prepareStatement(createOrStore ?
						"insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP) " +
						" values (?, ?, ?, empty_blob(), ?, ?)" :
						"update PRODUCTINFO " +
						" set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						" where PRODUCT_ID = ? and DOCUMENTTYPE = ?");
				
				// The key columns come first for the insert but last for the update, so the bind
				// order depends on the mode.
				if(createOrStore) {
					stmt.setLong(index++, pi.getID());
					stmt.setLong(index++, pi.getDocumentType());
				}
				stmt.setString(index++, pi.getFileName());
				stmt.setLong(index++, sysUserID);
				// The timestamp is taken from the application server clock at the moment of the
				// call, not from the database.
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				if(!createOrStore) {
					stmt.setLong(index++, pi.getID());
					stmt.setLong(index++, pi.getDocumentType());
				}
				
				stmt.executeUpdate();
			}
			finally {
				DbUtils.close(stmt);
			}
		}
		
		/**
		 * Deletes an existing record
		 */
		public void removeProductInfo(Connection conn, long productID, int docType) throws Exception {
			PreparedStatement stmt = null;
			try {
	  	    	// Removes every row for the product and document type pair. Deleting zero rows is
	  	    	// not an error.
	  	    	stmt = conn.prepareStatement("delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?");
	  	    	stmt.setLong(1, productID);
	  	    	stmt.setLong(2, docType);
	  	    	stmt.executeUpdate();
	  	    	stmt.close();
			}
			finally {
				DbUtils.close(stmt);
			}
		}
		
		/**
		 * Loads all existing ProductInfo objects for this Product AKA the Documents
		 */
		public void loadProductInfo(Connection conn, PersistentObject obj) throws Exception {
			Product p = (Product)obj;
			
			ResultSet rs = null;
			PreparedStatement stmt = null;
			ProductInfo pi = null;
			try {				
		  	    stmt = conn.prepareStatement("select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " +
		  	    		" from PRODUCTINFO where PRODUCT_ID = ?");
		  	    stmt.setLong(1, p.getID());
		  	    rs = stmt.executeQuery();  

		  	    while(rs.next()) {
		  	    	pi = new ProductInfo(p.getID());
		  	    	int docType = rs.getInt(2);
		  	    	pi.setFileName(rs.getString(3));
		  	    	pi.setSystemUserID(rs.getLong(4));
		  	    	pi.setTimestamp(rs.getTimestamp(5));
		  	    	
		  	    	// setDocumentType is called only for the known types, so an ignored row never
		  	    	// gets a type set.
		  	    	switch(docType) {
		  	    		case 0:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProductInfo(pi);
			  	    		break;
		  	    		case 1:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoTechnicalSketches(pi);
			  	    		break;
		  	    		case 2:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoCertificates(pi);
			  	    		break;
		  	    		case 3:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoProductDataSheetIntern(pi);
			  	    		break;
		  	    		case 4:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoProductDataSheetExtern(pi);
			  	    		break;
		  	    		case 5:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoInternalMeasurementTable(pi);
			  	    		break;
		  	    		case 6:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoMiscellaneous(pi);
			  	    		break;
		  	    		default:
		  	    			break;
		  	    	}
		  	    }  			
		  	} catch (Exception e) {
		  		ExceptionHandlerServer.handle(e);
		  	} finally {
		  		DbUtils.close(rs, stmt);
		  	}
		}
		
		
		public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;			
			ResultSet rs = null;						
			String sql = "SELECT LACP.PRODUCT_ID,LACP.SIZEDEFINITION_ID,LACP.Finishingmethod_Id "+
						 " FROM LACUSTOMERPRODUCT LACP "+
						 "WHERE LACP.LACUSTOMERPRODUCT_ID = ?";		
			LAProductDTO product = null;		
			try {
				stmt = con.prepareStatement(sql);	
				stmt.setLong(1, laCustomerProductID);
				rs = stmt.executeQuery();
				if(!rs.next()) return null;				
				product = new LAProductDTO();
				product.setProductID(rs.getLong(1));
				product.setSizeDefinitionID(rs.getLong(2));
				product.setFinishingMethodID(rs.getLong(3));				
				return product;
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}finally {
				DbUtils.close(rs, stmt);
			}
			return null;
		}
		
		/**
		 * fetches all the Active products for the given CustomerID,Languageid and Date
		 * @param customerId
		 * @param languageId
		 * @param date : Date(DateActive <= date)and(dateInactive >= date)	 		
		 * @param productIDs products to leave out of the result
		 */
		public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date,ArrayList<Long> productIDs) throws ServerArchipelException
		{
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<Product> al = new ArrayList<>();
			int idx=1;
			try {
				Connection con = Transaction.getConnection();
				// The first placeholder is the language for the description subselect. The date is
				// bound twice, once for each end of the active range, both inclusive.
				String sqlStatement = "select distinct plpc.product_id, p.code, \n "+ getCFsDescriptionSubSelect("p.product_id","PRODUCT",String.valueOf("?")) +
						 " from product                    p,     productlistpercustomer       plpc "
						+" where p.product_id = plpc.product_id   "
						+ " and p.active = 'Y' "+
						"   and p.typeofmerchandise in (1, 2, 3) "+
						"   and plpc.dateactive <= ? "+
						"   and plpc.dateinactive >= ? "+
						"   and plpc.customer_id = ?";
				//products which were already added are excluded from this set
				if(!productIDs.isEmpty()) {
					sqlStatement+="		and plpc.product_id not in ( "+getParams(productIDs.size())+" )";
				}
				stmt = con.prepareStatement(sqlStatement);					
				stmt.setLong(idx++, languageId);	
				stmt.setDate(idx++, date);
				stmt.setDate(idx++, date);
				stmt.setLong(idx++, customerId);	
				// One placeholder is bound per excluded id, in list order, after the customer id.
				for(Long l:productIDs) {
					stmt.setLong(idx++, l);
				}					
				rs = stmt.executeQuery();			

				while(rs.next()){
					Product p = new Product(rs.getLong(1));
					p.setCode(rs.getString(2));					
					ArrayList descrProd = new ArrayList(1);
					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(languageId));
					descObjProd.setDescription(rs.getString(3));
					descrProd.add(descObjProd);					
					p.setAllDescriptions(descrProd);					
					p.setDescription(rs.getString(3));
					al.add(p);			
				}			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;	

		}
		public boolean isAlternativeSizeReservation(long productID)throws ServerArchipelException {
			// The condition 0 = 0 is always true, so it filters nothing. The product id condition
			// comes from the SelectionCriteria.
			String sqlStatement = "SELECT PRODUCT.ALTERNATIVESIZERESERVATION "+
					 "FROM PRODUCT "+
					 "WHERE 0 = 0 ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9);
		
			String s= (String)selectOneColumnGeneric(Transaction.getConnection(),sqlStatement,sc);
			// Returns true only for "Y". Null or any other value, including a missing product,
			// gives false.
			return "Y".equals(s);
		}
		/**
		 * Lists products linked to sizes of the given aggregate supplier product. Products of
		 * merchandise type 5 are excluded. loadInfo is called for each returned product, so each
		 * row triggers further loading.
		 */
		public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException {			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			List<Product> al = new ArrayList<>();
			int idx=1;
			try {
				Connection con = Transaction.getConnection();				
				String sqlStatement =
				"SELECT P.PRODUCT_ID,\n" +				
				getCFsDescriptionSubSelect("p.product_id","PRODUCT",String.valueOf("?"))+ 
				"  FROM PRODUCT P\n" + 
				" WHERE P.TYPEOFMERCHANDISE <> ?\n" + 
				"   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n" + 
				"          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n" + 
				"         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n" + 
				"         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n" + 
				"           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n" + 
				"         AND ASP.AGGSUPPLIERPRODUCT_ID = ?) ";					
				stmt = con.prepareStatement(sqlStatement);					
				// Bind order is: session language for the description, the excluded merchandise
				// type 5, and then the aggregate supplier product id.
				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, aggSupplierProductID);									
				rs = stmt.executeQuery();							
				while(rs.next()){
					Product p = new Product(rs.getLong(1));					
					loadInfo(p);					
					
					ArrayList descrProd = new ArrayList(1);
					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);					
					p.setAllDescriptions(descrProd);					
					p.setDescription(rs.getString(2));
					al.add(p);			
				}			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}	
			return al;
		}
	
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int packingSequence = -999;

		try {
			String sql = "SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS "
					+ "WHERE PPS.PRODUCT_ID = ? AND PPS.PLANT_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				packingSequence = rs.getInt(1);
				if (rs.wasNull()) {
					packingSequence = -999;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingSequence;
	}
	
	public boolean convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID,
			long buID, boolean includePriceLists, boolean testRun, long abslogProcessJobPartID,
			boolean isCustomerSelected, long jobRunID)
			throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		int res = 0;

		try {

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
				stmt = conn.prepareCall("{call aus_productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			} else {
				stmt = conn.prepareCall("{call productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			int index = 1;

			stmt.setLong(index++, fromProductID);

			if (fromSizeID == -1) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, fromSizeID);
			}

			stmt.setLong(index++, intoProductID);

			if (intoSizeID == -1) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, intoSizeID);
			}

			if (buID == -1) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, buID);
			}

			if (includePriceLists) {
				stmt.setString(index++, "Y");
			} else {
				stmt.setString(index++, "N");
			}

			if (testRun) {
				stmt.setString(index++, "Y");
			} else {
				stmt.setString(index++, "N");
			}

			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(index++, abslogProcessJobPartID);

			if (isCustomerSelected) {
				stmt.setString(index++, "Y");
			} else {
				stmt.setString(index++, "N");
			}

			stmt.setLong(index++, jobRunID);

			stmt.setNull(index, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(index++, java.sql.Types.NUMERIC);
			stmt.setNull(index, java.sql.Types.VARCHAR);
			stmt.registerOutParameter(index, java.sql.Types.VARCHAR);
			
			stmt.execute();
			
			res = stmt.getInt((index - 1));

		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}

		if (res == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getORPackContentsAllowed(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			String sql = "SELECT PRODUCT.ORPACKCONTENTSALLOWED FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws 
	ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Product> al = new ArrayList<Product>();

		int idx = 1;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "SELECT P.PRODUCT_ID,\n"
				+	getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?")) 
				+ "  FROM PRODUCT P\n"
				+ " WHERE P.TYPEOFMERCHANDISE <> ?\n"
				+ "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"
				+ "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n"
				+ "         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"
				+ "         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"
				+ "           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "         AND ASP.SUPPLIERMODEL_ID = ?) ";		

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, supplierModelID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				this.loadInfo(p);
				ArrayList descrProd = new ArrayList(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				
				al.add(p);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	
		return al;
	}
	
	
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Product> al = new ArrayList<Product>();

		int idx = 1;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "SELECT P.PRODUCT_ID,\n"
				+	getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?")) 
				+ "  FROM PRODUCT P\n"
				+ " WHERE P.TYPEOFMERCHANDISE <> ?\n"
				+ "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"
				+ "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n"
				+ "         WHERE PSA.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, aggSupplierProductSizeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				this.loadInfo(p);
				ArrayList descrProd = new ArrayList(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				
				al.add(p);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	
		return al;
	}
	
	
	public List<DTOCode> findAllProductsForProcessBuffer(long productGroupID, long plantID) throws ServerArchipelException {

		String sql = "SELECT DISTINCT p.product_id, pd.description || ' (' || p.code || ')' name \n" +
				"  FROM uniqueitembufferinfo ubi, product p \n" +
				"  LEFT OUTER JOIN product_desc pd \n" +
				"    ON pd.product_id = p.product_id \n" +
				" WHERE ubi.plant_id = ? \n" +
				"   AND p.product_id = ubi.product_link_id \n" +
				"   AND p.productgroup_id = ? \n" +
				"   AND pd.language_id = ? ";

		List<DTOCode> products = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productGroupID);
			stmt.setLong(3, this.getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				DTOCode product = new DTOCode(rs.getLong(1), "", rs.getString(2));
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return products;
	}
	
	public List<ItemDispenseProductDTO> getAllProducts(List<Long> productIDs, long languageID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ItemDispenseProductDTO> products = new ArrayList<ItemDispenseProductDTO>();

		try {
			String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
					"       NVL((select PD.DESCRIPTION\r\n" + 
					"             from PRODUCT_DESC PD\r\n" + 
					"            where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"              and PD.LANGUAGE_ID = ?),\r\n" + 
					"           P.CODE) DESCRIPTION,\r\n" + 
					"       (select I.IMAGE from IMAGE I where I.IMAGE_ID = P.IMAGE_ID),\r\n" + 
					"       P.PACKINGSEQUENCE\r\n" + 
					"  from PRODUCT P\r\n" + 
					" where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				ItemDispenseProductDTO product = new ItemDispenseProductDTO();

				product.setId(rs.getLong(1));
				product.setDescription(rs.getString(2));
				
				byte[] imageBytes = rs.getBytes(3);
				
				if(imageBytes != null)
					product.setImage(Base64.getEncoder().encodeToString(imageBytes));

				product.setPackingSequence(rs.getInt(4));
				
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return products;
	}
	
	public int getProductPackingGroup(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			String sql = "SELECT PRODUCT.PACKINGGROUP FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
    public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc, long productID, String shortDesc, boolean distinct) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList all = new ArrayList();
		String prefix = "a.";
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			String  fromWhere = " from product a ,productsize b,"+
								" sizedefinition d "+
								" where a.active = 'Y'"+
								" and a.product_id = b.product_id " +
								" and b.sizedefinition_id = d.sizedefinition_id " +
								(productID > 0 ? " and a.product_id = "+productID : "") +
								" and a.uniquepoolitem = 'Y'" +
								" and b.sizedefinition_id <> ? ";
			if (shortDesc != null && !"".equals(shortDesc))
				fromWhere += " and UPPER(a.shortdescription) like UPPER('"+shortDesc.replace("'", "''")+"%')";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				fromWhere = fromWhere.concat(" AND " + sqlWhere);
			}

			String SqlStr = "select a.product_id , a.code prodcode, "+
							" d.sizedefinition_id , d.code prodsizecode, b.packingamount, " +
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID()) +
							", a.pack ,a.shortdescription "+
							fromWhere;
			if(shortDesc != null)
			{
				SqlStr += " order by a.shortdescription ";
			}
			else
			{
				SqlStr += " order by a.code, b.sequencenumber, d.code";
			}

			// drop the criteria's ordering; the statement sets its own order
			sc.setOrderedColumns(null);	

			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, prefix + "product_id", this, SqlStr);

			stmt = con.prepareStatement(sqlToExecute);

			stmt.setLong(1, sizeStarID);
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			all = new ArrayList();

			if (isCountSelect(sc)) {
				if (rs.next()) {
					all.add(Long.valueOf(rs.getLong(1)));
				} 
				return all;
			}
			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ps.setPackingAmount(rs.getLong(5));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
				product.setPack("Y".equals(rs.getString(7)));
				product.setShortDescription(rs.getString(8));
				product.addProductSize(ps);
				all.add(product);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
	public List<BundleProduct> getBundleProductsCollection(long productID, String shortDesc, boolean distinct) throws
	ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<BundleProduct> all = new ArrayList();
		String sqlStatement = null;
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			sqlStatement =   " select a.product_id , a.code ,  d.sizedefinition_id , d.code , b.packingamount, "+
							  getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID()) +
							  ", a.pack ,a.shortdescription "+
							 " from product a ,productsize b,"+
							 " sizedefinition d "+
							 " where a.active = 'Y'"+
							 " and a.product_id = b.product_id " +
							 " and b.sizedefinition_id = d.sizedefinition_id " +
							 (productID > 0 ? " and a.product_id = "+productID : "") +
							 " and a.uniquepoolitem = 'Y'" +
							 " and b.sizedefinition_id <> ? ";
			if (shortDesc != null && !"".equals(shortDesc))
				sqlStatement += " and UPPER(a.shortdescription) like UPPER('"+shortDesc.replace("'", "''")+"%')";

			if(shortDesc != null)
			{
				sqlStatement += " order by a.shortdescription ";
			}
			else
			{
				sqlStatement += " order by a.code, b.sequencenumber, d.code";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeStarID);
			rs = stmt.executeQuery();
			all = new ArrayList();
			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ps.setPackingAmount(rs.getLong(5));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
				product.setPack("Y".equals(rs.getString(7)));
				product.setShortDescription(rs.getString(8));
				product.addProductSize(ps);
				all.add(product);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
	/**
	 * Gets the all bundle products per customer.
	 *
	 * @param sc the <code>SelectionCriteria</code> object
	 * @return an <code>ArrayList</code> of <code>Product</code> objects
	 * @throws ServerArchipelException if error
	 */
	public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID, String shortDesc, boolean distinct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		String sqlStatement = null;
		int uniqueBundleSingleProductSystemSetting = 1;
		try {
			uniqueBundleSingleProductSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE","SIZEDEFINITION_ID", "*") ;
			int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting==2 ? 1:2; // modify the settings of query to retrieve also the products with single quantity

			String fromWhere = " from product a ,productsize b, sizedefinition d, finishingmethod e  , productlistpercustomer plpc "+
			 				   " where a.active = 'Y'"+
							   " and a.product_id = b.product_id "+
							   " and b.sizedefinition_id = d.sizedefinition_id "+
							   " and ((a.pack = 'Y') or (b.packingamount >= "+defaultBundleQuantity+" or plpc.custombundlesize >= "+defaultBundleQuantity+")) "+
							   " and a.uniquepoolitem = 'Y'"+
							   " and b.sizedefinition_id <> ? "+
							   " and plpc.customer_id = ?"+
							   " and plpc.product_id = a.product_id "+
							   " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "+
							   " and plpc.finishingmethod_id = e.finishingmethod_id"+
							   " and plpc.dateactive <= ?"+ 
							   " and plpc.dateinactive >= ? ";
			if(shortDesc != null && !"".equals(shortDesc))
				sqlStatement += " and UPPER(a.shortdescription) like UPPER('"+shortDesc+"%')";
			sqlStatement =  " select a.product_id "+
							", a.code prodcode"+	
							",  d.sizedefinition_id "+
							",d.code sizecode"+
							", e.finishingmethod_id "+
							",e.code fmcode "+
							", b.packingamount, " + 
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID())+","+
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", ""+ getSession().getCurrentLanguage().getID()) + 
							" fin_descr, a.pack "+
							" ,a.shortdescription ,plpc.custombundlesize "+
							fromWhere;
			
			if(shortDesc!=null)
				sqlStatement += " order by a.shortdescription ";
			else sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
			
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "a.product_id", this,  sqlStatement);

			stmt = con.prepareStatement(sqlToExecute);
		        
			stmt.setLong(1, sizeStarID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, sizeStarID);
			stmt.setDate(4, Date.valueOf(LocalDate.now()));
			stmt.setDate(5, Date.valueOf(LocalDate.now()));
			doBindRowLoadVariables(stmt,sc);
			rs = stmt.executeQuery();

			all = new ArrayList();
			if (isCountSelect(sc)) {
				if(rs.next()){
					all.add(rs.getLong(1));																	
					return all;			
				}
			}

			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(8)));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(9)));	
				ps.setPackingAmount(rs.getLong(7));
				product.setPack("Y".equals(rs.getString(10)));
				product.setShortDescription(rs.getString(11));
				if(rs.getLong(12)>1)
					ps.setPackingAmount(rs.getLong(12));
				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);
				if(!distinct || (distinct && !all.contains(product))){
					if(!all.add(product))
						return all;
				}	
			}
			return all;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return all;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Gets the all bundle products per customer.
	 * @param customerID the id of the <code>Customer</code> object
	 * @param shortDesc the short description of <code>Product</code>
	 * @param distinct 
	 * @return an <code>ArrayList</code> of <code>Product</code> objects
	 * @throws ServerArchipelException if error
	 */
	public List<BundleProduct> getBundleProductsCollectionForCustomer(long customerID, String shortDesc, boolean distinct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BundleProduct> all = new ArrayList<>();
		String sqlStatement = null;
		int uniqueBundleSingleProductSystemSetting = 1;
		try {
			uniqueBundleSingleProductSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE","SIZEDEFINITION_ID", "*") ;
			int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting==2 ? 1:2; // modify the settings of query to retrieve also the products with single quantity

			sqlStatement =  " select a.product_id "+
							", a.code "+	
							",  d.sizedefinition_id "+
							",d.code "+
							", e.finishingmethod_id "+
							",e.code "+
							", b.packingamount, " + 
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID())+","+
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", ""+ getSession().getCurrentLanguage().getID()) + 
							" fin_descr, a.pack "+
							" ,a.shortdescription ,plpc.custombundlesize "+
							" from product a ,productsize b, sizedefinition d, finishingmethod e  , productlistpercustomer plpc "+
			 				" where a.active = 'Y'"+
							" and a.product_id = b.product_id "+
							" and b.sizedefinition_id = d.sizedefinition_id "+
							" and ((a.pack = 'Y') or (b.packingamount >= "+defaultBundleQuantity+" or plpc.custombundlesize >= "+defaultBundleQuantity+")) "+
							" and a.uniquepoolitem = 'Y'"+
							" and b.sizedefinition_id <> ? "+
							" and plpc.customer_id = ?"+
							" and plpc.product_id = a.product_id "+
							" and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "+
							" and plpc.finishingmethod_id = e.finishingmethod_id"+
							" and plpc.dateactive <= ?"+ 
							" and plpc.dateinactive >= ? ";
			boolean filterByShortDesc = shortDesc != null && !"".equals(shortDesc);
			if(filterByShortDesc)
				sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
			
			if(shortDesc!=null)
				sqlStatement += " order by a.shortdescription ";
			else sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";

			stmt = con.prepareStatement(sqlStatement);
		        
			stmt.setLong(1, sizeStarID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, sizeStarID);
			stmt.setDate(4, Date.valueOf(LocalDate.now()));
			stmt.setDate(5, Date.valueOf(LocalDate.now()));
			if(filterByShortDesc)
				stmt.setString(6, shortDesc + "%");
			
			rs = stmt.executeQuery();

			all = new ArrayList<>();

			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(8)));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(9)));	
				ps.setPackingAmount(rs.getLong(7));
				product.setPack("Y".equals(rs.getString(10)));
				product.setShortDescription(rs.getString(11));
				if(rs.getLong(12)>1)
					ps.setPackingAmount(rs.getLong(12));
				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);
				if(!distinct || (distinct && !all.contains(product))){
					if(!all.add(product))
						return all;
				}	
			}
			return all;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return all;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Loads the code and pack type of the product, by id
	 *
	 * @param product the <code>Product</code> object
	 * @return a <code>Product</code> object
	 * @throws ServerArchipelException if error
	 */
	public Product loadPackType(Product product) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select p.code, p.packtype \n"
					+ "  from product p\n "
					+ "where p.product_id = ?";
			 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				product.setCode(rs.getString(1));
				product.setPackType(rs.getInt(2));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return product;
	}

	/**
	 * Is product scan cleanroom pair.
	 *
	 * @param productID the product id
	 * @return true, if successful
	 * @throws ServerArchipelException if error
	 */
	public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;
		try {

			sqlStatement = "select P.CLEANROOMBATCHPAIRSCAN" 
					+ " from PRODUCT P" 
					+ " where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = "Y".equals(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}	
	
	/**
	 * check if any record exist to print in Order Form Report. 
	 *
	 * @param reportParamRunID
	 *            the id of the <code>ReportParamRunID</code> object
	 * @param customerID
	 *            the id of the <code>Customer</code> object
	 * @param distributionPointID        
	 * @return true if exists rows to print
	 * @throws ServerArchipelException if error
	 */
	public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean hasRecordsToPrintingOrderFormReport = true;
		try {

			sqlStatement = "select count(1) from V_ORDERFORM_SUM_"+databaseSettingsCache.getCompanyShortName()+" VOFS where VOFS.REPORTPARAM_ID = ? and VOFS.CUSTOMER_ID = ? and VOFS.DISTRIBUTIONPOINT_ID = ?";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, reportParamRunID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long count = rs.getLong(1);
				if (!rs.wasNull()){
					hasRecordsToPrintingOrderFormReport = count > 0;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasRecordsToPrintingOrderFormReport;
	}	
	
	/**
	 * Gets the product id by code
	 *
	 * @param productCode the <code>String</code> object
	 * @return long product id
	 * @throws ServerArchipelException if error
	 */
	public long getProductByCode(String productCode) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long productID=-1;
		try {
			String sqlStatement = "select P.PRODUCT_ID from PRODUCT P where P.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			if(rs.next()){
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productID;
	}		
	
	/**
	 * Gets the all products per customer for Residential items.
	 *
	 * @param customerID the id of the <code>Customer</code> object
	 * @return an <code>ArrayList</code> of <code>Product</code> objects
	 * @throws ServerArchipelException if error
	 */
	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement="";
		ArrayList all = new ArrayList();
		try {
			final Date today = Date.valueOf(LocalDate.now());
			sqlStatement = "select distinct P.PRODUCT_ID,\n"
							+ "                P.CODE,\n"
							+ "                (select PD.DESCRIPTION\n"
							+ "                   from PRODUCT_DESC PD\n"
							+ "                  where PD.PRODUCT_ID = P.PRODUCT_ID\n"
							+ "                    and PD.LANGUAGE_ID = ?)\n"
							+ "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
							+ " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
							+ "   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
							+ "   and PLPC.CUSTOMER_ID = ?\n"
							+ "   and PLPC.DATEACTIVE <= ?\n"
							+ "   and PLPC.DATEINACTIVE > ?\n"
							+ "   and PLPC.CODEUNIQUELY = ?\n"
							+ "   and PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
							+ "   and P.TYPEOFMERCHANDISE = ?\n"
							+ "\t\tand (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
							+ "\t\t\t\t\tor exists(select 1 from PRODUCTLISTPERCUSTOMER PLPC1 where\n"
							+ "\t\t\t\t\t\t\t\tPLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n"
							+ "\t\t\t\t\t\t\t\tPLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
							+ "   \t\t\t\t\t\tand ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
							+ "   \t\t\t\t\t\tand PLPC1.CLIENTFILTERSTANDARD = ?))\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 5); // type of merchandise
			stmt.setInt(idx++, 2); // client filter assign product
			stmt.setDate(idx++,today);
			stmt.setInt(idx++, 1); // client filter standard
			rs = stmt.executeQuery();
			while(rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(3)));
				all.add(p);
			}
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the code and the description of the product into the <code>ProductORPack</code>
	 * @param po the <code>ProductORPack</code> object
	 * @throws ServerArchipelException if error
	 */
	@SuppressWarnings("unchecked")
	public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select P.CODE, "  
					+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ "  from PRODUCT P "
					+ " where P.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if(rs.next()){
				po.setCode(rs.getString(1));
				ArrayList descr = new ArrayList(1);
				DescriptionObject dob = new DescriptionObject();
				dob.setLanguage(getSession().getCurrentLanguage());
				dob.setDescription(rs.getString(2));
				descr.add(dob);
				po.setAllDescriptions(descr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long[] fabrics = new long[3];
		try {
			String sqlStatement = "select P.FABRIC_ID, "
								+ "P.FABRIC2_ID, "
								+ "P.FABRIC3_ID "
								+ "  from PRODUCT P "
								+ " where P.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				fabrics[0] = rs.getLong(1);
				long id = rs.getLong(2);
				if (!rs.wasNull()) { 
					fabrics[1] = id;
				}
				id = rs.getLong(3);
				if (!rs.wasNull()) { 
					fabrics[2] = id;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;		
	}
	
	/**
	 * 
	 * @param productID
	 * @return DTOCodeDesc arrays with a max lenght of 3:
	 * 1st - Fabric
	 * 2nd - Fabric2
	 * 3rd - Fabric3
	 */
	public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCodeDesc[] fabrics = new DTOCodeDesc[3];
		try {
			String sqlStatement = "select P.FABRIC_ID, "
							+ "       (select F1.CODE from FABRIC F1 where F1.FABRIC_ID = P.FABRIC_ID), "
							+ getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC")
							+ ", "
							+ "       P.FABRIC2_ID, "
							+ "       (select F2.CODE from FABRIC F2 where F2.FABRIC_ID = P.FABRIC2_ID), "
							+ getCFsDescriptionSubSelect("P.FABRIC2_ID", "FABRIC")
							+ ", "
							+ "       P.FABRIC3_ID, "
							+ "       (select F3.CODE from FABRIC F3 where F3.FABRIC_ID = P.FABRIC3_ID), "
							+ getCFsDescriptionSubSelect("P.FABRIC3_ID", "FABRIC")
							+ "  from PRODUCT P "
							+ " where P.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, productID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int idx = 1;
				DTOCodeDesc dto = new DTOCodeDesc(rs.getLong(idx++));
				dto.setCode(rs.getString(idx++));
				dto.setDescription(rs.getString(idx++));
				fabrics[0] = dto;
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) { 
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));					
					fabrics[1] = dto;
				} else {
					// skip the code and description columns of the missing second fabric
					idx += 2;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) { 
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));					
					fabrics[2] = dto;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;		
	}
	
	/**
	 * Loads the type of merchandise for <code>ContractProduct</code>
	 * @param contractProductID the id of <code>ContractProduct</code> object
	 * @return int the type of merchandise
	 * @throws ServerArchipelException if error
	 */
	public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int typeOfMerchandise = 0;
		try {
			String sqlStatement = "select P.TYPEOFMERCHANDISE\n"
								+ "  from CONTRACTPRODUCT CP, PRODUCT P\n"
								+ " where CP.PRODUCT_ID = P.PRODUCT_ID\n"
								+ "   and CP.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				typeOfMerchandise = rs.getInt(1);
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return typeOfMerchandise;
	}

	/**
	 * Delivery days of merchandise type 1 for the customer, returned only when the
	 * customer has no delivery days of merchandise type 2.
	 */
	public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryDay> linenDeliveryDays = new ArrayList<>();

		try {
			String sqlStatement = " select CDD.DAY_ID, CDD.DELIVERYTYPE"
					+ " from CUSTOMERDELIVERYDAY CDD"
					+ " where CDD.TYPEOFMERCHADISE ="
					+ " ? and CDD.CUSTOMER_ID = ?" + " and not exists (select 1"
					+ " from CUSTOMERDELIVERYDAY CDD2" + "  where CDD2.TYPEOFMERCHADISE = ?"
					+ " and CDD2.CUSTOMER_ID = ?" + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);
			stmt.setLong(2, customerID);
			stmt.setInt(3, 2);
			stmt.setLong(4, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryDay deliveryDay = new DeliveryDay(new Day(rs.getLong(1)));
				// Only the first character of DELIVERYTYPE is kept.
				deliveryDay.setDeliveryType(rs.getString(2).charAt(0));
				linenDeliveryDays.add(deliveryDay);
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return linenDeliveryDays;
	}

	/**
	 * Returns 0 when the product-list entry or its product is not found, or when the query fails.
	 */
	public int getTypeOfMerchandiseForPLPC(long currentPLPCID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " select P.TYPEOFMERCHANDISE" + " from PRODUCT P"
					+ "  where P.PRODUCT_ID = (select PLPC.PRODUCT_ID" + " from PRODUCTLISTPERCUSTOMER PLPC"
					+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, currentPLPCID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * Lists the released type-2 products whose contract line is valid today, each loaded through
	 * loadInfo. Returns null on any exception, and an empty list when nothing matches.
	 */
	public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID,
			int contractGarmentRentSpecification) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "\tselect distinct CONTRACTPRODUCT.PRODUCT_ID" + "\n  \tfrom CONTRACT" + "\n  \tjoin CONTRACTPRODUCT"
					+ "\n    \ton CONTRACT.CONTRACT_ID = CONTRACTPRODUCT.CONTRACT_ID" + "\n  \tjoin PRODUCT"
					+ "\n    \ton CONTRACTPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID" + "\n";

			// Specification 6 adds the billing join here and the billing-method filter below. The
			// two blocks must be kept together.
			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement
						+ " join CONTRACTPRODUCTBILLING"
						+ "\n \t\t\ton CONTRACTPRODUCTBILLING.CONTRACTPRODUCT_ID = CONTRACTPRODUCT.CONTRACTPRODUCT_ID"
						+ "\n";
			}

			sqlStatement = sqlStatement
					+ "  where CONTRACT.CONTRACT_ID = ?"
					+ "\n    and CONTRACTPRODUCT.Released = 'Y'"
					+ "     and sysdate between CONTRACTPRODUCT.STARTDATE and CONTRACTPRODUCT.ENDDATE"
					+ "\n    and PRODUCT.TYPEOFMERCHANDISE = 2"
					+ "\n";

			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement
						+ "  and CONTRACTPRODUCTBILLING.BILLINGMETHOD = 3"
						+ "\n";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity and does not limit the rows read.
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				Product cp = new Product(rs.getLong(1));
				loadInfo(cp);
				resultArrayList.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Reports whether at least one PRODUCT row matches the merchandise-type filter and the
	 * optional business-unit or customer condition; -1 for either ID means "do not filter on it".
	 * Returns false when nothing matches or the query fails.
	 */
	public boolean existsProductForSearchField(long processedBUID, long processedCustomerID, List allowedTypesOfMerchandize)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean existsProductForSearchField = false;

		try {
			// "0=0" lets every later condition start with "and" whatever combination of filters is
			// added.
			sqlStatement = "select 1" + " from PRODUCT" + " where 0=0 ";

			// An empty list and five or more allowed types add no type condition at all, so every type matches.
			if (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.isEmpty() && allowedTypesOfMerchandize.size() < 5) {
				if (allowedTypesOfMerchandize.size() == 1) {
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
				} else if (allowedTypesOfMerchandize.size() == 4) {
					// With four allowed types the query excludes the one type that is not in the
					// list, so a single placeholder is enough.
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
				} else {
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE IN (";

					StringBuilder result = new StringBuilder(sqlStatement);

					// One "?, " per type except the last, then a closing "?". For example, types
					// [1, 2] give "IN (?, ?)".
					for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
						ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "?, " });
					}
					sqlStatement = result.toString();

					sqlStatement += "?" + ") ";
				}
			}

			// The business-unit and customer checks are joined by "or", so a product passes when
			// either one holds.
			if (processedBUID != -1 || processedCustomerID != -1) {
				sqlStatement += "and (exists" + "\n";
				if (processedBUID != -1) {
					sqlStatement += "(select 1" + "\n           from BUSINESSUNITACTIVITIES, PRODUCTGROUP PG"
							+ "\n          where BUSINESSUNIT_ID = ?" + "\n            and BUSINESSUNITACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID"
							+ "\n            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID)" + "\n";

					if (processedCustomerID != -1) {
						sqlStatement += " or exists" + "\n";
					}
				}

				if (processedCustomerID != -1) {
					sqlStatement += "(select 1" + "\n           from CUSTOMER C"
							+ "\n          where C.CUSTOMER_ID = ?" + "\n            and C.CUSTOMERTYPE > 0)"
							+ "\n";
				}
				sqlStatement += ")" + "\n";
			}

			// Only existence matters, so Oracle stops after the first matching row.
			sqlStatement += " and ROWNUM < 2" + "\n";
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound in the same order the SQL was built: merchandise types first,
			// then the business unit, then the customer. Changing the order of the SQL blocks
			// means changing this order too.
			int numberOfConditions = 0;

			if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
					// four types allowed: the "<>" condition gets the type that is missing
					if (allowedTypesOfMerchandize.size() == 4) {
					// The types are checked in the order 3, 1, 2, 4, 5, and the first one missing
					// from the list is bound to the "<>" placeholder.
					if (!allowedTypesOfMerchandize.contains(3)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 3);
					} else if (! allowedTypesOfMerchandize.contains(1)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 1);
					} else if (! allowedTypesOfMerchandize.contains(2)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 2);
					} else if (! allowedTypesOfMerchandize.contains(4)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 4);
					} else if (! allowedTypesOfMerchandize.contains(5)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 5);
					}
				} else {
					for (Object obj : allowedTypesOfMerchandize) {
						numberOfConditions += 1;
						stmt.setInt(numberOfConditions, (int)obj);
					}
				}
			}


			if (processedBUID != -1) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, processedBUID);
			}

			if (processedCustomerID != -1) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, processedCustomerID);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				existsProductForSearchField = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsProductForSearchField;
	}

	public List<BPAReturnProductDTO> getProductsForReturn(String idCode, String plantCode)
			throws ServerArchipelException {
		return getProductsForReturn(idCode, plantCode, null);
	}

	/**
	 * Lists the products stocked at the stockroom location with the given unique ID in the given
	 * plant, with one entry per size. When buCode is not null, the results are also limited to
	 * that business unit.
	 */
	public List<BPAReturnProductDTO> getProductsForReturn(String idCode, String plantCode,
			String buCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
		int idx = 1;

		try {
			Connection con = Transaction.getConnection();
			// The optional business-unit condition adds one placeholder, which shifts every later
			// index.
			String sqlStatement = getProductsForReturnQuery(buCode != null);
			stmt = con.prepareStatement(sqlStatement);

			// The four language placeholders belong to the description subqueries in the select
			// list, which come before all where-clause placeholders.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);

			stmt.setString(idx++, plantCode);
			if (buCode != null) {
				stmt.setString(idx++, buCode);
			}
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, idCode);
			// These fill "TYPEOFMERCHANDISE in (?, ?)" with the types 1 and 3.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 3);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				BPAReturnProductDTO returnProduct = new BPAReturnProductDTO();
				returnProduct.setProductId(rs.getLong(idx++));
				returnProduct.setProductCode(rs.getString(idx++));
				returnProduct.setProductDescription(rs.getString(idx++));
				returnProduct.setProductColor(rs.getString(idx++));

				// getLong returns 0 for SQL NULL. A location without a size row in the outer join
				// therefore falls through to the branch that lists every size of the product. The
				// size columns 6 and 7 are read only when a size is present.
				long sizeDefinitionId = rs.getLong(idx++);
				if (sizeDefinitionId > 0) {
					returnProduct.setSizeDefinitionId(sizeDefinitionId);
					returnProduct.setProductSizeCode(rs.getString(idx++));
					returnProduct.setProductSizeDescription(rs.getString(idx++));
					returnProductList.add(returnProduct);
				} else {
					// This adds one entry per size of the product, each carrying the same code,
					// description and color.
					List<BPAReturnProductDTO> returnProductsWithAllSizes = getAllSizeDefinitionForProduct(Long.valueOf(returnProduct.getProductId()),
							returnProduct.getProductCode(), returnProduct.getProductDescription(),
							returnProduct.getProductColor());

					returnProductList.addAll(returnProductsWithAllSizes);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return returnProductList;
	}

	/**
	 * The placeholders are, in order: four language IDs, plant code, the optional BU code, the
	 * active flag, the location unique ID and two merchandise types.
	 */
	private String getProductsForReturnQuery(boolean filterByBu) {
		String query = "select P.PRODUCT_ID," + "\n"
				+ "       P.CODE," + "\n"
				+ "       (select PD.DESCRIPTION" + "\n"
				+ "          from PRODUCT_DESC PD" + "\n"
				+ "         where PD.PRODUCT_ID = P.PRODUCT_ID" + "\n"
				+ "           and PD.LANGUAGE_ID = ?) PRODDESC," + "\n"
				+ "       (select CD.DESCRIPTION" + "\n"
				+ "          from COLOR_DESC CD" + "\n"
				+ "         where CD.COLOR_ID = P.COLOR_ID" + "\n"
				+ "           and CD.LANGUAGE_ID = ?) COLORDESC," + "\n"
				+ "       SDLS.SIZEDEFINITION_ID," + "\n"
				+ "       (select SD.CODE" + "\r\n"
				+ "          from SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD" + "\n"
				+ "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID" + "\n"
				+ "           and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" + "\n"
				+ "           and SDD.LANGUAGE_ID = ?) SIZECODE," + "\n"
				+ "       (select SDD.DESCRIPTION" + "\n"
				+ "          from SIZEDEFINITION_DESC SDD" + "\n"
				+ "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID" + "\n"
				+ "           and SDD.LANGUAGE_ID = ?) SIZEDESC" + "\n"
				+ "  from STOCKROOM S, BUSINESSUNIT BU, PLANT PLT, STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP" + "\n"
				+ "  left outer join STANDARDLOCATIONPERSIZE SDLS" + "\n"
				+ "    on SDLS.STANDARDLOCATIONPERPRODUCT_ID =" + "\n"
				+ "       SLPP.STANDARDLOCATIONPERPRODUCT_ID, PRODUCT P" + "\n"
				+ " where SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID" + "\n"
				+ "   and SLPP.PRODUCT_ID = P.PRODUCT_ID" + "\n"
				+ "   and SRL.STOCKROOM_ID = S.STOCKROOM_ID" + "\n"
				+ "   and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID" + "\n"
				+ "   and BU.PLANT_ID = PLT.PLANT_ID" + "\n"
				+ "   and PLT.CODE = ?" + "\n"
				+ (filterByBu ? " and BU.CODE = ?" + "\n" : "") // optional
				+ "   and SLPP.ACTIVE = ?" + "\n"
				+ "   and SRL.UNIQUEID = ?" + "\n"
				+ "   and P.TYPEOFMERCHANDISE in (?, ?)" + "\n";
		return query;
	}

	/**
	 * Expands a product into one entry per size defined in PRODUCTSIZE, with the size description
	 * in the session language. A product with no sizes yields an empty list, so it drops out of
	 * the return list.
	 */
	private List<BPAReturnProductDTO> getAllSizeDefinitionForProduct(Long productId,
			String productCode, String productDescription, String productColor) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
		int idx = 1;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select PS.SIZEDEFINITION_ID, SD.CODE, SDD.DESCRIPTION" + "\r\n"
					+ "  from PRODUCTSIZE PS, SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD" + "\r\n"
					+ " where PS.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID" + "\r\n"
					+ "   and SDD.LANGUAGE_ID = ?" + "\r\n"
					+ "   and PS.PRODUCT_ID = ?" + "\r\n"
					+ "   and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID";
			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, productId);

			rs = stmt.executeQuery();

			while (rs.next()) {
				idx = 1;
				BPAReturnProductDTO returnProduct = new BPAReturnProductDTO();
				returnProduct.setProductId(productId);
				returnProduct.setProductCode(productCode);
				returnProduct.setProductDescription(productDescription);
				returnProduct.setProductColor(productColor);
				returnProduct.setSizeDefinitionId(rs.getLong(idx++));
				returnProduct.setProductSizeCode(rs.getString(idx++));
				returnProduct.setProductSizeDescription(rs.getString(idx++));
				returnProductList.add(returnProduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return returnProductList;
	}

	//Parent Product (name/code) is fetched for WEB
	public Product loadParentWithCodeAndDescriptionForWeb(long longDate,
			long customerId, long sizeDefinitionId, long finishingMethodId,
			Product product, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The setting decides whether the query contains the four extra long-description
			// placeholders. The binding below must follow the same flag.
			boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
			long parentProductId = getParentProductId(product.getID());

			// The customer's product-list entry for the parent product, at the given date,
			// supplies the custom code and description.
			long plpcParentId = pdProductListPerCustomer.getPlpcId(customerId,
					parentProductId, sizeDefinitionId, finishingMethodId,
					ABSDateUtils.fromLongToDate(longDate));

			String sqlStatement = getProductCodeDescriptionWebSqlQuery(showLong);

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first two placeholders are the PLPC IDs for the custom code and custom
			// description subqueries.
			stmt.setLong(idx++, plpcParentId);


			stmt.setLong(idx++, plpcParentId);


			if (showLong) {
				stmt.setLong(idx++, parentProductId);
				stmt.setLong(idx++, languages.getWebUserLanguageID());


				stmt.setLong(idx++, parentProductId);
				stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			}

			stmt.setLong(idx++, parentProductId);
			stmt.setLong(idx++, languages.getWebUserLanguageID());

			stmt.setLong(idx++, parentProductId);
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());

			// The last two placeholders are the fallback custom code and the parent product ID in
			// the from clause. That makes 9 parameters in all, or 13 when showLong is set.
			stmt.setLong(idx++, plpcParentId);


			stmt.setLong(idx, parentProductId);


			rs = stmt.executeQuery();
			// If several rows come back, the last one sets the parent product.
			while (rs.next()) {
				idx = 1;
				long parentProductID = rs.getLong(idx++);
				String parentProductCode = rs.getString(idx++);
				String parentProductDesc = rs.getString(idx);
				Product parentProduct = new Product(parentProductID, parentProductCode,
						new DescriptionObject('X', null, parentProductDesc));
				product.setParentProduct(parentProduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	//Product code and description for WEB
	public Product setProductCodeDescriptionWeb(Product product, long plpcId, boolean showLong,
			WebLanguagesDTO languages)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getProductCodeDescriptionWebSqlQuery(showLong);

			stmt = con.prepareStatement(sqlStatement);
			long productId = product.getID();
			int idx = 1;
			stmt.setLong(idx++, plpcId);


			stmt.setLong(idx++, plpcId);


			if (showLong) {
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, languages.getWebUserLanguageID());

				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			}


			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, languages.getWebUserLanguageID());


			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());

			stmt.setLong(idx++, plpcId);


			stmt.setLong(idx, productId);

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the parent product ID, which is not needed here, so reading starts
				// at column 2.
				idx = 2;

				String productCode = rs.getString(idx++);
				String productDesc = rs.getString(idx);
				product.setCode(productCode);
				product.setDescription(productDesc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	/**
	 * The description is the first non-null value in this order: custom description, long
	 * description in the user language, then in the plant language (only when showLong), short
	 * description in the user language, then in the plant language, custom code, and finally the
	 * product code. The code column falls back from the custom code to the product code.
	 */
	private static String getProductCodeDescriptionWebSqlQuery(boolean showLong){
		String sqlStatement = " select distinct PRODUCT.PARENTPRODUCT_ID, " + "\n"
				+ "                 COALESCE((select PLPC.CUSTOMCODE " + "\n"
				+ "                            from PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "                           where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? " + "\n"
				+ "                             and PLPC.DATEACTIVE <= sysdate " + "\n"
				+ "                             and PLPC.DATEINACTIVE > sysdate), " + "\n"
				+ "                          P.CODE) PCODE, " + "\n"
				+ "                 COALESCE((select PLPC.CUSTOMDESCRIPTION " + "\n"
				+ "                            from PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "                           where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? " + "\n"
				+ "                             and PLPC.DATEACTIVE <= sysdate " + "\n"
				+ "                             and PLPC.DATEINACTIVE > sysdate), " + "\n"
				+ (showLong ? "             (select LONGDESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				+ "                          (select LONGDESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				: "")
				+ "                          (select DESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				+ "                          (select DESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				+ "                          (select PLPC.CUSTOMCODE " + "\n"
				+ "                             from PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "                            where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? " + "\n"
				+ "                              and PLPC.DATEACTIVE <= sysdate " + "\n"
				+ "                              and PLPC.DATEINACTIVE > sysdate), " + "\n"
				+ "                          P.CODE) " + "\n"
				+ "   from PRODUCT, PRODUCT P, PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "  where PRODUCT.PARENTPRODUCT_ID = P.PRODUCT_ID " + "\n"
				+ "    and PLPC.PRODUCT_ID = P.PRODUCT_ID " + "\n"
				+ "    and P.PRODUCT_ID = ?";
		return sqlStatement;
	}

	/**
	 * Builds a subquery that yields one "process*internal*invoice" business unit key for the
	 * product group of the outer row. It binds six placeholders in pairs of customer and business
	 * unit: process BU, then internal processing BU, then invoice BU. A match on process BU wins
	 * over internal, and internal wins over invoice, through PRIORITY and ROWNUM = 1. When
	 * productAlias is null or empty, PRODUCTGROUP_ID is left unqualified and resolves against
	 * whatever table the outer query puts in scope.
	 */
	private String getLegacyProductGroupCodeSQL(String productAlias) {
		return
			"select BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID || '*' ||\r\n" + 
			"       BUID.INVOICEBUSINESSUNIT_ID\r\n" + 
			"  from (select 1 PRIORITY,\r\n" + 
			"               CA.PROCESSBUSINESSUNIT_ID,\r\n" + 
			"               CA.INTERNALPROCESSINGBU_ID,\r\n" + 
			"               CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
			"               PG.PRODUCTGROUP_ID\r\n" + 
			"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
			"         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
			"           and CA.CUSTOMER_ID = ?\r\n" + 
			"           and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" + 
			"        union all\r\n" + 
			"        select 2 PRIORITY,\r\n" + 
			"               CA.PROCESSBUSINESSUNIT_ID,\r\n" + 
			"               CA.INTERNALPROCESSINGBU_ID,\r\n" + 
			"               CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
			"               PG.PRODUCTGROUP_ID\r\n" + 
			"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
			"         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
			"           and CA.CUSTOMER_ID = ?\r\n" +
			"\t\t\t\t\t\tand CA.INTERNALPROCESSINGBU_ID = ?" +
			"        union all\r\n" + 
			"        select 3 PRIORITY,\r\n" + 
			"               CA.PROCESSBUSINESSUNIT_ID,\r\n" + 
			"               CA.INTERNALPROCESSINGBU_ID,\r\n" + 
			"               CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
			"               PG.PRODUCTGROUP_ID\r\n" + 
			"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
			"         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
			"           and CA.CUSTOMER_ID = ?\r\n" + 
			"           and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + 
			"         order by PRIORITY) BUID\r\n" + 
			" where BUID.PRODUCTGROUP_ID = " + (productAlias != null && !"".equals(productAlias) ? productAlias + "." : "") + "PRODUCTGROUP_ID\r\n" + 
			"   and ROWNUM = 1\r\n";
	}

	/***
	 * Method checks is vertex tax only relation exist on product
	 * 
	 * @param productID
	 * @return
	 */

	public boolean existsVertexTaxOnlyProductForProductID(long productID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = 
				"select 1 from PRODUCTVERTEXTAXONLY PVTO where PVTO.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			// True when at least one PRODUCTVERTEXTAXONLY row exists. An error returns false, the
			// same as no row.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public void loadMaterialBudgetProtectionInfo(Product product) throws ServerArchipelException  {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select P.MATERIALMAINTENANCEPROTECTION,\n" + 
					"       P.MMPDEFAULTPERCENTAGE,\n" + 
					"       P.MATERIALLOSSPROTECTION\n" + 
					"  from PRODUCT P\n" + 
					" where P.PRODUCT_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			// When the product does not exist, its fields are left unchanged. SQL nulls read as 0.
			if (rs.next()) {
				int index = 1;
				product.setMaterialMaintenanceProtection(rs.getInt(index++));
				product.setMMPDefaultPercentage(rs.getInt(index++));
				product.setMaterialLossProtection(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Method return all products that are in pack contents of products from Cabinet for selected Customer (delivery Location - Wearer)
	 * 
	 * @param customerID
	 * @return
	 */
	
	public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = new ArrayList<Product>();
		String sqlStatement = null;
		// With the INTERNALCALC module, results are limited to products whose product group
		// activity is linked to the customer. The link must go through the current business unit,
		// either as process BU or through the allowed internal-calc filter.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		long currentBuID = getSession().getCurrentBusinessUnit().getID();
		
		try {					
			// Returns content products of packs held as unique items by the customer. The pack
			// must have a cabinet service of type 1 and the content product one of type 2.
			// DISTINCT keeps a content product shared by several packs from appearing twice.
			sqlStatement =
				"select distinct PC.PRODUCT_ID \r\n" + 
				"  from UNIQUEITEM               UI,\r\n" + 
				"       PACKCONTENTS             PC,\r\n" + 
				"       PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" + 
				"       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET\r\n" + 
				" where UI.RELATEDCUSTOMER_ID = ? \r\n" + 
				"   and UI.PRODUCT_ID = PC.PACK_ID\r\n" + 
				"   and PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n" + 
				"   and PACKCABINET.TYPE = 1\r\n" + 
				"   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
				"   and CONTENTCABINET.TYPE = 2\r\n" +
				(hasInternalCalc ? "   and exists\r\n" + 
				" (select 1\r\n" + 
				"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P\r\n" + 
				"         where P.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
				"           and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + 
				"           and CA.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" + 
				"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
				"           and (CA.PROCESSBUSINESSUNIT_ID = ? or\r\n" +
					PDCustomerActivities.getInternalCalcFilterForAllowedSql() + "))" : "");
			stmt = con.prepareStatement(sqlStatement);		    
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// The filter adds three placeholders, all bound to the current business unit. The
			// first is the process BU test, and the other two are assumed to be the placeholders
			// inside getInternalCalcFilterForAllowedSql. If that filter's placeholder count
			// changes, this binding must change with it.
			if (hasInternalCalc) {
				stmt.setLong(idx++, currentBuID);
				stmt.setLong(idx++, currentBuID);
				stmt.setLong(idx, currentBuID);
			}
	
		    rs = stmt.executeQuery();
		    while (rs.next()) {
		    	Product product = new Product(rs.getLong(1));
		    	// loadInfo runs once per row, so each product costs one extra round trip.
		    	loadInfo(product);
		    	resultArrayList.add(product);
		    }
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
		  return resultArrayList;
	}
	
	/**
	 * Method returns the packing amount of the product, or 0 when the product is not found
	 * 
	 * @param productID
	 * @return
	 */
	
	public int getPackingAmount(long productID) throws ServerArchipelException  { 

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select PACKINGAMOUNT from PRODUCT where PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			// Returns 0 for a missing product, an SQL null, or an error, so callers cannot tell
			// these cases apart.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public int getBulkPackingActiveStockType(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select P.BULKPACKINGACTIVESTOCKTYPE from PRODUCT P where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// Returns 0 for a missing product, null or error, the same as stored type 0.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public double getAutoReplacementPercentage(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select P.AUTOREPLACEMENT from PRODUCT P where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// Returns 0 for a missing product, null or error. The stored value is returned as is,
			// without scaling.
			if (rs.next()) {
				return rs.getDouble(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = new ArrayList<Product>();
		
		try {					
			// Only rows active today count, with both date bounds inclusive. The same LocalDate
			// value is used for both sides.
			String sqlStatement =
				"select distinct PLPC.PRODUCT_ID\n" + 
				"  from PRODUCTLISTPERCUSTOMER PLPC\n" + 
				" where PLPC.CUSTOMER_ID = ?\n" + 
				"   and PLPC.BM1RENTCPWMAX = 0\n" + 
				"   and PLPC.DATEACTIVE <= ?\n" + 
				"   and PLPC.DATEINACTIVE >= ?";
			stmt = con.prepareStatement(sqlStatement);		    
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
	
		    rs = stmt.executeQuery();
		    while (rs.next()) {
		    	Product product = new Product(rs.getLong(1));
		    	loadInfo(product);
		    	resultArrayList.add(product);
		    }
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
		  return resultArrayList;
	}
	
	/**
	 * Load fabrics info for product
	 * 
	 * @param productID
	 * @param languageID
	 * @return
	 */
	public Fabric getFabricInfoForProduct(long productID, long languageID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement =
				"select F.FABRIC_ID,\r\n" + 
				"\t\t\t\tF.CODE,\r\n" + 
				"\t\t\t\tF.DISPLAYBGCOLOR,\r\n" + getCFsDescriptionSubSelect("F.FABRIC_ID", "FABRIC", String.valueOf(languageID)) +
				"  from PRODUCT P, FABRIC F\r\n" + 
				" where P.FABRIC_ID = F.FABRIC_ID\r\n" + 
				"   and P.PRODUCT_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				Fabric fabric = new Fabric(rs.getLong(idx++));
				fabric.setCode(rs.getString(idx++));
				fabric.setDisplayBackground(rs.getString(idx++));		
				// Only the requested language's description is set, and it replaces any other
				// descriptions on the fabric.
				List<DescriptionObject> descrFabric = new ArrayList<>();
				DescriptionObject dobF = new DescriptionObject();
				dobF.setLanguage(new Language(languageID));
				dobF.setDescription(rs.getString(idx));
				descrFabric.add(dobF);
				fabric.setAllDescriptions(descrFabric);
				return fabric;
			} else {
				// Null means the product has no fabric or does not exist. Errors also yield null
				// after being handled.
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
    /**
     * Load exchange method and ToM for contract product
     * 
     * @param contractProductID
     * @return DTONumber 
     */
    public DTONumber getProductExchangeMethodAndTomForContractProduct(long contractProductID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        DTONumber dtoNumber = null;

        try {
            sqlStatement =
                    	" select P.EXCHANGEMETHOD, P.TYPEOFMERCHANDISE\r\n" + 
                    	"   from CONTRACTPRODUCT CP\r\n" + 
                    	"   join PRODUCT P\r\n" + 
                    	"     on P.PRODUCT_ID = CP.PRODUCT_ID\r\n" + 
                    	"  where CP.CONTRACTPRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();

            // EXCHANGEMETHOD is carried in the ID field and TYPEOFMERCHANDISE in the Number field.
            // The result is null when the contract product is not found.
            if (rs.next()) {
            	dtoNumber = new DTONumber();
            	dtoNumber.setID(rs.getLong(1));
            	dtoNumber.setNumber(rs.getLong(2));
            }
            return dtoNumber;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dtoNumber;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
	
	/***
	 * load productCode and description from productTable and ProductDesc in the customer's or the current plant's language
	 */
	public Product getProductCodeDescriptionInfo(long productID, long customerID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = null;
	    Product product = null;
	    
	    try {			  	
		   	sqlStatement =
		   		"select PRODUCT.CODE, PD.DESCRIPTION\r\n" + 
		   		"  from PRODUCT, PRODUCT_DESC PD, CUSTOMER C, PLANT P\r\n" + 
		   		" where PRODUCT.PRODUCT_ID = PD.PRODUCT_ID\r\n" + 
		   		"   and (PD.LANGUAGE_ID = C.LANGUAGE_ID or PD.LANGUAGE_ID = P.LANGUAGE_ID)\r\n" + 
		   		"   and PRODUCT.PRODUCT_ID = ?\r\n" + 
		   		"   and C.CUSTOMER_ID = ?\r\n" + 
		   		"   and P.PLANT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			  stmt.setLong(index++, productID);
			  stmt.setLong(index++, customerID);
			  stmt.setLong(index, getSession().getCurrentPlantID());					      		    
		    rs = stmt.executeQuery();
		    if (rs.next()){
		    	index = 1;
		    	product = new Product(productID);
		    	product.setCode(rs.getString(index++));
		    	product.setDescription(rs.getString(index));
		    }		    
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
		  return product;
	  }
	
	/**
	 * Method checks that no product from received list has a record in PRODUCT table with RECORDPASSIVESTOCK = 'Y' value.
	 * 
	 * @param productsId
	 * @return
	 */
	public boolean productsHaveRecordPassiveStockN(Set<Long> productsId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			// The IN list is built with one placeholder per id, so bind order follows the set's
			// iteration order.
			sqlStatement =
				"select 1\n" + 
				"  from PRODUCT P\n" + 
				" where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productsId.size()) +
				"   and P.RECORDPASSIVESTOCK = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			
			int i = 1;
			for (long id : productsId) {
				stmt.setLong(i++, id);	
			}
			rs = stmt.executeQuery();
			// True only when no listed product has RECORDPASSIVESTOCK = 'Y'. An empty set still
			// builds the condition with zero ids. Any error returns false.
			return !rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Deleting routine of the stock related information
	 * of the product
	 * 
	 * @param productId
	 */
	private void deleteStockInfo(long productId) {
		// Both id lists are read before anything is deleted. Both queries filter on the same
		// reservation rows, so deleting first would leave the second lookup with nothing to find.
		List<Long> stockReservationPerGradeIds = getStockReservationPerGradeIds(productId);
		List<Long> stockDefinitionPerItemIds = getStockDefinitionPerItemIds(productId);
		
		deleteStockReservationPerGradeRelatedRecords(stockReservationPerGradeIds);
		deleteStockDefinitionPerItem(stockDefinitionPerItemIds);
	}

	private List<Long> getStockReservationPerGradeIds(long productId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> stockReservationPerGradeIds = new ArrayList<Long>();

		// Selects the grade reservations of item definitions for this product that are completely
		// empty. Unique plus modified plus non-unique stock, ordered quantities and reserved
		// quantities must all sum to zero. A definition with any non-zero grade row still counts
		// through its other grade rows, because the outer query takes every grade row of the
		// qualifying definitions.
		String sqlStatement = 
			"select distinct SRG.STOCKRESERVATIONPERGRADE_ID\n" + 
			"  from STOCKRESERVATIONPERGRADE SRG\n" + 
			" where SRG.STOCKDEFINITIONPERITEM_ID in\n" + 
			"       (select distinct A.STOCKDEFINITIONPERITEM_ID\n" + 
			"          from STOCKDEFINITIONPERITEM   A,\n" + 
			"               STOCKRESERVATIONPERGRADE B,\n" + 
			"               STOCKQUANTITY            C\n" + 
			"         where PRODUCT_ID = ?\n" + 
			"           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n" + 
			"           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n" + 
			"           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n" + 
			"               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n" + 
			"               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// idx is still 1 here, so this reads the first column. Failures are only logged,
				// and a partial or empty list is returned.
				stockReservationPerGradeIds.add(rs.getLong(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockReservationPerGradeIds;
	}

	private List<Long> getStockDefinitionPerItemIds(long productId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> stockReservationPerGradeIds = new ArrayList<Long>();

		// Uses the same emptiness filter as getStockReservationPerGradeIds, but returns the
		// distinct item definition ids instead of the grade reservation ids.
		String sqlStatement = 
			"select distinct SRG.STOCKDEFINITIONPERITEM_ID\n" + 
			"  from STOCKRESERVATIONPERGRADE SRG\n" + 
			" where SRG.STOCKDEFINITIONPERITEM_ID in\n" + 
			"       (select distinct A.STOCKDEFINITIONPERITEM_ID\n" + 
			"          from STOCKDEFINITIONPERITEM   A,\n" + 
			"               STOCKRESERVATIONPERGRADE B,\n" + 
			"               STOCKQUANTITY            C\n" + 
			"         where PRODUCT_ID = ?\n" + 
			"           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n" + 
			"           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n" + 
			"           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n" + 
			"               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n" + 
			"               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				stockReservationPerGradeIds.add(rs.getLong(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockReservationPerGradeIds;
	}

	private void deleteStockReservationPerGradeRelatedRecords(List<Long> stockReservationPerGradeIds) {
		// A null or empty list leaves everything untouched, so callers may pass the result of a
		// failed lookup straight in.
		if (stockReservationPerGradeIds == null || stockReservationPerGradeIds.isEmpty()) {
			return;
		}
		// For each grade reservation, the dependent rows in the other tables are removed first and
		// the STOCKRESERVATIONPERGRADE row itself last. Keep that order when adding tables, so no
		// remaining row still refers to the deleted reservation.
		stockReservationPerGradeIds.forEach(e -> {
			// The AUJ tables are only touched when the AUJCUSTOM module is active. The module
			// check runs again for every id.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
				deleteRecordsFromAUJADJWORESERVATIONS(e);
				deleteRecordsFromAUJCHECKERORDERQTY(e);
			}
			pdBackOrderAllocationWOL.deleteBackOrderAllocationWOLForStockReservationPerGradeId(e);
			pdBackOrderAllocationWOLE.deleteBackOrderAllocationWOLEForStockReservationPerGradeId(e);
			pdBackOrderWOL.deleteBackOrderWOLForStockReservationPerGradeId(e);
			pdBackOrderWOLE.deleteBackOrderWOLEForStockReservationPerGradeId(e);
			pdOutOfServiceProduct.deleteOutOfServiceProductForStockReservationPerGradeId(e);
			pdPickListLine.deletePickListLineForStockReservationPerGradeId(e);
			pdStockTransaction.deleteStockTransactionForStockReservationPerGradeId(e);
			pdStockValueFifo.deleteStockValueFifoForStockReservationPerGradeId(e);
			pdWOrderLineEmblemReservation.deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(e);
			pdWorkOrderLineReservation.deleteWorkOrderLineReservationForStockReservationPerGradeId(e);
			pdStockReservationPerGrade.deleteStockReservationPerGrade(e);	
		});
	}

	private void deleteStockDefinitionPerItem(List<Long> stockDefinitionPerItemIds) {
		// A null or empty list means nothing is deleted.
		if (stockDefinitionPerItemIds != null && !stockDefinitionPerItemIds.isEmpty()) {
			stockDefinitionPerItemIds.forEach(e -> pdStockDefinitionPerItem.deleteStockDefinitionPerItem(e));
		}
	}

	private void deleteRecordsFromAUJCHECKERORDERQTY(Long stockReservationPerGradeId) {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlString = "delete from AUJ_CHECKERORDERQTY A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";

		try {

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, stockReservationPerGradeId);

			stmt.executeUpdate();

		} catch (SQLException e) {
			// The delete error is only logged, so a failed delete does not stop the caller.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(stmt); // no result set for a delete statement

		}
	}

	private void deleteRecordsFromAUJADJWORESERVATIONS(Long stockReservationPerGradeId) {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlString = "delete from AUJ_ADJWORESERVATIONS A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";

		try {

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, stockReservationPerGradeId);

			stmt.executeUpdate();

		} catch (SQLException e) {
			// As with the checker order quantities, a failed delete is only logged and not
			// rethrown.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(stmt); // no result set for a delete statement

		}
	}

	public List<BundleProductDTO> getProductsForConsumptionPoint(long distributionPointID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		List<BundleProductDTO> productsForConsumptionPoint = new ArrayList<>();
		boolean delNoteAllPlantDepartments = HelperService.getIDByCode("WORKSTATION", "WORKSTATION_ID", "DELNOTEALLPLANTDEPARTMENTS",
				Long.valueOf(getSession().getWorkstationID())) == 1L;

		// The query text and the bind sequence both depend on this flag. When it is true the plant
		// department placeholder is left out of the SQL, so the department id must not be bound
		// either, or every later parameter shifts by one.
		String sqlStatement = getSqlQueryForConsumptionPointProducts(delNoteAllPlantDepartments);

		try {

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

			stmt.setLong(idx++, getSession().getCurrentPlantID());
			// This must mirror the conditional "PDD.PLANTDEPARTMENT_ID = ?" in the SQL text.
			if (!delNoteAllPlantDepartments) {
				stmt.setLong(idx++, getSession().getCurrentPlantDepartmentID());
			}
			stmt.setLong(idx++, ImagePurpose.ConversionSettings.PRODUCT_SELECTION.getId());
			stmt.setLong(idx++, distributionPointID);
			// Each timestamp is truncated to a day in SQL. A line is active when DATEACTIVE <=
			// today < DATEINACTIVE, so a line that becomes inactive today is already excluded.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The last timestamp is bound without idx++, because idx is reset per row below.
			stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				BundleProductDTO bundleProduct = new BundleProductDTO();
				// PRODUCTGROUP
				ProductGroupResource productGroup = new ProductGroupResource();
				productGroup.setId(rs.getLong(idx++));
				productGroup.setCode(rs.getString(idx++));
				productGroup.setDescription(rs.getString(idx++));
				bundleProduct.setProductGroup(productGroup);

				// PRODUCT
				ProductResource product = new ProductResource();
				product.setId(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.setDescription(rs.getString(idx++));
				product.setTheoreticalWeight(rs.getDouble(idx++));
				bundleProduct.setProduct(product);

				// SIZEDEFINITION
				SizeDefinitionResource sizeDefinition = new SizeDefinitionResource();
				sizeDefinition.setId(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.setDescription(rs.getString(idx++));
				bundleProduct.setSizeDefinition(sizeDefinition);

				// FINISHINGMETHOD
				FinishingMethodResource finishingMethod = new FinishingMethodResource();
				finishingMethod.setId(rs.getLong(idx++));
				finishingMethod.setCode(rs.getString(idx++));
				finishingMethod.setDescription(rs.getString(idx++));
				bundleProduct.setFinishingMethod(finishingMethod);

				bundleProduct.setBundleSize(rs.getInt(idx++));
				// COG_PRODUCT is 'Y' only for billing method 4 combined with
				// CHARGEWASHESONLYFORCOG 3; every other combination maps to false.
				bundleProduct.setCustomerOwnedGood("Y".equals(rs.getString(idx++)));

				long imageID = rs.getLong(idx++);
				// An image id of 0 also covers a NULL IMAGE_ID, because getLong returns 0 for
				// NULL. In that case no compressed image is attached.
				if (imageID > 0) {
					CompressedImageResource compressedImage = new CompressedImageResource();
					compressedImage.setImageID(imageID);
					compressedImage.setImagePurposeID(ImagePurpose.ConversionSettings.PRODUCT_SELECTION.getId());

					// A 0 here means no COMPRESSEDIMAGE row exists for this purpose, so the
					// resource keeps its image and purpose but gets no id.
					long compressedImageID = rs.getLong(idx);
					if (compressedImageID > 0) {
						compressedImage.setId(compressedImageID);
					}
					bundleProduct.setCompressedImage(compressedImage);
				}

				productsForConsumptionPoint.add(bundleProduct);
			}

		} catch (Exception e) {
			// Any failure, including an error halfway through reading rows, is only logged, and
			// the rows read so far are returned.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return productsForConsumptionPoint;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productsForConsumptionPoint;
	}

	private String getSqlQueryForConsumptionPointProducts(boolean delNoteAllPlantDepartments) {
		// The SELECT column order must match the reading order in getProductsForConsumptionPoint:
		// group (3), product (4 including weight), size (3), finishing method (3), bundle size,
		// COG flag, image id, compressed image id. The placeholders appear in this order: four
		// language ids, plant, optional plant department, image purpose, distribution point, then
		// four timestamps.
		return "select distinct PG.PRODUCTGROUP_ID,\n" + "                PG.CODE,\n" + "                PGD.DESCRIPTION,\n"
				+ "                P.PRODUCT_ID,\n" + "                P.CODE,\n" + "                PD.DESCRIPTION PRODUCT_DESCRIPTION,\n"
				+ "                (select DECODE(PS.THEORETICALWEIGHT,\n" + "                       0,\n" + "                       P.THEORETICALWEIGHT,\n"
				+ "                       PS.THEORETICALWEIGHT)\n" + "                  from PRODUCTSIZE PS\n"
				+ "                 where PS.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "                   and PS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID) as THEORETICAL_WEIGHT,\n" + "                SDEF.SIZEDEFINITION_ID,\n"
				+ "                SDEF.CODE,\n" + "                case\n" + "                  when SDEF.CODE <> '-' and SDEFD.DESCRIPTION is not null then\n"
				+ "                   ' ' || SDEFD.DESCRIPTION\n" + "                  else\n" + "                   ''\n" + "                end as SIZEDESCRIPTION,\r\n"
				+ "                FM.FINISHINGMETHOD_ID,\n" + "                FM.CODE,\n" + "                FMD.DESCRIPTION,\n"
				+ "                case\n" + "                  when PLPC.CUSTOMBUNDLESIZE > 0 then\n" + "                   PLPC.CUSTOMBUNDLESIZE\n"
				+ "                  when PPSS.PACKINGAMOUNT is not null then\n" + "                   PPSS.PACKINGAMOUNT\n"
				+ "                  when PS.PACKINGAMOUNT > 0 then\n" + "                   PS.PACKINGAMOUNT\n" + "                  else\n"
				+ "                   P.PACKINGAMOUNT\n" + "                end as BUNDLEQTY,\n" + "                 case\r\n"
				+ "                  when PLPC.BILLINGMETHOD = 4 and\r\n" + "                       PLPC.CHARGEWASHESONLYFORCOG = 3 then\r\n"
				+ "                   'Y'\r\n" + "                  else\r\n" + "                   'N'\r\n" + "                end as COG_PRODUCT,\n"
				+ "                P.IMAGE_ID,\n" + "                CI.COMPRESSEDIMAGE_ID\n" + "  from STANDARDDELIVERYLINE SDL\n" + "  join STANDARDDELIVERY SD\n"
				+ "    on SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID\n" + "  join PRODUCTLISTPERCUSTOMER PLPC\n"
				+ "    on SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + "  join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n"
				+ "    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + "       SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + "  join PRODUCT P\n"
				+ "    on PLPC.PRODUCT_ID = P.PRODUCT_ID\n" + "  left outer join PRODUCT_DESC PD\n" + "    on PD.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "   and PD.LANGUAGE_ID = ?\n" + "  join SIZEDEFINITION SDEF\n" + "    on PLPD.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n"
				+ "  left outer join SIZEDEFINITION_DESC SDEFD\n" + "    on SDEFD.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n"
				+ "   and SDEFD.LANGUAGE_ID = ?\n" + "  join FINISHINGMETHOD FM\n" + "    on PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
				+ "  left outer join FINISHINGMETHOD_DESC FMD\n" + "    on FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
				+ "   and FMD.LANGUAGE_ID = ?\n" + "  join PRODUCTGROUP PG\n" + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n"
				+ "  left outer join PRODUCTGROUP_DESC PGD\n" + "    on PGD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + "   and PGD.LANGUAGE_ID = ?\r\n"
				+ "  join PRODUCTSIZE PS\n" + "    on PS.PRODUCT_ID = P.PRODUCT_ID\n" + "   and PS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n"
				+ "  left outer join PLANTPRODUCTSIZESETTINGS PPSS\n" + "    on PPSS.PLANT_ID = ?\n"
				+ "   and PPSS.PRODUCT_ID = P.PRODUCT_ID\n" + "   and PPSS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID\n" + " join PACKINGDEPARTMENTDEFINITION PDD\n"
				+ "    on PDD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
				+ (delNoteAllPlantDepartments ? "" : "   and PDD.PLANTDEPARTMENT_ID = ?\n") + "  left outer join COMPRESSEDIMAGE CI\n"
				+ "    on CI.IMAGE_ID = P.IMAGE_ID\n" + "   and CI.IMAGEPURPOSE_ID = ?\n" + " where SD.DISTRIBUTIONPOINT_ID = ?\n"
				+ "   and PLPC.DATEACTIVE <= TRUNC(?)\n" + "   and PLPC.DATEINACTIVE > TRUNC(?)\n" + "   and SDL.DATEACTIVE <= TRUNC(?)\n"
				+ "   and SDL.DATEINACTIVE > TRUNC(?)\n" + " order by PG.CODE,\n" + "          PGD.DESCRIPTION,\n" + "          P.PRODUCT_ID,\n" + "          P.CODE,\n"
				+ "          PRODUCT_DESCRIPTION,\n" + "          SDEF.SIZEDEFINITION_ID,\n" + "          SDEF.CODE,\n" + "          SIZEDESCRIPTION,\n"
				+ "          FM.FINISHINGMETHOD_ID,\n" + "          FM.CODE,\n" + "          FMD.DESCRIPTION";
	}

	/**
	 * Get the products and their quantities for a provided container. The
	 * rejected quantity is also loaded; it is external to the unique bundles.
	 * 
	 * @param containerID
	 * @return the bundle products of the container
	 * @throws ServerArchipelException
	 */
	public List<BundleProductDTO> getBundleProductsQuantitiesForContainer(long containerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		String sql = null;
		List<BundleProductDTO> bundleProducts = new ArrayList<>();

		try {

			sql = getSQLForBundleProductsQuantitiesForContainer();

			stmt = con.prepareStatement(sql);
			idx = 1;
			// The binds follow the placeholder order in the SQL: business unit and container for
			// the rejection branch, the cut-off date, the container for the bundle branch, then
			// the three description languages.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, containerID);
			// Rejections are counted only up to and including today, compared by calendar day.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, containerID);
			long currentLanguageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(idx++, currentLanguageID);
			stmt.setLong(idx++, currentLanguageID);
			stmt.setLong(idx, currentLanguageID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				BundleProductDTO bundleProduct = new BundleProductDTO();
				// Rejection rows always carry 'N', so rejected quantities only ever merge into
				// non-customer-owned entries.
				bundleProduct.setCustomerOwnedGood("Y".equals(rs.getString(idx++)));

				ProductResource product = new ProductResource();
				product.setId(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.setDescription(rs.getString(idx++));
				bundleProduct.setProduct(product);

				SizeDefinitionResource sizeDefinition = new SizeDefinitionResource();
				sizeDefinition.setId(rs.getLong(idx++));
				sizeDefinition.setCode(rs.getString(idx++));
				sizeDefinition.setDescription(rs.getString(idx++));
				bundleProduct.setSizeDefinition(sizeDefinition);

				long finishingMethodID = rs.getLong(idx++);
				// The finishing method is a left join, so it can be NULL. In that case no
				// finishing method is set, and its code and description columns are skipped to
				// keep the column index aligned.
				if (!rs.wasNull()) {
					FinishingMethodResource finishingMethod = new FinishingMethodResource();
					finishingMethod.setId(finishingMethodID);
					finishingMethod.setCode(rs.getString(idx++));
					finishingMethod.setDescription(rs.getString(idx++));
					bundleProduct.setFinishingMethod(finishingMethod);
				} else {
					idx += 2;
				}

				bundleProduct.setNumberOfBundles(rs.getInt(idx++));
				bundleProduct.setPackedQty(rs.getInt(idx++));
				// The LASTSCANTIMESTAMP column is used only for sorting, with the most recently
				// scanned first and rejection-only groups last; it is not read here.
				bundleProduct.setRejectedQty(rs.getInt(idx));

				bundleProducts.add(bundleProduct);
			}

		} catch (SQLException ex) {
			// Unlike the other readers, this one passes the SQL error to handle rather than only
			// logging it. An empty or partial list is returned only if handle itself returns.
			ExceptionHandlerServer.handle(ex);
			return bundleProducts;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bundleProducts;
	}

	private static String getSQLForBundleProductsQuantitiesForContainer() {
		// Rejections are summed separately from packed bundles and the two branches are merged by
		// UNION ALL, so each product, size and finishing method pair carries both quantities on
		// one row after the outer sum. The HAVING keeps a row only when something was packed or
		// the rejected total is negative; a group with zero packed and zero or positive rejections
		// is dropped.
		return "with TEMP_PROD as\n" + "\t (select 'N' as CUSTOMEROWNED,\n" + "\t         PRA.PRODUCT_LINK_ID,\n" + "\t         PRA.SIZEDEFINITION_LINK_ID,\n"
				+ "\t         PRA.FINISHINGMETHOD_ID,\n" + "\t         0 as NR_OF_BUNDLES,\n" + "\t         0 as PACKED_QTY,\n"
				+ "\t         sum(PRA.QUANTITY) AS REJECTED_QTY,\n" + "\t         NULL as LASTSCANTIMESTAMP\n" + "\t    from PRODREPLENISHADJUSTMENT PRA\n"
				+ "\t    join CONTAINER CONT\n" + "\t      on PRA.DISTRIBUTIONPOINT_LINK_ID = CONT.DISTRIBUTIONPOINT_ID\n" + "\t   where PRA.BUSINESSUNIT_ID = ?\n"
				+ "\t     and PRA.RELATEDCUSTOMER_ID =\n" + "\t         (select D.CUSTOMER_ID\n" + "\t            from DEPARTMENT D\n"
				+ "\t            join DISTRIBUTIONPOINT DP\n" + "\t              on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
				+ "\t           where DP.DISTRIBUTIONPOINT_ID = CONT.DISTRIBUTIONPOINT_ID)\n" + "\t     and CONT.CONTAINER_ID = ?\n"
				+ "\t     and PRA.CUSTOMEROWNED = 'N'\n" + "\t     and trunc(PRA.CREATIONTIMESTAMP) <= trunc(?)\n"
				+ "\t   group by PRA.PRODUCT_LINK_ID,\n" + "\t            PRA.SIZEDEFINITION_LINK_ID,\n"
				+ "\t            PRA.FINISHINGMETHOD_ID\n" + "\t  union all\n" + "\t  select UB.CUSTOMEROWNED as CUSTOMEROWNED,\n"
				+ "\t         UB.PRODUCT_LINK_ID,\n" + "\t         UB.SIZEDEFINITION_LINK_ID,\n" + "\t         UB.FINISHINGMETHOD_ID,\n"
				+ "\t         count(UB.UNIQUEBUNDLE_ID) as NR_OF_BUNDLES,\n" + "\t         sum(UB.QUANTITY) as PACKED_QTY,\n"
				+ "\t         0 as REJECTED_QTY,\n" + "\t         max(CCB.CREATIONTIMESTAMP) as LASTSCANTIMESTAMP\n" + "\t    from UNIQUEBUNDLE UB\n"
				+ "\t    join CONTAINERCONTENTBUNDLE CCB\n" + "\t      on UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID\n" + "\t   where CCB.CONTAINER_ID = ?\n"
				+ "\t   group by UB.CUSTOMEROWNED,\n" + "\t            UB.PRODUCT_LINK_ID,\n" + "\t            UB.SIZEDEFINITION_LINK_ID,\n"
				+ "\t            UB.FINISHINGMETHOD_ID)\n" + "\n" + "\tselect TEMP_PROD.CUSTOMEROWNED,\n" + "\t       P.PRODUCT_ID,\n"
				+ "\t       P.CODE,\n" + "\t       PD.DESCRIPTION,\n" + "\t       SDEF.SIZEDEFINITION_ID,\n" + "\t       SDEF.CODE,\n" + "\t       SDEFD.DESCRIPTION,\n"
				+ "\t       FM.FINISHINGMETHOD_ID,\n" + "\t       FM.CODE,\n" + "\t       FMD.DESCRIPTION,\n" + "\t       sum(TEMP_PROD.NR_OF_BUNDLES) as NR_OF_BUNDLES,\n"
				+ "\t       sum(TEMP_PROD.PACKED_QTY) as PACKED_QTY,\n" + "\t       sum(TEMP_PROD.REJECTED_QTY) as REJECTED_QTY,\n"
				+ "\t       max(TEMP_PROD.LASTSCANTIMESTAMP) as LASTSCANTIMESTAMP\n" + "\t  from TEMP_PROD\n" + "\t  join PRODUCT P\n"
				+ "\t    on TEMP_PROD.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + "\t  left outer join PRODUCT_DESC PD\n" + "\t    on P.PRODUCT_ID = PD.PRODUCT_ID\n"
				+ "\t   and PD.LANGUAGE_ID = ?\n" + "\t  join SIZEDEFINITION SDEF\n"
				+ "\t    on TEMP_PROD.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID\n" + "\t  left outer join SIZEDEFINITION_DESC SDEFD\n"
				+ "\t    on SDEF.SIZEDEFINITION_ID = SDEFD.SIZEDEFINITION_ID\n" + "\t   and SDEFD.LANGUAGE_ID = ?\n"
				+ "\t  left outer join FINISHINGMETHOD FM\n" + "\t    on TEMP_PROD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
				+ "\t  left outer join FINISHINGMETHOD_DESC FMD\n" + "\t    on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID\n" + "\t   and FMD.LANGUAGE_ID = ?\n"
				+ "\t  having sum(TEMP_PROD.PACKED_QTY) <> 0 or sum(TEMP_PROD.REJECTED_QTY) < 0\n" + "\t group by TEMP_PROD.CUSTOMEROWNED,\n"
				+ "\t          P.PRODUCT_ID,\n" + "\t          P.CODE,\n" + "\t          PD.DESCRIPTION,\n" + "\t          SDEF.SIZEDEFINITION_ID,\n"
				+ "\t          SDEF.CODE,\n" + "\t          SDEFD.DESCRIPTION,\n" + "\t          FM.FINISHINGMETHOD_ID,\n" + "\t          FM.CODE,\n"
				+ "\t          FMD.DESCRIPTION\n" + "\t order by LASTSCANTIMESTAMP DESC NULLS LAST\n";
	}

	/**
	 * @param productId
	 * @return product with Weighing Category set
	 */
	public Product loadWeighingCategoryTheoreticalWeightByProductId(long productId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		WeighingCategory weighingCategory = null;
		Product product = new Product(productId);

		String sqlStatement = "select P.WEIGHINGCATEGORY_ID, P.THEORETICALWEIGHT from PRODUCT P where P.PRODUCT_ID =?\n";

		try {

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			// When no product row matches, the returned Product has only its id and no weighing
			// category or weight.
			if (rs.next()) {
				// The bind above used idx without incrementing it, so idx is still 1 here and
				// reads WEIGHINGCATEGORY_ID before advancing to THEORETICALWEIGHT.
				weighingCategory = new WeighingCategory(rs.getLong(idx++));
				// The weighing category is filled in through its own delegate before being
				// attached. A failure there is logged, and the product is returned without
				// category or weight.
				pdWeighingCategory.load(weighingCategory);
				product.setWeighingCategory(weighingCategory);
				product.setTheoreticalWeight(rs.getDouble(idx));
			}
		} catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return product;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	/**
	 * Checks whether any product of the given work orders has put-up type 2.
	 * 
	 * @param workOrderLines
	 * @return true if such a product exists
	 * @throws ServerArchipelException
	 */
	public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The work order numbers are inlined into the SQL through an IN-style condition rather
			// than bound as parameters, so nothing is bound before executing. A null list fails at
			// size() and ends in the handler.
			String sqlStatement = "select distinct P.PUTUPTYPE\r\n" + "  from WORKORDER WO\r\n" + "  join WORKORDERLINE WOL\r\n"
					+ "    on WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" + "  join PRODUCT P\r\n" + "    on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID\r\n" + " where "
					+ prepareConditionsForSqlInSplitted("WO.WORKORDERNUMBER", workOrderLines, workOrderLines.size());
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Put-up type 2 is treated as bulk; the first match ends the scan.
				if (rs.getInt(1) == 2)
					return true;
			}
			return false;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// After the error is handled, false is returned, which callers cannot tell apart from
			// "no bulk product".
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}

package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.dal.ors.PDProductORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate <Product> {
	
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private final BlobPDHelper blobHelper;
	private PDSortAddressProduct pdSortAddressProduct;
	private PDPackContents pdPackContents;
	private PDTaxGroup pdTaxGroup;
	private PDGDTransaction pdGDTransaction;
	private PDProductGroup pdProductGroup;
	private PDProductGroupBM6 pdProductGroupBM6;
	private PDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDProductORPack pdProductORPack;
	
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
	
}

/*
 * Applies product rules on top of data-access objects: size and finishing-method lookups, choosing
 * a rent business unit, choosing size billing groups, choosing finishing methods by a customer's
 * client filter setting, switching autosoil updates by system setting, and blocking deletion of
 * sizes still in use. The service keeps no state of its own beyond its data-access fields.
 * canDeleteProductSize and composePSFMErrorMessage work as a pair: the first runs one active-line
 * check per table, and the second turns the resulting flags into the table list shown in the
 * warning.
 */
package obvatia.bl.product;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProductService extends GenericService {
    
    private PDProductSize pdProductSize;

    private PDProductFinishingMethod pdProductFinishingMethod;
    
    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDCustomerActivities pdCustomerActivities;

    private PDBusinessUnit pdBusinessUnit;

    private PDSizeDefinition pdSizeDefinition;

    private PDCustomerResidentialSettings pdCustomerResidentialSettings;

    private PDFinishingMethod pdFinishingMethod;

    private PDClientFinishingMethod pdClientFinishingMethod;

    private PDClientProdFinishingMethod pdClientProdFinishingMethod;

    private PDAutoSoilQuantity pdAutoSoilQuantity;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDProduct pdProduct;

    private PDSizeBillingGroup pdSizeBillingGroup;

    public ProductService() {
    }
    
    public ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID)throws ServerArchipelException {
		return pdProductSize.loadAll(productID, -1, -1, true, false, false, -1, -1);
    }
    
    public List getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException {
        return this.pdProductFinishingMethod.loadAll(productID);
    }
    
    public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException {
        return this.pdProductFinishingMethod.loadAll(productID, false, false);
    }
    
    /**
     * Returns "CODE | Description" of the rent business unit. The customer product line's own rent
     * unit is tried first. Only when it has none and checkCustActivity is true is the customer
     * activity lookup tried. If neither yields a unit, the result is the empty string.
     */
    public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID, boolean checkCustActivity) throws ServerArchipelException {            	 
    	String result = "";
    	ProductListPerCustomer plpc = this.pdProductListPerCustomer.getPLPCRentBU(customerID, productID, sizeID, finishingmethodID, null);

        if (plpc.getRentBusinessUnit() != null){
        	
        	// The business unit is created with just its ID, and load fills in the code and
        	// description used below.
        	BusinessUnit bu = new BusinessUnit(plpc.getRentBusinessUnit().getID());
        	this.pdBusinessUnit.load(bu);
            result = bu.getCode() + " | " + bu.getDescription();
    	} else if (checkCustActivity) {
            long buID = this.pdCustomerActivities.getCustActivityBURentForCustomerAndProduct(customerID, productID);
            // An ID of zero or less means no activity unit was found, so the result stays empty.
            if (buID > 0) {
                BusinessUnit bu = new BusinessUnit(buID);
            	this.pdBusinessUnit.load(bu);
                result = bu.getCode() + " | " + bu.getDescription();
            }
    	}

        return result ;
    }
    
    /**
     * Lists the flagged table names in a fixed order, each with a leading space and separated by
     * commas. For example, only the first and third flags true give " PRODUCTLISTPERCUSTOMER,
     * DELIVERYVARIATIONS", and all flags false give "".
     */
    public String composePSFMErrorMessage(boolean foundInPRODUCTLISTPERCUSTOMER, boolean foundInPRODUCTLISTPERDISTRIBPOINT, boolean foundInDELIVERYVARIATIONS, boolean foundInWEARERINVENTORY, boolean foundInSTOCKDEFINITIONPERITEM, boolean foundInUNIQUEITEM, boolean foundInSTANDARDLOCATIONPERPRODUCT) {
        
        String strWarningT = "";

        if (foundInPRODUCTLISTPERCUSTOMER) {
            strWarningT = strWarningT.concat(" PRODUCTLISTPERCUSTOMER"); //$NON-NLS-1$
        }

        if (foundInPRODUCTLISTPERDISTRIBPOINT) {
            // The comma is added only once something has been appended, so the list never starts
            // with a comma; each later block repeats this check.
            if (!"".equals(strWarningT)) {
				strWarningT = strWarningT.concat(",");
			}
            strWarningT = strWarningT.concat(" PRODUCTLISTPERDISTRIBPOINT"); //$NON-NLS-1$
        }

        if (foundInDELIVERYVARIATIONS) {
            if (!"".equals(strWarningT)) {
				strWarningT = strWarningT.concat(",");
			}
            strWarningT = strWarningT.concat(" DELIVERYVARIATIONS"); //$NON-NLS-1$
        }

        if (foundInWEARERINVENTORY) {
            if (!"".equals(strWarningT)) {
				strWarningT = strWarningT.concat(",");
			}
            strWarningT = strWarningT.concat(" WEARERINVENTORY"); //$NON-NLS-1$
        }

        if (foundInSTOCKDEFINITIONPERITEM) {
            if (!"".equals(strWarningT)) { 
				strWarningT = strWarningT.concat(",");
			}
            strWarningT = strWarningT.concat(" STOCKDEFINITIONPERITEM"); //$NON-NLS-1$
        }

        if (foundInUNIQUEITEM) {
            if (!"".equals(strWarningT)) {
				strWarningT = strWarningT.concat(",");
			}
            strWarningT = strWarningT.concat(" UNIQUEITEM"); //$NON-NLS-1$

        }

        if (foundInSTANDARDLOCATIONPERPRODUCT) {
            if (!"".equals(strWarningT)) {
				strWarningT = strWarningT.concat(",");
			}
            strWarningT = strWarningT.concat(" STANDARDLOCATIONPERPRODUCT"); //$NON-NLS-1$
        }

        return strWarningT;
    }
    
    /**
     * The product-specific billing group wins. The size's own default is fetched only when the
     * product has none, and it is returned as is.
     */
    public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productID, long sizedefinitionID) throws ServerArchipelException {
        SizeBillingGroup sizeBillingGroup = this.pdProductSize.loadSizeBillingGroupForProductSize(productID, sizedefinitionID);

        if (sizeBillingGroup == null) {
            sizeBillingGroup = this.pdSizeDefinition.loadSizeBillingGroupForSpecificSize(sizedefinitionID);
        }

        return sizeBillingGroup;
    }
    
    // client filter: 0 = no filter, 1 = based on client finishing method, 2 = based on client product finishing method
    public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter( long customerID, long productID, WebLanguagesDTO webLanguages, long clientID ) throws ServerArchipelException {
        // The customer setting picks the source list. Any value other than 0, 1 or 2 falls through
        // to an empty result.
        int clientFilter = this.pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer ( customerID );
    
        if ( clientFilter == 0 ) {
           return this.pdFinishingMethod.getFinishingMethodsPerProduct( customerID, productID, webLanguages ); 
        } 
        else if ( clientFilter == 1 ) {
            return getFinishingMethodsForClientFilterOnFM( customerID, productID, webLanguages, clientID ); 
        } 
        else if ( clientFilter == 2 ) {
            return getFinishingMethodsForClientFilterOnProductFM( customerID, productID, webLanguages, clientID ); 
        }
	    // Collections.emptyList is immutable, so callers must not add to this result.
	    return Collections.emptyList();
    }
    
    /**
     * Uses the client's product finishing methods when there are any. Otherwise it uses the
     * finishing methods of the customer's standard product line, and if no standard line exists
     * (ID not above zero) it throws a localized error.
     */
    private List<FinishingMethod> getFinishingMethodsForClientFilterOnProductFM( long customerID, long productID, WebLanguagesDTO webLanguages, long clientID ) throws ServerArchipelException{
        // The standard line ID is fetched up front, even when the client list below turns out to
        // be non-empty and the ID goes unused.
        long plpcIDStandard = this.pdProductListPerCustomer.getExistingStandardProduct(customerID, productID);
        List<FinishingMethod> clientProductFinishingMethodList = pdClientProdFinishingMethod.getFinishingMethodsPerProductFMFilter(customerID, productID, webLanguages, clientID) ;

        if (!clientProductFinishingMethodList.isEmpty()) {
            return clientProductFinishingMethodList;
        } else {
            if (plpcIDStandard > 0) {
                return pdFinishingMethod.getFinishingMethodsForPLPC(plpcIDStandard, webLanguages);
            } else {
                ABSResourceBundle resPLPC = getResourceBundle("ProductListPerCustomer_Res");
                throw new ServerArchipelException( resPLPC.getString("msgNotExistsStandardFM") ); //Standard Product does not exists
            }
        }
    }

    /**
     * Falls back to the unfiltered finishing methods of the product when the client has none of
     * its own, so an empty client setup never empties the list.
     */
    public List<FinishingMethod> getFinishingMethodsForClientFilterOnFM( long customerID, long productID, WebLanguagesDTO webLanguages, long clientID ) throws ServerArchipelException{
        List<FinishingMethod> clientFinishingMethodList = this.pdClientFinishingMethod.getFinishingMethodsPerClient(customerID, productID, webLanguages, clientID);

        if(!clientFinishingMethodList.isEmpty()) {
            return clientFinishingMethodList;
        } else {
            return this.pdFinishingMethod.getFinishingMethodsPerProduct( customerID, productID, webLanguages ); 
        }
    }

    public void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException{
        // A setting value of 0 switches autosoil off; any other value lets the update run.
        if (this.systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL") == 0) {
            return;
        }

        this.pdAutoSoilQuantity.updateAutosoil(productListPerDistributionPointID);
    }

    //If Charge Special Size module and are new ProductSize and no size belongs to group then:
    //if * then Standard size billing group, else use default one for the specific size
    public void setSizeBillingGroupForProductSize(List<ProductSize> allProductSizes) throws ServerArchipelException {
        // Only sizes flagged 'I' that have no billing group yet get one, and only when the
        // special-size charging module is present. Other sizes keep their current group.
        for(ProductSize ps : allProductSizes) {
            if(ps.getDbFlag() == 'I' && systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE) && ps.getMySizeBillingGroup() == null) {
                // The "*" size gets the standard billing group; any other size gets the default
                // looked up by its own ID.
                if("*".equals(ps.getCode())) {
                    ps.setMySizeBillingGroup(this.pdSizeBillingGroup.getStandardSizeBillingGroup());
                } else {
                    ps.setMySizeBillingGroup(pdSizeDefinition.loadSizeBillingGroupForSpecificSize(ps.getID()));
                }
            }
        }
    }

    /**
     * Checks seven tables for active lines of this product and size, passing -1 for the unused
     * middle filter. If any table has them, it throws a WarningException, and otherwise it returns
     * normally. For example, size M found in UNIQUEITEM gives the cannot-delete text, then a
     * newline, "Size M found in" (from the bundle), and " UNIQUEITEM".
     */
    public void canDeleteProductSize(ProductSize productSize) throws ServerArchipelException {
        String warning = "";
        boolean foundInPRODUCTLISTPERCUSTOMER = this.pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productSize.getProduct().getID(), -1, productSize.getID());
        boolean foundInPRODUCTLISTPERDISTRIBPOINT = this.pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productSize.getProduct().getID(), -1, productSize.getID());
        boolean foundInDELIVERYVARIATIONS = this.pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productSize.getProduct().getID(), -1, productSize.getID());
        boolean foundInWEARERINVENTORY = this.pdProduct.checkForActiveLines("WEARERINVENTORY", productSize.getProduct().getID(), -1, productSize.getID());
        boolean foundInSTOCKDEFINITIONPERITEM = this.pdProduct.checkForActiveLines("STOCKDEFINITIONPERITEM", productSize.getProduct().getID(), -1, productSize.getID());
        boolean foundInUNIQUEITEM = this.pdProduct.checkForActiveLines("UNIQUEITEM", productSize.getProduct().getID(), -1, productSize.getID());
        boolean foundInSTANDARDLOCATIONPERPRODUCT = this.pdProduct.checkForActiveLines("STANDARDLOCATIONPERPRODUCT", productSize.getProduct().getID(), -1, productSize.getID());
                        
        if (foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT
                || foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY || foundInSTOCKDEFINITIONPERITEM || foundInUNIQUEITEM || foundInSTANDARDLOCATIONPERPRODUCT) {
            
            // The fragment starts with a newline so the table list sits on its own line under the
            // cannot-delete text.
            warning = "\n".concat(getResourceBundle().getString("Size")+" "+ productSize.getCode() + " " + getResourceBundle().getString("msgfound_in"));
            warning = warning.concat(composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY, foundInSTOCKDEFINITIONPERITEM, foundInUNIQUEITEM, foundInSTANDARDLOCATIONPERPRODUCT));
        }

        // The warning is non-empty only when at least one check found active lines.
        if (!"".equals(warning)) {
            warning = getResourceBundle().getString("msgCannot_delete_") + " " + warning;
            throw new WarningException(warning, "");
        }
    }

    /**
     * Passes null for the two trailing filters and returns true when at least one active product
     * line exists for the customer within the allowed merchandise types.
     */
    public boolean hasActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes) throws ServerArchipelException {
        List<Product> plpcActiveProducts = this.pdProduct.getActivePLPCProducts(customerID, allowedMerchandiseTypes, null, null);        
        return !plpcActiveProducts.isEmpty();                
    }

}

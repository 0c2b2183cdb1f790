package obvatia.dal.pwb;

import obvatia.bl.product.Product;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The products a client invoice category charges to the client itself (CLIENTINVOICECATEGORYPRODUCT,
 * SELFPAID 1), per product, size and finishing method.
 */
@Repository
public class PDClientInvoiceCategoryProduct implements IPersistenceDelegateBasic {

	/** @return the self payment setting of the client's category for the product, 0 when none */
	public int getClientInvoiceCategoryProductSelfPaid(long clientID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Size and finishing method of null on the category product match any value. The result is
		// narrowed to int.
		return (int) BillingSql.longValue("select CICP.SELFPAID from CLIENTINVOICECATEGORYPRODUCT CICP join CLIENTBILLINGINFO CBI"
				+ " on CBI.CLIENTINVOICECATEGORY_ID = CICP.CLIENTINVOICECATEGORY_ID where CBI.CLIENT_ID = ? and CICP.PRODUCT_ID = ?"
				+ " and (CICP.SIZEDEFINITION_ID is null or CICP.SIZEDEFINITION_ID = ?) and (CICP.FINISHINGMETHOD_ID is null or CICP.FINISHINGMETHOD_ID = ?)",
				clientID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** The products of the customer's residential rent the category does not hold yet. */
	public ArrayList<Product> getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
		// Distinct because a product may appear in several rent rows of the customer. Products
		// already in the category are left out.
		return BillingSql.list("select distinct P.PRODUCT_ID, P.CODE from PRODUCT P join RESIDENTIALRENT RR on RR.PRODUCT_ID = P.PRODUCT_ID where RR.CUSTOMER_ID = ?"
				+ " and not exists (select 1 from CLIENTINVOICECATEGORYPRODUCT CICP where CICP.CLIENTINVOICECATEGORY_ID = ? and CICP.PRODUCT_ID = P.PRODUCT_ID)"
				+ " order by P.CODE", rs -> {
					Product product = new Product(rs.getLong(1));
					product.setCode(rs.getString(2));
					return product;
				}, customerID, clientInvoiceCategoryID);
	}
}

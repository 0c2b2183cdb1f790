package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Data written by the imports from Axapta that have no data layer of their own: the Axapta status of the products
 * (PRODUCTAXAPTA).
 */
@Repository
public class PDAxaptaInterface {

    /** Sets the Axapta status of the product, adding its row when it has none. */
    public void storeAxaptaProductStatus(long productID, String axaptaProductStatus) throws ServerArchipelException {
        // The update runs first and the insert only when no row matched, so an existing row is
        // changed rather than added again.
        int updated = BillingSql.update("update PRODUCTAXAPTA set AXAPTAPRODUCTSTATUS = ? where PRODUCT_ID = ?", axaptaProductStatus, productID);
        if (updated == 0) {
            BillingSql.update("insert into PRODUCTAXAPTA (PRODUCT_ID, AXAPTAPRODUCTSTATUS) values (?, ?)", productID, axaptaProductStatus);
        }
    }
}

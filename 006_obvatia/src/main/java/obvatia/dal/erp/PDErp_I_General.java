package obvatia.dal.erp;

import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.ErpObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Delegate of an ERP interface table: its pending rows of a customer become the application's own objects, and each transfer is
 * marked when its object was made.
 */
public abstract class PDErp_I_General<T extends ErpObject> extends PersistenceDelegate<T> {

	/** @return the application objects made from the customer's pending interface rows, each carrying its transfer ID */
	public abstract <U extends PersistentObject> ArrayList<U> getAbsObjectsForErpObjects(Customer customer) throws ServerArchipelException;

	/** @return the text stored with the transfer of the object made from an interface row (what was created) */
	public abstract String getInfo(PersistentObject absObject);
}

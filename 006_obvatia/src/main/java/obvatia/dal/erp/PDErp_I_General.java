package obvatia.dal.erp;

import obvatia.bl.erp.ErpObject;
import obvatia.dal.PersistenceDelegate;

public abstract class PDErp_I_General<T extends ErpObject> extends PersistenceDelegate<T> {
}

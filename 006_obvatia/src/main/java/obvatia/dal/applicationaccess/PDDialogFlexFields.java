package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDDialogFlexFields extends PersistenceDelegate<DialogFlexFields> {
}

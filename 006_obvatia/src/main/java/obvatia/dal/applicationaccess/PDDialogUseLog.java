package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogUseLog;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDDialogUseLog extends PersistenceDelegate<DialogUseLog> {
}

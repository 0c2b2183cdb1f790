package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstationExtraInfo extends PersistenceDelegate<WorkstationExtraInfo> {
}

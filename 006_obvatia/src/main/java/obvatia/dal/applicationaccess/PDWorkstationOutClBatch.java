package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationOutClBatch;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstationOutClBatch extends PersistenceDelegate<WorkstationOutClBatch> {
}

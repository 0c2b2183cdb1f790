package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BIUserAccess;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDBIUserAccess extends PersistenceDelegate<BIUserAccess> {
}

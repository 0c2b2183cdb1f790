package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfoEvent;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLicenseInfoEvent extends PersistenceDelegate<LicenseInfoEvent> {
}

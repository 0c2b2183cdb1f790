package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfoAdjustment;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLicenseInfoAdjustment extends PersistenceDelegate<LicenseInfoAdjustment> {
}

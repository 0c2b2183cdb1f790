package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * What changed between two licences, per plant (LICENSEINFOADJUSTMENT).
 */
@Repository
public class PDLicenseInfoAdjustment implements IPersistenceDelegateBasic {

	/**
	 * Whether the change from the client's licence to the server's touched the plant.
	 */
	public boolean isPlantAffectedByNewLicense(long serverLicenseID, long clientLicenseID, long plantID) throws ServerArchipelException {
		// The server's licence is the new one and the client's is the old one, so swapping the
		// arguments finds nothing.
		return SqlRunner.exists("select 1 from LICENSEINFOADJUSTMENT where NEWLICENSEINFO_ID = ? and OLDLICENSEINFO_ID = ? and PLANT_ID = ?",
				serverLicenseID, clientLicenseID, plantID);
	}
}

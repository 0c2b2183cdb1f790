package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (70): the web service log of the BOS interface is kept for the number of
 * days of the plant setting WEBSRVLOGRETENTIONDAYS (30 when not set); older entries are removed.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrv implements MethodObject {

	static final String SETTING_RETENTION = "WEBSRVLOGRETENTIONDAYS";

	public void removeWebSrvLog(PlantProcess plantProcess) throws ServerArchipelException {
		int days = getIntSettingValue(plantProcess.getPlant(), SETTING_RETENTION);
		// A missing, zero or negative setting falls back to 30 days. Without this, 0 would put the
		// cutoff at the current moment and empty the whole log.
		if (days <= 0) {
			days = 30;
		}
		// The cutoff is the server clock minus the retention days. With 30 days, every entry
		// requested more than 30 days before this run is deleted.
		BillingSql.update("delete from WEBSERVICELOG where REQUESTTIMESTAMP < ?", Timestamp.valueOf(LocalDateTime.now().minusDays(days)));
	}
}

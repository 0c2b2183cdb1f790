package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The delivery schemes an active stock location serves (table ACTIVESTOCKLOCATIONDELSCHEME). The schemes
 * travel on ActiveStockLocation as one comma separated text of delivery scheme ids.
 */
@Repository
public class PDActiveStockLocationDelScheme implements IPersistenceDelegateBasic {

	public String loadAll(long activeStockLocationID) throws ServerArchipelException {
		List<String> schemes = BillingSql.list("select DELIVERYSCHEME_ID from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATION_ID = ? order by DELIVERYSCHEME_ID",
				rs -> rs.getString(1), activeStockLocationID);
		return String.join(",", schemes);
	}

	/** Replaces the delivery schemes of the location; null leaves them as they are. */
	public void storeAll(long activeStockLocationID, String allDelSchemes, long sysUserID) throws ServerArchipelException {
		if (allDelSchemes == null) {
			return;
		}
		BillingSql.update("delete from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
		for (String scheme : allDelSchemes.split(",")) {
			if (!ABSStringUtils.isEmpty(scheme.trim())) {
				BillingSql.update("insert into ACTIVESTOCKLOCATIONDELSCHEME (ACTIVESTOCKLOCATION_ID, DELIVERYSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
						activeStockLocationID, Long.valueOf(scheme.trim()), sysUserID, new Timestamp(System.currentTimeMillis()));
			}
		}
	}
}

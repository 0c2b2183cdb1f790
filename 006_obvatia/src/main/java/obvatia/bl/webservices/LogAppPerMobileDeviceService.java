/*
 * Records, for one device UUID, the plant and business unit IDs looked up from the codes the
 * device sent, the current system user and the time of the call. It updates the row that matches
 * the UUID, or inserts one when the update touched no row.
 */
package obvatia.bl.webservices;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Keeps per mobile device (its UUID) the plant and business unit it was last used for by a mobile
 * app, and when.
 */
@Service
public class LogAppPerMobileDeviceService implements MethodObject {

	public void createOrUpdateRecordForAppPerMobileDevice(RestMobileDeviceInfoDTO mobileDeviceInfo) throws ServerArchipelException {
		// Without a non-blank UUID there is no row to match or create, so the call returns without
		// writing anything and without raising an error.
		if (mobileDeviceInfo == null || mobileDeviceInfo.getUuid() == null || mobileDeviceInfo.getUuid().isBlank()) {
			return;
		}
		// Both lookups run before any write. An ID of zero or less, such as the -1 given here when
		// a code finds no row, is stored as NULL further down.
		long plantID = SqlRunner.firstLong("select PLANT_ID from PLANT where CODE = ?", -1, mobileDeviceInfo.getPlantCode());
		long businessUnitID = SqlRunner.firstLong("select BUSINESSUNIT_ID from BUSINESSUNIT where CODE = ?", -1, mobileDeviceInfo.getBusinessUnitCode());
		// One timestamp is shared by LASTUSEDTIMESTAMP and TIMESTAMP, so both columns hold the
		// same value after either the update or the insert.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		Long plant = plantID > 0 ? plantID : null;
		Long businessUnit = businessUnitID > 0 ? businessUnitID : null;
		// Update first. A row count of zero means the UUID has no row yet, so the insert below
		// writes the same six values.
		int rows = SqlRunner.update("update APPPERMOBILEDEVICE set PLANT_ID = ?, BUSINESSUNIT_ID = ?, LASTUSEDTIMESTAMP = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where UUID = ?", plant, businessUnit, now, sysUserID, now, mobileDeviceInfo.getUuid());
		if (rows == 0) {
			SqlRunner.update("insert into APPPERMOBILEDEVICE (UUID, PLANT_ID, BUSINESSUNIT_ID, LASTUSEDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, ?, ?, ?)", mobileDeviceInfo.getUuid(), plant, businessUnit, now, sysUserID, now);
		}
	}
}

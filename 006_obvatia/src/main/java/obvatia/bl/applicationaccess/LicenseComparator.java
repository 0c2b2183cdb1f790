/*
 * read decodes and parses both licences. Then, for each plant of the new licence, moduleCodes
 * collects that plant's module codes from the old and the new licence, and adjustment records
 * every code found on one side only. Codes new to the plant come first as added, then dropped ones
 * as removed. Plants present only in the current licence are never visited, so they yield nothing.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.LicenseUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Compares two licences: which modules a plant gets or loses with the new one. A licence that
 * cannot be read gives no adjustments.
 */
@Service
public class LicenseComparator {

	private DatabaseSettingsCache databaseSettingsCache;

	public List<LicenseInfoAdjustment> compareLicenses(LicenseInfo currentLicense, LicenseInfo newLicense) {
		List<LicenseInfoAdjustment> adjustments = new ArrayList<>();
		try {
			// Without a current licence, moduleCodes returns an empty list, so every module of the
			// new licence is reported as added.
			LicInfo current = currentLicense == null ? null : read(currentLicense);
			LicInfo next = read(newLicense);
			for (PlantInfo plant : next.getPlants()) {
				List<String> before = moduleCodes(current, plant.getCode());
				List<String> after = moduleCodes(next, plant.getCode());
				// For example, before A, B and after B, C give C added, then A removed. A code
				// listed twice on one side yields two adjustments.
				for (String module : after) {
					if (!before.contains(module)) {
						adjustments.add(adjustment(plant.getCode(), module, true));
					}
				}
				for (String module : before) {
					if (!after.contains(module)) {
						adjustments.add(adjustment(plant.getCode(), module, false));
					}
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "The licences cannot be compared");
		}
		return adjustments;
	}

	private LicInfo read(LicenseInfo licenseInfo) throws ServerArchipelException {
		String text = LicenseUtils.decodeLicense(licenseInfo.getLicense(), ExceptionHandlerBase.getErrorLog());
		// The file name format comes from the licence file name, and the database code comes from
		// the settings cache.
		return LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), text, null,
				LicenseUtils.getLicenseFileNameFormat(licenseInfo.getLicenseFilename()), databaseSettingsCache.getDatabaseCode(), false);
	}

	private static List<String> moduleCodes(LicInfo licInfo, String plantCode) {
		List<String> codes = new ArrayList<>();
		if (licInfo == null) {
			return codes;
		}
		for (PlantInfo plant : licInfo.getPlants()) {
			// If a plant code appears more than once in a licence, the modules of all its entries
			// are merged.
			if (plant.getCode().equals(plantCode)) {
				for (Module module : plant.getModuleList()) {
					codes.add(module.getCode());
				}
			}
		}
		return codes;
	}

	private static LicenseInfoAdjustment adjustment(String plantCode, String moduleCode, boolean added) {
		LicenseInfoAdjustment adjustment = new LicenseInfoAdjustment();
		adjustment.setPlantCode(plantCode);
		adjustment.setModuleCode(moduleCode);
		adjustment.setAdded(added);
		return adjustment;
	}
}

package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Configurations of the sorting devices (SORTEXXDEVICECONFIG) and the workstations each one
 * serves (SORTEXXDEVICECONFIGWS); a workstation belongs to one configuration.
 */
@Repository
public class PDSorTexxDeviceConfig implements IPersistenceDelegateBasic {

	/**
	 * The configuration (other than the excluded one) that serves the workstation, null when
	 * there is none; with loadDetails also its workstations.
	 */
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long excludeSorTexxDeviceConfigId, long workstationId, boolean loadDetails)
			throws ServerArchipelException {
		// Excluding a configuration lets the one being edited check whether another configuration
		// already serves the workstation. If several configurations match, only the first row is
		// used.
		SorTexxDeviceConfig config = SqlRunner.first("select C.SORTEXXDEVICECONFIG_ID, C.CODE, C.DESCRIPTION from SORTEXXDEVICECONFIG C "
				+ "join SORTEXXDEVICECONFIGWS W on W.SORTEXXDEVICECONFIG_ID = C.SORTEXXDEVICECONFIG_ID "
				+ "where W.WORKSTATION_ID = ? and C.SORTEXXDEVICECONFIG_ID <> ?", rs -> {
					SorTexxDeviceConfig found = new SorTexxDeviceConfig();
					found.setID(rs.getLong(1));
					found.setCode(rs.getString(2));
					found.setDescription(rs.getString(3));
					return found;
				}, workstationId, excludeSorTexxDeviceConfigId);
		// The workstations are loaded only on request and only for a found configuration, ordered
		// by code.
		if (config != null && loadDetails) {
			config.setWorkstations(SqlRunner.list("select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION from WORKSTATION W "
					+ "join SORTEXXDEVICECONFIGWS S on S.WORKSTATION_ID = W.WORKSTATION_ID where S.SORTEXXDEVICECONFIG_ID = ? order by W.CODE",
					PDSorTexxDeviceConfig::readWorkstation, config.getID()));
		}
		return config;
	}

	/**
	 * The workstations of the plant that no configuration (other than the given one) serves.
	 */
	public List<Workstation> getWorkstationsNotConnectedToSorTexxDeviceConfig(long exceptSorTexxDeviceConfigId, long plantId)
			throws ServerArchipelException {
		// Workstations served by the excepted configuration count as free. The list therefore
		// holds both the unassigned workstations and those the excepted configuration already
		// serves.
		return SqlRunner.list("select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION from WORKSTATION W where W.PLANT_ID = ? and not exists "
				+ "(select 1 from SORTEXXDEVICECONFIGWS S where S.WORKSTATION_ID = W.WORKSTATION_ID and S.SORTEXXDEVICECONFIG_ID <> ?) "
				+ "order by W.CODE", PDSorTexxDeviceConfig::readWorkstation, plantId, exceptSorTexxDeviceConfigId);
	}

	private static Workstation readWorkstation(java.sql.ResultSet rs) throws java.sql.SQLException {
		Workstation workstation = new Workstation(rs.getLong(1));
		workstation.setCode(rs.getString(2));
		workstation.setDescription(rs.getString(3));
		return workstation;
	}
}

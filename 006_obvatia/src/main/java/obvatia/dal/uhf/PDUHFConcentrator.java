package obvatia.dal.uhf;

import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUHFConcentrator implements IPersistenceDelegateBasic {

	/**
	 * Records where the concentrator with the code can be reached now.
	 */
	public void updateHostNameAndPort(String uhfConcentratorCode, String hostName, int port) throws ServerArchipelException {
		BillingSql.update("update UHFCONCENTRATOR set HOSTNAME = ?, HTTPPORTNUMBER = ? where CODE = ?", hostName, port, uhfConcentratorCode);
	}

	public int getNumberOfConcentratorOnPlant(String plantCode) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from UHFCONCENTRATOR C join PLANT P on P.PLANT_ID = C.PLANT_ID where P.CODE = ?", plantCode);
	}

	/**
	 * The workstation readers whose reader configuration is served by the concentrator.
	 */
	public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long uhfConcentratorID) throws ServerArchipelException {
		return BillingSql.list("select WUR.WORKSTATIONUHFREADER_ID, WUR.UHFREADERCONFIGURATION_ID from WORKSTATIONUHFREADER WUR"
				+ " join UHFREADERCONFIGURATION URC on URC.UHFREADERCONFIGURATION_ID = WUR.UHFREADERCONFIGURATION_ID"
				+ " where URC.UHFCONCENTRATOR_ID = ?", rs -> {
					WorkstationUHFReader reader = new WorkstationUHFReader(rs.getLong(1));
					reader.setUhfReaderConfigurationID(rs.getLong(2));
					return reader;
				}, uhfConcentratorID);
	}
}

package obvatia.bl.uhf;

import obvatia.bl.IGenericManager;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

/**
 * UHF reader data for the UHF monitor; reached without a session.
 */
public interface IUhfMgr extends IGenericManager {

	/**
	 * @return the production process buffers of the plant that pass the filter, by ID
	 */
	Map<Long, ProductionProcessBuffer> findProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException;

	/**
	 * @param transactionTypeID -1 for every transaction type
	 * @return the plant's unattended reader workstations with their graph values
	 */
	Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getWorkstationsForTransactionTypes(long plantID, long transactionTypeID) throws ServerArchipelException;

	/**
	 * Per-plant setting, in hours, for the span the UHF monitor graphs display.
	 */
	int getNumberOfHoursForGraphDisplay(long plantID) throws ServerArchipelException;
}

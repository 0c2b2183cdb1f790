/*
 * Serves the UHF monitor of one plant: its production process buffers keyed by ID, the
 * workstations of one or all monitored transaction types with their scan graph values, and the
 * number of hours the graph covers. Each query goes straight to the data layer with the plant ID
 * as given, and no state is kept between calls.
 */
package obvatia.bl.uhf;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.uhf.PDWorkstationUHFReader;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * What the UHF monitor shows of a plant, handed on to the data layer; reached without a session.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UhfMgr extends GenericManager implements IUhfMgr {

	private PDProductionProcessBuffer pdProductionProcessBuffer;
	private PDWorkstation pdWorkstation;
	private PDWorkstationUHFReader pdWorkstationUHFReader;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public Map<Long, ProductionProcessBuffer> findProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {
		// A LinkedHashMap keeps the data layer's order; a buffer whose ID repeats replaces the
		// earlier value but keeps its first position.
		Map<Long, ProductionProcessBuffer> buffers = new LinkedHashMap<>();
		for (ProductionProcessBuffer buffer : pdProductionProcessBuffer.getProductionProcessBuffersPerPlant(plantID, filterOptions)) {
			buffers.put(buffer.getID(), buffer);
		}
		return buffers;
	}

	/**
	 * The workstations of each transaction type (every type of the plant's monitor workstations
	 * for -1), each with its scans counted over the graph's time window.
	 */
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getWorkstationsForTransactionTypes(long plantID, long transactionTypeID) throws ServerArchipelException {
		// For -1 the plant decides which types to show; any other value, for example 5, gives just
		// List.of(5).
		List<Long> transactionTypes = transactionTypeID == -1 ? pdWorkstationUHFReader.getTransactionTypesShownAtUhfMonitor(plantID) : List.of(transactionTypeID);
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> result = new LinkedHashMap<>();
		for (long transactionType : transactionTypes) {
			List<Workstation> workstations = pdWorkstation.getWorkstationsByMultiReadTransactionType(transactionType, plantID);
			// Skips the graph query when no workstation reads this type.
			if (!workstations.isEmpty()) {
				Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphs = pdWorkstation.getUnattendedWorkstationScannedGraphValues(workstations, plantID, transactionType);
				for (Workstation workstation : workstations) {
					// A workstation without graph values still appears, with an empty list. If two
					// types yield equal Workstation keys, the later type's list replaces the
					// earlier one.
					result.put(workstation, graphs.getOrDefault(workstation, new ArrayList<>()));
				}
			}
		}
		return result;
	}

	public int getNumberOfHoursForGraphDisplay(long plantID) throws ServerArchipelException {
		// The ID is wrapped in a Plant so the setting is looked up at the level of that plant.
		return systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
	}
}

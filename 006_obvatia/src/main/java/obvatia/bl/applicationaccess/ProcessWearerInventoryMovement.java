/*
 * Collects the IDs of the plant's business units and asks the movement store to write the history
 * rows for all of them at once, then logs how many it wrote. A plant without business units is
 * logged and skipped, and the log is closed on every path.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.garment.PDWearerInventoryMovement;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: records the day's wearer inventory movements (changed inventory quantities)
 * of the plant's business units in the movement history.
 */
@Service
public class ProcessWearerInventoryMovement implements MethodObject {

	private PDBusinessUnit pdBusinessUnit;
	private PDWearerInventoryMovement pdWearerInventoryMovement;

	public void doProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessWearerInventoryMovement");
		try {
			List<Long> buList = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID()).stream()
					.map(BusinessUnit::getID).collect(Collectors.toList());
			// Skips the store call when there is no unit ID to pass.
			if (buList.isEmpty()) {
				log.addMessageLinePlusNewLine("The plant has no business units");
				return;
			}
			int rows = pdWearerInventoryMovement.createWearerInventoryMovementHistory(buList);
			log.addMessageLinePlusNewLine(rows + " wearer inventory movements recorded");
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}
}

package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (183): the soil and clean weighing tickets still in progress up to today are
 * processed (into their packing notes). Status 2 when all were processed, 6 when some failed, 3
 * when none could be processed.
 */
@Service
@Scope("prototype")
public class ProcessGenerateWeighingTickets implements IScheduledProcessProcessor, MethodObject {

	private PDWeighingTicket pdWeighingTicket;
	private DeliveryService deliveryService;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return plantProcess.getPlant() != null;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		List<WeighingTicket> tickets = pdWeighingTicket.getWeighingTicketsForCleanUp(true, true, false, true, false, Date.valueOf(LocalDate.now()));
		int processed = 0;
		for (WeighingTicket ticket : tickets) {
			try {
				deliveryService.processWeighingTicketWithinTrans(ticket);
				processed++;
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Weighing ticket " + ticket.getID());
				logFile.addMessageLinePlusNewLine("Weighing ticket " + ticket.getID() + " could not be processed: " + e.getMessage(), 3);
			}
		}
		logFile.addMessageLinePlusNewLine(processed + " of " + tickets.size() + " weighing tickets processed");
		plantProcess.setStatus(processed == tickets.size() ? 2 : processed == 0 ? 3 : 6);
	}
}

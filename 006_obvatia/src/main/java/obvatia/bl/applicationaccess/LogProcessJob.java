package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Writes log jobs, their parts and lines to the database. Each call commits on its own, so the log
 * stays even when the process that writes it rolls back.
 */
@Service
public class LogProcessJob extends GenericService {

	private PDAbsLogProcessJob pdAbsLogProcessJob;
	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;

	/**
	 * A new log job for the context; the lines also go to a file when the plant's log destination
	 * is 2. Null (logged) when the job cannot be made: the process then runs without a log job.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public AbsLogProcessJob createAbsLogProcessJobObject(ContextAbsLogProcessJobCreation context) {
		AbsLogProcessJob job = new AbsLogProcessJob();
		job.setContextName(context.getContextName());
		// An ID of zero or less means no plant. Plant, workstation and plant process are each set
		// only for a positive ID.
		if (context.getPlantID() > 0) {
			Plant plant = new Plant(context.getPlantID());
			job.setPlant(plant);
			// Only the plant's log destination 2 adds the file. Without a plant the lines go only
			// to the database.
			job.setWriteAlsoInFile(ScheduledProcessLogFile.getSettingLogDestination(plant) == 2);
		}
		if (context.getWorkstationID() > 0) {
			job.setWorkstation(new Workstation(context.getWorkstationID()));
		}
		if (context.getPlantProcessID() > 0) {
			job.setPlantProcess(new PlantProcess(context.getPlantProcessID()));
		}
		try {
			pdAbsLogProcessJob.create(job);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot create the log job " + context.getContextName());
			// Callers must accept null here: the creation failure is logged, not thrown.
			return null;
		}
		return job;
	}

	/**
	 * Committed in its own transaction. Unlike job creation, a failure is thrown to the caller.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) throws ServerArchipelException {
		pdAbsLogProcessJobPart.create(absLogProcessJobPart);
		return absLogProcessJobPart;
	}

	/**
	 * Stamps the end of the job; a failure is only logged.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID) {
		try {
			pdAbsLogProcessJob.updateEndTimestamp(absLogProcessJobID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot stamp the end of log job " + absLogProcessJobID);
		}
	}

	public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String message, int priority) throws ServerArchipelException {
		// -1 stands for a line about no route control.
		writeAbsProcessLogLineToDB(absLogProcessJobPartID, message, priority, -1);
	}

	/**
	 * A line of the log part, about the given route control when that is positive.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String message, int priority, long routeControlID)
			throws ServerArchipelException {
		AbsLogProcessJobLine line = new AbsLogProcessJobLine();
		// Only the ID of the part is set, and the part itself is not read.
		line.setAbsLogProcessJobPart(new AbsLogProcessJobPart(absLogProcessJobPartID));
		line.setMessage(message);
		line.setPriority(priority);
		line.setRouteControlID(routeControlID);
		pdAbsLogProcessJobLine.create(line);
	}
}

package obvatia.bl.applicationaccess;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import obvatia.util.JGenerationProgress;

/**
 * Runs on a schedule while a server process started from a dialog is under way. Once the process
 * is marked completed with its result messages, the next run shows them in the progress window
 * and stops the schedule.
 */
public class CheckProcessLogThread implements Runnable {

	private final DTODialogInfo dialogInfo;
	private final JGenerationProgress progress;
	private final Map<Long, String> plantIdCode;
	private final long sysUserID;
	private final ScheduledExecutorService checkLogService;
	private final String processIdentifier;
	private volatile List<String> resultMessageList;

	public CheckProcessLogThread(DTODialogInfo dialogInfo, JGenerationProgress progress, Map<Long, String> plantIdCode,
			long sysUserID, ScheduledExecutorService checkLogService, String processIdentifier) {
		this.dialogInfo = dialogInfo;
		this.progress = progress;
		this.plantIdCode = plantIdCode;
		this.sysUserID = sysUserID;
		this.checkLogService = checkLogService;
		this.processIdentifier = processIdentifier;
	}

	/**
	 * The field is volatile so the scheduler thread sees a list set from another thread.
	 */
	public void setResultMessageList(List<String> resultMessageList) {
		this.resultMessageList = resultMessageList;
	}

	@Override
	public void run() {
		// Reads the field once so a concurrent set cannot swap the list between the null check and
		// the loop.
		List<String> messages = resultMessageList;
		// Null means no result yet; the next scheduled run checks again.
		if (messages == null) {
			return;
		}
		for (String message : messages) {
			progress.setMessage(message);
		}
		// Shutdown cancels later periodic runs by default, so the messages appear once. An empty
		// list still ends the schedule.
		checkLogService.shutdown();
	}
}

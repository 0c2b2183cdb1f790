package obvatia.bl.applicationaccess;

import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsServerTransactional;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Writes the parameters of a report run and commits them at once, so the report server, which
 * reads them on its own connection, finds them.
 */
@Service
public class ReportParamCreator {

	private PDReportParam pdReportParam;

	/**
	 * @return the run ID the report is called with
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public long createReportParams(List<ReportParam> parameters) throws ServerArchipelException {
		// The parameters are committed in a transaction of their own, so they stay even when the
		// caller's transaction later rolls back.
		return pdReportParam.createRun(parameters);
	}
}

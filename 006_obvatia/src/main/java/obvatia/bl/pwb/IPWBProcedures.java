package obvatia.bl.pwb;

import java.util.ArrayList;

import obvatia.exceptions.ServerArchipelException;

/** The unique residential item lookups of the residential (PWB) scan procedures. */
public interface IPWBProcedures {

	/** The scan info of the item with the code when scanned at loading. */
	URIScanInfo getURIforLOAD(String idCode, ArrayList allowedFlags, boolean throwUnknownIDException) throws ServerArchipelException;

	/** The scan info of the item with the code when scanned out of the batch. */
	URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean late, int presortNumber, ArrayList allowedFlags, boolean throwUnknownIDException)
			throws ServerArchipelException;

	/** The scan info of the item with the code when scanned out at a sort device of the sort session. */
	URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean late, int presortNumber, ArrayList allowedFlags, long sortSessionID)
			throws ServerArchipelException;
}

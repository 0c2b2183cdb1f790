package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Boxes reserved in a batch for a client (RESERVEBOXESINBATCH), for in- or out-scan.
 */
@Repository
public class PDReserveBoxesInBatch implements IPersistenceDelegateBasic {

	public void removeBoxForBatch(long batchID) throws ServerArchipelException {
		// Removes every reservation of the batch, in- and out-scan alike.
		BillingSql.update("delete from RESERVEBOXESINBATCH where BATCH_ID = ?", batchID);
	}

	/** The number of client delivery notes of the batch whose client has no reserved box. */
	public int getNumberOfCDNsInBatchWithoutReservations(long batchID) throws ServerArchipelException {
		// Matches the note's CLIENT_LINK_ID against the reservation's CLIENT_ID; a reservation of
		// either direction counts.
		return (int) BillingSql.longValue("select count(*) from CLIENTDELIVERYNOTE CDN where CDN.BATCH_ID = ? and not exists (select 1 from RESERVEBOXESINBATCH R"
				+ " where R.BATCH_ID = CDN.BATCH_ID and R.CLIENT_ID = CDN.CLIENT_LINK_ID)", batchID);
	}

	public int getNumberOfReservedBoxesPerBatch(long batchID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from RESERVEBOXESINBATCH where BATCH_ID = ?", batchID);
	}

	public boolean existsReserveBoxeForClient(long clientID, long batchID, boolean outscan) throws ServerArchipelException {
		// outscan picks the direction; a box reserved for the other direction does not count.
		return BillingSql.exists("select 1 from RESERVEBOXESINBATCH where CLIENT_ID = ? and BATCH_ID = ? and OUTSCAN = ?", clientID, batchID, outscan);
	}
}

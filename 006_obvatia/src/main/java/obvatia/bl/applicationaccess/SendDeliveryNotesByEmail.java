/*
 * Leaves the selection to PDPackingNote: the plant path passes the plant id with no id list, and
 * the client path passes -1 with the client's ids. A note is marked sent with
 * PACKINGNOTE.EMAILSTATUS = 1.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Sends the delivery notes of a plant (or the given packing notes) by e-mail.
 */
@Service
@Scope("prototype")
public class SendDeliveryNotesByEmail extends SendReportsByEmail {

    private PDPackingNote pdPackingNote;

    @Override
    protected ReportType getReportType() {
        return ReportType.DELIVERYNOTE;
    }

    @Override
    protected ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception {
        return pdPackingNote.getDeliveryNotesToBeSendByEmail(plantID, null);
    }

    @Override
    protected ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectId) throws Exception {
        return pdPackingNote.getDeliveryNotesToBeSendByEmail(-1, persistentObjectId);
    }

    @Override
    protected void updateEmailStatusToSent(long id) throws ServerArchipelException {
        // The value is boxed because updateColumn takes a generic column value.
        pdPackingNote.updateColumn("PACKINGNOTE", "EMAILSTATUS", id, Integer.valueOf(1));
    }
}

package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNoteLineScan extends PersistenceDelegate<ClientDeliveryNoteLineScan> {
}

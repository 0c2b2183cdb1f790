package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNoteSpecCharge extends PersistenceDelegate<ClientDeliveryNoteSpecCharge> {
}

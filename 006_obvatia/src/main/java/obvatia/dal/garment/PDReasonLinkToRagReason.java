package obvatia.dal.garment;

import obvatia.bl.garment.ReasonLinkToRagReason;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDReasonLinkToRagReason extends PersistenceDelegate<ReasonLinkToRagReason> {
}

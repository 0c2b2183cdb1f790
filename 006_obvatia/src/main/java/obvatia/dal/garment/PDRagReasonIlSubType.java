package obvatia.dal.garment;

import obvatia.bl.garment.RagReasonIlSubType;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDRagReasonIlSubType extends PersistenceDelegate<RagReasonIlSubType> {
}

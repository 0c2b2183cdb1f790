package obvatia.dal.pwb;

import obvatia.bl.pwb.RaggedResidentialItem;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDRaggedResidentialItem extends PersistenceDelegate<RaggedResidentialItem> {
}

package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactFollowUpTeleservice;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDContactFollowUpTeleservice extends PersistenceDelegate<ContactFollowUpTeleservice> {
}

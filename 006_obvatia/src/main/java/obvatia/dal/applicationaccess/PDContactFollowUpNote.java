package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDContactFollowUpNote extends PDPOChild<ContactFollowUpNote> {
}

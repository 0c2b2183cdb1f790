package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDContact extends PersistenceDelegate<Contact> {
}

package obvatia.dal.pwb;

import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerClientDelNoteRemark extends PersistenceDelegate<CustomerClientDelNoteRemark> {
}

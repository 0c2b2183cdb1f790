package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWebMenuGroup extends PersistenceDelegate<WebMenuGroup> {
}

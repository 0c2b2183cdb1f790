package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ViewFilter;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDViewFilter extends PersistenceDelegate<ViewFilter> {
}

package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDMenuItem extends PDPOChild<MenuItem> {
}

package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDMenuGroup extends PDPOChild<MenuGroup> {
}

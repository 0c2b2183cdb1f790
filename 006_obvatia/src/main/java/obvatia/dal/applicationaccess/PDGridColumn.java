package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridColumn;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDGridColumn extends PDPOChild<GridColumn> {
}

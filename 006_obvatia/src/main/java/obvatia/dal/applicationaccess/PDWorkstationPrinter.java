package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstationPrinter extends PDPOChild<WorkstationPrinter> {
}

package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLineEmblem extends PDPOChild<WorkOrderLineEmblem> {
}

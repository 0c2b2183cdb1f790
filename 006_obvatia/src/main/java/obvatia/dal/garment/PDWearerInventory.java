package obvatia.dal.garment;

import obvatia.bl.garment.WearerInventory;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerInventory extends PDPOChild<WearerInventory> {
}

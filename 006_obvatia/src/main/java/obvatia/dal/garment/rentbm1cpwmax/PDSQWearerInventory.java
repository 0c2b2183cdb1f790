package obvatia.dal.garment.rentbm1cpwmax;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQWearerInventory implements IPersistenceDelegateBasic {
}

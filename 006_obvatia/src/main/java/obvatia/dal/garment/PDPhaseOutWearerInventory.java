package obvatia.dal.garment;

import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPhaseOutWearerInventory extends PersistenceDelegate<PhaseOutWearerInventory> {
}

package obvatia.dal.plant;

import obvatia.dal.IPersistenceDelegateBasic;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlantStmtHandlingPrice implements IPersistenceDelegateBasic {
}

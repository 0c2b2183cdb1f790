package obvatia.dal.pwb;

import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDResidentialItemScan extends PersistenceDelegate<ResidentialItemScan> {
}

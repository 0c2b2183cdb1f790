package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSessionLocation extends PersistenceDelegate<LTXSortSessionLocation> {
}

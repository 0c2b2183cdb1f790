package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortingStationLocation extends PersistenceDelegate<LTXSortingStationLocation> {
}

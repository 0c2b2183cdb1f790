package obvatia.dal.pwb;

import obvatia.bl.pwb.SortingCabinetBox;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortingCabinetBox extends PersistenceDelegate<SortingCabinetBox> {
}

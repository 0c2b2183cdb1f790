package obvatia.dal.garment;

import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStatusQuoHeader extends PersistenceDelegate<StatusQuoHeader> {
}

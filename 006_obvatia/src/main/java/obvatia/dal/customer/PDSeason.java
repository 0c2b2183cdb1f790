package obvatia.dal.customer;

import obvatia.bl.customer.Season;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSeason extends PersistenceDelegate<Season> {
}

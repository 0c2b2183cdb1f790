package obvatia.dal.customer;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralPriceList extends PersistenceDelegate<GeneralPriceList> {
}

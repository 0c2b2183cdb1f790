package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.MUACustomerSettings;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDMUACustomerSettings extends PersistenceDelegate<MUACustomerSettings> {
}

package obvatia.dal.customer;

import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDResValSchemeDefinition extends PersistenceDelegate<ResValSchemeDefinition> {
}

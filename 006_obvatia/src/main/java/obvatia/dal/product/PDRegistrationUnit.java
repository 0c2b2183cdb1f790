package obvatia.dal.product;

import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDRegistrationUnit extends PersistenceDelegate<RegistrationUnit> {
}

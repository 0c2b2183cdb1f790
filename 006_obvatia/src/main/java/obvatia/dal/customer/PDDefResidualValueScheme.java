package obvatia.dal.customer;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDDefResidualValueScheme extends PersistenceDelegate<DefResidualValueScheme> {
}

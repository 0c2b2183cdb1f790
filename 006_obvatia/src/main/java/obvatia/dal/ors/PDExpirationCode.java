package obvatia.dal.ors;

import obvatia.bl.ors.ExpirationCode;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDExpirationCode extends PersistenceDelegate<ExpirationCode> {
}

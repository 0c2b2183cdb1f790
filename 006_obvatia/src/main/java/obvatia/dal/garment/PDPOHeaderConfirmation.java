package obvatia.dal.garment;

import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPOHeaderConfirmation extends PersistenceDelegate<POHeaderConfirmation> {
}

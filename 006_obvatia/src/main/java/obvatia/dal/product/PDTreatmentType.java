package obvatia.dal.product;

import obvatia.bl.product.TreatmentType;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentType extends PersistenceDelegate<TreatmentType> {
}

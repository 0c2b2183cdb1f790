package obvatia.dal.product;

import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentTypePerBU extends PersistenceDelegate<TreatmentTypePerBU> {
}

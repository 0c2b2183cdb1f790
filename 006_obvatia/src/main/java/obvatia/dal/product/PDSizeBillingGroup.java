package obvatia.dal.product;

import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSizeBillingGroup extends PersistenceDelegate<SizeBillingGroup> {
}

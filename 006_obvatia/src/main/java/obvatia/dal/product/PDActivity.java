package obvatia.dal.product;

import obvatia.bl.product.Activity;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDActivity extends PersistenceDelegate<Activity> {
}

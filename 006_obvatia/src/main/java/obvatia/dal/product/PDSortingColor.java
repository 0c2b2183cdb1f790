package obvatia.dal.product;

import obvatia.bl.product.SortingColor;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortingColor extends PersistenceDelegate<SortingColor> {
}

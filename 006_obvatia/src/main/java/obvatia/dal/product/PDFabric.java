package obvatia.dal.product;

import obvatia.bl.product.Fabric;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDFabric extends PersistenceDelegate<Fabric> {
}

package obvatia.dal.garment;


public class PurchaseRequisitionPriceFinderFactory {
}

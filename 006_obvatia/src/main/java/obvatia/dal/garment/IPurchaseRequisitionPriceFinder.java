package obvatia.dal.garment;


public interface IPurchaseRequisitionPriceFinder {
}

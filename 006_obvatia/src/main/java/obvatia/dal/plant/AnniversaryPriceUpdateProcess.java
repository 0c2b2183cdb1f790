package obvatia.dal.plant;

public class AnniversaryPriceUpdateProcess {
}

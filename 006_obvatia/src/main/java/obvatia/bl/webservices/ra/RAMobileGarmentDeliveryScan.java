package obvatia.bl.webservices.ra;

public class RAMobileGarmentDeliveryScan {
}

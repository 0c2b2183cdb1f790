package obvatia.bl.webservices.ra;

public class RAMobileInvoicing {
}

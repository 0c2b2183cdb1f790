package obvatia.bl.applicationaccess;

public class ProcessPrintPickOrders {
}

package obvatia.bl.printing;

public class MatShipmentListPrinting {
}

package obvatia.bl.printing;

public class ClientDeliveryNotePrinting {
}

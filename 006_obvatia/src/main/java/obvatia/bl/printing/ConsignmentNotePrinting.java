package obvatia.bl.printing;

public class ConsignmentNotePrinting {
}

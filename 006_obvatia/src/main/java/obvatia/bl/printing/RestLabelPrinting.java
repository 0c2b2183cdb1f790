package obvatia.bl.printing;

public class RestLabelPrinting {
}

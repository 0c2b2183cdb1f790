package obvatia.bl.printing;

public class WorkOrderPrinting {
}

package obvatia.bl.applicationaccess;

public class ProcessBillingMethod6Recalculation {
}

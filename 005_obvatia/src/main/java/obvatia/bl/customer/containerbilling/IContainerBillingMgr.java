package obvatia.bl.customer.containerbilling;

public interface IContainerBillingMgr {
}

package obvatia.bl.contract;

public interface IContractBillingGroupFields {
}

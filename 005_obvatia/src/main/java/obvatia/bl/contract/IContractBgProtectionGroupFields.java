package obvatia.bl.contract;

public interface IContractBgProtectionGroupFields {
}

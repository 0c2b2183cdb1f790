package obvatia.bl.contract;

public interface IContractFields {
}

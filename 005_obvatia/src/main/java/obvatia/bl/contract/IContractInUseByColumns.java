package obvatia.bl.contract;

public interface IContractInUseByColumns {
}

package obvatia.bl.contract;

public interface IContractMgr {
}

package obvatia.bl.contract;

public interface IContractLogisticsGroupFields {
}

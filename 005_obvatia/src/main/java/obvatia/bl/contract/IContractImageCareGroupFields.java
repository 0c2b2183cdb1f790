package obvatia.bl.contract;

public interface IContractImageCareGroupFields {
}

package obvatia.dal.billing;

public interface IOpenAmountARTransaction {
}

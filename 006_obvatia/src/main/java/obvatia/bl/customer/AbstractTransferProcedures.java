package obvatia.bl.customer;

public abstract class AbstractTransferProcedures {
}

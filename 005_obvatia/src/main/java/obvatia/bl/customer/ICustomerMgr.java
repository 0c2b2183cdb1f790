package obvatia.bl.customer;

public interface ICustomerMgr {
}

package obvatia.bl.customer.serviceevent;

public interface IServiceEventMgr {
}

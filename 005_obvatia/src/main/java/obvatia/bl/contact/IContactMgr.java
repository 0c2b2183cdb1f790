package obvatia.bl.contact;

public interface IContactMgr {
}

package obvatia.bl.applicationaccess;

public class ReassignContacts {
}

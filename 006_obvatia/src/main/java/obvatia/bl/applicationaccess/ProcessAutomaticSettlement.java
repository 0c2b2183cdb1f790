package obvatia.bl.applicationaccess;

public class ProcessAutomaticSettlement {
}

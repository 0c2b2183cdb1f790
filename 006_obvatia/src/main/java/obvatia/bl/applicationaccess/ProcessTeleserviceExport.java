package obvatia.bl.applicationaccess;

public class ProcessTeleserviceExport {
}

package obvatia.bl.applicationaccess;

public class ProcessTeleserviceImportContact {
}

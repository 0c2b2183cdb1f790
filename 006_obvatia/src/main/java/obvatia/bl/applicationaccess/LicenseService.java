package obvatia.bl.applicationaccess;

public class LicenseService {
}

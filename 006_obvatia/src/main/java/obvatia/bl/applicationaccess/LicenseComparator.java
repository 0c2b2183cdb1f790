package obvatia.bl.applicationaccess;

public class LicenseComparator {
}

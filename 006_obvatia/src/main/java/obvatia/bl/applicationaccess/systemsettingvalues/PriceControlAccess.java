package obvatia.bl.applicationaccess.systemsettingvalues;

public class PriceControlAccess {
}

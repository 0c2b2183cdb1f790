package obvatia.bl.applicationaccess;

public class LabelPrintersManager {
}

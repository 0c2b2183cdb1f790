package obvatia.bl.applicationaccess;

public class LabelPrintersManagerCommon {
}

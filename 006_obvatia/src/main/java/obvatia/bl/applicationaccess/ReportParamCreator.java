package obvatia.bl.applicationaccess;

public class ReportParamCreator {
}

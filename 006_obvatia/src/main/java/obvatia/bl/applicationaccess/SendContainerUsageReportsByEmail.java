package obvatia.bl.applicationaccess;

public class SendContainerUsageReportsByEmail {
}

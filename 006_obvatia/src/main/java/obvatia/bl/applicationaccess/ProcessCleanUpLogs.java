package obvatia.bl.applicationaccess;

public class ProcessCleanUpLogs {
}

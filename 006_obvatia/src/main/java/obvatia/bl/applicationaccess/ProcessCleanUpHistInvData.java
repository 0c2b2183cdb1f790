package obvatia.bl.applicationaccess;

public class ProcessCleanUpHistInvData {
}

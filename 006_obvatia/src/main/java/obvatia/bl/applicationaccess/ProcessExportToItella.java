package obvatia.bl.applicationaccess;

public class ProcessExportToItella {
}

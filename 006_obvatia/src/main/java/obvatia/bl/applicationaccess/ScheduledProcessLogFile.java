package obvatia.bl.applicationaccess;

public class ScheduledProcessLogFile implements IScheduledProcessLogFile {
}

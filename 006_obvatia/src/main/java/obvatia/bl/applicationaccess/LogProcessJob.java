package obvatia.bl.applicationaccess;

public class LogProcessJob {
}

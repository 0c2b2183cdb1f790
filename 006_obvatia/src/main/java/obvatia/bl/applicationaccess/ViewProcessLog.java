package obvatia.bl.applicationaccess;

public class ViewProcessLog {
}

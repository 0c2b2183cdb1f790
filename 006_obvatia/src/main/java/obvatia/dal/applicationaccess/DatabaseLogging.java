package obvatia.dal.applicationaccess;

public class DatabaseLogging {
}

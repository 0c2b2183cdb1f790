package obvatia.bl.applicationaccess;

public class DatabaseHealthCheckService {
}

package obvatia.bl.applicationaccess;

public class ConfigurationService {
}

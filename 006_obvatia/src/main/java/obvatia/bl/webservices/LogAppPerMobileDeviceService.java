package obvatia.bl.webservices;

public class LogAppPerMobileDeviceService {
}

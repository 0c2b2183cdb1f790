package obvatia.bl.webservices.util;

public class HelperService {
}

package obvatia.bl.applicationaccess;

public class TestEmailService {
}

package obvatia.bl.webservice.process;

public class ProcessInactivateLocker {
}

package obvatia.bl.webservice.process;

public class ProcessQuitWearer {
}

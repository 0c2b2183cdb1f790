package obvatia.bl.billing;

public class RALogFile {
}

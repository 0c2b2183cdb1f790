package obvatia.bl.applicationaccess;

public class BusinessIntelligenceProcessing {
}

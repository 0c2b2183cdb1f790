package obvatia.bl.applicationaccess;

public class ProcessAutoSoilRecalculation {
}

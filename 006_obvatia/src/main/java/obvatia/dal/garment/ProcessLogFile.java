package obvatia.dal.garment;


public class ProcessLogFile {
}

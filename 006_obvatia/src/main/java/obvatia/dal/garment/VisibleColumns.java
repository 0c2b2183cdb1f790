package obvatia.dal.garment;


public class VisibleColumns {
}

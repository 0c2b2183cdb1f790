package obvatia.bl.garment;


public abstract class GDExporter {
}

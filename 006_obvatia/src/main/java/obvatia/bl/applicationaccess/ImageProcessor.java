package obvatia.bl.applicationaccess;

public class ImageProcessor {
}

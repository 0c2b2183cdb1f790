package obvatia.bl.applicationaccess;

public class ProcessVertexAddressCleaning {
}

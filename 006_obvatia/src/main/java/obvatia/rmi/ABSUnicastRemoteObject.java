package obvatia.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base of the server's remote objects: exported on an anonymous port as soon as it is created.
 */
public abstract class ABSUnicastRemoteObject extends UnicastRemoteObject {

    private static final long serialVersionUID = 1L;

    /**
     * The UnicastRemoteObject constructor exports the object on an anonymous port. A failed export
     * throws RemoteException from every subclass constructor.
     */
    protected ABSUnicastRemoteObject() throws RemoteException {
        super();
    }
}

package obvatia.bl;

/**
 * Manager of the messages (e-mails and documents) the application server sends out.
 */
public interface IMessageMgr extends IGenericManager {
}

package obvatia.bl;

/**
 * Manager of the stored selection criteria of the dialogs.
 */
public interface ISelectionCriteriaMgr extends IGenericManager {
}

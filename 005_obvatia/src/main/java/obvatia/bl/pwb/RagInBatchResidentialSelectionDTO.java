package obvatia.bl.pwb;

import java.io.Serializable;

public class RagInBatchResidentialSelectionDTO implements Serializable {
}

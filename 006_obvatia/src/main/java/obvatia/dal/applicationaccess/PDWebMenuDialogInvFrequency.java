package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebMenuDialogInvFrequency;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDWebMenuDialogInvFrequency extends PDPOChild<WebMenuDialogInvFrequency> {
}

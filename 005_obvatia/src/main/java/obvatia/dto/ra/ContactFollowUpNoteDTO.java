package obvatia.dto.ra;

import java.io.Serializable;

public class ContactFollowUpNoteDTO implements Serializable {

}

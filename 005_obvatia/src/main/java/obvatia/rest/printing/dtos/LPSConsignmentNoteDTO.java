package obvatia.rest.printing.dtos;

import java.io.Serializable;

public class LPSConsignmentNoteDTO implements Serializable {

}

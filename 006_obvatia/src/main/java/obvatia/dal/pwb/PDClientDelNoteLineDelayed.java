package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDelNoteLineDelayed extends PersistenceDelegate<ClientDelNoteLineDelayed> {
}

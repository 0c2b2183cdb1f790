package obvatia.bl.delivery;

public final class PackingNoteHelper {

	private PackingNoteHelper() {
	}
}

package obvatia.bl.printing;

public class PackingNotePrinting {
}

package obvatia.bl.printing.delivery;

public class BufferContainerContentPrinting {
}

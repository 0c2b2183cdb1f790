package obvatia.bl.printing;

public class ContainerStickerPrinting {
}

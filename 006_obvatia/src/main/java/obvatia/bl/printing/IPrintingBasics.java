package obvatia.bl.printing;

public interface IPrintingBasics<T> {
}

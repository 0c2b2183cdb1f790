package obvatia.bl.invgen.line.sales;

public interface DescriptionForEmblemUserDefinedInterface {
}

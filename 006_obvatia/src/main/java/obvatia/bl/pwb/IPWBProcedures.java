package obvatia.bl.pwb;


public interface IPWBProcedures {
}

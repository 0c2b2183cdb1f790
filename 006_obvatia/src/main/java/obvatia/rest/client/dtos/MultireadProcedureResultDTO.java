/*
 * Wraps a single int result so it can be passed as an object. The value reads 0 until
 * setMultireadProcedureResult is called.
 */
package obvatia.rest.client.dtos;

public class MultireadProcedureResultDTO {

    private int multireadProcedureResult;

    public int getMultireadProcedureResult() {
        return multireadProcedureResult;
    }

    public void setMultireadProcedureResult(int multireadProcedureResult) {
        this.multireadProcedureResult = multireadProcedureResult;
    }
}

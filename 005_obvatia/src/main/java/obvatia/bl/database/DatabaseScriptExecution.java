package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/**
 * One run of a database script: the script, its text as run, the result (0 success, 1 failure)
 * and the reference and comment given for the run.
 */
public class DatabaseScriptExecution extends PersistentObject {

	/**
	 * Fixed at 1L, so serialized forms stay readable across builds for as long as the fields
	 * remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private DatabaseScript databaseScript;
	private StringBuilder script;
	private int result;
	private String reference;
	private String comment;

	/**
	 * Calls the superclass's no-argument constructor instead of passing id -1, so the starting id
	 * is whatever PersistentObject() sets.
	 */
	public DatabaseScriptExecution() {
		super();
	}

	public DatabaseScript getDatabaseScript() {
		return databaseScript;
	}

	public void setDatabaseScript(DatabaseScript databaseScript) {
		this.databaseScript = databaseScript;
	}

	public StringBuilder getScript() {
		return script;
	}

	/**
	 * Stores the given builder as is; the caller and this record share it afterwards.
	 */
	public void setScript(StringBuilder script) {
		this.script = script;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}

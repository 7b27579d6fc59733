package kd.fi.bcm.computing;

/** A rule script that refers to something the model does not have. */
public class ScriptAnalyzeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScriptAnalyzeException(String message) {
        super(message);
    }
}

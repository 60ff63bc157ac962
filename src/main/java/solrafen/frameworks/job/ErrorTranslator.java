package solrafen.frameworks.job;

/**
 * Turns the errors of a back end into the errors its callers report.
 */
public interface ErrorTranslator {

    Throwable translate(Throwable pThrowable);
}

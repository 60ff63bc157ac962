package solrafen.frameworks.transfer.job;

import java.io.IOException;

/**
 * Errors of the jobs that read from a storage back end.
 */
public abstract class BaseReadJob {

    /**
     * A read that ended before the bytes asked for had come.
     */
    public static class IncompleteRead extends IOException {
        private static final long serialVersionUID = 1L;

        public IncompleteRead(String pMessage) {
            super(pMessage);
        }
    }
}

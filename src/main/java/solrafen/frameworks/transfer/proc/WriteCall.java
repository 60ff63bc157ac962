package solrafen.frameworks.transfer.proc;

import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A call that writes a stream to a storage back end.
 */
public interface WriteCall<T> extends Callable<T> {

    /**
     * Hands the call the stream of the bytes it writes, before each attempt.
     */
    void setStream(InputStream pStream);

    ErrorTranslator getErrorTranslator();
}

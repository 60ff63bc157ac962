package solrafen.frameworks.httpclient;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Classification of HTTP transfer failures; service specific error classes extend it.
 */
public class HttpErrors {

    /**
     * Whether the throwable or any cause in its chain is an IOException, i.e. a failure that a
     * retry may overcome.
     * @param pThrowable Throwable or null.
     * @return {@code true} if an IOException is in the chain.
     */
    public static boolean hasRecoverableCause(Throwable pThrowable) {
        // Tracks the visited throwables so that a cyclic cause chain ends the loop.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        for (Throwable t = pThrowable; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}

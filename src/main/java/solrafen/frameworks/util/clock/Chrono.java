package solrafen.frameworks.util.clock;

import java.util.concurrent.TimeUnit;

/**
 * A stopwatch, started when it is made.
 */
public class Chrono {

    private final long mStartNanos = System.nanoTime();

    public long elapsedMillis() {
        return elapsedTime(TimeUnit.MILLISECONDS);
    }

    public long elapsedTime(TimeUnit pUnit) {
        return pUnit.convert(System.nanoTime() - mStartNanos, TimeUnit.NANOSECONDS);
    }
}

package solrafen.clouds.limelight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.LimelightException.HttpResponseException;
import solrafen.clouds.limelight.client.LimelightException.ServerError;
import solrafen.clouds.limelight.job.LimelightRetryHandler;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * The rules the jobs rest on: which errors are recoverable and how they are translated, the
 * retries, and the service settings (update, clone, toProperties).
 */
class LimelightRulesTest {

    private static LimelightException error(LimelightError pError) {
        return new LimelightException(pError, "failed");
    }

    private static HttpResponseException http(int pStatus) {
        return new HttpResponseException(LimelightError.UNKOWN, "failed", pStatus);
    }

    @Test
    void recoverableErrors() {
        assertTrue(LimelightErrors.isRecoverable(new ServerError(LimelightError.INTERNAL_ERROR, "x")));
        assertTrue(LimelightErrors.isRecoverable(error(LimelightError.EXPIRED_TOKEN)));
        assertTrue(LimelightErrors.isRecoverable(http(500)));
        assertTrue(LimelightErrors.isRecoverable(http(503)));
        assertTrue(LimelightErrors.isRecoverable(new LimelightException(LimelightError.UNKOWN, "x",
                new IllegalStateException(new IOException("reset")))));
        assertTrue(LimelightErrors.isRecoverable(
                new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "x", http(503))));
        assertTrue(LimelightErrors.isRecoverable(new BaseReadJob.IncompleteRead("short")));
    }

    @Test
    void unrecoverableErrors() {
        assertFalse(LimelightErrors.isRecoverable(http(404)));
        assertFalse(LimelightErrors.isRecoverable(error(LimelightError.PATH_NOT_FOUND)));
        assertFalse(LimelightErrors.isRecoverable(
                new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "x", http(404))));
        assertFalse(LimelightErrors.isRecoverable(new IllegalStateException("x")));
    }

    @Test
    void translationToTrap() {
        LimelightException other = error(LimelightError.PATH_NOT_FOUND);
        TrapException trap = (TrapException) LimelightErrors.TRANSLATOR.translate(other);
        assertEquals(TrapError.TRANSFER_ERROR, trap.getError());
        assertSame(other, trap.getCause());

        IllegalStateException plain = new IllegalStateException("x");
        assertSame(plain, LimelightErrors.TRANSLATOR.translate(plain));
    }

    @Test
    void retryHandlerRetriesRecoverableErrorsUpToTheLimit() {
        LimelightRetryHandler handler = new LimelightRetryHandler(3);
        assertTrue(handler.retryRequest(http(503), 1));
        assertTrue(handler.retryRequest(http(503), 3));
        assertFalse(handler.retryRequest(http(503), 4));
        assertFalse(handler.retryRequest(error(LimelightError.PATH_NOT_FOUND), 1));
    }

    @Test
    void executeWithRetryPassesLimelightErrorsUnchanged() {
        LimelightException failure = error(LimelightError.PATH_NOT_FOUND);
        AtomicInteger calls = new AtomicInteger();
        LimelightException thrown = assertThrows(LimelightException.class,
                () -> LimelightSession.executeWithRetry(() -> {
                    calls.incrementAndGet();
                    throw failure;
                }, new LimelightRetryHandler(3)));
        assertSame(failure, thrown);
        assertEquals(1, calls.get());
    }

    @Test
    void executeWithRetryWrapsOtherErrorsWithTheirRealCause() {
        IllegalStateException cause = new IllegalStateException("x");
        Callable<Void> plain = () -> {
            throw cause;
        };
        Callable<Void> wrapped = () -> {
            throw new ExecutionException(cause);
        };
        for (Callable<Void> task : List.of(plain, wrapped)) {
            LimelightException thrown = assertThrows(LimelightException.class,
                    () -> LimelightSession.executeWithRetry(task, new LimelightRetryHandler(3)));
            assertEquals(LimelightError.UNKOWN, thrown.getError());
            assertSame(cause, thrown.getCause());
        }
    }

    @Test
    void executeWithRetryRetriesRecoverableFailures() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String result = LimelightSession.executeWithRetry(() -> {
            if (calls.incrementAndGet() < 3) {
                throw http(503);
            }
            return "done";
        }, new LimelightRetryHandler(5));
        assertEquals("done", result);
        assertEquals(3, calls.get());
    }

    @Test
    void configUpdateChangesPresentKeysAndKeepsAbsentOnes() {
        Properties initial = new Properties();
        initial.setProperty(LimelightServiceConfig.PROP_LIST_CHUNK_SIZE, "50");
        initial.setProperty(LimelightServiceConfig.PROP_JOB_MAX_RETRY_COUNT, "7");
        initial.setProperty("limelight.egress.uri", "http://127.0.0.1:1/egress/");
        LimelightServiceConfig cfg = new LimelightServiceConfig(initial);
        Properties update = new Properties();
        update.setProperty(LimelightServiceConfig.PROP_JOB_MAX_RETRY_COUNT, "3");
        update.setProperty(LimelightServiceConfig.PROP_SYMLINK_SUPPORT, "true");
        cfg.updateFrom(new ConfigProps(update));
        assertEquals(3, cfg.getMaxJobsRetryCount());
        assertTrue(cfg.isSymlinkSupport());
        assertEquals(50, cfg.getListPageSize());
        assertEquals("http://127.0.0.1:1/egress/", cfg.getEgressUri());
        assertEquals(".partial", cfg.getPartialExtension());
    }

    @Test
    void configCloneIsIndependent() {
        LimelightServiceConfig cfg = new LimelightServiceConfig(new Properties());
        LimelightServiceConfig copy = cfg.clone();
        copy.getHttpConfig().setUserAgent("copy-agent");
        assertNull(cfg.getHttpConfig().getUserAgent());
        assertNotSame(cfg.getTransferConfig(), copy.getTransferConfig());
    }

    @Test
    void configToPropertiesRoundTrips() {
        Properties props = new Properties();
        props.setProperty("limelight.api.uri", "http://127.0.0.1:1/");
        props.setProperty("limelight.egress.uri", "http://127.0.0.1:1/egress/");
        props.setProperty(LimelightServiceConfig.PROP_LIST_CHUNK_SIZE, "20");
        props.setProperty(LimelightServiceConfig.PROP_JOB_MAX_RETRY_COUNT, "4");
        props.setProperty(LimelightServiceConfig.PROP_BROWSE_MAX_THREAD_COUNT, "2");
        props.setProperty(LimelightServiceConfig.PROP_BROWSE_PARTIAL_EXT, ".part");
        props.setProperty(LimelightServiceConfig.PROP_MAX_PARTIAL_FILE_SIZE, "999");
        props.setProperty(LimelightServiceConfig.PROP_MULTIPART_UPLOAD_SUPPORT, "false");
        props.setProperty(LimelightServiceConfig.PROP_MULTIPART_COMPLETION_MAXWAIT, "1234");
        props.setProperty(LimelightServiceConfig.PROP_SYMLINK_SUPPORT, "true");
        Properties out = new LimelightServiceConfig(props).toProperties();
        for (String key : props.stringPropertyNames()) {
            assertEquals(props.getProperty(key), out.getProperty(key), key);
        }
        assertEquals(out, new LimelightServiceConfig(out).toProperties());
    }
}

/*
 * Sends one byte range of a local file through a WriteCall. Before the first attempt it installs
 * its retry handler. Each attempt reopens the file, skips to the offset, hands the call a Section
 * limited to the length, and stores the call's result. An error that ends the job passes through
 * the call's error translator before it is kept.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Runs one write call, handing it a fresh stream of its bytes of the source file on each attempt.
 * Errors go through the call's error translator.
 */
public class BaseWriteJob<T> extends BaseTransferJob<T> {

    private final WriteCall<T> mCall;
    private final JobRetryHandler mRetryHandler;
    private final File mSource;
    private final long mOffset;
    private final long mLength;
    private volatile T mResult;

    public BaseWriteJob(int pIndex, WriteCall<T> pCall, JobRetryHandler pRetryHandler, File pSource,
                        long pOffset, long pLength) {
        super(pIndex);
        mCall = pCall;
        mRetryHandler = pRetryHandler;
        mSource = pSource;
        mOffset = pOffset;
        mLength = pLength;
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        // Set during prepare, so that BaseJob's retry loop consults this handler for every failed
        // attempt.
        setRetryHandler(mRetryHandler);
    }

    @Override
    protected void runImpl() throws Throwable {
        // A fresh stream for each attempt means a retry restarts at the offset, not where the
        // previous attempt stopped.
        FileInputStream in = new FileInputStream(mSource);
        try {
            // Throws EOFException when the file is shorter than the offset, which fails the
            // attempt.
            in.skipNBytes(mOffset);
            mCall.setStream(new Section(in, mLength));
            mResult = mCall.call();
        } finally {
            in.close();
        }
    }

    @Override
    protected void setError(Throwable pError) {
        // With no translator the error is kept as it is.
        super.setError(mCall.getErrorTranslator() == null ? pError : mCall.getErrorTranslator().translate(pError));
    }

    @Override
    public T getResult() {
        return mResult;
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " offset [" + mOffset + "] length [" + mLength + "]";
    }

    /**
     * The next bytes of a file stream, up to a length. Marked at its start until mark() is called,
     * so that an entity of it can be sent again.
     */
    private static class Section extends FilterInputStream {
        /**
         * The channel shares its position with the FileInputStream, so moving it changes which
         * bytes super.read returns next.
         */
        private final FileChannel mChannel;
        private long mLeft;
        private long mMarkLeft;

        Section(FileInputStream pIn, long pLength) {
            super(pIn);
            mChannel = pIn.getChannel();
            mLeft = pLength;
            // Starting at the full length makes a reset before any mark go back to the start of
            // the section.
            mMarkLeft = pLength;
        }

        @Override
        public int read() throws IOException {
            if (mLeft <= 0) {
                return -1;
            }
            int b = super.read();
            mLeft -= b < 0 ? 0 : 1;
            return b;
        }

        @Override
        public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
            if (mLeft <= 0) {
                return -1;
            }
            // Caps each read at the bytes left: with 10 left and a 4096-byte request, at most 10
            // bytes are read.
            int count = super.read(pBuf, pOff, (int) Math.min(pLen, mLeft));
            mLeft -= Math.max(count, 0);
            return count;
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public synchronized void mark(int pReadLimit) {
            mMarkLeft = mLeft;
        }

        @Override
        public synchronized void reset() throws IOException {
            // For example, with length 100, a mark at 100 left and 30 bytes read, the channel
            // moves back 30 and 100 bytes are left again.
            mChannel.position(mChannel.position() - (mMarkLeft - mLeft));
            mLeft = mMarkLeft;
        }
    }
}

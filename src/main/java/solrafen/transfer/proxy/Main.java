package solrafen.transfer.proxy;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.job.WaitForJob;
import solrafen.transfer.proxy.session.LimelightProxySession;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.SessionKey;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The start: opens a Limelight proxy session on the URI and runs one command on it.
 */
public class Main {

    private static final int TRANSFER_THREADS = 4;
    private static final int DEFAULT_CHUNK_SIZE = 8 * 1024 * 1024;
    private static final String USAGE = "usage: java -jar limelight.jar 'limelight://USER:SECRET@storage/?api.uri=URI&egress.uri=URI' COMMAND\n"
        + "  ls PATH [GLOB] | du PATH | stat PATH | mkdir [-p] PATH | rm [-f] PATH | mv SRC... DST | cp SRC... DST\n"
        + "  info PATH | df PATH | md5sum PATH | cat PATH [OFFSET LENGTH] | create LOCAL PATH\n"
        + "  put [--no-resume] [--no-checks] [--delete-first] LOCAL PATH [SINGLE_PUT|MULTIPART|DYNAMIC] [CHUNK]\n"
        + "  get PATH LOCAL [OFFSET LENGTH]";

    public static void main(String[] pArgs) {
        System.exit(run(pArgs, System.out, System.err));
    }

    /**
     * @return the exit code: 0 done, 1 failed, 2 wrong arguments
     */
    static int run(String[] pArgs, PrintStream pOut, PrintStream pErr) {
        if (pArgs.length < 2) {
            pErr.println(USAGE);
            return 2;
        }
        TrapServices services = new TrapServices(new ThreadedJobExecutor(-1, "trap-transfer", TRANSFER_THREADS));
        LimelightProxySession session = null;
        try {
            URI uri = new URI(pArgs[0]);
            session = new LimelightProxySession(services, new SessionKey(uri), new SessionConfig(new Properties()), null);
            List<String> args = new ArrayList<String>(Arrays.asList(pArgs).subList(2, pArgs.length));
            return new Main(session, uri, pOut).execute(pArgs[1], args) ? 0 : 2;
        } catch (Exception ex) {
            pErr.println(message(ex));
            if (!(ex instanceof TrapException || ex instanceof BrowseException)) {
                ex.printStackTrace(pErr);
            }
            return 1;
        } finally {
            if (session != null) {
                session.close();
            }
            services.shutdown();
        }
    }

    private static String message(Exception pEx) {
        if (pEx instanceof TrapException) {
            return ((TrapException) pEx).getError() + ": " + pEx.getMessage();
        }
        if (pEx instanceof BrowseException) {
            return ((BrowseException) pEx).getErrCode() + ": " + pEx.getMessage();
        }
        return String.valueOf(pEx);
    }

    private final LimelightProxySession mSession;
    private final BrowseSession mBrowse;
    private final URI mUri;
    private final PrintStream mOut;

    private Main(LimelightProxySession pSession, URI pUri, PrintStream pOut) {
        mSession = pSession;
        mBrowse = pSession.createBrowseSession();
        mUri = pUri;
        mOut = pOut;
    }

    /**
     * @return false when the command or its arguments are wrong
     */
    private boolean execute(String pCommand, final List<String> pArgs) throws Exception {
        final boolean flag = !pArgs.isEmpty() && pArgs.get(0).startsWith("-") && !pCommand.equals("put");
        final List<String> args = flag ? pArgs.subList(1, pArgs.size()) : pArgs;
        if (args.isEmpty()) {
            mOut.println(USAGE);
            return false;
        }
        final URI path = toUri(args.get(0));
        switch (pCommand) {
        case "ls":
        case "du":
        case "stat":
            RemoteLs ls = (RemoteLs) browse(pCommand, path, flag, pCommand.equals("ls") && args.size() > 1 ? new FileSet(args.get(1)) : null);
            print(ls.getChildren() == null ? Collections.singletonList(ls.getEntry()) : ls.getChildren());
            return true;
        case "mkdir":
            boolean made = (Boolean) browse(pCommand, path, flag);
            mOut.println(made ? "created " + path.getPath() : "exists " + path.getPath());
            return true;
        case "rm":
            browse(pCommand, path, flag);
            return true;
        case "mv":
        case "cp":
            if (args.size() < 2) {
                return false;
            }
            final URI[] sources = new URI[args.size() - 1];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = toUri(args.get(i));
            }
            browse(pCommand, toUri(args.get(args.size() - 1)), flag, (Object) sources);
            return true;
        case "info":
        case "df":
        case "md5sum":
            mOut.println(browse(pCommand, path, flag));
            return true;
        case "cat":
            final long offset = args.size() > 2 ? Long.parseLong(args.get(1)) : 0L;
            final int length = args.size() > 2 ? Integer.parseInt(args.get(2)) : 0;
            DataBuffer read = (DataBuffer) browse(pCommand, path, flag, offset, length);
            try (InputStream in = read.openInputStream()) {
                in.transferTo(mOut);
            }
            mOut.flush();
            return true;
        case "create":
            return create(args);
        case "put":
            return put(pArgs);
        case "get":
            return get(args);
        default:
            mOut.println(USAGE);
            return false;
        }
    }

    private boolean create(List<String> pArgs) throws Exception {
        if (pArgs.size() < 2) {
            return false;
        }
        File local = new File(pArgs.get(0));
        final URI path = toUri(pArgs.get(1));
        final DataBuffer buffer = new DataBuffer();
        try (InputStream in = new FileInputStream(local); OutputStream out = buffer.openOutputStream()) {
            in.transferTo(out);
        }
        final StatTimes times = new StatTimes(local.lastModified(), 0L, 0L);
        browse("create", path, false, buffer, times);
        return true;
    }

    private boolean put(List<String> pArgs) throws Exception {
        List<String> args = new ArrayList<String>(pArgs);
        boolean resume = !args.remove("--no-resume");
        boolean checks = !args.remove("--no-checks");
        boolean deleteFirst = args.remove("--delete-first");
        if (args.size() < 2) {
            return false;
        }
        File local = new File(args.get(0));
        TrapTransfer.UploadPolicy policy = args.size() > 2
            ? TrapTransfer.UploadPolicy.valueOf(args.get(2)) : TrapTransfer.UploadPolicy.SINGLE_PUT;
        int chunk = args.size() > 3 ? Integer.parseInt(args.get(3)) : DEFAULT_CHUNK_SIZE;
        TrapTransfer transfer = new TrapTransfer(toUri(args.get(1)), policy, chunk);
        transfer.setAllowResume(resume);
        transfer.setUploadStartChecksEnabled(checks);
        transfer.setDeleteBeforeUploadEnabled(deleteFirst);
        transfer.setTimeStamps(new StatTimes(local.lastModified(), 0L, 0L));
        mSession.upload(transfer, local);
        mOut.println("uploaded " + local.length() + " bytes to " + transfer.getURI().getPath());
        return true;
    }

    private boolean get(List<String> pArgs) throws Exception {
        if (pArgs.size() < 2) {
            return false;
        }
        Long offset = pArgs.size() > 3 ? Long.valueOf(pArgs.get(2)) : null;
        Long length = pArgs.size() > 3 ? Long.valueOf(pArgs.get(3)) : null;
        File local = new File(pArgs.get(1));
        try (OutputStream out = new FileOutputStream(local)) {
            mSession.download(toUri(pArgs.get(0)), offset, length, out);
        }
        mOut.println("downloaded " + local.length() + " bytes to " + local);
        return true;
    }

    private URI toUri(String pPath) {
        return RemoteFile.replacePath(mUri, pPath.startsWith("/") ? pPath : "/" + pPath, true, true);
    }

    private void print(List<RemoteFile> pFiles) {
        for (RemoteFile file : pFiles) {
            FileInfo info = file.getFileInfo();
            mOut.println((info.isDirectory() ? "d " : "- ") + String.format("%12d ", info.getLength())
                + Instant.ofEpochMilli(info.getLastModified()) + " " + file.getURI().getPath());
        }
    }

    /**
     * Runs a browse command as a job on the connector's browse executor and waits for its result.
     */
    private Object browse(final String pCommand, final URI pPath, final boolean pFlag, final Object... pOperands)
        throws Exception {
        BaseJob<Object> job = new BaseJob<Object>() {
            private volatile Object mResult;

            @Override
            protected void runImpl() throws Exception {
                mResult = browseCommand(pCommand, pPath, pFlag, pOperands);
            }

            @Override
            public Object getResult() {
                return mResult;
            }
        };
        mSession.getBrowseExecutor().execute(job);
        return new WaitForJob(job).waitForResult();
    }

    /**
     * @param pOperands the glob filter of ls, the sources of mv and cp, the offset and length of cat,
     *        the content and times of create
     * @return what the browse operation returns; null for rm, mv, cp and create
     */
    private Object browseCommand(String pCommand, URI pPath, boolean pFlag, Object[] pOperands) throws Exception {
        switch (pCommand) {
        case "ls":
            return mBrowse.remoteLs(pPath, (FileSet) pOperands[0]);
        case "du":
            return mBrowse.remoteDu(pPath, null);
        case "stat":
            return mBrowse.remoteStat(pPath, true);
        case "mkdir":
            return mBrowse.remoteMkdir(pPath, pFlag, null);
        case "rm":
            mBrowse.remoteRm(pPath, pFlag);
            return null;
        case "mv":
            mBrowse.remoteMv((URI[]) pOperands[0], pPath);
            return null;
        case "cp":
            mBrowse.remoteCp((URI[]) pOperands[0], pPath);
            return null;
        case "info":
            return mBrowse.remoteInfo(pPath);
        case "df":
            return mBrowse.remoteDf(pPath);
        case "md5sum":
            return mBrowse.remoteMd5sum(pPath);
        case "cat":
            return mBrowse.remoteRead(pPath, new DataBuffer(), (Long) pOperands[0], (Integer) pOperands[1]);
        default: // create
            mBrowse.remoteCreate(pPath, (DataBuffer) pOperands[0], (StatTimes) pOperands[1], null);
            return null;
        }
    }
}

/*
 * Browse operations a storage connector offers on remote URIs, each failing with BrowseException.
 * AbstractConnector.createBrowseSession supplies an implementation, and AbstractBrowseSession
 * converts other exceptions into SESSION_OPERATION_ERROR.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.net.URI;
import java.util.Map;

/**
 * The browse operations on a remote storage.
 */
public interface BrowseSession {

    /**
     * RemoteLs.filter can apply a FileSet to a listing: it keeps the children whose base name
     * matches one pattern, and a null FileSet keeps them all.
     */
    RemoteLs remoteLs(URI pUri, FileSet pFilters) throws BrowseException;

    RemoteLs remoteStat(URI pUri, boolean pMeta) throws BrowseException;

    RemoteLs remoteDu(URI pUri, FileSet pFilters) throws BrowseException;

    RemoteLs remoteLsBatch(URI pUri, String pBatch, boolean pRecursive, boolean pMeta) throws BrowseException;

    boolean remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pTimes) throws BrowseException;

    void remoteRm(URI pUri, boolean pForce) throws BrowseException;

    void remoteMv(URI[] pSrc, URI pDst) throws BrowseException;

    void remoteCp(URI[] pSrc, URI pDst) throws BrowseException;

    String remoteInfo(URI pUri) throws BrowseException;

    String remoteDf(URI pUri) throws BrowseException;

    String remoteMd5sum(URI pUri) throws BrowseException;

    DataBuffer remoteRead(URI pUri, DataBuffer pBuffer, long pStartOffset, int pBytesToRead) throws BrowseException;

    void remoteCreate(URI pUri, DataBuffer pBuffer, StatTimes pDates, Map<String, Object> pAttrs)
        throws BrowseException;
}

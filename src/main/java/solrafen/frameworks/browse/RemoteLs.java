package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The result of a listing: the entry listed and its children (null for a file).
 */
public class RemoteLs {

    private final URI mURI;
    private final RemoteFile mEntry;
    private final List<RemoteFile> mChildren;

    public RemoteLs(URI pURI, RemoteFile pEntry, RemoteFile[] pChildren) {
        this(pURI, pEntry, pChildren == null ? null : Arrays.asList(pChildren));
    }

    public RemoteLs(URI pURI, RemoteFile pEntry, List<RemoteFile> pChildren) {
        mURI = pURI;
        mEntry = pEntry;
        mChildren = pChildren;
    }

    public RemoteFile getEntry() {
        return mEntry;
    }

    public List<RemoteFile> getChildren() {
        return mChildren;
    }

    /**
     * @return the listing with the children whose base name the file set matches; null keeps all
     */
    public RemoteLs filter(FileSet pFilter) {
        if (pFilter == null || mChildren == null) {
            return this;
        }
        List<RemoteFile> kept = new ArrayList<RemoteFile>();
        for (RemoteFile child : mChildren) {
            if (pFilter.matches(child.getBaseName())) {
                kept.add(child);
            }
        }
        return new RemoteLs(mURI, mEntry, kept);
    }
}

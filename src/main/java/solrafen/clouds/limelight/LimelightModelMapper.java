/*
 * Converts Limelight client stats and listing entries into the browse framework's FileInfo,
 * RemoteFile and RemoteLs types for LimelightBrowseSession.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.limelight.client.model.FileObject;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;

import java.net.URI;
import java.util.ArrayList;

public class LimelightModelMapper {

	/**
	 * Directories get only a modification time, while files also get their size; the stat times
	 * take mtime and ctime, with zero as the middle argument.
	 */
	static FileInfo.Default toFileInfo(FileStats stats) {
		FileInfo.Default result = stats.isDirectory()
				? new FileInfo.Default(stats.getMtime())
				: new FileInfo.Default(stats.getMtime(), stats.getSize());
		result.setStatTimes(new StatTimes(stats.getMtime(),
				0L, stats.getCtime()));
		return result;
	}

	static RemoteFile toRemoteFile(URI referenceUri, FileObject fileObject)
			throws IllegalArgumentException {
		return new RemoteFile(
				replacePath(referenceUri, fileObject.getPath()),
				toFileInfo(fileObject.getStats()));
	}

	/**
	 * Child URIs are derived from the listing's reference URI with the entry's path, through
	 * RemoteFile.replacePath.
	 */
	static URI replacePath(URI referenceUri, String path) throws IllegalArgumentException {
		return RemoteFile.replacePath(referenceUri, path, true, true);
	}


	/**
	 * A null list gives a RemoteLs without children, as for plain files; otherwise each entry is
	 * converted in listing order.
	 */
	static RemoteLs toRemoteLs(URI uri,
							   RemoteFile remoteFile, ArrayList<FileObject> files)
			throws IllegalArgumentException {
		if (files == null) {
			return new RemoteLs(uri, remoteFile, (RemoteFile[]) null);
		} else {
			ArrayList<RemoteFile> res = new ArrayList<RemoteFile>(files.size());
			for (FileObject fileObject: files) {
				res.add(toRemoteFile(uri, fileObject));
			}
			return new RemoteLs(uri, remoteFile, res);
		}
	}
}

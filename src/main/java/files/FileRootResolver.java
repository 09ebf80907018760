/*
 * Maps a content URI path of the form /<root name>/<relative path> to a file under a root
 * registered in rootsByName by name. It resolves the file canonically and rejects any result that
 * lands outside that root.
 */
package files;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class FileRootResolver {
	public final String authority;
	public final HashMap rootsByName = new HashMap();

	public FileRootResolver(String authority) {
		this.authority = authority;
	}

	public final File getFileForUri(Uri uri) {
		String path = uri.getEncodedPath();
		// The path needs a second '/'. For example, "/cache/a/b.txt" gives root "cache" and
		// relative path "a/b.txt". Without the slash, indexOf returns -1 and substring throws.
		int rootStart = path.indexOf('/', 1);
		String rootName = Uri.decode(path.substring(1, rootStart));
		String dirPath = Uri.decode(path.substring(rootStart + 1));
		// An unregistered root name raises IllegalArgumentException.
		File root = (File) rootsByName.get(rootName);
		if (root == null) {
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		} else {
			File file = new File(root, dirPath);

			try {
				// Canonicalizing resolves ".." and symbolic links, so the prefix check below tests
				// the real location.
				file = file.getCanonicalFile();
			} catch (IOException e) {
				throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
			}

			String rootPath = root.getPath();
			String filePath = file.getPath();
			// Compare whole path segments so a sibling directory sharing the root's prefix is rejected
			if (!filePath.equals(rootPath)
					&& !filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
				throw new SecurityException("Resolved path jumped beyond configured root");
			} else {
				return file;
			}
		}
	}
}

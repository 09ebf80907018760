package files;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves files under the roots named in the provider's "android.support.FILE_PROVIDER_PATHS"
 * meta-data as content:// URIs of the form content://authority/rootName/relative/path. The
 * provider must not be exported and must grant URI permissions, so other apps only reach a file
 * through a grant on an Intent.
 */
public class FileUris extends ContentProvider {
	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
	private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
	private static final File DEVICE_ROOT = new File("/");

	private FileRootResolver resolver;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		if (info.exported) {
			throw new SecurityException("Provider must not be exported");
		}
		if (!info.grantUriPermissions) {
			throw new SecurityException("Provider must grant uri permissions");
		}
		// Several authorities may be declared separated by ';'; the first one names the roots.
		resolver = getResolver(context, info.authority.split(";")[0]);
	}

	/**
	 * The file must lie under one of the configured roots, otherwise IllegalArgumentException.
	 * Example: files-path "files" with path "." and filesDir/a b.genome give
	 * content://authority/files/a%20b.genome.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		FileRootResolver roots = getResolver(context, authority);
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		// The root with the longest path that contains the file wins.
		Map.Entry mostSpecific = null;
		Iterator entries = roots.rootsByName.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry root = (Map.Entry) entries.next();
			String rootPath = ((File) root.getValue()).getPath();
			if (belongsToRoot(path, rootPath)
					&& (mostSpecific == null || rootPath.length() > ((File) mostSpecific.getValue()).getPath().length())) {
				mostSpecific = root;
			}
		}
		if (mostSpecific == null) {
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		}
		String rootPath = ((File) mostSpecific.getValue()).getPath();
		// Strip the root and the separator after it, e.g. "/data/files/x.genome" under
		// "/data/files" leaves "x.genome".
		if (rootPath.endsWith("/")) {
			path = path.substring(rootPath.length());
		} else {
			path = path.substring(rootPath.length() + 1);
		}
		path = Uri.encode((String) mostSpecific.getKey()) + '/' + Uri.encode(path, "/");
		return new Uri.Builder().scheme("content").authority(roots.authority).encodedPath(path).build();
	}

	private static boolean belongsToRoot(String path, String rootPath) {
		return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
	}

	/**
	 * Read from the paths XML on each call, so the roots always follow the context's current
	 * directories.
	 */
	private static FileRootResolver getResolver(Context context, String authority) {
		try {
			return parseRoots(context, authority);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
		}
	}

	/**
	 * Reads elements like &lt;files-path name="files" path="."/&gt;. Each root is stored
	 * canonical, so FileRootResolver and getUriForFile compare real locations.
	 */
	private static FileRootResolver parseRoots(Context context, String authority) throws IOException, XmlPullParserException {
		FileRootResolver roots = new FileRootResolver(authority);
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		}
		XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
		if (in == null) {
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
		}
		int type;
		while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = in.getName();
			String name = in.getAttributeValue(null, "name");
			String path = in.getAttributeValue(null, "path");
			File target = null;
			if ("root-path".equals(tag)) {
				target = DEVICE_ROOT;
			} else if ("files-path".equals(tag)) {
				target = context.getFilesDir();
			} else if ("cache-path".equals(tag)) {
				target = context.getCacheDir();
			} else if ("external-path".equals(tag)) {
				target = Environment.getExternalStorageDirectory();
			} else if ("external-files-path".equals(tag)) {
				target = context.getExternalFilesDir(null);
			} else if ("external-cache-path".equals(tag)) {
				target = context.getExternalCacheDir();
			}
			if (target != null) {
				if (name == null || name.length() == 0) {
					throw new IllegalArgumentException("Name must not be empty");
				}
				File root = path == null ? target : new File(target, path);
				try {
					roots.rootsByName.put(name, root.getCanonicalFile());
				} catch (IOException e) {
					throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
				}
			}
		}
		in.close();
		return roots;
	}

	/**
	 * Only the display name and size columns are known; other requested columns are dropped.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = resolver.getFileForUri(uri);
		if (projection == null) {
			projection = COLUMNS;
		}
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int i = 0;
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[i] = OpenableColumns.SIZE;
				values[i++] = file.length();
			}
		}
		String[] outCols = new String[i];
		Object[] outValues = new Object[i];
		System.arraycopy(cols, 0, outCols, 0, i);
		System.arraycopy(values, 0, outValues, 0, i);
		MatrixCursor cursor = new MatrixCursor(outCols, 1);
		cursor.addRow(outValues);
		return cursor;
	}

	/**
	 * The MIME type comes from the extension, e.g. "png" gives "image/png". Unknown or missing
	 * extensions give "application/octet-stream".
	 */
	@Override
	public String getType(Uri uri) {
		File file = resolver.getFileForUri(uri);
		int lastDot = file.getName().lastIndexOf('.');
		if (lastDot >= 0) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(lastDot + 1));
			if (mime != null) {
				return mime;
			}
		}
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		File file = resolver.getFileForUri(uri);
		return file.delete() ? 1 : 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = resolver.getFileForUri(uri);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}

package com.zaltatec.sdk.must.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves files read-only as content://&lt;authority&gt;/&lt;root name&gt;/&lt;relative path&gt;,
 * for files under the roots registered for that authority. Any other path is refused.
 */
public class FileProvider extends ContentProvider {
    private static final String TAG = FileProvider.class.getSimpleName();
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    private static final String DEFAULT_TYPE = "application/octet-stream";

    /**
     * Keyed by authority and consulted on every request. A URI whose authority has no entry is
     * refused with SecurityException, and registering again for an authority replaces the earlier
     * strategy.
     */
    private static final Map<String, SimplePathStrategy> sStrategies = new HashMap<String, SimplePathStrategy>();

    /**
     * Maps root names to folders, and a content URI of that authority to a file under them.
     */
    public static class SimplePathStrategy {
        private final String mAuthority;
        /**
         * Maps a root name to its canonical folder. Adding the same name again replaces the
         * folder.
         */
        private final HashMap<String, File> mRoots = new HashMap<String, File>();

        public SimplePathStrategy(String authority) {
            mAuthority = authority;
        }

        /**
         * The root is kept in canonical form, so links inside it cannot lead outside.
         */
        public void addRoot(String name, File root) {
            try {
                root = root.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
            }
            mRoots.put(name, root);
        }

        /**
         * Throws SecurityException for another authority, an unknown root or a path that leaves
         * its root.
         */
        public File getFileForUri(Uri uri) {
            if (!mAuthority.equals(uri.getAuthority())) {
                throw new SecurityException("Unknown authority " + uri.getAuthority());
            }
            List<String> segments = uri.getPathSegments();
            if (segments.size() < 2) {
                throw new SecurityException("No file in " + uri);
            }
            File root = mRoots.get(segments.get(0));
            if (root == null) {
                throw new SecurityException("Unable to find configured root for " + uri);
            }
            File file = root;
            // Segments are appended as given, so a ".." segment still counts at this point. The
            // canonical check below is what catches it.
            for (int i = 1; i < segments.size(); i++) {
                file = new File(file, segments.get(i));
            }
            try {
                // Canonicalizing resolves ".", ".." and symbolic links before the containment
                // check. For example, root /data/x with path files/../../y becomes /data/y and is
                // refused.
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new SecurityException("Failed to resolve canonical path for " + file);
            }
            if (!isUnder(root, file)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        }

        private static boolean isUnder(File root, File file) {
            String rootPath = root.getPath();
            String path = file.getPath();
            // The trailing slash keeps a sibling such as /data/xyz from passing as being under
            // /data/x.
            if (!rootPath.endsWith("/")) {
                rootPath = rootPath + "/";
            }
            // The length check refuses the root folder itself.
            return path.startsWith(rootPath) && path.length() > rootPath.length();
        }
    }

    public static void registerPathStrategy(String authority, SimplePathStrategy strategy) {
        sStrategies.put(authority, strategy);
    }

    private static File getFileForUri(Uri uri) {
        SimplePathStrategy strategy = sStrategies.get(uri.getAuthority());
        if (strategy == null) {
            throw new SecurityException("No path strategy for " + uri.getAuthority());
        }
        return strategy.getFileForUri(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = getFileForUri(uri);
        // A null projection means both known columns.
        if (projection == null) {
            projection = COLUMNS;
        }
        // Only the display name and the size are known; other columns are left out.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[count] = OpenableColumns.DISPLAY_NAME;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[count] = OpenableColumns.SIZE;
                values[count++] = file.length();
            }
        }
        // The arrays are trimmed to the columns that matched. A projection with neither column
        // gives a cursor with no columns and one empty row.
        String[] outCols = new String[count];
        Object[] outValues = new Object[count];
        System.arraycopy(cols, 0, outCols, 0, count);
        System.arraycopy(values, 0, outValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(outCols, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);
        String name = file.getName();
        // For example, "Report.PDF" looks up "pdf". Locale.US keeps the lowercasing the same on
        // every device locale. A name without a dot, or an unknown extension, gets DEFAULT_TYPE.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return DEFAULT_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileForUri(uri);
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "openFile: %s", file);
        }
        // The mode argument is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused for every URI, including valid ones.
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}

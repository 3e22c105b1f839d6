package org.fenbenia.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/** Gives Android's installer a strictly validated content URI for its private update cache. */
public final class UpdateProvider extends ContentProvider {

    /**
     * Matches the 43-character URL-safe, unpadded encoding of a SHA-256 digest.
     */
    private static final Pattern SHA256 = Pattern.compile("[A-Za-z0-9_-]{43}");

    static File apk(Context context) {
        // One fixed cache path shared by the installer and this provider.
        return new File(context.getCacheDir(), "updates/update.apk");
    }

    static Uri uri(Context context, String sha256) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updates")
                .appendPath(sha256)
                .appendPath("update.apk")
                .build();
    }

    private String checkedSource(Uri uri) throws FileNotFoundException {
        var path = uri.getPathSegments();
        // Rebuilding and comparing rejects any other scheme, authority, extra segment, query or
        // fragment.
        if (path.size() != 2
                || !SHA256.matcher(path.get(0)).matches()
                || !uri.equals(uri(getContext(), path.get(0))))
            throw new FileNotFoundException("Unknown update resource");
        return path.get(0);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is served.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read access only");
        var source = checkedSource(uri);
        try (var descriptor =
                ParcelFileDescriptor.open(
                        apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY)) {
            // Hashing reads through a duplicate that shares the file offset; closing this stream
            // closes only the duplicate.
            try (var verify =
                    new ParcelFileDescriptor.AutoCloseInputStream(descriptor.dup())) {
                if (!source.equals(UpdateInstaller.fingerprint(verify)))
                    throw new FileNotFoundException("APK SHA-256 mismatch");
            }
            // Hashing left the shared offset at the end, so it is rewound before the descriptor is
            // handed out.
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
            // A further duplicate is returned because the try-with-resources closes the original.
            return descriptor.dup();
        } catch (FileNotFoundException notFound) {
            // Keeps specific messages such as the digest mismatch instead of wrapping them.
            throw notFound;
        } catch (IOException | ErrnoException | NoSuchAlgorithmException verificationFailure) {
            var notFound = new FileNotFoundException("Could not verify the update APK");
            notFound.initCause(verificationFailure);
            throw notFound;
        }
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        try {
            checkedSource(uri);
        } catch (FileNotFoundException notFound) {
            // Unknown URIs yield no cursor rather than an exception.
            return null;
        }
        var file = apk(getContext());
        if (!file.isFile()) return null;
        // Only the display name is filled; any other requested column stays null.
        var columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        var result = new MatrixCursor(columns);
        var row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
                row[i] = "Clash-of-Rust-update.apk";
        }
        result.addRow(row);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

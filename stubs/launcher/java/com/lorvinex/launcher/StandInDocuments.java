/*
 * Stand-in (not app code) for a documents provider, the part of the Android host whose folder
 * picker hands the app a tree Uri. It serves one folder of this machine as the tree "root":
 * createDocument makes a file of the given name in it, openDocument opens one, the queries list
 * them. install(folder) registers it under AUTHORITY and returns the folder's tree Uri, as the
 * picker would return it when the user chose the folder. The launcher's `pick FOLDER` step calls it.
 */
package com.lorvinex.launcher;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class StandInDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "com.lorvinex.standin.documents";
    private static final String ROOT = "root";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private static File folder;

    public static Uri install(File dir) {
        folder = dir;
        dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Registered.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(c, id);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        String[] names = folder.list();
        if (names != null) for (String n : names) row(c, n);
        return c;
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return ROOT.equals(parent) && !ROOT.equals(id);
    }

    @Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        try {
            if (!new File(folder, name).createNewFile()) throw new FileNotFoundException(name + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return name;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder, id), ParcelFileDescriptor.parseMode(mode));
    }

    private static void row(MatrixCursor c, String id) {
        boolean root = ROOT.equals(id);
        File f = root ? folder : new File(folder, id);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, root ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_FLAGS, root ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }

    /**
     * What is registered under AUTHORITY: Robolectric's resolver queries a provider in the old form,
     * which DocumentsProvider refuses (a phone's uses the new one), so each call is passed on in the
     * form the documents provider takes.
     */
    public static final class Registered extends android.content.ContentProvider {
        private final StandInDocuments documents = new StandInDocuments();

        @Override public void attachInfo(android.content.Context context, ProviderInfo info) {
            super.attachInfo(context, info);
            documents.attachInfo(context, info);
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return documents.query(uri, projection, (android.os.Bundle) null, null);
        }

        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override public String getType(Uri uri) { return documents.getType(uri); }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }
}

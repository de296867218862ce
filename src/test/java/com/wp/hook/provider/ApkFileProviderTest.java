/*
 * Checks the content provider registered under AUTH. Files under the external cache and external
 * files directories are served by relative or absolute path, with name and size columns, and
 * always read-only. Anything outside those two bases, or missing, is refused. setUp registers the
 * provider with Robolectric before each test, and the helpers write files and build content URIs
 * whose path is the requested file.
 */
package com.wp.hook.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
    private static final String AUTH = "com.game.ai.apkprovider";
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApkFileProvider.class, AUTH);
        resolver = context.getContentResolver();
    }

    private static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static Uri uri(String path) {
        // The path is passed in as written, so relative names, absolute paths and "../" segments
        // all reach the provider unchanged.
        return new Uri.Builder().scheme("content").authority(AUTH).path(path).build();
    }

    private String read(Uri uri, String mode) throws IOException {
        // The stream closes the descriptor (Robolectric cannot close a ParcelFileDescriptor on Java 17).
        try (FileInputStream in = new FileInputStream(resolver.openFileDescriptor(uri, mode).getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFilesUnderExternalCacheAndFilesReadOnly() throws Exception {
        File apk = write(context.getExternalCacheDir(), "update-7.apk", "APK");
        write(context.getExternalFilesDir(null), "notes.txt", "hello");

        Cursor c = resolver.query(uri("update-7.apk"), null, null, null, null);
        c.moveToFirst();
        assertEquals("update-7.apk", c.getString(c.getColumnIndex("_display_name")));
        // The size 3 is the byte length of "APK".
        assertEquals(3L, c.getLong(c.getColumnIndex("_size")));
        c.close();
        assertEquals("APK", read(uri("update-7.apk"), "r"));
        // An absolute path that lies inside a base resolves to the same file.
        assertEquals("APK", read(uri(apk.getAbsolutePath()), "r"));
        assertEquals("hello", read(uri("notes.txt"), "r"));
        // A type is returned for any name, including one that was never written.
        assertEquals("application/octet-stream", resolver.getType(uri("notes.bin")));

        // A write request still gets a read-only descriptor.
        try (FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(uri("update-7.apk"), "w").getFileDescriptor())) {
            out.write(1);
            fail("descriptor must be read-only");
        } catch (IOException expected) {
        }
        // The content is unchanged after the refused write.
        assertEquals("APK", read(uri("update-7.apk"), "r"));
    }

    @Test
    public void refusesPathsOutsideTheTwoBases() throws Exception {
        File cache = context.getExternalCacheDir();
        File secret = write(context.getFilesDir(), "secret.txt", "s");
        // The sibling's name only extends the cache directory's name, so refusing it shows that
        // containment is checked by directory, not by string prefix.
        File sibling = write(new File(cache.getParentFile(), cache.getName() + "2"), "x.apk", "x");
        // The cases are: escaping with "../", a relative path into internal files, absolute paths
        // outside both bases, and a name that does not exist.
        String[] refused = {
                "../" + cache.getName() + "2/x.apk",
                cache.toPath().relativize(secret.toPath()).toString(),
                secret.getAbsolutePath(),
                sibling.getAbsolutePath(),
                "missing.apk"
        };
        // For each case, query answers null and open throws FileNotFoundException.
        for (String path : refused) {
            assertNull(path, resolver.query(uri(path), null, null, null, null));
            try {
                resolver.openFileDescriptor(uri(path), "r").close();
                fail("opened " + path);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}

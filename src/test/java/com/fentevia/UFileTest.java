package com.fentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.fentevia.util.UFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** UFile on files in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class UFileTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final String dir = c.getCacheDir() + "/u/f/";

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String names() {
        String[] names = new File(dir).list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private void file(String name, long size, long ageMs) throws Exception {
        RandomAccessFile f = new RandomAccessFile(dir + name, "rw");
        f.setLength(size);
        f.close();
        new File(dir + name).setLastModified(System.currentTimeMillis() - ageMs);
    }

    @Test
    public void savesReadsCopiesMovesAndDeletes() {
        assertTrue(UFile.saveFile(dir, "a.txt", "hello".getBytes()));
        assertTrue(UFile.copyFile(dir + "b.txt", dir + "a.txt"));
        assertTrue(UFile.moveFile(dir + "c.txt", dir + "b.txt"));
        assertEquals("[a.txt, c.txt]", names());
        assertEquals("hello", new String(UFile.readFile(dir, "c.txt")));
        assertTrue(UFile.saveFile(dir, "p.jpg", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        assertEquals(3, UFile.getFileBitmap(dir + "p.jpg").getHeight());
        assertEquals(4, ((BitmapDrawable) UFile.getFileDrawable(c.getResources(), dir + "p.jpg")).getBitmap().getWidth());
        assertTrue(UFile.deleteFile(new File(c.getCacheDir(), "u")));
        assertNull(UFile.readFile(dir, "a.txt"));
    }

    /** Cache: files at least `time` seconds old go, and all go past 100 MB; no card: nothing is written. */
    @Test
    public void cacheLimitsAndUnmountedCard() throws Exception {
        UFile.makeDirectory(dir);
        file("old", 1, 61000);
        file("new", 99999999, 30000);
        UFile.cacheFileCheck(dir, 60);
        assertEquals("[new]", names());
        file("more", 1, 0);
        UFile.cacheFileCheck(dir, 60);
        assertEquals("[more, new]", names());
        file("more", 2, 0);
        UFile.cacheFileCheck(dir, 60);
        assertEquals("[]", names());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(UFile.saveFile(dir, "x", new byte[1]));
        assertEquals("[]", names());
    }
}

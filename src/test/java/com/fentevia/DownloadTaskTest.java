package com.fentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.brivirio.AppHost;
import com.brivirio.util.Util;
import com.fentevia.data.DownLoadData;
import com.fentevia.task.DownloadTask;
import com.fentevia.util.UFile;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** DownloadTask with one file already there and one cancelled while it comes in, and a stalled server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest implements DownloadTask.OnDownloadTaskListener {
    private final Context c = RuntimeEnvironment.getApplication();
    private final String dir = c.getCacheDir() + "/down/";
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private volatile String count = "", size = "", end = "";

    private DownLoadData item(String url, String name, int size) {
        DownLoadData d = new DownLoadData();
        d.strUrl = url + name;
        d.strSavePath = dir;
        d.strSaveFileName = name;
        d.size = size;
        return d;
    }

    /** A server of 20000-byte files: 8 KB at once, then tail bytes when rest is let go. */
    private HttpServer server(CountDownLatch rest, int tail) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            x.sendResponseHeaders(200, 20000);
            x.getResponseBody().write(new byte[8192]);
            x.getResponseBody().flush();
            try {
                rest.await();
                x.getResponseBody().write(new byte[tail]);
            } catch (Exception e) {
            }
            x.close();
        });
        server.start();
        return server;
    }

    @Test
    public void skipsFilesThereReportsProgressAndStopsWhenCancelled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer server = server(rest, 11808);
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        UFile.saveFile(dir, Util.getHashCode("have.png"), "old".getBytes());
        DownloadTask task = new DownloadTask(c, 7, Arrays.asList(item(url, "have.png", 0), item(url, "big.bin", 20000)));
        task.setOnDownloadTaskListener(this);
        task.execute();
        assertTrue(AppHost.runUntil(() -> !size.isEmpty() && !size.startsWith("0/"), 3000));
        task.cancel(false);
        rest.countDown();
        assertTrue(AppHost.runUntil(() -> !new File(dir, Util.getHashCode("big.bin")).exists(), 3000));
        AppHost.run(300);
        server.stop(0);
        assertEquals("cancel 7", end);
        assertTrue(count.endsWith("/2"));
        assertTrue(size.endsWith("/20000"));
        assertEquals("old", new String(UFile.readFile(dir, Util.getHashCode("have.png"))));
        assertFalse(asked.contains("/have.png"));
        assertEquals("[/big.bin]", asked.toString());
    }

    /** A server that stops sending the body: the read times out and the task ends with an IO error. */
    @Test
    public void stalledBodyEndsInAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer server = server(rest, 0); // nothing after the first 8 KB until the test ends
        DownloadTask task = new DownloadTask(c, 7, Arrays.asList(item("http://localhost:" + server.getAddress().getPort() + "/", "slow.bin", 20000)));
        task.setOnDownloadTaskListener(this);
        task.execute();
        boolean ended = AppHost.runUntil(() -> !end.isEmpty(), 60000);
        rest.countDown();
        server.stop(0);
        assertTrue(ended);
        assertEquals("error 3", end);
        assertFalse(new File(dir, Util.getHashCode("slow.bin")).exists());
    }

    public void onDownloadCount(int nCount, int nTotal) {
        count = nCount + "/" + nTotal;
    }

    public void onDownloadSize(int downSize, int totalSize) {
        size = downSize + "/" + totalSize;
    }

    public void onDownloadError(int result, int nMode) {
        end = "error " + result;
    }

    public void onDownloadCancel(int nMode) {
        end += "cancel " + nMode;
    }

    public void onDownloadcompleted() {
        end = "done";
    }
}

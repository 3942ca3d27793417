/*
 * Tests getVersion, updateApp and showlog through DartSide. A local HTTP server on a free port
 * answers each request with headers only, and updateApp reads the offered version from the file
 * name, either in the path or in Content-Disposition; only a version above 1.0.8 goes further. The
 * update then needs, in order, permission to install packages, the storage permission, a
 * DownloadManager request, and, once the download completes, an archive signed like the installed
 * app before the installer is started.
 */
package com.nornefen.kdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.nornefen.kdh.uniplugin_kdh.ble.BluetoothBleUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

/** The app version and update, and a log line from the JS side. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * 1.0.10 is above 1.0.8 only when the parts are compared as numbers; compared as text,
     * "1.0.10" sorts before "1.0.8".
     */
    static final String NEWER = "/radio-v1.0.10-release.apk"; // newer than 1.0.8 only by number
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    HttpServer server;
    String base;
    DartSide dart;
    DownloadManager downloads;

    @Before
    public void start() throws IOException {
        BluetoothBleUtil.removeBluetoothBleListener();
        // Answers every HEAD; /latest names its file only in Content-Disposition.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/latest")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=radio-v1.0.8-release.apk");
            }
            // Length -1 sends no body; these tests need only the status and headers.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dart = new DartSide();
        // The shadow of this service records requests, which the tests count and inspect; nothing
        // is actually downloaded.
        downloads = dart.activity.getSystemService(DownloadManager.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    Map<?, ?> update(String path) {
        return (Map<?, ?>) dart.call("updateApp", base + path);
    }

    @Test
    public void updateAppReadsTheVersionFromTheFileName() {
        assertEquals("1.0.8", dart.call("getVersion"));
        Map<?, ?> answer = update("/radio.apk");
        assertEquals(false, answer.get("success"));
        // The message also serves as the assertion's failure text, so a wrong answer shows what it
        // was.
        assertTrue((String) answer.get("message"), ((String) answer.get("message")).contains("Unable to resolve version number"));
        // /latest names version 1.0.8 only in its header, which equals the installed version.
        answer = update("/latest");
        assertEquals(false, answer.get("success"));
        assertTrue((String) answer.get("message"), ((String) answer.get("message")).contains("It's the latest version"));
        // Neither refusal queues a download.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void newerVersionAsksForInstallThenStoragePermissionThenDownloads() {
        ShadowActivity activity = shadowOf(dart.activity);
        // Without install permission, the first call opens the unknown-sources settings for this
        // package and answers success false.
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, update(NEWER).get("success"));
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.nornefen.kdh", settings.intent.getDataString());

        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(false, update(NEWER).get("success"));
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        // Denying the storage permission with the request code the app asked with leaves nothing
        // queued.
        dart.activity.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Once the application holds the permission and the grant is reported, the update resumes
        // and queues the given URL for download into app_update.apk under a download directory.
        dart.activity.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(base + NEWER, request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/download/app_update.apk"));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Progress arrives asynchronously, so this polls up to 400 times for 25 ms each, 10 s in
        // all, until the first event appears.
        for (int i = 0; i < 400 && dart.events("downloadProgress").isEmpty(); i++) {
            dart.idle(Duration.ofMillis(25));
        }
        // A successful status is reported as progress 100.
        assertEquals(100, dart.events("downloadProgress").get(0));
    }

    /** Runs an update whose download completes with an archive of this package signed by signer. */
    Object completedUpdate(Signature signer) {
        Handler main = new Handler(Looper.getMainLooper());
        // The request this update queues is expected under the id equal to the count before the
        // call.
        long id = shadowOf(downloads).getRequestCount();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Posted before updateApp runs, this waits for the update to queue its request and
        // register its completion receiver, posting itself again every 10 ms until both exist.
        main.post(new Runnable() {
            @Override
            public void run() {
                // Once the download is queued and its receiver registered, it completes.
                if (shadowOf(downloads).getRequestCount() == id
                        || !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete)) {
                    main.postDelayed(this, 10);
                    return;
                }
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
                File apk = new File(request.getDestination().getPath());
                try (FileOutputStream out = new FileOutputStream(apk)) {
                    // The file holds only two bytes; the package manager's shadow answers for its
                    // contents through setPackageArchiveInfo below.
                    out.write(new byte[]{'P', 'K'});
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                PackageInfo archive = new PackageInfo();
                archive.packageName = "com.nornefen.kdh";
                archive.signatures = new Signature[]{signer};
                shadowOf(dart.activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                // The completion broadcast carries the download id, after which the app checks the
                // archive's signature against the installed package.
                dart.activity.sendBroadcast(complete);
            }
        });
        return ((Map<?, ?>) dart.call("updateApp", base + NEWER)).get("message");
    }

    @Test
    public void completedDownloadIsInstalledOnlyWhenSignedAsTheInstalledApp() throws Exception {
        ShadowPackageManager packages = shadowOf(dart.activity.getPackageManager());
        packages.setCanRequestPackageInstalls(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Signature installed = new Signature("0a0b0c");
        // The installed package gets one signature, which the downloaded archive must match.
        packages.getInternalMutablePackageInfo("com.nornefen.kdh").signatures = new Signature[]{installed};
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        // An installer activity that accepts VIEW of package archives over content URIs, so the
        // install intent has somewhere to resolve.
        IntentFilter archives = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        archives.addCategory(Intent.CATEGORY_DEFAULT);
        archives.addDataScheme("content");
        packages.addActivityIfNotPresent(installer);
        packages.addIntentFilterForActivity(installer, archives);

        // A foreign signature ends in Error Apk and starts no activity.
        assertEquals("Error Apk", completedUpdate(new Signature("0d0e0f")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Success", completedUpdate(installed));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The installer receives the archive through the app's FileProvider authority rather than
        // a file path.
        assertEquals("com.nornefen.kdh.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void showlogWritesTheLineToTheLog() {
        dart.call("showlog", "{\"page\":\"edit\"}");
        // Text from the JS side is logged under the tag KDH_Radio with the prefix "uniapp: ".
        assertTrue(ShadowLog.getLogsForTag("KDH_Radio").stream()
                .anyMatch(line -> line.msg.equals("uniapp: {\"page\":\"edit\"}")));
    }
}

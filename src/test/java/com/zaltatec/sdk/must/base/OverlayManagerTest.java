package com.zaltatec.sdk.must.base;

import static com.zaltatec.sdk.must.EngineFixture.OVERLAY;
import static com.zaltatec.sdk.must.EngineFixture.putExtract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;

import com.galtenor.kxqp.platform.CoreProvider;
import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.EngineFixture;
import com.zaltatec.sdk.must.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/**
 * OverlayManager applying and removing the stored overlay through the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {
    /**
     * Bit 21. With overlay_md stored as true it is set in the engine's cap flags.
     */
    private static final long METADATA_FLAG = 2097152L;
    /**
     * Bit 24, set when overlay_sign is true. Both together are 2097152 | 16777216 = 18874368.
     */
    private static final long SIGN_FLAG = 16777216L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final String root = app.getApplicationInfo().dataDir + "/lebian/";
    private OverlayManager om;
    private CoreProvider engine;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSingletons();
        om = OverlayManager.getInstance(app);
        engine = EngineFixture.engine(app);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    private void storeOverlay(String id, boolean metadata, boolean sign, String res) {
        PreferencesHelper.putString(app, OVERLAY, "id", id);
        PreferencesHelper.putBoolean(app, OVERLAY, "overlay_md", metadata);
        PreferencesHelper.putBoolean(app, OVERLAY, "overlay_sign", sign);
        if (res != null) {
            PreferencesHelper.putString(app, OVERLAY, "overlay_res", res);
        }
    }

    @Test
    public void enableOverlayAppliesStoredOverlayAndClearOverlayUndoesIt() throws Exception {
        File res = EngineFixture.write(new File(root + "overlay/overlay_res.zip"), "res");
        storeOverlay("7", true, true, res.getPath());
        // enableOverlay does nothing without an installed version; see
        // enableOverlayNeedsAnInstalledVersionAndAnId.
        putExtract(app, "installed", root + "v2/config/game.xml");

        om.enableOverlay();

        assertEquals(METADATA_FLAG | SIGN_FLAG, (long) engine.capFlags.get(pkg));
        assertEquals(res.getPath(), engine.overlays.get(pkg));

        om.clearOverlay();

        // Both bits are cleared, the overlay path is sent as an explicit null, the file is deleted
        // and the overlay preferences are emptied.
        assertEquals(0L, (long) engine.capFlags.get(pkg));
        assertTrue(engine.overlays.containsKey(pkg));
        assertNull(engine.overlays.get(pkg));
        assertFalse(res.exists());
        assertTrue(PreferencesHelper.getAll(app, OVERLAY).isEmpty());
    }

    @Test
    public void missingResourceFileClearsAllOverlayState() {
        // Sign is on but the resource file does not exist.
        storeOverlay("7", false, true, root + "overlay/gone.zip");
        putExtract(app, "installed", root + "v2/config/game.xml");

        om.enableOverlay();

        // The sign bit does not stay set: a missing file ends in the same state as clearOverlay.
        assertEquals(0L, (long) engine.capFlags.get(pkg));
        assertTrue(engine.overlays.containsKey(pkg));
        assertNull(engine.overlays.get(pkg));
        assertTrue(PreferencesHelper.getAll(app, OVERLAY).isEmpty());
    }

    @Test
    public void enableOverlayNeedsAnInstalledVersionAndAnId() {
        storeOverlay("7", true, true, null);
        om.enableOverlay();
        // Without an installed version no cap flag call reaches the engine at all.
        assertFalse(engine.capFlags.containsKey(pkg));

        putExtract(app, "installed", root + "v2/config/game.xml");
        // An id of "-1" counts as no id.
        PreferencesHelper.putString(app, OVERLAY, "id", "-1");
        om.enableOverlay();
        assertFalse(engine.capFlags.containsKey(pkg));
    }

    @Test
    public void overlaySomeMetaDataCopiesListedInstalledMetaData() {
        Bundle installed = new Bundle();
        installed.putString("channel", "c1");
        installed.putInt("level", 3);
        installed.putBoolean("debug", true);
        installed.putString("other", "x");
        // a decimal number in a manifest's meta-data is a Float
        installed.putFloat("ratio", 1.5f);
        installed.putByteArray("blob", new byte[]{1});
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData = installed;

        // Keys are separated by ';'. "missing" is not in the installed meta-data and is skipped,
        // and "other" is not listed, so it is not copied.
        om.overlaySomeMetaData("channel;level;debug;ratio;missing");

        Bundle sent = engine.metadata.get(pkg);
        assertEquals(Set.of("channel", "level", "debug", "ratio"), sent.keySet());
        assertEquals("c1", sent.getString("channel"));
        assertEquals(3, sent.getInt("level"));
        assertTrue(sent.getBoolean("debug"));
        assertEquals(1.5f, sent.getFloat("ratio"), 0f);

        // a value type it cannot copy aborts the call, nothing is sent
        engine.metadata.clear();
        // The exception escapes before anything is sent, so no partial bundle reaches the engine.
        assertThrows(IllegalArgumentException.class, () -> om.overlaySomeMetaData("channel;blob"));
        assertFalse(engine.metadata.containsKey(pkg));
    }

    @Test
    public void overlayUnityBuildIdTakesFirstFileOfObb() throws Exception {
        File apk = new File(root + "v2/jar/game.odex.apk");
        EngineFixture.apk(app, apk, "android:versionCode=\"2\"", "<meta-data android:name=\"unity.build-id\" android:value=\"old\"/>");
        putExtract(app, "current", EngineFixture.config(new File(root + "v2/config/game.xml"),
                "savepath=\"" + apk.getPath() + "\"").getPath());
        // The first entry is the directory "assets/"; the first file entry is
        // assets/bin/Data/ab12.
        File obb = EngineFixture.zip(new File(root + "main.2." + pkg + ".obb"),
                "assets/", "", "assets/bin/Data/ab12", "a", "assets/bin/Data/cd34", "b");

        om.overlayUnityBuildId(obb.getPath());

        // The build id is the first file's name without "assets/": assets/bin/Data/ab12 gives
        // bin/Data/ab12, replacing "old".
        assertEquals("bin/Data/ab12", engine.metadata.get(pkg).getString("unity.build-id"));

        // a new version without a unity build id keeps its meta-data
        engine.metadata.clear();
        // The same version code, but without unity.build-id meta-data.
        EngineFixture.apk(app, apk, "android:versionCode=\"2\"", "");
        om.overlayUnityBuildId(obb.getPath());
        assertFalse(engine.metadata.containsKey(pkg));
    }

    @Test
    public void checkOverlayFolderMovesOverlayOutOfAndroidData() throws Exception {
        File external = EngineFixture.write(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + pkg + "/files/ov.zip"), "res");
        PreferencesHelper.putString(app, OVERLAY, "overlay_res", external.getPath());

        // with 4 MB free (21 MB are needed) the overlay stays where it is
        ShadowStatFs.registerStats(app.getApplicationInfo().dataDir, 1000, 1000, 1000);
        om.checkOverlayFolder();
        assertEquals(external.getPath(), PreferencesHelper.getString(app, OVERLAY, "overlay_res", null));
        assertTrue(external.exists());

        // 100000 blocks are 409,600,000 bytes, well above the 21 MB needed.
        ShadowStatFs.registerStats(app.getApplicationInfo().dataDir, 100000, 100000, 100000);
        om.checkOverlayFolder();

        String moved = PreferencesHelper.getString(app, OVERLAY, "overlay_res", null);
        // Moved to the fixed name overlay/overlay_res.zip under the SDK folder. The content is
        // kept and the source is removed.
        assertEquals(root + "overlay/overlay_res.zip", moved);
        assertEquals("res", Files.readString(new File(moved).toPath()));
        assertFalse(external.exists());
    }
}

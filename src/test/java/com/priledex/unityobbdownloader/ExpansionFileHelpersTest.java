package com.priledex.unityobbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.unity3d.plugin.downloader.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileHelpersTest {
    private static final String FONT = "fonts/DejaVuSans.ttf";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void customFontViewsTakeTheFontOfTheirTypefaceAsset() {
        FontCache.initialize(app.getAssets());
        Typeface font = FontCache.getInstance().getFont(FONT);
        assertNotNull(font);
        assertEquals(font, new CustomTextView(app, typefaceAsset(FONT)).getTypeface());
        assertEquals(font, new CustomButton(app, typefaceAsset(FONT)).getTypeface());

        CustomButton missing = new CustomButton(app, typefaceAsset("fonts/Missing.ttf"));
        assertNotEquals(font, missing.getTypeface());
        assertEquals(new TextView(app).getTypeface(), missing.getTypeface());
    }

    @Test
    public void findsTheMainObbFileOnlyWhenItIsThere() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        assertTrue(PermissionsChecker.canReadMainObbFile(app));
        assertTrue(obb.delete());
        assertFalse(PermissionsChecker.canReadMainObbFile(app));
    }

    @Test
    public void wantsBothStoragePermissions() {
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(PermissionsChecker.hasExternalStoragePermissions(app));
        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        assertFalse(PermissionsChecker.hasExternalStoragePermissions(app));
    }

    private static AttributeSet typefaceAsset(String path) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.typefaceAsset, path).build();
    }
}

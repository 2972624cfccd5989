/*
 * Checks that SecureWebManager.apply replaces the SecureWeb client's category list and ignored-URL
 * list with those of a WebfilterConfig and stores the block page URL. setUp seeds a category and
 * an ignored URL that neither config contains, so each test can show that the old entries are
 * removed rather than merged. The apply helper idles every looper, so work posted to any handler
 * thread has finished before the lists are read.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.webroot.secureweb.client.CategoryList;
import com.webroot.secureweb.client.IgnoredUrlList;
import com.webroot.secureweb.client.SecureWeb;

import java.util.Collections;

import net.quaritor.mobicontrol.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SecureWebManagerTest {

    private Context context;
    private CategoryList categories;
    private IgnoredUrlList whitelist;

    @Before
    public void setUp() {
        context = BaseApplication.getInjector().getInstance(Context.class);
        categories = SecureWeb.getCategoryList(context);
        whitelist = SecureWeb.getIgnoredUrlList(context);
        // Seed entries: category 9 and old.example.com must both be gone after any apply.
        categories.update(9, true, 80);
        whitelist.insert("old.example.com", false);
    }

    @Test
    public void refreshReplacesListsWithTheEnabledConfig() {
        apply(new WebfilterConfig(true, "http://block.page", asList(new Category(3)),
                asList(new WebfilterUrl("ok.example.com", true))));

        // The old category is removed, and the configured category 3 gets
        // SecureWebAdapter.BLOCK_CONFIDENCE, not the 80 seeded for category 9.
        assertNull(categories.getBlockConfidence(9));
        assertEquals(Integer.valueOf(SecureWebAdapter.BLOCK_CONFIDENCE), categories.getBlockConfidence(3));
        // The ignored list holds only the configured URL, and its true flag reads back as a
        // domain-wide ignore.
        assertEquals(1, whitelist.size());
        assertEquals("ok.example.com", whitelist.getUrl(0));
        assertTrue(whitelist.isIgnoreDomain(0));
        assertEquals("http://block.page", SecureWeb.getPreferences(context).getBlockUrl());
    }

    @Test
    public void disabledConfigLeavesListsEmpty() {
        // A disabled config leaves both lists empty, even though it lists category 3, but the
        // block page URL is still stored.
        apply(new WebfilterConfig(false, "http://block.page", asList(new Category(3)), Collections.<WebfilterUrl>emptyList()));

        assertNull(categories.getBlockConfidence(3));
        assertNull(categories.getBlockConfidence(9));
        assertEquals(0, whitelist.size());
        assertEquals("http://block.page", SecureWeb.getPreferences(context).getBlockUrl());
    }

    private void apply(final WebfilterConfig config) {
        BaseApplication.getInjector().getInstance(SecureWebManager.class).apply(config);
        // Idles every looper, not just the main one, because the manager's work may be posted to
        // other threads.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}

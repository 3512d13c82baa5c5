/*
 * Checks that MySimpleAdapter, while showing a row whose icon the site lacks, asks for that icon
 * only once. setUp starts a PlatformWebService and sets it as the hospital's site through
 * ToolHelp. ToolHelp is a shared singleton, so tearDown clears the hospital info before stopping
 * the service, and later tests don't inherit it.
 */
package com.calvidor.mhub.nethospital.lib.bean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

import stubs.web.PlatformWebService;

@RunWith(RobolectricTestRunner.class)
public class MySimpleAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlatformWebService site;

    @Before
    public void setUp() throws Exception {
        site = new PlatformWebService(tmp.newFolder("files"));
        site.start(0);
        ToolHelp.getInstance().setHospitalInfo(new HospitalInfo(1001, "第一医院", "", site.getAddress(), "", "", "", "", "",
                "", 0, 0, 0));
    }

    @After
    public void tearDown() {
        ToolHelp.getInstance().setHospitalInfo(null);
        site.stop();
    }

    @Test
    public void anIconTheSiteLacksIsAskedForOnce() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Counts every request for missing.png and answers null, so every download of it fails.
        site.page("/Downloads/Icons/missing.png", query -> {
            requests.incrementAndGet();
            return null;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        Map<String, Object> row = new HashMap<String, Object>();
        // The row map's keys match the adapter's from-array: "touxiang" maps to the icon view and
        // "title" to the title view.
        row.put("touxiang", "missing.png");
        row.put("title", "体检报告");
        list.setAdapter(new MySimpleAdapter(activity, Collections.singletonList(row), R.layout.page_healthy_listitem,
                new String[] {"touxiang", "title"}, new int[] {R.id.healthy_item_touxiang, R.id.healthy_item_title}));
        // Twenty rounds, each moving the main looper 250 ms on and sleeping 100 ms of real time.
        // That gives about five seconds of looper time in all, enough for any retry or re-layout
        // to ask for the icon again.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        assertEquals(1, requests.get());
    }
}

package com.calvidor.mhub.nethospital;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.message.MessageActivity;

import stubs.StandIns;

/**
 * The start: runs the app under Robolectric against the stand-ins on loopback, from the launcher
 * activity, following the activities it starts until the screen settles. Prints each screen's
 * class and visible texts and writes a screenshot of each to target/screens/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** How long a screen must start nothing to count as settled. */
    private static final long SETTLE_MS = 5000;
    private static final int MAX_SCREENS = 10;

    private StandIns standIns;
    private int shot;

    @After
    public void tearDown() {
        if (standIns != null) {
            standIns.stop();
        }
    }

    /** First start, empty preferences: the guide. */
    @Test
    public void firstStart() throws Exception {
        run("first");
    }

    /** A later start, guide seen: the launch screen, then the phone login. */
    @Test
    public void laterStart() throws Exception {
        guideSeen();
        run("later");
    }

    /**
     * A later start with an auto-login member bound to a hospital (as a finished member login leaves it):
     * the main screen, the site login call the page makes, and the message tab.
     */
    @Test
    public void boundStart() throws Exception {
        Application app = guideSeen();
        new UserInfoManager(app).saveUserInfo(new UserInfo("13812345678", 1, 1, 0, 5001, "zhangsan", "zs123456",
                "张三", 1, null, "110101198001010011", "13812345678", "", "", "", "", 1001));
        run("bound");
    }

    /** Preferences as the guide leaves them once seen. */
    private static Application guideSeen() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("guideData", 0).edit().putBoolean("isFirest", false)
                .putString("Version", app.getString(R.string.version)).commit();
        return app;
    }

    private void run(String name) throws Exception {
        standIns = StandIns.start();
        System.out.println("== start (" + name + "): web stand-in at " + standIns.web.getAddress()
                + ", upgrade check server at " + standIns.checkServerUrl + ", download server at "
                + standIns.downloadServerUrl);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), GuideMainActivity.class.getName());
        for (int i = 0; i < MAX_SCREENS && intent != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            if (activity instanceof NetHospitalMainActivity) {
                StandIns.siteLogin((NetHospitalMainActivity) activity);
            }
            Intent next = StandIns.nextStartedActivity(activity, SETTLE_MS);
            show(name, activity);
            if (activity instanceof NetHospitalMainActivity && next == null) {
                // Robolectric's TabHost does not run the tab activities inside the group: start the current tab's.
                TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
                Intent tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> tabClass = (Class<? extends Activity>) Class.forName(tab.getComponent().getClassName());
                Activity tabActivity = Robolectric.buildActivity(tabClass, tab).setup().get();
                if (tabActivity instanceof MessageActivity) {
                    // The push connection's catch-up query fills the list; then a message posted at the stand-in arrives.
                    final ListView list = (ListView) tabActivity.findViewById(R.id.list_message);
                    StandIns.idleUntil(() -> list.getAdapter().getCount() > 0);
                    show(name, tabActivity);
                    standIns.push.post(5001, 3, "医生回复", "检查结果正常，请按时服药");
                    StandIns.idleUntil(() -> list.getAdapter().getCount() > 3);
                }
                show(name, tabActivity);
            }
            intent = next;
        }
    }

    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%s-%02d-%s.png", name, ++shot, activity.getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen " + shot + ": " + activity.getClass().getName() + " -> " + png.getPath());
        for (String text : texts) {
            System.out.println("    " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

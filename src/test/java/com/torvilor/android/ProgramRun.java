package com.torvilor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.testing.PlayServicesPhone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

/**
 * The program run as the phone runs it (README, "Run"): the cloud stand-in on this machine and the
 * program's server setting pointed at it (CloudTestBase), on a phone with Google Play services
 * (PlayServicesPhone), the Application from the manifest, the launcher's log-in screen started with
 * MAIN/LAUNCHER, signed in with the data file's account, then the main screen that it starts, its
 * Cameras tab and, tapped, its Library and Mode tabs and the Home location's modes. Each screen's
 * shown views (and dialogs) are printed and drawn to target/screens/. Not one of the tests: its name
 * keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = PlayServicesPhone.class)
public class ProgramRun extends CloudTestBase {

    @Test
    public void run() throws Exception {
        com.torvilor.android.testing.FacebookAppPhone.install();
        MainActivity logIn = openLogInScreen(EMAIL, PASSWORD);
        show(logIn, "1-log-in");
        MainScreenActivity main = signInToMainScreen();
        show(main, "2-cameras");
        tap(main, R.string.navigation_label_library, R.id.library_layout_recordings_recycler_view);
        show(main, "3-library");
        tap(main, R.string.navigation_label_mode, R.id.select_basestation_listview);
        show(main, "4-mode");
        ListView locations = main.findViewById(R.id.select_basestation_listview);
        Predicate<View> home = row -> row.getParent() == locations && findView(row, TextView.class, name -> "Home".contentEquals(name.getText())) != null
                && !row.findViewById(R.id.mode_bs_text_status).isShown(); // its status is in: the row takes taps
        waitFor("the Home location's status", () -> findView(locations, View.class, home) != null);
        tap(findView(locations, View.class, home));
        waitFor("the location's modes", () -> shownTexts(main).contains(main.getString(R.string.geo_label_geofencing)));
        show(main, "5-home-modes");
    }

    /** Taps the main screen's tab with that title and waits until its content has come: its list shows rows (the day's clips, the locations). */
    private static void tap(MainScreenActivity main, int title, int list) throws Exception {
        TabLayout tabs = main.findViewById(R.id.main_screen_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(title).equals(tabs.getTabAt(i).getText())) {
                tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(i));
            }
        }
        waitFor("the tab's content", () -> main.findViewById(list) != null && main.findViewById(list).isShown()
                && ((ViewGroup) main.findViewById(list)).getChildCount() > 0);
    }

    /** Prints the screen's shown views and draws it to target/screens/{name}.png. */
    private static void show(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("== " + name + ": " + screen.getClass().getName());
        print(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  dialog " + dialog.getClass().getName());
                print(dialog.getWindow().getDecorView(), "    ");
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

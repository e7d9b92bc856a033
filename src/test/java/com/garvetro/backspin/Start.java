/*
 * Starts the app once on given or shipped music and reports what a person would see instead of
 * asserting anything. It prints the text of four main areas and draws the whole window into a PNG.
 * TestHost.start does the host setup and waits for the import. The print methods walk the view
 * tree, and native graphics mode makes the drawing real pixels.
 */
package com.garvetro.backspin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, run only by name: mvn -B test -Dtest=Start [-Dbackspin.musicDir=/path/to/folder]
 * It starts MainActivity as Android would (create through resume) on the music folder, or on the
 * shipped test music when none is given, lets the first-run library import finish, prints what the
 * screen shows and writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // A missing property passes null, and TestHost then copies the shipped music.
        MainActivity activity = TestHost.start(System.getProperty("backspin.musicDir")).get();

        // TestHost.start sets this property to the folder it used, so the copy's path prints when
        // none was given.
        System.out.println("MainActivity on " + System.getProperty("backspin.musicDir"));
        print("Tabs", activity.findViewById(R.id.topNav));
        print("Top bar", activity.findViewById(R.id.topLabelSV));
        print("Screen", activity.findViewById(R.id.middleContainer));
        print("Bottom bar", activity.findViewById(R.id.bottomBar));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out after resume.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Written under the buildDir property, or target when it is unset.
        File png = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + png.getAbsolutePath());
    }

    private static void print(String label, View view) {
        System.out.println(label + ":" + (view.isShown() ? "" : " (hidden)"));
        print(view, "  ");
    }

    // Each row of a list on one line, other shown texts on their own.
    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree prints
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // AdapterView is tested before ViewGroup so each laid-out row prints on one line, its
        // texts joined by " | ".
        if (view instanceof AdapterView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                System.out.println(indent + "row: " + String.join(" | ", TestHost.texts(((ViewGroup) view).getChildAt(i))));
            }
        } else if (view instanceof TextView) {
            // Empty TextViews are skipped; the indent never grows, so nesting prints flat.
            if (((TextView) view).length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

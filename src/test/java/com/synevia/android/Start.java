/*
 * Starts the app through its manifest launcher entry with internet available, then prints the
 * title, message and three button labels of the dialog the first screen shows.
 */
package com.synevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start, not a test (surefire leaves it out): `mvn -q test -Dtest=Start` launches the app as
 * Android does, from the manifest's MAIN/LAUNCHER entry, on a connected device, and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Internet is granted before launch so the activity starts as on a connected device rather
        // than showing its offline panel.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launch intent's component, so the manifest, not this
        // code, decides which activity starts.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launch).setup();

        // With no consent stored, the tests expect launch to show the consent dialog, and that is
        // the latest dialog read here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[" + shadowOf(dialog).getTitle() + "]");
        System.out.println(shadowOf(dialog).getMessage());
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL})
            System.out.println("( " + dialog.getButton(button).getText() + " )");
    }
}

/*
 * Starts the app in Robolectric from the same launch intent the launcher uses, then prints the URL
 * the WebView loaded and the class behind window.Android, asserting nothing.
 */
package com.telvodex.vattsun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Uygulamayı Robolectric içinde başlatır (test takımı bu sınıfı çalıştırmaz):
// mvn -B test -Dtest=Baslat [-Durl=bildirimin linki]
@RunWith(RobolectricTestRunner.class)
public class Baslat {
    @Test
    public void baslat() {
        Context uygulama = RuntimeEnvironment.getApplication();
        Intent intent = uygulama.getPackageManager().getLaunchIntentForPackage(uygulama.getPackageName());
        // An optional url system property becomes the "url" extra, so MainActivity loads it
        // instead of the start address.
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));

        // setup() drives create, start and resume, so onCreate has built the WebView and loaded
        // the page.
        MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowWebView tarayici = shadowOf(etkinlik.tarayici);
        System.out.println("WebView loaded: " + tarayici.getLastLoadedUrl());
        System.out.println("Page bridge: window.Android = " + tarayici.getJavascriptInterface("Android").getClass().getName());
    }
}

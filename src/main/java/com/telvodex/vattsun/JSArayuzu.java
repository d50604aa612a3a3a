/*
 * Exposes methods that JavaScript in a WebView can call to open store pages or links, launch other
 * apps, copy text, and start purchase, restore, browser and exit actions in MainActivity. WebView
 * runs these calls off the main thread, so every action that touches MainActivity is posted to its
 * handlerim handler to run there. Those actions cast the stored Context to MainActivity, so the
 * object must be built with that activity.
 */
package com.telvodex.vattsun;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JSArayuzu {
    /**
     * Used for every startActivity and system service call; the handler-posting methods also cast
     * it to MainActivity.
     */
    Context m_c;

    JSArayuzu(Context c)
    {
        this.m_c=c;
    }

    // Uygulamayı değerlendirmek için kullanılan fonksiyon
    @JavascriptInterface
    public void Degerlendir_Islemi(final String paket_adi) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Tries the market: scheme first; if nothing handles it, falls back to the web store page,
        // and shows a toast only when that also fails.
        intent.setData(Uri.parse("market://details?id=" + paket_adi));
        if (!Degerlendirme_Aktivitesini_Baslat(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + paket_adi));
            if (!Degerlendirme_Aktivitesini_Baslat(intent)) {
                Toast.makeText(m_c, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false instead of throwing when no installed activity handles the intent, so the
     * caller can try the next URI.
     */
    private boolean Degerlendirme_Aktivitesini_Baslat(Intent aIntent) {
        try {
            m_c.startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Verilen web adresini dış bir internet tarayıcı ile açar
    @JavascriptInterface
    public void URL_Ac(final String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        m_c.startActivity(i);
    }

    // Uygulama yüklüyse başlatır, değilse market sayfasını açar
    @JavascriptInterface
    public void Yeni_Aktivite(String packageName) {
        PackageManager pm = m_c.getPackageManager();
        // Null when the package is not installed or has no launcher activity, which selects the
        // market branch below.
        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
        if (null != appStartIntent) {
           // NEW_TASK lets startActivity work even when m_c is not an activity context.
           appStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_c.startActivity(appStartIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            m_c.startActivity(intent);
        }
    }


    @JavascriptInterface
    public void Uygulamayi_Kapat()
    {
        ((MainActivity)m_c).handlerim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)m_c).finish();
                // Ends the whole process right after the activity finishes.
                System.exit(0);
            }
        });
    }

    /**
     * Runs the activity's tarayicimi_baslat on the main thread through the same handler.
     */
    @JavascriptInterface
    public void Tarayicimi_Baslat()
    {
        ((MainActivity)m_c).handlerim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)m_c).tarayicimi_baslat();
            }
        });
    }

    @JavascriptInterface
    public void Metni_Kopyala(String metin)
    {
        // Below API 11 only the older text clipboard exists; from Honeycomb on, a ClipData
        // labelled "Copied Text" becomes the primary clip.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) m_c.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(metin);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) m_c.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", metin);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Hands both ids unchanged to MainActivity.premium_sat; the JavaScript call returns before
     * that runs.
     */
    @JavascriptInterface
    public void premium_sat(final String user_id, final String urun_id)
    {
        ((MainActivity)m_c).handlerim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)m_c).premium_sat(user_id, urun_id);
            }
        });
    }

    /**
     * Always passes true to MainActivity's restore method.
     */
    @JavascriptInterface
    public void satin_almalari_geri_yukle()
    {
        ((MainActivity)m_c).handlerim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)m_c).satin_almalari_geri_yukle(true);
            }
        });
    }
}

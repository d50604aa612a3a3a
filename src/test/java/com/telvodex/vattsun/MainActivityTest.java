/*
 * Drives MainActivity and its JSArayuzu bridge under Robolectric. ac opens the activity the way
 * the launcher does and keeps the bridge it registered. sonraki reads started activities one at a
 * time, and uygulama_ekle registers fake apps so that intent resolution can be steered. The tests
 * check which URL loads, the error screen, and what each bridge method starts, shows, copies or
 * ends.
 */
package com.telvodex.vattsun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application uygulama = RuntimeEnvironment.getApplication();
    private MainActivity etkinlik;
    private JSArayuzu arayuz;

    // Başlatıcının yaptığı gibi açar
    private String ac(String url) {
        Intent intent = uygulama.getPackageManager().getLaunchIntentForPackage(uygulama.getPackageName());
        // The extra is only added for a non-null url; each call replaces etkinlik and arayuz.
        etkinlik = Robolectric.buildActivity(MainActivity.class, url == null ? intent : intent.putExtra("url", url)).setup().get();
        arayuz = (JSArayuzu) shadowOf(etkinlik.tarayici).getJavascriptInterface("Android");
        return shadowOf(etkinlik.tarayici).getLastLoadedUrl();
    }

    private Intent sonraki() {
        // Returns and removes the oldest started activity still queued, or null when none is left.
        return shadowOf(uygulama).getNextStartedActivity();
    }

    private void uygulama_ekle(String paket, IntentFilter filtre) {
        // A fake app whose only activity is paket + ".Ana", e.g. "com.baska.Ana", matching the
        // filter added next.
        ComponentName bilesen = new ComponentName(paket, paket + ".Ana");
        shadowOf(uygulama.getPackageManager()).addActivityIfNotPresent(bilesen);
        shadowOf(uygulama.getPackageManager()).addIntentFilterForActivity(bilesen, filtre);
    }

    @Test
    public void acilista_baslangic_adresi_yuklenir() {
        // With no extra, the start address resource is loaded, JavaScript is on and the bridge is
        // registered.
        assertEquals("http://localhost:8080/", ac(null));
        assertTrue(etkinlik.tarayici.getSettings().getJavaScriptEnabled());
        assertTrue(arayuz != null);
    }

    @Test
    public void bildirimden_acilinca_linki_yuklenir() {
        assertEquals("http://localhost:8080/haber/5", ac("http://localhost:8080/haber/5"));
    }

    @Test
    public void sayfa_yuklenemezse_hata_ekrani_acilir() {
        ac(null);
        // Calls the client's error callback directly with error code -2 instead of loading a real
        // page.
        shadowOf(etkinlik.tarayici).getWebViewClient().onReceivedError(etkinlik.tarayici, -2, "yok", "http://localhost:8080/");
        HataActivity hata = Robolectric.buildActivity(HataActivity.class, sonraki()).setup().get();
        // HataActivity's message is the first child of its content view.
        TextView mesaj = (TextView) ((ViewGroup) hata.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(hata.getString(R.string.hata_mesaji), mesaj.getText().toString());
    }

    @Test
    public void degerlendirme_magazayi_sonra_web_sayfasini_sonra_mesaji_dener() {
        ac(null);
        arayuz.Degerlendir_Islemi("com.ornek");
        // Intents are not yet checked for handlers, so the market intent counts as started.
        assertEquals(Uri.parse("market://details?id=com.ornek"), sonraki().getData());

        // Bundan sonra karşılığı olmayan intent ActivityNotFoundException atar
        shadowOf(uygulama).checkActivities(true);
        // Only an https VIEW handler exists now, so the market intent has no handler and the
        // bridge falls back to the web page.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        uygulama_ekle("tarayici", web);
        arayuz.Degerlendir_Islemi("com.ornek");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.ornek"), sonraki().getData());

        shadowOf(uygulama.getPackageManager()).removeActivity(new ComponentName("tarayici", "tarayici.Ana"));
        arayuz.Degerlendir_Islemi("com.ornek");
        // With the web handler removed, neither intent resolves, so a toast is shown.
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void url_ac_disarida_acar() {
        ac(null);
        // Expects a plain VIEW intent carrying the given address.
        arayuz.URL_Ac("https://ornek.com/a");
        Intent intent = sonraki();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://ornek.com/a"), intent.getData());
    }

    @Test
    public void yeni_aktivite_yukluyse_uygulamayi_yoksa_magazayi_acar() {
        ac(null);
        arayuz.Yeni_Aktivite("com.baska");
        // Without a launcher activity for the package, the market page is opened.
        assertEquals(Uri.parse("market://details?id=com.baska"), sonraki().getData());

        IntentFilter baslatici = new IntentFilter(Intent.ACTION_MAIN);
        baslatici.addCategory(Intent.CATEGORY_LAUNCHER);
        uygulama_ekle("com.baska", baslatici);
        arayuz.Yeni_Aktivite("com.baska");
        // Once a MAIN/LAUNCHER activity exists for the package, that component is started.
        assertEquals(new ComponentName("com.baska", "com.baska.Ana"), sonraki().getComponent());
    }

    @Test
    public void uygulamayi_kapat_bitirir_ve_cikar() {
        ac(null);
        final int[] cikis_kodu = {-1};
        // System.exit test JVM'ini kapatmasın
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the finally block put the default manager back.
            @Override
            public void checkPermission(Permission izin) {
            }

            @Override
            public void checkExit(int kod) {
                // Records the code and throws, so the exit call returns control to the test.
                cikis_kodu[0] = kod;
                throw new SecurityException();
            }
        });
        try {
            arayuz.Uygulamayi_Kapat();
            // Idling runs anything the bridge posted to the main looper, so the exit is reached
            // whether it runs at once or from a posted task.
            shadowOf(Looper.getMainLooper()).idle();
            fail();
        } catch (SecurityException e) {
            assertEquals(0, cikis_kodu[0]);
        } finally {
            // Restored in finally so later tests exit normally.
            System.setSecurityManager(null);
        }
        // The activity must also be finishing.
        assertTrue(etkinlik.isFinishing());
    }

    @Test
    public void tarayici_yeniden_baslatilir() {
        ac("http://localhost:8080/haber/5");
        etkinlik.tarayici.loadUrl("about:blank");
        arayuz.Tarayicimi_Baslat();
        // Idling lets any posted restart run; the launch link must come back in place of
        // about:blank.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080/haber/5", shadowOf(etkinlik.tarayici).getLastLoadedUrl());
    }

    @Test
    public void metin_panoya_kopyalanir() {
        ac(null);
        arayuz.Metni_Kopyala("metin");
        ClipboardManager pano = (ClipboardManager) etkinlik.getSystemService(ClipboardManager.class);
        assertEquals("metin", pano.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

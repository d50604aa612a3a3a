/*
 * Tests MyFirebaseMessagingService by calling its message and token callbacks directly. It then
 * reads the notifications posted to the shadow NotificationManager, the default preferences, and a
 * local HTTP server that serves profile pictures. JUnit builds a fresh instance per test, so each
 * test gets its own service, server and request counter, and durdur stops the server afterwards.
 * The cases cover tag-keyed notifications whose tap opens MainActivity with the link, a one-time
 * image download, placeholders when no image arrives, incomplete messages, notification messages
 * with sound on a channel, and token logging.
 */
package com.telvodex.vattsun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BildirimTest {
    private final MyFirebaseMessagingService servis = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final ShadowNotificationManager bildirimler = shadowOf(servis.getSystemService(android.app.NotificationManager.class));
    private final SharedPreferences ayarlar = PreferenceManager.getDefaultSharedPreferences(servis);
    /**
     * An array so the handler class can increment it; every request counts, 404 answers included.
     */
    private final int[] istek_sayisi = {0};
    /**
     * Port 0 lets the system pick a free port; mesaj reads the chosen one when building picture
     * addresses.
     */
    private final HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public BildirimTest() throws IOException {
        // A real PNG from the app's resources, served for every .jpg path so decoding succeeds;
        // the relative path needs the module root as the working directory.
        final byte[] resim = Files.readAllBytes(Paths.get("src/main/res/drawable/logo_t.png"));
        sunucu.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange istek) throws IOException {
                istek_sayisi[0]++;
                String yol = istek.getRequestURI().getPath();
                byte[] cevap = yol.endsWith(".jpg") ? resim : "<html/>".getBytes();
                // Paths containing "kayip" answer 404, so "/kayip.jpg" still sends the PNG bytes
                // but with status 404.
                istek.sendResponseHeaders(yol.contains("kayip") ? 404 : 200, cevap.length);
                istek.getResponseBody().write(cevap);
                istek.close();
            }
        });
        sunucu.start();
    }

    @After
    public void durdur() {
        sunucu.stop(0);
    }

    /**
     * Sends a data message whose title, link and tag are derived from tag, plus a picture address
     * on the local server with the given path appended right after the port.
     */
    private void mesaj(String tag, String resim) {
        servis.onMessageReceived(new RemoteMessage.Builder("vattsun@fcm.googleapis.com")
                .addData("link", "http://localhost:8080/" + tag).addData("title", "Baslik " + tag).addData("body", "Icerik")
                .addData("tag", tag).addData("profil_pic", "http://127.0.0.1:" + sunucu.getAddress().getPort() + resim).build());
    }

    // Bildirime dokunur: iptal edilmiş PendingIntent CanceledException atar
    private String acilan_link(String tag) throws Exception {
        bildirimler.getNotification(tag, 0).contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void veri_mesaji_bildirim_gosterir_resmi_bir_kez_indirir() throws Exception {
        // The first message downloads foto1.jpg and leaves "resim_foto1" in preferences. The
        // second uses another path with the same file name and makes no request, so the count
        // stays 1; the cache goes by file name, not by full path.
        mesaj("haber", "/resimler/foto1.jpg");
        Notification bildirim = bildirimler.getNotification("haber", 0);
        assertEquals("Baslik haber", bildirim.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Icerik", bildirim.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://localhost:8080/haber", acilan_link("haber"));
        assertTrue(ayarlar.contains("resim_foto1"));

        mesaj("duyuru", "/foto1.jpg");
        assertTrue(bildirimler.getNotification("duyuru", 0) != null);
        assertEquals(1, istek_sayisi[0]);
    }

    @Test
    public void resim_inmezse_ya_da_resim_degilse_yer_tutucu_gosterilir_saklanmaz() {
        // Neither a 404 for "/kayip.jpg" nor HTML from "/sayfa" yields a picture: both
        // notifications still get a large icon, two requests are made and nothing is written to
        // preferences.
        mesaj("a", "/kayip.jpg");
        // By default Robolectric decodes any bytes into a bitmap; turning that off makes the HTML
        // body undecodable.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        mesaj("b", "/sayfa");
        assertTrue(bildirimler.getNotification("a", 0).getLargeIcon() != null);
        assertTrue(bildirimler.getNotification("b", 0).getLargeIcon() != null);
        assertEquals(2, istek_sayisi[0]);
        assertEquals(0, ayarlar.getAll().size());
    }

    @Test
    public void her_etiket_kendi_linkini_acar_bos_etiket_genel_olur() throws Exception {
        // resimsiz follows the port directly, so the picture address names no file on the server.
        mesaj("bir", "resimsiz");
        mesaj("", "resimsiz");
        assertEquals("http://localhost:8080/bir", acilan_link("bir"));
        // The empty tag is posted under "genel", and its link ends at the bare root.
        assertEquals("http://localhost:8080/", acilan_link("genel"));
    }

    @Test
    public void eksik_anahtarli_mesaj_gosterilmez() {
        servis.onMessageReceived(new RemoteMessage.Builder("vattsun@fcm.googleapis.com").addData("title", "Baslik").build());
        assertEquals(0, bildirimler.size());
    }

    @Test
    public void bildirim_mesaji_sade_bildirim_gosterir_ve_ses_calar() {
        Uri ses = Uri.parse("android.resource://com.telvodex.vattsun/raw/notification");
        // Registers a 300 ms duration for the raw notification sound so the shadow player can
        // prepare it, and captures the player the service creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(servis, ses), new ShadowMediaPlayer.MediaInfo(300, 0));
        final MediaPlayer[] oynatici = {null};
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                oynatici[0] = player;
            }
        });
        servis.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Bundle veri = new Bundle();
        veri.putString("gcm.n.e", "1");
        veri.putString("gcm.n.title", "Duyuru");
        // Built from a raw Bundle with notification keys instead of the data map that mesaj uses.
        servis.onMessageReceived(new RemoteMessage(veri));

        // Posted without a tag, so it is looked up with a null tag and id 0.
        Notification bildirim = bildirimler.getNotification(null, 0);
        assertEquals("Duyuru", bildirim.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Android 8'den beri kanalsız bildirim gösterilmez
        assertTrue(bildirim.getChannelId() != null
                && servis.getSystemService(android.app.NotificationManager.class).getNotificationChannel(bildirim.getChannelId()) != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(oynatici[0]).getState());
        assertEquals(DataSource.toDataSource(servis, ses), shadowOf(oynatici[0]).getDataSource());
    }

    @Test
    public void yeni_jeton_kaydedilir() {
        servis.onNewToken("jeton-123");
        // The token is written to the log under NEW_TOKEN, where ShadowLog captures it.
        assertEquals("jeton-123", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }
}

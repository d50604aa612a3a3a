/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. A data payload has
 * its five fields read. A picture key is taken from the picture URL, and the picture comes from a
 * Base64 JPEG cache in the default SharedPreferences or is downloaded and cached there. Then
 * createNotification posts a high-importance notification tagged by the message's tag that opens
 * MainActivity with the link. A notification payload instead goes to sendNotification, which posts
 * a plain notification and plays a raw sound. The fields carry state between the steps:
 * onMessageReceived sets bildirim_sesi before it calls createNotification, and createNotification
 * keeps the NotificationManager for later calls.
 */
package com.telvodex.vattsun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * One message can take both paths: a message with a non-empty data map and a notification payload
 * produces two notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Assigned only on the data path of onMessageReceived; it holds the picture cache as entries
     * named "resim_" plus the picture key.
     */
    SharedPreferences paylasilan_ayarlarim;
    /**
     * Editor for the cache above; each newly downloaded picture is written with commit, which
     * writes synchronously before the notification is built.
     */
    SharedPreferences.Editor paylasilan_ayarlarim_editoru;
    /**
     * Reset to this service on every message; createNotification's text parameter shares this name
     * and shadows it there.
     */
    private Context icerik;
    /**
     * Fetched lazily by createNotification on its first call and reused for every later
     * notification.
     */
    private NotificationManager bildirim_yoneticisi;
    /**
     * Set to the default notification sound just before createNotification runs, which reads it
     * for setSound; until the first data message it is null.
     */
    private Uri bildirim_sesi;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        icerik = this;

        String link = "";
        String tag = "";

        // The data path runs only when the data map has entries; the notification payload is
        // checked separately below.
        if (remoteMessage.getData().size() > 0) {
            String title = "";
            String body = "";
            String profil_pic = "";

            /*
            * title -> Başlık
            * body -> İçerik
            * profil_pic -> Bildirim Resmi
            * link -> Tıklayınca Gidilecek Link
            * tag -> her bildirimin tekil id si
            *
            * */

            paylasilan_ayarlarim = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            paylasilan_ayarlarim_editoru = paylasilan_ayarlarim.edit();

            String resim_data = "";

            try {
                // getString throws when any of the five keys is missing, so a message lacking even
                // one of link, profil_pic, title, body or tag shows nothing and ends in the catch
                // below.
                JSONObject object = new JSONObject(remoteMessage.getData());

                link = object.getString("link");

                profil_pic = object.getString("profil_pic");

                title = object.getString("title");
                body = object.getString("body");
                tag = object.getString("tag");

                // tag değeri boş ise,
                if(tag.isEmpty()) tag = "genel";

                // The picture key is the text after the last slash with ".jpg" removed, for
                // example "a/b/p12.jpg" gives "p12"; a URL without a slash leaves it empty, so
                // nothing is looked up or downloaded.
                String name_tag = "";
                if(profil_pic.lastIndexOf("/")!=-1)
                    name_tag = profil_pic.substring(profil_pic.lastIndexOf("/")+1).replace(".jpg","");

                // Starts as the placeholder drawable, so an empty picture key still gives the
                // notification a picture.
                Bitmap networkBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.yukleniyor_orta);

                if(!name_tag.isEmpty())
                {
                    // For the example above the lookup key is "resim_p12"; an empty result means
                    // the picture has not been cached yet.
                    resim_data = paylasilan_ayarlarim.getString("resim_" + name_tag, "");

                    if(resim_data.isEmpty())
                    {
                        // Only a downloaded picture is stored under this name: a failed download
                        // or an answer that is not a picture leaves null, and nothing is cached.
                        try {
                            InputStream in = new URL(profil_pic).openStream();
                            networkBitmap = BitmapFactory.decodeStream(in);
                            in.close();
                        }
                        catch (
                                IOException e) {
                            Log.e("____HATA",e.getMessage());
                            networkBitmap = null;
                        }

                        if(networkBitmap != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The picture is stored as a quality-100 JPEG; Base64.DEFAULT inserts line
                        // breaks, which the decode with the same flag accepts when reading the
                        // cache.
                        networkBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream .toByteArray();

                        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);



                        paylasilan_ayarlarim_editoru.putString("resim_" + name_tag, encoded);
                        paylasilan_ayarlarim_editoru.commit();
                        }

                    } else
                    {
                        // Cache hit: the stored string is turned back into bytes and decoded
                        // without any network access.
                        byte[]  imageAsBytes =  Base64.decode(resim_data.getBytes(), Base64.DEFAULT);
                        networkBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    }
                }

                // decodeStream or decodeByteArray can return null, and a failed download leaves
                // null, so the placeholder is restored here.
                if(networkBitmap == null) networkBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.yukleniyor_orta);

                // Must run before createNotification, because the builder reads this field rather
                // than a parameter.
                bildirim_sesi = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                createNotification(tag,title,body,networkBitmap,link,getApplicationContext());

            } catch (Exception e) {
                // Any failure on the data path lands here, so no notification is posted for that
                // message, but the notification-payload check below still runs.
                Log.e("____HATA",e.getMessage());
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only title and body of the notification payload are used; no link or tag is passed
            // on.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Posts under the given tag with id 0, so a new notification with the same tag replaces the
     * shown one; every message with an empty tag shares the tag "genel" and therefore one slot.
     */
    public void createNotification(String action_tag, String baslik, String icerik, Bitmap buyuk_icon,String url, Context context) {

        String kanal_kimligi = context.getString(R.string.standart_kanal_kimligi); // kanal id, her bkanal için farklı olmalı!
        String kanal_basligi = context.getString(R.string.standart_kanal_basligi); //kanal başlığı, kullanıcı göreceği için  uygun isim koymak lazım!

        if (bildirim_yoneticisi == null) {
            bildirim_yoneticisi = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification bildirim;

        NotificationCompat.Builder builder;

        // Android Oreo ( 26) ve üst sürümler için kanal tanımlamakanak gerekiyor, eski sürümlerde ihtiyak yok
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int kanal_onem = NotificationManager.IMPORTANCE_HIGH;

            // An existing channel is reused as is, so changing its vibration pattern here affects
            // only devices where the channel has not been created yet.
            NotificationChannel kanal = bildirim_yoneticisi.getNotificationChannel(kanal_kimligi);

            if (kanal == null) {
                kanal = new NotificationChannel(kanal_kimligi, kanal_basligi, kanal_onem);

                kanal.enableVibration(true);
                kanal.setVibrationPattern(
                        new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // oluşturulan bildirim kanalı sistem yöticisine kaydediylim
                bildirim_yoneticisi.createNotificationChannel(kanal);
            }

            builder = new NotificationCompat.Builder(context, kanal_kimligi);

            // The message's link travels to MainActivity as the "url" extra.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("url",url);
            // Each tag has its own request code, so FLAG_CANCEL_CURRENT only replaces the
            // intent of an earlier notification with the same tag.
            PendingIntent intent = PendingIntent.getActivity(context, action_tag.hashCode(),
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // From Android 8.0 the channel decides importance, sound and vibration; the priority,
            // sound, lights and vibrate values on the builder take effect only on older versions.
            builder.setContentTitle(baslik)                            // required
                    .setColor(ContextCompat.getColor(context,R.color.renk1))
                    .setSound(bildirim_sesi)
                    .setLargeIcon(buyuk_icon)
                    .setLights(Color.CYAN, 1000, 1000)
                    .setSmallIcon(R.drawable.logo_t)   // required
                    .setContentText(icerik + "") // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setTicker(baslik)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(buyuk_icon).bigLargeIcon(null))
                    .setPriority(Notification.PRIORITY_HIGH);


        } else
        {
            // Below Android 8.0 NotificationCompat ignores the channel id, so the same builder
            // calls serve both branches.
            builder = new NotificationCompat.Builder(context, kanal_kimligi);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("url",url);

            // Same tag-based request code as the branch above, so the link of one tag's
            // notification does not overwrite another's.
            PendingIntent intent = PendingIntent.getActivity(context, action_tag.hashCode(),
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentTitle(baslik)                            // required
                    .setColor(ContextCompat.getColor(context,R.color.renk1))
                    .setSound(bildirim_sesi)
                    .setLargeIcon(buyuk_icon)
                    .setLights(Color.CYAN, 1000, 1000)
                    .setSmallIcon(R.drawable.logo_t)   // required
                    .setContentText(icerik + "") // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setTicker(baslik)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(buyuk_icon).bigLargeIcon(null))
                    .setPriority(Notification.PRIORITY_HIGH);

        }

        bildirim = builder.build();
        // The tag together with id 0 identifies the notification; sendNotification's untagged id 0
        // is a different slot.
        bildirim_yoneticisi.notify(action_tag, 0, bildirim);

    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        // Uses the same channel as createNotification, so both paths share one user-visible
        // setting.
        String kanal_kimligi = getString(R.string.standart_kanal_kimligi);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every notification from this method, and FLAG_ONE_SHOT lets
        // the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Unlike createNotification, no link extra, large icon or sound is set on the builder; the
        // sound is played separately below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, kanal_kimligi)
                .setSmallIcon(R.drawable.yukleniyor_orta)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500, 500})
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 ve üstü kanalsız bildirimi göstermez: kanal henüz yoksa createNotification'daki gibi kurulur
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(kanal_kimligi) == null) {
            // Same channel settings as in createNotification, so whichever path runs first creates
            // an identical channel.
            NotificationChannel kanal = new NotificationChannel(kanal_kimligi,
                    getString(R.string.standart_kanal_basligi), NotificationManager.IMPORTANCE_HIGH);
            kanal.enableVibration(true);
            kanal.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(kanal);
        }
        try {
            // The sound is played directly as a raw resource, separately from the notification
            // itself, and any error while loading or playing it is only printed.
            Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted without a tag under id 0, so each new payload notification replaces the previous
        // one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // The new registration token is only written to the log.
        Log.d("NEW_TOKEN",s);
    }
}

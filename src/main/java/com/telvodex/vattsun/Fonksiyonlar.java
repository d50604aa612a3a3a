package com.telvodex.vattsun;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class Fonksiyonlar {

    // Aşağıdaki fonksiyon sayesinde satın aldığımız ürünlerin bilgileri cihaza(cihaz hafızasına) kayıt edilir

    public static void hafizaya_kaydet(String sku, String order_id, String token, String a_id, Context icerik)
    {
        SharedPreferences Ayarlar= PreferenceManager.getDefaultSharedPreferences(icerik);
        SharedPreferences.Editor editor = Ayarlar.edit();
        // satın alma daha önce hafızaya kayıt edilmiş mi edilmemiş mi sorgulamasını yaparız

        int last_pay_id = Ayarlar.getInt("last_pay_id", 0);
        boolean found = false;

        for(int i=1; i <= last_pay_id +1; i++)
        {
            String bulunan_kayit = Ayarlar.getString("pay_token_"+i, "-");

            if(bulunan_kayit .equals(token))
            {
                found = true;
            }
        }


        if( !found )
        {
            Log.e("PAYTEST", "hafizaya kaydediliyor");
            editor.putBoolean("pay_state_"+(last_pay_id +1), false);
            editor.putBoolean("pay_consume_"+(last_pay_id +1), false);

            editor.putString("pay_m_id_"+(last_pay_id +1), Locale.getDefault().getCountry());
            editor.putString("pay_m_aid_"+(last_pay_id +1), a_id);

            editor.putString("pay_sku_"+(last_pay_id +1), sku);
            editor.putString("pay_orderid_"+(last_pay_id +1), order_id);
            editor.putString("pay_token_"+(last_pay_id +1), token);

            editor.putInt("last_pay_id", last_pay_id +1);

            editor.commit();
        }
    }

    /* Hafızaya kayıt için kullandığımız anahtar kelimeler
        pay_orderid_"..."  : Bu satın alma işleminin sipariş numarası
        pay_sku_"..." : Satın alınan ürünün id'si
        pay_token_"..." : Bu satın alma işleminin anahtarı
        pay_m_id_"..." : Kullanıcının bulunduğu ülke
     */

}

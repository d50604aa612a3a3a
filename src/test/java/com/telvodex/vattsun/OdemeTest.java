/*
 * Tests MainActivity's billing code under Robolectric, where the billing service cannot be
 * reached, so a sale or restore through the bridge ends in the unavailable toast. Saving is driven
 * by calling onPurchasesUpdated directly with purchases built from JSON. A fresh activity is built
 * for each test.
 */
package com.telvodex.vattsun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OdemeTest {
    private final MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final JSArayuzu arayuz = (JSArayuzu) shadowOf(etkinlik.tarayici).getJavascriptInterface("Android");

    // purchaseState 4 bekleyen, 0 satın alınmış
    private static Purchase satin_alma(String token, int durum) throws Exception {
        // Every purchase is for "premium" and carries the same account id, differing only in
        // token, order id and state.
        return new Purchase("{\"orderId\":\"GPA-" + token + "\",\"productId\":\"premium\",\"purchaseState\":" + durum
                + ",\"purchaseToken\":\"" + token + "\",\"obfuscatedAccountId\":\"kullanici7\"}", "imza");
    }

    @Test
    public void premium_sat_odeme_servisi_yoksa_kullaniciya_soyler() {
        arayuz.premium_sat("kullanici7", "premium");
        // The toast is posted to the main looper, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing is unavailable: Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void satin_alinan_bir_kez_kaydedilir_bekleyen_kaydedilmez() throws Exception {
        // A default result; onPurchasesUpdated does not read its code.
        BillingResult sonuc = BillingResult.newBuilder().build();
        // The first update saves jeton1 as slot 1 and skips the pending one. The second repeats
        // jeton1, which is not saved again, and saves jeton2 as slot 2, so last_pay_id ends at 2.
        etkinlik.onPurchasesUpdated(sonuc, Arrays.asList(satin_alma("jeton1", 0), satin_alma("bekleyen", 4)));
        etkinlik.onPurchasesUpdated(sonuc, Arrays.asList(satin_alma("jeton1", 0), satin_alma("jeton2", 0)));

        SharedPreferences ayarlar = PreferenceManager.getDefaultSharedPreferences(etkinlik);
        assertEquals(2, ayarlar.getInt("last_pay_id", 0));
        assertEquals("premium", ayarlar.getString("pay_sku_1", null));
        assertEquals("GPA-jeton1", ayarlar.getString("pay_orderid_1", null));
        assertEquals("jeton1", ayarlar.getString("pay_token_1", null));
        assertEquals("kullanici7", ayarlar.getString("pay_m_aid_1", null));
        assertEquals("jeton2", ayarlar.getString("pay_token_2", null));
    }

    @Test
    public void geri_yukleme_sonucu_kullaniciya_soylenir() {
        // Through the bridge the restore reports its outcome, so the setup failure is toasted.
        arayuz.satin_almalari_geri_yukle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing is unavailable: Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
    }
}

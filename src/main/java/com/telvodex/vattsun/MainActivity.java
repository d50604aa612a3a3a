/*
 * Hosts one full-screen WebView and gives page scripts a JSArayuzu object as window.Android. The
 * WebView loads the launching intent's "url" extra, or the start address resource when there is
 * none. The activity is also the listener of a single BillingClient, so the outcome of each
 * billing flow lands in onPurchasesUpdated. Selling and restoring both connect, query
 * asynchronously and continue in callbacks. Every purchased item reported by the listener or by a
 * restore goes through satin_almalari_kaydet to Fonksiyonlar.hafizaya_kaydet, and problems reach
 * the user as toasts.
 */
package com.telvodex.vattsun;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Bound to the main looper, so a Runnable posted from any thread runs on the UI thread.
     */
    Handler handlerim = new Handler(Looper.getMainLooper());
    WebView tarayici;
    /**
     * Built once in onCreate and shared by selling, restoring and the listener, so those calls
     * need onCreate to have run.
     */
    BillingClient odeme_istemcisi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tarayici = new WebView(this);
        setContentView(tarayici);

        // Pending one-time purchases are allowed; they arrive with a state other than PURCHASED,
        // and satin_almalari_kaydet passes them over.
        odeme_istemcisi = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The page loads first; the restore after it passes false, so a start without billing
        // shows no toast.
        tarayicimi_baslat();
        // Başka cihazda yapılmış satın almalar sessizce kaydedilir
        satin_almalari_geri_yukle(false);
    }

    /**
     * Also reached through the page bridge; each call re-reads the activity's intent, so a restart
     * reloads the link it was opened with, not the start address.
     */
    public void tarayicimi_baslat()
    {
        tarayici.getSettings().setJavaScriptEnabled(true);
        tarayici.addJavascriptInterface(new JSArayuzu(this), "Android");
        tarayici.setWebViewClient(new WebViewClient() {
            // Yalnızca ana sayfa yüklenemediğinde çağrılır
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                startActivity(new Intent(MainActivity.this, HataActivity.class));
            }
        });

        // Bildirimden açıldıysa bildirimin linki yüklenir
        String adres = getIntent().getStringExtra("url");
        tarayici.loadUrl(adres != null ? adres : getString(R.string.baslangic_adresi));
    }

    /**
     * Looks up urun_id as a one-time product and opens the purchase screen, tagging the purchase
     * with user_id as its account id so the id is stored with it later. A failed setup or lookup
     * ends in a toast; a finished purchase arrives through onPurchasesUpdated.
     */
    public void premium_sat(final String user_id, final String urun_id)
    {
        odeme_istemcisi.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult sonuc) {
                // Any non-OK setup stops here; under Robolectric this produces the message
                // OdemeTest expects.
                if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mesaj_goster("Billing is unavailable: " + sonuc.getDebugMessage());
                    return;
                }
                // INAPP matches the type satin_almalari_geri_yukle queries, so purchases made here
                // show up on restore.
                QueryProductDetailsParams.Product urun = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(urun_id)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                odeme_istemcisi.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(urun)).build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult sonuc, List<ProductDetails> urunler) {
                                // An OK answer with an empty list means the id is unknown, so it
                                // gets the same message.
                                if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK || urunler.isEmpty()) {
                                    mesaj_goster("The product could not be found: " + sonuc.getDebugMessage());
                                    return;
                                }
                                BillingFlowParams.ProductDetailsParams urun_params = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(urunler.get(0))
                                        .build();
                                odeme_istemcisi.launchBillingFlow(MainActivity.this, BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(Collections.singletonList(urun_params))
                                        .setObfuscatedAccountId(user_id)
                                        .build());
                            }
                        });
            }

            // A dropped connection is left alone; the next sale or restore calls startConnection
            // again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks for owned one-time purchases and saves each purchased one again, relying on
     * hafizaya_kaydet to keep each purchase once; bildir decides whether the outcome is toasted.
     */
    public void satin_almalari_geri_yukle(final boolean bildir)
    {
        odeme_istemcisi.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult sonuc) {
                if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (bildir) mesaj_goster("Billing is unavailable: " + sonuc.getDebugMessage());
                    return;
                }
                odeme_istemcisi.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult sonuc, List<Purchase> satin_almalar) {
                                int sayi = satin_almalari_kaydet(satin_almalar);
                                // The count includes purchases stored before: two owned and one
                                // pending give "2 purchase(s) restored".
                                if (bildir) mesaj_goster(sayi + " purchase(s) restored");
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult sonuc, List<Purchase> satin_almalar) {
        // The list can be null, so it is checked; which entries count is decided in
        // satin_almalari_kaydet.
        if (satin_almalar != null) satin_almalari_kaydet(satin_almalar);
    }

    // Tamamlanmış her satın alma Fonksiyonlar.hafizaya_kaydet ile bir kez kaydedilir
    int satin_almalari_kaydet(List<Purchase> satin_almalar)
    {
        int sayi = 0;
        for (Purchase satin_alma : satin_almalar) {
            // Only PURCHASED entries are saved and counted; a pending one in the same list is
            // passed over.
            if (satin_alma.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // Null when no account id came with the purchase, and null is then stored as the id.
            AccountIdentifiers hesap = satin_alma.getAccountIdentifiers();
            // Saves only the first product id, together with the order id, the token and the
            // account id set in premium_sat.
            Fonksiyonlar.hafizaya_kaydet(satin_alma.getProducts().get(0), satin_alma.getOrderId(),
                    satin_alma.getPurchaseToken(), hesap != null ? hesap.getObfuscatedAccountId() : null, this);
            sayi++;
        }
        return sayi;
    }

    // Ödeme kütüphanesinin cevapları arka plandan da gelebilir, mesaj ana iş parçacığında gösterilir
    void mesaj_goster(final String mesaj)
    {
        handlerim.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, mesaj, Toast.LENGTH_LONG).show();
            }
        });
    }
}

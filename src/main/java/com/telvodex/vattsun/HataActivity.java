/*
 * Shows the activity_hata layout as a screen and adds no behaviour beyond the base activity.
 */
package com.telvodex.vattsun;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hata);
    }


}

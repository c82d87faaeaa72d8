package com.beltara.example;

import android.app.Activity;
import android.os.Bundle;

import com.beltara.hoood.BeltaraHoood;

/**
 * The example app's screen: it turns on push and crash reports.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push and crash are switched on before init, which is given the app's API key.
        BeltaraHoood.push().crash().init("example-api-key");
    }
}

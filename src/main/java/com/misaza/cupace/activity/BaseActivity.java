/*
 * Makes every activity that extends it use the locale from LocaleHelper.applyLocale, wrapping the
 * context when it is attached and applying the locale again to the base context on create.
 */
package com.misaza.cupace.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.LocaleHelper;

/**
 * Class to be extended to make android respect selected language
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.applyLocale(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(getBaseContext());
    }

}

/*
 * Activity that only shows the settings layout, with no logic of its own.
 */
package com.dalvevel.gabbychat.Home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.R;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }
}

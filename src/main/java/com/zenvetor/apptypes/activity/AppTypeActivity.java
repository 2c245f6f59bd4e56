package com.zenvetor.apptypes.activity;

import android.support.v7.app.AppCompatActivity;

public class AppTypeActivity extends AppCompatActivity {
}

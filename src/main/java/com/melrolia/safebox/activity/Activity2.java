package com.melrolia.safebox.activity;

import android.app.Activity;

public class Activity2 extends Activity {
}

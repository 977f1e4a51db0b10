package com.landevo.android.rider.activity;

/**
 * Base of the screens that host support fragments (AppCompatActivity is a support
 * FragmentActivity); receives the messages of its FragmentActivityHandler through handle().
 */
public class BaseFragmentActivity extends BaseActivity {
}

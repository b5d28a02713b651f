/*
 * Applies the steel teal theme and the test layout, then at once shows a "cannot access" toast and
 * finishes, so the screen closes as soon as it opens.
 */
package com.dorteza.animex.android;

import android.os.Bundle;
import android.widget.Toast;

public class TestsActivity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.BaseAppTheme_SteelTeal);
        setContentView(R.layout.activity_tests1);
        Toast.makeText(this, "Cannot access to the page", Toast.LENGTH_SHORT).show();
        finish();
    }
}

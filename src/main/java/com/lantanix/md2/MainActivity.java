package com.lantanix.md2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lantanix.wrapper.Wrapper;

// The start: a plain screen standing for the game, with the promo overlay over it.
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View screen = new View(this);
        setContentView(screen);
        new Wrapper(this, screen);
    }
}

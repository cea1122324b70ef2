package com.zalvarex.nazzel;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensWithPasteButtonAndVersion() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.version)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pasteBig).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.choices).getVisibility());
    }
}

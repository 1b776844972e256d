package com.valmeza.livingdetection.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera preview is clipped to a circle centred in the view, whichever side is longer. */
@RunWith(RobolectricTestRunner.class)
public class RoundTextureViewTest {

    @Test
    public void outlineIsACentredCircle() {
        assertEquals(new Rect(50, 0, 350, 300), outline(400, 300));
        assertEquals(new Rect(0, 50, 300, 350), outline(300, 400));
    }

    private static Rect outline(int width, int height) {
        RoundTextureView view = new RoundTextureView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Outline outline = new Outline();
        view.getOutlineProvider().getOutline(view, outline);
        assertEquals(Math.min(width, height) / 2f, outline.getRadius(), 0f);
        Rect rect = new Rect();
        outline.getRect(rect);
        return rect;
    }
}

package com.valmeza.livingdetection.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The step bar: one dot per digit with separators between, never past the last step, back to the first. */
@RunWith(RobolectricTestRunner.class)
public class BreadcrumbsViewTest {

    @Test
    public void stepsFollowTheDigitsAndStayInRange() {
        BreadcrumbsView bar = new BreadcrumbsView(RuntimeEnvironment.getApplication(), 263);
        assertEquals(5, bar.getChildCount());

        bar.nextStep();
        bar.nextStep();
        bar.nextStep();
        assertEquals(2, bar.getCurrentStep());

        bar.resetToStart();
        assertEquals(0, bar.getCurrentStep());
    }
}

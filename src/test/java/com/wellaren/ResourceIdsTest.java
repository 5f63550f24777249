package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric resource ids written in the code must name the resources public.xml pins. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void pinnedIdsResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.wellaren:id/main_content", res.getResourceName(0x7f090288));
        assertEquals("com.wellaren:layout/fragment_recycler_list", res.getResourceName(0x7f0c01c4));
        assertEquals("com.wellaren:xml/settings", res.getResourceName(0x7f130007));
        assertEquals("com.wellaren:style/MenuSheetDialog.Dark", res.getResourceName(0x7f1100ec));
        assertEquals(3, res.getTextArray(0x7f03000f).length);
        assertEquals("Posted from my X with Y", String.format(res.getString(0x7f100121), "X", "Y"));
    }
}

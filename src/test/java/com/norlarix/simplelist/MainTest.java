package com.norlarix.simplelist;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsFirstRunDialogInShopMode() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("S", main.userMode);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(View.VISIBLE, main.addButton.getVisibility());
    }
}

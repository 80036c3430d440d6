/*
 * Checks the promotional material screen against the data of the server object from the base
 * class. Rows are built directly through the list's adapter with the ShopTestBase helpers, and
 * screens the app opens are started from the intents it sends. One sample row is followed from its
 * picture grid and full-text toggle to the image pager, and then to its share dialog.
 */
package com.brimeza.rrd_user;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.rrd_user.activity.ImagePagerActivity;
import com.brimeza.rrd_user.activity.PromotionalMaterialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** Promotional material. */
public class PromotionalTest extends ShopTestBase {

    @Test
    public void samplesExpandShareAndOpenTheImagePager() {
        PromotionalMaterialActivity a = Robolectric.buildActivity(PromotionalMaterialActivity.class).setup().get();
        ListView list = a.findViewById(R.id.id_normallistview_listview);
        // Five samples load; the first has no pictures, so its grid is hidden.
        assertEquals(5, count(list));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.id_gridview).getVisibility());

        View sample = row(list, 3);
        GridView grid = sample.findViewById(R.id.id_gridview);
        assertEquals(6, count(grid));
        TextView detail = sample.findViewById(R.id.id_textView_detail);
        // The full-text toggle switches the text between 99 and 4 lines, and a second tap restores
        // 4.
        sample.findViewById(R.id.id_textView_fulltext).performClick();
        assertEquals(99, detail.getMaxLines());
        sample.findViewById(R.id.id_textView_fulltext).performClick();
        assertEquals(4, detail.getMaxLines());

        // Tapping the third picture sends all six picture addresses and the zero-based index 2 to
        // the pager, whose indicator counts from one, so it reads "3/6".
        clickRow(grid, 2);
        Intent pager = opened(a, ImagePagerActivity.class);
        ArrayList<?> urls = (ArrayList<?>) pager.getSerializableExtra("image_urls");
        assertEquals(6, urls.size());
        assertEquals(2, pager.getIntExtra("image_index", -1));
        ImagePagerActivity images = start(ImagePagerActivity.class, pager);
        assertEquals("3/6", text(images, R.id.image_pager_indicator));
        ((ViewPager) images.findViewById(R.id.pager)).setCurrentItem(5);
        // Moving the pager to index 5 updates the indicator to the last page.
        assertEquals("6/6", text(images, R.id.image_pager_indicator));

        sample.findViewById(R.id.id_button_share).performClick();
        MaterialDialog share = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("微信朋友圈分享", text(share.getTitleView()));
        // Confirming the share dialog only shows a toast here, which is what the last check reads.
        share.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("微信启动", ShadowToast.getTextOfLatestToast());
    }
}

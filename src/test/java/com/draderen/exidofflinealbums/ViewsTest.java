/*
 * Checks custom views and image decoding under native graphics. The first two tests measure
 * AspectRatioImageView with fixed spec modes and compare the sizes it settles on, both alone and
 * inside a named ancestor. The third checks that DetachingRecyclerView empties itself when removed
 * from its window. The last decodes a JPEG through Glide into a bitmap target. Each expected size
 * can be traced from the 200x100 drawable and the 10 px padding built by view().
 */
package com.draderen.exidofflinealbums;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /** A 200x100 drawable with 10 px padding, capped by ratio against the ancestor album_root. */
    private static AspectRatioImageView view(String adjust, int ratioAttr, String ratio) {
        // The caller chooses the ratio attribute, widthRatio or heightRatio, and its value is
        // passed as text, like the adjust flags.
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.parentView, "@id/album_root")
                .addAttribute(ratioAttr, ratio).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    /**
     * Returns the width and height the view chose for the given specs, in that order.
     */
    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableToWidthHeightOrBoth() {
        // An exact width of 400 leaves 380 for content; half of that is 190, plus 20 padding gives
        // a height of 210.
        assertArrayEquals(new int[]{400, 210}, measure(view("width", R.attr.widthRatio, "1"), 400, EXACTLY, 1000, AT_MOST));
        // An exact height of 300 leaves 280; twice that is 560, plus 20 padding gives a width of
        // 580.
        assertArrayEquals(new int[]{580, 300}, measure(view("height", R.attr.widthRatio, "1"), 1000, AT_MOST, 300, EXACTLY));
        AspectRatioImageView both = view("width|height", R.attr.widthRatio, "1");
        // With both flags, the expected fit stays inside both specs: at 400x300, fitting the width
        // gives a height of 210, which fits.
        assertArrayEquals(new int[]{400, 210}, measure(both, 400, EXACTLY, 300, EXACTLY));
        // At 1000x300, fitting the width would need a height of 510, which is over 300, so the
        // height fit of 580x300 is expected.
        assertArrayEquals(new int[]{580, 300}, measure(both, 1000, EXACTLY, 300, EXACTLY));
    }

    @Test
    public void aspectRatioImageViewIsCappedByAFractionOfTheNamedAncestor() {
        // inner sits between root and the views, so the ancestor lookup has to go past the direct
        // parent.
        FrameLayout root = new FrameLayout(Host.app()), inner = new FrameLayout(Host.app());
        root.setId(R.id.album_root);
        // Its width is given in pixels, its height is the measured one.
        root.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(inner);
        AspectRatioImageView byWidth = view("width", R.attr.widthRatio, "0.3");
        AspectRatioImageView byHeight = view("height", R.attr.heightRatio, "0.25");
        inner.addView(byWidth);
        inner.addView(byHeight);
        root.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(800, EXACTLY));
        // 0.3 of the root's 1000 px layout width caps the width at 300 instead of 400. Content of
        // 280 gives a height of 140, plus 20, so 160.
        assertArrayEquals(new int[]{300, 160}, measure(byWidth, 400, EXACTLY, 1000, EXACTLY));
        // 0.25 of the root's measured height of 800 caps the height at 200. Content of 180 gives a
        // width of 360, plus 20, so 380.
        assertArrayEquals(new int[]{380, 200}, measure(byHeight, 400, EXACTLY, 1000, EXACTLY));
        // An id that no ancestor has, up to the window's root, caps nothing.
        AspectRatioImageView unmatched = view("width", R.attr.widthRatio, "0.3");
        // As an activity's content, the view's ancestors end at the window root and none has
        // album_root, so the uncapped 400x210 width fit is expected.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        assertArrayEquals(new int[]{400, 210}, measure(unmatched, 400, EXACTLY, 1000, EXACTLY));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterAndRowsWhenDetached() {
        // The list is put in an activity window so that removing it from its parent detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        list.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
        // Measuring and laying out by hand makes the layout manager create and attach rows; three
        // children means every item got a view.
        list.layout(0, 0, 100, 100);
        assertEquals(3, list.getChildCount());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideConfigurationDecodesAnOpaqueImageToArgb8888() throws Exception {
        File file = new File(Host.app().getCacheDir(), "opaque.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8x8 RGB_565 bitmap saved as JPEG, a format with no alpha channel, so the file
            // decodes as an opaque image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A one-element array, so the anonymous target can hand the bitmap back to the test
        // method.
        Bitmap[] loaded = new Bitmap[1];
        Glide.with(Host.app()).load(file).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = bitmap;
            }
        });
        // Loading completes asynchronously; the wait allows up to 10 seconds before the config is
        // checked.
        assertTrue(Host.until(() -> loaded[0] != null, 10000));
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}

/*
 * Robolectric tests for the app's custom views and its Glide setup. Each test builds its widget
 * from a hand-made attribute set, or inside a freshly built activity window, then drives measure,
 * layout, save/restore, detach or option loading by hand. It checks the result through public
 * getters or, where nothing public exposes it, by reading a private field through the field
 * helper. Tests share nothing but the application context, so they may run in any order.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new test object for every test method, so each test gets this field afresh.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks the name up with getDeclaredField on the runtime class only, so a field declared in a
     * superclass throws NoSuchFieldException. Renaming a field in the class under test breaks
     * these tests when they run, not when they compile.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheOther() {
        AspectRatioImageView byWidth = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, "width").build());
        byWidth.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Width is fixed at 300 by the EXACTLY spec, and height follows the 400×200 image: 300 ×
        // 200 / 400 = 150, well under the 1000 limit.
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView both = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, "width|height").build());
        both.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        // For this 2:1 image, the full 300 width would need a height of 150, which is over the 100
        // limit. So height wins at 100 and width shrinks to 100 × 600 / 300 = 200, which are the
        // values asserted below.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // In a window where no ancestor has the given id, only the spec limits the size.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView inWindow = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        inWindow.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        // The view is made the content view before measuring so that it sits in a window with a
        // real ancestor chain, none of which has the recycler id.
        activity.setContentView(inWindow);
        inWindow.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The expected value is the same 150 as in the byWidth case.
        assertEquals(150, inWindow.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsAttributesAndKeepsItsVisibility() throws Exception {
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.panelAnimationDuration, "500").build());
        // field returns a boxed value, so this compares Integer 500 with the field. A field of
        // another numeric type, such as long, would fail even with the same number.
        assertEquals(500, field(panel, "animationDuration"));
        assertNotNull(field(panel, "fadeAnimation"));

        panel.setVisibility(View.GONE);
        Parcelable state = panel.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing left the position at the end, so the parcel is rewound before the CREATOR reads
        // it back.
        parcel.setDataPosition(0);
        // The state is rebuilt through CREATOR rather than reused, so writeToParcel and the read
        // path must agree field for field.
        Parcelable restored = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        SlidingPanel other = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        // A panel built without attributes starts VISIBLE, so GONE after the restore below can
        // only come from the saved state.
        assertEquals(View.VISIBLE, other.getVisibility());
        other.onRestoreInstanceState(restored);
        assertEquals(View.GONE, other.getVisibility());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        final boolean enabled;

        Holder(View view, boolean enabled) {
            super(view);
            this.enabled = enabled;
        }

        @Override
        public boolean isDividerEnabled() {
            return enabled;
        }
    }

    @Test
    public void dividersOnlyWhereTheFilterSaysAndNeverAtTheTop() throws Exception {
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        // Rows 0 to 3; row 2 refuses its divider.
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(context);
                // Four rows of 20 px fit in the 400 px height, so all four are laid out and
                // getChildAt(i) is the row at position i.
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
                // Only view type 1 gets a holder that allows a divider; position 2 is the one row
                // with type 0.
                return new Holder(view, viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                return position == 2 ? 0 : 1;
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Measure and layout are run by hand because this RecyclerView is in no window. The
        // decoration is not added yet, so these offsets are asked for without moving any rows.
        recycler.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, 1);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Expected offsets are built from the theme's divider and the padding resource rather than
        // fixed numbers. For example, with padding 16 and a 1 px divider, row 1 should get a top
        // of 33 and row 3 a top of 17 and a bottom of 16.
        int dividerHeight = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();

        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], recycler.getChildAt(i), recycler, null);
        }
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, dividerHeight + 2 * padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        assertEquals(new Rect(0, dividerHeight + padding, 0, padding), offsets[3]);

        // The divider is drawn in the gap above the row, where the row can't hide it.
        recycler.addItemDecoration(decoration);
        recycler.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        // The state argument is passed as null, so the decoration must draw without it.
        decoration.onDraw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)), recycler, null);
        // getBounds keeps only the last bounds that were set. This therefore checks the divider
        // above row 3, the last row drawn with one, since row 2 refuses its divider.
        Rect drawn = ((Drawable) field(decoration, "divider")).getBounds();
        int rowTop = recycler.getChildAt(3).getTop();
        // Full width from 0 to 100, with the divider's bottom edge on the row's top, so it fills
        // the gap above the row.
        assertEquals(new Rect(0, rowTop - dividerHeight, 100, rowTop), drawn);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder(new View(activity), true);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the view to a root that is in a window attaches it; removing it below detaches it
        // again.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationAndItAsksForArgb8888() throws Exception {
        // ManifestParser collects the GlideModule entries declared as meta-data in the merged
        // manifest, so exactly one such entry is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The decode format is read from the builder's private field after applyOptions has run on
        // a fresh builder.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(builder, "decodeFormat"));
    }
}

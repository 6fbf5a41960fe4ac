/*
 * Checks the Quik template bar and its proportion panel under Robolectric by hosting both
 * fragments in a stub QuikController activity. The host builds one scene of three generated
 * pictures, gives it to its QuikHandler along with the 16:9 level, and records every template the
 * handler reports through its callback. The test reads three things: the `applied` list, the media
 * timings the handler wrote into that same scene, and the host's level. Together these confirm
 * what each tap did.
 */
package com.dalrivio.lite.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.QuikController;
import com.dalrivio.lite.R;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.quik.QuikHandler;
import com.dalrivio.publik.EditorHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * No screen of the code hosts the Quik bar, so a small host hands the fragments its
 * QuikHandler, and the handler its scene of three pictures. The bar applies the first template,
 * a tap on "Slice" lays the scene out anew for that one, and the proportion panel sets the host's
 * level.
 */
@RunWith(RobolectricTestRunner.class)
public class QuikTest {

    /**
     * The host of QuikFragment and QuikSettingFragment: the templates' music and Light's folder.
     */
    public static class QuikHost extends AppCompatActivity implements QuikController {
        final QuikHandler handler = new QuikHandler("grammy.mp3", "boxed.mp3", "epic.mp3", "slice.mp3",
                "sunny.mp3", "radical.mp3", "love.mp3", "collage.mp3", "jolly.mp3", "/quik/");
        /**
         * Holds the templates the handler reports, in order. The test uses its size as a tap
         * counter: 1 after the bar opens, 2 after Slice, and still 2 after a repeat tap on Slice.
         */
        final List<QuikHandler.TemplateInfo> applied = new ArrayList<>();
        /**
         * This list is the one passed to setScenes. The test reads `scenes.get(0)` afterwards, so
         * each template's layout must show up in this scene.
         */
        final List<Scene> scenes = new ArrayList<>();
        /**
         * One VirtualVideo serves as both the editor video and the snapshot video.
         */
        final VirtualVideo video = new VirtualVideo();
        /**
         * 1.7777778 is 16/9, so the proportion panel opens with its 16:9 button checked.
         */
        float level = 1.7777778F;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate, because AppCompatActivity refuses a
            // theme that is not AppCompat.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            LinearLayout bar = new LinearLayout(this);
            // Ids 1 and 2 are the containers the transaction below fills: the bar fragment goes in
            // 1, the settings fragment in 2.
            bar.setId(1);
            LinearLayout setting = new LinearLayout(this);
            setting.setId(2);
            // -1 is MATCH_PARENT; each container is 300 px high.
            root.addView(bar, new LinearLayout.LayoutParams(-1, 300));
            root.addView(setting, new LinearLayout.LayoutParams(-1, 300));
            setContentView(root);
            Scene scene = VirtualVideo.createScene();
            try {
                for (int i = 0; i < 3; i++) {
                    File picture = new File(getFilesDir(), "quik" + i + ".png");
                    try (FileOutputStream out = new FileOutputStream(picture)) {
                        // A blank 64x48 PNG only has to exist and decode, so the scene has real
                        // files to lay out.
                        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    scene.addMedia(picture.getPath());
                }
            } catch (Exception e) {
                // Any IOException from writing the pictures aborts onCreate, so the test fails at
                // setup rather than later.
                throw new RuntimeException(e);
            }
            scenes.add(scene);
            // The scene must be in place before the fragments are added, since the bar applies its
            // first template as soon as it opens.
            handler.setScenes(scenes, level);
            // Each picked template rebuilds the preview
            setCallback(new QuikHandler.Callback() {
                @Override
                public void onTemplateChanged(QuikHandler.TemplateInfo info) {
                    applied.add(info);
                }
            });
            // commitNow attaches both fragments synchronously, so their views exist as soon as
            // setup() returns.
            getSupportFragmentManager().beginTransaction()
                    .add(1, QuikFragment.newInstance())
                    .add(2, QuikSettingFragment.newInstance())
                    .commitNow();
        }

        @Override
        public QuikHandler getQuikHandler() {
            return handler;
        }

        @Override
        public void setCallback(QuikHandler.Callback callback) {
            handler.setCallback(callback);
        }

        @Override
        public float getLevel() {
            return level;
        }

        @Override
        public void setLevel(float level) {
            this.level = level;
        }

        @Override
        public void onTemplateSelected(AETemplateInfo template) {
        }

        @Override
        public void registerPlayerListener(EditorHost.PlayerListener listener) {
        }

        @Override
        public void unregisterPlayerListener(EditorHost.PlayerListener listener) {
        }

        /**
         * The player queries describe a stopped player at position 0 with no length. The other
         * stubs do nothing.
         */
        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void seekTo(int ms) {
        }

        @Override
        public int getCurrentPosition() {
            return 0;
        }

        @Override
        public int getDuration() {
            return 0;
        }

        @Override
        public VirtualVideo getEditorVideo() {
            return video;
        }

        @Override
        public VirtualVideo getSnapshotVideo() {
            return video;
        }

        @Override
        public ExportConfiguration getExportConfig() {
            return null;
        }

        @Override
        public void onBack() {
        }

        @Override
        public void changeFilterLookup(VisualFilterConfig filter, int position, String str) {
        }
    }

    /**
     * Idling the main looper first runs the adapter updates posted so far. A width of 4000 px lays
     * out all ten items, so `findViewHolderForAdapterPosition` returns a holder for position 3.
     */
    private static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 300);
    }

    @Test
    public void pickedTemplateIsAppliedAndProportionSet() {
        QuikHost host = Robolectric.buildActivity(QuikHost.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The bar lists the ten templates, Love and Collage among them; the first is applied
        // when it opens
        RecyclerView list = host.findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Love", host.handler.getItems().get(6).getName());
        assertEquals("Collage", host.handler.getItems().get(7).getName());
        assertEquals(1, host.applied.size());
        assertEquals("Grammy", host.applied.get(0).getName());
        // Grammy: the three pictures end to end, five seconds each, each animated
        List<MediaObject> media = host.scenes.get(0).getAllMedia();
        assertEquals(3, media.size());
        // With Grammy, each picture lasts 5 s, so the third runs from 2×5 = 10 s to 3×5 = 15 s.
        assertEquals(10f, media.get(2).getTimelineFrom(), 0.01f);
        assertEquals(15f, media.get(2).getTimelineTo(), 0.01f);
        assertTrue(media.get(0).getAnimGroupList().size() > 0);

        // Position 3 in the adapter is the fourth template in the handler's order, which is Slice.
        RecyclerView.ViewHolder slice = list.findViewHolderForAdapterPosition(3);
        assertEquals("Slice", ((TextView) slice.itemView.findViewById(R.id.editor12_tv_item)).getText().toString());
        slice.itemView.performClick();
        assertEquals(2, host.applied.size());
        assertEquals("Slice", host.applied.get(1).getName());
        // Slice: two-second clips, the first and last pictures split in halves
        media = host.scenes.get(0).getAllMedia();
        // Splitting the first and last pictures into halves gives more media items than the three
        // pictures.
        assertTrue(media.size() > 3);
        assertEquals(0f, media.get(0).getTimelineFrom(), 0.01f);
        assertEquals(2f, media.get(0).getTimelineTo(), 0.01f);
        // The list is laid out again so the holders are rebound with the new selection.
        layout(list);
        assertTrue(list.findViewHolderForAdapterPosition(3).itemView.isSelected());
        // Tapping it again applies nothing more
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(2, host.applied.size());

        // The proportion panel opens on the host's 16:9 and sets 9:16
        RadioGroup group = host.findViewById(R.id.mProGroup);
        assertEquals(R.id.tvProportion169, group.getCheckedRadioButtonId());
        host.findViewById(R.id.tvProportion916).performClick();
        // The 9:16 button sets the level to 9/16 = 0.5625.
        assertEquals(0.5625F, host.getLevel(), 0f);
    }
}

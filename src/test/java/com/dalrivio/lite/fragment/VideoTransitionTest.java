/*
 * Checks that adding a title card in the Join clip list puts a new scene right after the picture,
 * marked apart from it. A stub activity starts with one scene made from the picture path in its
 * intent and hosts VideoTransitionFragment. When ExtPhotoActivity's result comes back, the host
 * builds a scene from the returned media and asks the fragment to insert it after the current
 * index. The test drives the card screen itself, feeds its result back to the host, and then
 * checks both the list and the host's scenes.
 */
package com.dalrivio.lite.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.fragment.VideoTransitionFragment;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.PlaybackController;
import com.dalrivio.publik.model.ExtPicInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Join's clip list: no screen of the code hosts it, so a small host hands it its scenes and puts
 * each picked media in as a scene. A title card made in ExtPhotoActivity goes in after the first
 * picture and shows as one.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTransitionTest {

    /**
     * Only getScenes and isPlaying return values; the other host callbacks do nothing.
     */
    public static class TransitionHostActivity extends AppCompatActivity implements
            VideoTransitionFragment.SceneListHost, VideoTransitionFragment.TransitionHost, PlaybackController {
        /**
         * The fragment works on this list. The test reads it after the insert to find the card at
         * index 1.
         */
        final ArrayList<Scene> scenes = new ArrayList<>();
        /**
         * Kept so onActivityResult can hand the picked media to the fragment.
         */
        VideoTransitionFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            super.onCreate(savedInstanceState);
            try {
                Scene scene = VirtualVideo.createScene();
                // The picture path arrives as the "picture" extra. Scene creation can throw, so it
                // is wrapped and rethrown.
                scene.addMedia(getIntent().getStringExtra("picture"));
                scenes.add(scene);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            FrameLayout root = new FrameLayout(this);
            // Id 1 is the container the fragment is added to and the view the test lays out.
            root.setId(1);
            setContentView(root);
            fragment = VideoTransitionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
        }

        /**
         * A picked media (a title card comes with what it was drawn from) goes in after the
         * selected scene.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // 800 is the request code the test expects the fragment to start ExtPhotoActivity
            // with. Other codes and cancelled results are ignored.
            if (requestCode == 800 && resultCode == RESULT_OK) {
                MediaObject media = data.getParcelableExtra("extra_media_objects");
                ExtPicInfo info = data.getParcelableExtra("extra_ext_pic_info");
                Scene scene = VirtualVideo.createScene();
                scene.addMedia(media);
                // The ExtPicInfo decides the flag: 1 with a card info, 0 without. With the picture
                // selected at index 0, the card goes in at index 1.
                fragment.insertScene(media, fragment.getCurrentIndex() + 1, scene, info != null ? 1 : 0, info);
            }
        }

        @Override
        public void setSelectedScene(int index) {
        }

        @Override
        public void seekToScene(int index) {
        }

        @Override
        public ArrayList<Scene> getScenes() {
            return scenes;
        }

        @Override
        public void removeScene(Scene scene) {
        }

        @Override
        public void refreshTimeline() {
        }

        @Override
        public void pause() {
        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    }

    /**
     * Idling first runs pending adapter updates. Then a 720x1280 portrait layout binds the list's
     * holders.
     */
    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void titleCardJoinsTheClipList() throws Exception {
        File picture = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 640x480 blue JPEG gives the first scene a real picture file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent start = new Intent().putExtra("picture", picture.getAbsolutePath());
        TransitionHostActivity host = Robolectric.buildActivity(TransitionHostActivity.class, start).setup().get();
        View root = host.findViewById(1);
        layout(root);
        RecyclerView list = host.findViewById(R.id.rvDrag);
        assertEquals(1, list.getAdapter().getItemCount());

        // "Text": the title card screen
        host.findViewById(R.id.tvAddText).performClick();
        // Robolectric records the activity started for a result instead of launching it, so the
        // test builds ExtPhotoActivity itself from that intent.
        ShadowActivity.IntentForResult cardStart = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(cardStart);
        assertEquals(ExtPhotoActivity.class.getName(), cardStart.intent.getComponent().getClassName());
        assertEquals(800, cardStart.requestCode);
        ExtPhotoActivity card = Robolectric.buildActivity(ExtPhotoActivity.class, cardStart.intent).setup().get();
        ((EditText) card.findViewById(com.dalrivio.publik.R.id.etExtPhotoText)).setText("Chapter one");
        card.findViewById(com.dalrivio.publik.R.id.btnExtPhotoDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        // The card's result intent goes back to the host under the recorded start intent, which
        // reaches onActivityResult with request code 800.
        shadowOf(host).receiveResult(cardStart.intent, Activity.RESULT_OK, shadowOf(card).getResultIntent());

        // The card follows the picture in the list, marked as a title card
        layout(root);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(picture.getAbsolutePath(), host.scenes.get(0).getAllMedia().get(0).getMediaPath());
        String cardPath = host.scenes.get(1).getAllMedia().get(0).getMediaPath();
        // The card's media path points to a written, non-empty file.
        assertTrue(new File(cardPath).length() > 0);
        assertEquals(1f, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.dragrv_iv_cover).getAlpha(), 0f);
        // The title card's cover is drawn at 0.8 alpha, while the picture's cover stays at 1.
        assertEquals(0.8f, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.dragrv_iv_cover).getAlpha(), 0f);
        assertFalse(cardPath.equals(picture.getAbsolutePath()));
    }
}

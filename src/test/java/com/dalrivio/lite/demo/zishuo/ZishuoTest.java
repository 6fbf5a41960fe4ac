/*
 * A test-only AppCompat activity stands in for the editor screen and implements both EditorHost
 * and the style panel's listener. The test seeds the ZishuoState singleton before any panel
 * exists, then commits the text panel and, in its place, the style panel into the host's
 * container. The host records how often onSure is called and keeps the last picked effect. The
 * effect is then drawn at one time point onto a proxy CanvasObject that records its text and clip
 * calls instead of painting.
 */
package com.dalrivio.lite.demo.zishuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.textstyle.TextEffect;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.model.bean.TextNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * No screen of the code hosts the Zishuo panels, so a small EditorHost hands them its preview
 * (a VirtualVideoView) and adds the picked text effect to its VirtualVideo. A line is retyped in
 * the text panel, the horizontal style is picked, and the effect draws the new text half revealed
 * half-way through the line.
 */
@RunWith(RobolectricTestRunner.class)
public class ZishuoTest {

    /**
     * The container's id 1 is the target of every fragment transaction in the test; most callbacks
     * are empty because the test only checks the effect and the onSure count.
     */
    public static class ZishuoHost extends AppCompatActivity implements EditorHost, ZishuoFragment.EditorActionListener {
        /**
         * getEditorVideo and getSnapshotVideo both return this one instance, so an effect added in
         * onTextEffectSelected is in whichever video a panel asks for.
         */
        final VirtualVideo video = new VirtualVideo();
        VirtualVideoView player;
        FrameLayout container;
        TextEffect effect;
        int sure;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat widgets need an AppCompat theme, and it must be set before super.onCreate
            // to apply to this activity.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            player = new VirtualVideoView(this);
            // The fixed 720 x 1280 size matches the measure specs in layout and the size the proxy
            // canvas reports.
            root.addView(player, new FrameLayout.LayoutParams(720, 1280));
            container = new FrameLayout(this);
            container.setId(1);
            // -1 is MATCH_PARENT, so panels cover the whole root above the player.
            root.addView(container, new FrameLayout.LayoutParams(-1, -1));
            setContentView(root);
        }

        @Override
        public void onTextEffectSelected(TextEffect textEffect, String text) {
            // Kept so the test can draw the effect itself without running the player.
            effect = textEffect;
            video.addCustomDraw(textEffect);
        }

        @Override
        public void onWordClick() {
        }

        @Override
        public void onStickerClick() {
        }

        @Override
        public void onSoundEffectClick() {
        }

        @Override
        public void onMusicClick() {
        }

        @Override
        public void onBackgroundClick() {
        }

        @Override
        public void start() {
            player.start();
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public void stop() {
            player.stop();
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public void seekTo(int position) {
            // EditorHost positions are in milliseconds and the player's are in seconds, so 1500 ms
            // becomes 1.5f.
            player.seekTo(position / 1000f);
        }

        @Override
        public int getDuration() {
            // The cast truncates: a duration of 2.9996 s gives 2999 ms.
            return (int) (player.getDuration() * 1000);
        }

        @Override
        public int getCurrentPosition() {
            return (int) (player.getCurrentPosition() * 1000);
        }

        @Override
        public void registerPlayerListener(PlayerListener listener) {
        }

        @Override
        public void unregisterPlayerListener(PlayerListener listener) {
        }

        @Override
        public VirtualVideoView getEditor() {
            return player;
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
        public FrameLayout getContainer() {
            return container;
        }

        @Override
        public void reload(boolean onlyMusic) {
        }

        @Override
        public void onSure() {
            sure++;
        }

        @Override
        public void onBack() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public boolean isMediaMute() {
            return false;
        }

        @Override
        public void setRemoveMVMusic(boolean remove) {
        }

        @Override
        public ExportConfiguration getExportConfig() {
            return null;
        }

        @Override
        public void changeFilterLookup(VisualFilterConfig filter, int position, String str) {
        }
    }

    /**
     * Idling first lets pending main-looper work run; the exact measure and layout pass then lets
     * the RecyclerView create its row holders, since findViewHolderForAdapterPosition returns null
     * before layout.
     */
    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void retypedLineIsDrawnInThePickedStyle() {
        // The line as the recogniser left it (it is missing, so the test times the line: 0 to 2 s)
        ZishuoState.getInstance().reset();
        TextNode line = new TextNode();
        line.setText("old line");
        line.setTextColor("#FFFFFF");
        line.setStrokeColor("#000000");
        // The end time is written straight into the field, so the line runs from 0 to 2 s and the
        // draw at 1 s falls at its midpoint.
        ReflectionHelpers.setField(line, "end", 2f);
        ArrayList<TextNode> lines = new ArrayList<>();
        lines.add(line);
        // Seeded before the host and panels are built, so the text panel's first row holds this
        // line.
        ZishuoState.getInstance().setTextNodes(lines);

        ZishuoHost host = Robolectric.buildActivity(ZishuoHost.class).setup().get();

        // The text panel: the line is retyped and kept
        TextFragment textPanel = new TextFragment();
        // commitNow attaches the fragment and creates its view at once, so getView is not null on
        // the next line.
        host.getSupportFragmentManager().beginTransaction().add(1, textPanel).commitNow();
        layout(textPanel.getView());
        RecyclerView rows = textPanel.getView().findViewById(R.id.rv_text);
        ((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.zishuo_et_text))
                .setText("Hello Zishuo");
        // Confirming the text panel must call onSure exactly once on the host.
        textPanel.getView().findViewById(R.id.btnRight).performClick();
        assertEquals(1, host.sure);

        // The style panel: horizontal text
        ZishuoFragment stylePanel = ZishuoFragment.newInstance();
        // The listener is set before the commit so the style button's pick reaches
        // onTextEffectSelected.
        stylePanel.setListener(host);
        // replace removes the text panel from container 1 before adding the style panel.
        host.getSupportFragmentManager().beginTransaction().replace(1, stylePanel).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        stylePanel.getView().findViewById(R.id.rb_horizontal_text).performClick();
        assertNotNull(host.effect);

        // The frame at 1 s: the new text, centred, its clip half way from its left to its right edge
        final List<Object[]> texts = new ArrayList<>();
        final List<Object[]> clips = new ArrayList<>();
        // Proxy.newProxyInstance works because CanvasObject is an interface. Only drawText calls
        // whose first argument is a String, and four-argument clipRect calls, are recorded. Size
        // getters report 720 x 1280, and other boolean or int methods return false or 0.
        CanvasObject canvas = (CanvasObject) Proxy.newProxyInstance(CanvasObject.class.getClassLoader(),
                new Class[]{CanvasObject.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("drawText") && args[0] instanceof String) {
                        texts.add(args);
                    } else if (name.equals("clipRect") && args.length == 4) {
                        clips.add(args);
                    }
                    Class<?> type = method.getReturnType();
                    if (name.equals("getWidth")) {
                        return 720;
                    } else if (name.equals("getHeight")) {
                        return 1280;
                    } else if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    }
                    return null;
                });
        // Time 1f is half of the line's 0 to 2 s span, so the reveal should be at 0.5.
        host.effect.draw(canvas, 1f);
        assertEquals(1, texts.size());
        assertEquals("Hello Zishuo", texts.get(0)[0]);
        float left = (Float) texts.get(0)[1];
        // A left edge inside the left half means the text is centred and has a positive width.
        assertTrue(left > 0 && left < 360);
        assertEquals(1, clips.size());
        // clipRect's third argument is its right edge. With the text centred, its right edge is
        // 720 - left. For example, left 200 gives a width of 320, and half revealed puts the
        // clip's right at 200 + 160 = 360.
        assertEquals(left + (720 - 2 * left) * 0.5f, (Float) clips.get(0)[2], 0.01f);
    }
}

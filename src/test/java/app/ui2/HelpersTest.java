/*
 * Exercises the small UI helpers under Robolectric: toast placement, the sound player's per-slot
 * loading, a rotation animator kept in a view tag, Base64 and MD5 helpers, and null-tolerant
 * collection checks. Each test calls a singleton or static helper and then inspects Robolectric
 * shadows, so tests share whatever state those singletons keep between calls.
 */
package app.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void toastsShowTheirTextAtTheTop() {
        ToastUtil.getInstance().showToast("已保存");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, toast.getGravity());
        // Both the normal and the error toast are anchored to the top; the 400 px offset is
        // asserted only for showToast.
        assertEquals(400, toast.getYOffset());

        ToastUtil.getInstance().showError("出错了");
        assertEquals("出错了", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void aSlotLoadsItsSoundOnceAndPlaysItWhenLoaded() throws Exception {
        int first = 0x7f0f0001;
        int other = 0x7f0f0002;
        SoundPlayer player = SoundPlayer.getInstance();
        // The first call starts loading the resource and already records one playback attempt for
        // it.
        player.playFirst(first);
        // The pool is a private field, so it is read by reflection to reach its Robolectric
        // shadow.
        Field field = SoundPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(player));
        assertEquals(1, pool.getResourcePlaybacks(first).size());

        // Completing the load triggers another playback, so the slot plays once more when the
        // sound becomes ready (count 2).
        pool.notifyResourceLoaded(first, true);
        assertEquals(2, pool.getResourcePlaybacks(first).size());

        // The first slot stays bound to the resource it loaded first: asking it for another id
        // replays the original (count 3) and never plays the new one.
        player.playFirst(other);
        assertEquals(3, pool.getResourcePlaybacks(first).size());
        assertFalse(pool.wasResourcePlayed(other));

        // The second slot works on its own and plays the id it is given.
        player.playSecond(other);
        assertTrue(pool.wasResourcePlayed(other));
    }

    @Test
    public void rotationStartsOnceAndStopsAtZero() {
        View view = new View(RuntimeEnvironment.getApplication());
        AnimationUtils.startRotation(view);
        // The animator is stored on the view under this tag key, which is how later start and stop
        // calls find it.
        ObjectAnimator animator = (ObjectAnimator) view.getTag(574835800);
        assertTrue(animator.isStarted());
        assertEquals(900, animator.getDuration());
        assertEquals(ObjectAnimator.INFINITE, shadowOf(animator).getActualRepeatCount());

        // Starting again while it runs reuses the stored animator instead of creating a second
        // one.
        AnimationUtils.startRotation(view);
        assertSame(animator, view.getTag(574835800));
        assertTrue(animator.isStarted());

        // A non-zero angle shows that stopRotation resets the rotation to 0 rather than leaving
        // the view where the animation stopped.
        view.setRotation(123f);
        AnimationUtils.stopRotation(view);
        assertFalse(animator.isStarted());
        assertEquals(0f, view.getRotation(), 0f);
    }

    @Test
    public void base64RoundTripAndMd5Hex() {
        byte[] data = "你好, world".getBytes(StandardCharsets.UTF_8);
        String encoded = CryptoUtil.getInstance().base64Encode(data);
        // The encoding is a single line, and decoding it restores the exact UTF-8 bytes, including
        // multi-byte characters.
        assertFalse(encoded.contains("\n"));
        assertArrayEquals(data, CryptoUtil.getInstance().base64Decode(encoded));
        // 0x00 and 0x04 bytes keep their leading zero
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoUtil.md5Hex(""));
    }

    @Test
    public void nullCountsAsEmpty() {
        // null is treated as empty, so isNotEmpty(null) returns false rather than throwing.
        assertTrue(CollectionUtils.isEmpty(null));
        assertTrue(CollectionUtils.isEmpty(Collections.emptyList()));
        assertFalse(CollectionUtils.isNotEmpty(null));
        assertTrue(CollectionUtils.isNotEmpty(Collections.singletonList(1)));
    }
}

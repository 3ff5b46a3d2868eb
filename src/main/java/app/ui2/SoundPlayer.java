/*
 * Plays up to three short sounds through one shared SoundPool, with one slot per play method.
 * Whichever play method runs first creates the pool and its load-complete listener. Each slot
 * loads its resource once and keeps the sample id and a loading flag. Every later call replays the
 * cached sample.
 */
package app.ui2;

import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
    private static abstract class InstanceHolder {
        static final SoundPlayer INSTANCE = new SoundPlayer();
    }

    public static SoundPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Built with maxStreams 3 on the system stream, so at most three sounds overlap.
     */
    private SoundPool soundPool;
    /**
     * 0 until load returns; paired with loadingFirst, as the other two slots pair theirs.
     */
    private int soundIdFirst;
    private boolean loadingFirst;
    private int soundIdSecond;
    private boolean loadingSecond;
    private int soundIdThird;
    private boolean loadingThird;

    private SoundPlayer() {
    }

    /**
     * 播放 raw 音效
     *
     * @param resId raw 资源 id
     */
    public void playFirst(int resId) {
        try {
            if (soundPool == null) {
                soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                // Fires for each sample loaded into this pool, whichever slot asked; status 0
                // means success and the sample plays once at full volume.
                soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                    if (status == 0) {
                        try {
                            pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
            // Only the first call loads, so a different resId passed later is ignored and the slot
            // keeps its first sound.
            if (soundIdFirst == 0 && !loadingFirst) {
                loadingFirst = true;
                this.soundIdFirst = soundPool.load(AppContextHolder.get().application, resId, 1);
            }
            // load returns an id at once, so this also runs on the call that loaded it.
            if (soundIdFirst != 0) {
                soundPool.play(soundIdFirst, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same flow as playFirst, using the second slot's id and flag.
     */
    public void playSecond(int resId) {
        try {
            if (soundPool == null) {
                soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                    if (status == 0) {
                        try {
                            pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
            if (soundIdSecond == 0 && !loadingSecond) {
                loadingSecond = true;
                this.soundIdSecond = soundPool.load(AppContextHolder.get().application, resId, 1);
            }
            if (soundIdSecond != 0) {
                soundPool.play(soundIdSecond, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same flow, third slot.
     */
    public void playThird(int resId) {
        try {
            if (soundPool == null) {
                soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                    if (status == 0) {
                        try {
                            pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
            if (soundIdThird == 0 && !loadingThird) {
                loadingThird = true;
                this.soundIdThird = soundPool.load(AppContextHolder.get().application, resId, 1);
            }
            if (soundIdThird != 0) {
                soundPool.play(soundIdThird, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } catch (Exception ignored) {
        }
    }
}

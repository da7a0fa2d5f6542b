/*
 * Drives AudioPlayer through open, queue buffers, play, stop and volume calls, and checks what
 * reaches AudioTrack through a Robolectric listener that records each track and every byte
 * written. Playback runs on its own thread, so tracks is a copy-on-write list, written is guarded
 * by its own lock, and assertions poll with await.
 */
package com.valtavik.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final AudioPlayer player = new AudioPlayer();
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void listenToTracks() {
        // Registered before every test, so each track the player creates is recorded when data is
        // first written to it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Asserts after the loop, so a condition still false after five seconds fails the test
        // instead of hanging it.
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private int writtenSize() {
        synchronized (written) {
            return written.size();
        }
    }

    /** Opens, queues one buffer of sound and plays it; returns the live track. */
    private AudioTrack playOneBuffer() throws InterruptedException {
        assertTrue(player.open(1, 16, 8000));
        byte[] sound = filled(100, 1);
        player.getEmptyQueueBuffer().write(sound, 0, sound.length);
        assertTrue(player.play());
        // A track shows up only once data is written to it, so this waits for the play thread to
        // start.
        await(() -> !tracks.isEmpty());
        return tracks.get(0);
    }

    @Test
    public void queuedBuffersStreamUntilAllSoundDataIsIn() throws InterruptedException {
        assertTrue(player.open(2, 8, 16000));
        int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT);
        AudioQueueBuffer first = player.getEmptyQueueBuffer();
        // The first buffer holds twice the minimum AudioTrack buffer for 8000 Hz stereo 8-bit
        // output. Of 3*minSize bytes it takes min(3*minSize, 2*minSize - 0) = 2*minSize.
        assertEquals(2 * minSize, first.write(filled(3 * minSize, 1), 0, 3 * minSize));
        AudioQueueBuffer second = player.getEmptyQueueBuffer();
        assertEquals(10, second.write(filled(10, 2), 0, 10));

        assertTrue(player.play());
        // The 10-byte buffer goes out as a full minSize block, because a slot holds at least
        // minSize bytes and the player always writes that many. The total is 2*minSize + minSize,
        // and only the first 10 bytes of that block are checked.
        await(() -> writtenSize() == 3 * minSize);
        byte[] bytes = written.toByteArray();
        assertArrayEquals(filled(2 * minSize, 1), Arrays.copyOfRange(bytes, 0, 2 * minSize));
        assertArrayEquals(filled(10, 2), Arrays.copyOfRange(bytes, 2 * minSize, 2 * minSize + 10));
        // An empty queue does not end playback; the player keeps waiting until
        // setGetAllSoundData(true).
        assertTrue(player.isPlaying());

        player.setGetAllSoundData(true);
        await(() -> !player.isPlaying());
        // Once playback ends, the track is released and becomes uninitialized.
        await(() -> tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void stopEndsPlaybackThatWaitsForData() throws InterruptedException {
        AudioTrack track = playOneBuffer();
        // Stop also ends playback that is waiting for more data, and it releases the track.
        player.stop();
        assertFalse(player.isPlaying());
        await(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void volumeReachesLiveTracks() throws InterruptedException {
        AudioTrack track = playOneBuffer();
        // The static setter and the instance setter both reach a track that is already playing;
        // the test reads the track's volume fields directly.
        AudioPlayer.setAudioVolume(0.5f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        player.setVolume(0.25f);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(track, "mRightVolume"), 0f);
        player.stop();
    }

    @Test
    public void openAcceptsOnlyKnownFormatsOnce() {
        // Play fails before open. The test expects 24 bits and 3 channels to be refused, and a
        // second open of an opened player to fail.
        assertFalse(player.play());
        assertFalse(player.open(1, 24, 8000));
        assertFalse(player.open(3, 16, 8000));
        assertTrue(player.open(1, 16, 8000));
        assertFalse(player.open(1, 16, 8000));
    }
}

/*
 * Tests FbnMediaPlayer under Robolectric. Each test writes a sound file to a temporary folder and
 * registers its MediaInfo with ShadowMediaPlayer. It then calls Play and drives the player
 * forward, either by firing the pool's load listener by hand or by advancing the main looper. The
 * checks cover status codes, the backend type, the callback events and the pool calls recorded by
 * the shadow. setUp replaces the static pool and callbacks on FbnMediaPlayer before every test, so
 * no test sees another's state.
 */
package com.galreto.androidsoundlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config line makes every SoundPool built in these tests use RecordingSoundPool as its shadow,
 * including the one setUp assigns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FbnMediaPlayerTest.RecordingSoundPool.class)
public class FbnMediaPlayerTest {

	/**
	 * Robolectric's SoundPool, giving sample ids from 100 up (play's stream id is 1) and noting
	 * the stream ids that pause, resume and stop get.
	 */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Tests compare this list for exact equality, so any extra pause, resume or stop call
		 * fails them.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * Loads hand out 100, 101 and so on, and loadComplete() with no arguments targets
		 * nextSample - 1, the latest load. After loads 100 and 101 it completes 101.
		 */
		int nextSample = 100;
		@Implementation protected int _load(FileDescriptor fd, long offset, long length, int priority) { return nextSample++; }
		@Implementation protected void pause(int streamID) { calls.add("pause " + streamID); }
		@Implementation protected void resume(int streamID) { calls.add("resume " + streamID); }
		@Implementation protected void stop(int streamID) { calls.add("stop " + streamID); }
	}

	/**
	 * The channel number appears as the first number in every expected event string.
	 */
	private static final int CHANNEL = 3;
	/**
	 * With typePlayer 0, a length of 1000 picks type 1 and a length of 1001 picks type 2.
	 */
	private static final int SHORT_SIZE = 1000;

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Events have the form "started channel duration type hash" or "stoped channel type hash". In
	 * every expectation here, hash equals the start offset passed to sound().
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * The create listener sets this to whichever MediaPlayer was created most recently.
	 */
	private MediaPlayer lastMediaPlayer;
	private FbnMediaPlayer player;

	@Before
	public void setUp() {
		// The pool field is static, so a fresh pool per test keeps call lists and sample ids from
		// carrying over between tests.
		FbnMediaPlayer.sp = new SoundPool.Builder().build();
		FbnMediaPlayer.startedPlayback = (channel, duration, type, hash) -> events.add("started " + channel + " " + duration + " " + type + " " + hash);
		FbnMediaPlayer.stopedPlayback = (channel, type, hash) -> events.add("stoped " + channel + " " + type + " " + hash);
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> lastMediaPlayer = mediaPlayer);
		player = new FbnMediaPlayer(false, SHORT_SIZE, CHANNEL);
	}

	/**
	 * Writes offset + length zero bytes so the descriptor's range lies inside the file.
	 * ShadowMediaPlayer looks up the info by this same fd, offset and length when the player sets
	 * its data source.
	 */
	private AssetFileDescriptor sound(long offset, long length, MediaInfo info) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), new byte[(int) (offset + length)]);
		AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), offset, length);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), offset, length), info);
		return fd;
	}

	/**
	 * The second MediaInfo argument is a 50 ms preparation delay, which is why the MediaPlayer
	 * tests idle 50 ms before expecting the started event.
	 */
	private AssetFileDescriptor sound(long offset, long length, int durationMs) throws IOException {
		return sound(offset, length, new MediaInfo(durationMs, 50));
	}

	private static void loadComplete(int sampleId, int status) {
		// Reads the listener the player registered on the shadow pool and calls it directly, as if
		// loading had finished. Status 0 succeeds, and in these tests status 1 leads to status 3.
		OnLoadCompleteListener listener = ReflectionHelpers.getField(Shadow.extract(FbnMediaPlayer.sp), "listener");
		listener.onLoadComplete(FbnMediaPlayer.sp, sampleId, status);
	}

	private static void loadComplete() {
		loadComplete(((RecordingSoundPool) Shadow.extract(FbnMediaPlayer.sp)).nextSample - 1, 0);
	}

	private static List<String> poolCalls() {
		return ((RecordingSoundPool) Shadow.extract(FbnMediaPlayer.sp)).calls;
	}

	/**
	 * idleFor advances the main looper's clock and runs messages due in that span, including the
	 * shadow MediaPlayer's preparation, completion and error callbacks.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void shortSoundPlaysThroughSoundPoolAndStopsAtItsEnd() throws Exception {
		// The 30 ms sound ends only after the test sleeps 80 ms in real time and then idles the
		// looper, so both waits are needed before the stoped event appears.
		player.Play(sound(16, SHORT_SIZE, 30), false, 0);
		assertEquals(4, player.GetStatus());
		assertEquals(1, player.GetTypePlayer());
		assertEquals(30, player.GetDuration());

		loadComplete();
		assertEquals(Arrays.asList("started 3 30 1 16"), events);
		assertEquals(1, player.GetStatus());

		Thread.sleep(80);
		idle(5);
		assertEquals(Arrays.asList("started 3 30 1 16", "stoped 3 1 16"), events);
		assertEquals(0, player.GetStatus());
	}

	@Test
	public void longSoundPlaysThroughMediaPlayerToItsEnd() throws Exception {
		// A length of 1001 is one byte over SHORT_SIZE, so the sound goes to MediaPlayer.
		player.Play(sound(40, SHORT_SIZE + 1, 2000), false, 0);
		assertEquals(4, player.GetStatus());
		assertEquals(2, player.GetTypePlayer());

		idle(50);
		assertEquals(Arrays.asList("started 3 2000 2 40"), events);
		assertEquals(1, player.GetStatus());
		assertTrue(lastMediaPlayer.isPlaying());

		idle(2000);
		assertEquals(Arrays.asList("started 3 2000 2 40", "stoped 3 2 40"), events);
		assertEquals(0, player.GetStatus());
	}

	@Test
	public void typePlayerAndEachPlayersShortSizeChooseTheBackend() throws Exception {
		// An explicit typePlayer overrides the size rule: 1 keeps 10000 bytes on the pool, and 2
		// sends 10 bytes to MediaPlayer.
		player.Play(sound(0, SHORT_SIZE * 10, 2000), false, 1);
		assertEquals(1, player.GetTypePlayer());
		player.Play(sound(0, 10, 30), false, 2);
		assertEquals(2, player.GetTypePlayer());

		// With a short size of 100000, the same 10000-byte sound stays on the pool here while
		// player sends it to MediaPlayer.
		FbnMediaPlayer bigShortSize = new FbnMediaPlayer(false, SHORT_SIZE * 100, 4);
		player.Play(sound(0, SHORT_SIZE * 10, 2000), false, 0);
		bigShortSize.Play(sound(0, SHORT_SIZE * 10, 2000), false, 0);
		assertEquals(2, player.GetTypePlayer());
		assertEquals(1, bigShortSize.GetTypePlayer());
	}

	@Test
	public void channelsSharingThePoolStartOnTheirOwnLoadsAndAFailedLoadFails() throws Exception {
		FbnMediaPlayer other = new FbnMediaPlayer(false, SHORT_SIZE, 4);
		player.Play(sound(1, 100, 5000), false, 0);
		other.Play(sound(2, 100, 5000), false, 0);
		// Sample 100 belongs to player and 101 to other, so only player's successful load produces
		// an event.
		loadComplete(100, 0);
		loadComplete(101, 1);
		assertEquals(Arrays.asList("started 3 5000 1 1"), events);
		assertEquals(1, player.GetStatus());
		assertEquals(3, other.GetStatus());
	}

	@Test
	public void stopEndsPlaybackOnEachBackendOnce() throws Exception {
		// Stop with nothing playing records no pool call and no event.
		player.Stop();
		player.Play(sound(8, 100, 5000), false, 0);
		loadComplete();
		player.Stop();
		player.Stop();
		// The shadow's play returns stream 1. The second Stop adds nothing, so stopping happens
		// once.
		assertEquals(Arrays.asList("stop 1"), poolCalls());
		assertEquals(0, player.GetStatus());

		player.Play(sound(9, 5000, 5000), false, 0);
		idle(50);
		player.Stop();
		player.Stop();
		assertEquals(0, player.GetStatus());
		assertEquals(Arrays.asList("started 3 5000 1 8", "stoped 3 1 8", "started 3 5000 2 9", "stoped 3 2 9"), events);
	}

	@Test
	public void pauseAndResumeOnEachBackend() throws Exception {
		// Pause on an idle player leaves status 0 rather than moving it to 2.
		player.Pause();
		assertEquals(0, player.GetStatus());

		player.Play(sound(0, 100, 5000), false, 0);
		loadComplete();
		player.Pause();
		assertEquals(2, player.GetStatus());
		player.Resume();
		assertEquals(1, player.GetStatus());
		assertEquals(Arrays.asList("pause 1", "resume 1"), poolCalls());

		player.Play(sound(0, 5000, 5000), false, 0);
		idle(50);
		player.Pause();
		assertEquals(2, player.GetStatus());
		assertFalse(lastMediaPlayer.isPlaying());
		player.Resume();
		assertEquals(1, player.GetStatus());
		assertTrue(lastMediaPlayer.isPlaying());
	}

	@Test
	public void setVolumeKeepsValuesInRangeAndHandsThemToTheMediaPlayer() throws Exception {
		player.Play(sound(0, 5000, 5000), false, 0);
		idle(50);
		player.SetVolume(40);
		// Both 150 and -1 are ignored, so 40 stays, and the MediaPlayer gets 40 / 100 = 0.4 on
		// each side.
		player.SetVolume(150);
		player.SetVolume(-1);
		assertEquals(40, player.GetVolume());
		assertEquals(0.4f, shadowOf(lastMediaPlayer).getLeftVolume(), 0.001f);
		assertEquals(0.4f, shadowOf(lastMediaPlayer).getRightVolume(), 0.001f);
	}

	@Test
	public void loopingSoundsPlayOnPastTheirDuration() throws Exception {
		player.Play(sound(0, 5000, 1000), true, 0);
		// 3050 ms covers the 50 ms preparation plus three full 1000 ms durations with no stop.
		idle(3050);
		assertTrue(lastMediaPlayer.isLooping());
		assertEquals(1, player.GetStatus());

		// A looping pool sound also stays at status 1 past its 30 ms end.
		player.Play(sound(0, 100, 30), true, 0);
		loadComplete();
		Thread.sleep(80);
		idle(5);
		assertEquals(1, player.GetStatus());
	}

	@Test
	public void mediaPlayerFailuresEndInFailedOrStopped() throws Exception {
		AssetFileDescriptor broken = sound(0, 5000, 5000);
		// The exception fires when the data source is set, so Play reports status 3 at once,
		// without any idling.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 5000), new IOException("cannot open"));
		player.Play(broken, false, 0);
		assertEquals(3, player.GetStatus());

		MediaInfo info = new MediaInfo(5000, 50);
		// The error is scheduled 1000 ms into playback, so 1100 ms covers the 50 ms preparation
		// plus the error, and the player reports stoped rather than failed.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		player.Play(sound(7, 5000, info), false, 0);
		idle(1100);
		assertEquals(Arrays.asList("started 3 5000 2 7", "stoped 3 2 7"), events);
		assertEquals(0, player.GetStatus());
	}

	@Test
	public void setPositionSeeksThePlayingMediaPlayer() throws Exception {
		player.Play(sound(0, 5000, 5000), false, 0);
		idle(50);
		player.SetPosition(3000);
		idle(1);
		// Playback keeps running after the seek, so the test checks for at least 3000 rather than
		// an exact position.
		assertTrue(lastMediaPlayer.getCurrentPosition() >= 3000);
	}
}

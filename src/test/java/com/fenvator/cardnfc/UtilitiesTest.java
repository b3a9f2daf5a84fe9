/*
 * Checks HexUtil's conversions between bytes, hex text and integers, LooperThread's start and
 * quit, and TsmLog's levels, against values worked by hand. Several integer helpers read bytes low
 * byte first, so their expectations look reversed next to the big-endian ones.
 */
package com.fenvator.cardnfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private static final byte[] BYTES = { 0x0A, (byte) 0xFF, 0x12 };

	@Test
	public void hexStringsAndBytes() {
		assertEquals("0AFF12", HexUtil.toHexString(BYTES));
		assertEquals("0A:FF:12", HexUtil.toHexColon(BYTES));
		assertEquals("0AFF12", HexUtil.bytesToHexUpper(BYTES));
		assertEquals("AB", HexUtil.byteToHex((byte) 0xAB));
		assertEquals("FF12", HexUtil.toHexRange(BYTES, 1, 2));
		// These are the same two bytes as in the line above, 0xFF then 0x12, written out in
		// reverse order.
		assertEquals("12FF", HexUtil.toHexRangeReversed(BYTES, 1, 2));
		assertArrayEquals(BYTES, HexUtil.hexToBytes("0aff12"));
		// An odd-length string gets a leading zero: abc is read as 0abc, which gives 0x0A and
		// 0xBC.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, HexUtil.asciiHexToBytes("abc"));
		assertEquals("Hi", HexUtil.hexToUtf8("4869"));
	}

	@Test
	public void hexNumbers() {
		// Bytes are taken low byte first: 01 02 00 00 gives 0x01 + 0x02 * 256 = 0x0201.
		assertEquals(0x0201, HexUtil.bytesToInt(new byte[] { 0x01, 0x02, 0x00, 0x00 }));
		assertEquals(0xFF, HexUtil.bytesToInt(new byte[] { (byte) 0xFF }));
		// hexToInt reads hex the same low-first way, so 01000000 is 1, not 0x01000000.
		assertEquals(1, HexUtil.hexToInt("01000000"));
		assertEquals(0x0201, HexUtil.hexToInt("0102"));
		assertEquals(0x030201, HexUtil.bytesToInt(new byte[] { 0x01, 0x02, 0x03 }));
		assertArrayEquals(new byte[] { 0, 0, 2, 1 }, HexUtil.intToBytes(0x0201));
		assertEquals(0xFF12, HexUtil.readBigEndianInt(BYTES, 1, 2));
		// The expected value puts 0x12, the byte at index 2, as the high byte and 0xFF as the low
		// byte.
		assertEquals(0x12FF, HexUtil.readReverseInt(BYTES, 2, 2));
		assertEquals(0x0AFF, HexUtil.packBytesToInt((byte) 0x0A, (byte) 0xFF));
		assertEquals(255, HexUtil.parseIntOrDefault("ff", 16, -1));
		// The locale is set to US before formatFloat, so the expected decimal point holds on a
		// machine set to another locale.
		Locale.setDefault(Locale.US);
		assertEquals("1.50", HexUtil.formatFloat(1.5f));
	}

	@Test
	public void hexMistakes() {
		assertThrows(IllegalArgumentException.class, () -> HexUtil.hexToBytes("123"));
		// An empty string gives null rather than an empty array, and here an odd length throws,
		// unlike asciiHexToBytes.
		assertNull(HexUtil.hexToBytes(""));
		assertEquals(-1, HexUtil.parseIntOrDefault("zz", 16, -1));
	}

	@Test
	public void looperThreadRunsMessagesUntilItQuits() throws Exception {
		LooperThread thread = new LooperThread("safe");
		// Before start there is no looper yet, so getLooper returns null.
		assertNull(thread.getLooper());
		thread.start();
		Looper looper = thread.getLooper();
		AtomicReference<Thread> ranOn = new AtomicReference<>();
		CountDownLatch ran = new CountDownLatch(1);
		new Handler(looper).post(() -> {
			ranOn.set(Thread.currentThread());
			ran.countDown();
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// The posted task ran on the LooperThread itself, not on the test thread.
		assertSame(thread, ranOn.get());

		// quitLooperSafely returns true while a looper runs. Once the thread has ended, getLooper
		// is null again and a second quit returns false.
		assertTrue(thread.quitLooperSafely());
		thread.join(5000);
		assertNull(thread.getLooper());
		assertFalse(thread.quitLooper());

		// This constructor also takes a thread priority, and the plain quitLooper must still end
		// the thread.
		LooperThread other = new LooperThread("quit", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		other.start();
		assertTrue(other.quitLooper());
		other.join(5000);
		assertFalse(other.isAlive());
	}

	@Test
	public void tsmLogWritesEachLevel() {
		ShadowLog.clear();
		TsmLog.logInfo("i");
		TsmLog.logDebug("d");
		TsmLog.logWarn("w");
		TsmLog.logError("e");
		// An empty value logs k: at error level and a non-empty one logs k:v at info level.
		// logNoop writes nothing, as the expected list shows.
		TsmLog.logMessage("k", "");
		TsmLog.logMessage("k", "v");
		TsmLog.logNoop("n");

		List<String> logs = ShadowLog.getLogs().stream().map(l -> l.type + l.msg).collect(Collectors.toList());
		assertEquals(Arrays.asList(Log.INFO + "i", Log.DEBUG + "d", Log.WARN + "w", Log.ERROR + "e", Log.ERROR + "k:",
				Log.INFO + "k:v"), logs);
	}
}

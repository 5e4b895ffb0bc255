// STAND-IN for the phone's clock: under Robolectric the main looper runs only when told. This lets
// the app's timers fall due and waits, bounded, for what its network threads post back.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Phone {
	private Phone() {
	}

	/** Lets ms of time pass on the main looper, running the timers that fall due. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until done holds, for 15 s of real time at the most; returns done. */
	public static boolean until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return done.getAsBoolean();
			}
			Thread.sleep(20);
		}
	}
}

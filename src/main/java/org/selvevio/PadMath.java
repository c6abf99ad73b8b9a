package org.selvevio;

final class PadMath {
	private static final long DOWN = 1L << 15;
	private static final long LEFT = 1L << 12;
	private static final long RIGHT = 1L << 14;
	private static final long UP = 1L << 13;
	private static final long[] DIRECTIONS = {
		RIGHT,
		RIGHT | DOWN,
		DOWN,
		LEFT | DOWN,
		LEFT,
		LEFT | UP,
		UP,
		RIGHT | UP
	};

	// Maps a stick vector to one of eight D-pad directions, or none inside the dead zone.
	static long direction(float x, float y) {
		if (Math.hypot(x, y) <= 0.25) return 0;

		// Rounds to the nearest octant, -4..4. Adding the length before % maps both ends to LEFT.
		// (0, 1) gives 2, which is DOWN.
		int octant = (int)Math.round(Math.atan2(y, x) / (Math.PI / 4));
		return DIRECTIONS[(octant + DIRECTIONS.length) % DIRECTIONS.length];
	}
}

/*
 * Immutable holder for the three fuse bytes (high, low and extended) that PackageMetadata parses
 * and Programmer writes to the MCU.
 */
package ru.cymebex.avr.packageinstaller;

public class FuseConfig {
	private final byte high;
	private final byte low;
	private final byte extended;

	public FuseConfig(byte high, byte low, byte extended) {
		this.high = high;
		this.low = low;
		this.extended = extended;
	}

	public byte getHigh() {
		return high;
	}

	public byte getLow() {
		return low;
	}

	public byte getExtended() {
		return extended;
	}
}

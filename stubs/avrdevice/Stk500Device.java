/*
 * Stand-in for the hardware, not part of the program: a programmer that speaks the STK500
 * version 1 protocol with an ATmega328P on it, served on a loopback TCP port, so that the real
 * avrdude reaches it as "-c stk500v1 -P net:127.0.0.1:<port>".
 * It keeps the chip's flash, EEPROM, fuses and lock byte in memory while it runs, and serves one
 * avrdude connection after another until it is stopped.
 * Start: java stubs/avrdevice/Stk500Device.java <port>
 */
package avrdevice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Stk500Device implements Runnable, Closeable {
	private static final int OK = 0x10, INSYNC = 0x14, NOSYNC = 0x15, EOP = 0x20;
	private static final byte[] SIGNATURE = {0x1E, (byte) 0x95, 0x0F};

	private final byte[] flash = new byte[32 * 1024];
	private final byte[] eeprom = new byte[1024];
	private int lowFuse = 0x62, highFuse = 0xD9, extendedFuse = 0xFF, lock = 0xFF;
	/** The word address of the next page read or write. */
	private int address;
	private final Map<Integer, Integer> parameters = new HashMap<>(Map.of(
			0x80, 2,      // hardware version
			0x81, 1,      // firmware major
			0x82, 18,     // firmware minor
			0x84, 50,     // target voltage, 5.0 V
			0x85, 50,     // reference voltage, 5.0 V
			0x98, 0xFF)); // no top card
	private final ServerSocket server;

	public Stk500Device(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Arrays.fill(flash, (byte) 0xFF);
		Arrays.fill(eeprom, (byte) 0xFF);
	}

	public static void main(String[] args) throws IOException {
		Stk500Device device = new Stk500Device(Integer.parseInt(args[0]));
		System.out.println("STK500 v1 programmer with ATmega328P on net:127.0.0.1:" + device.getPort());
		device.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized byte[] getFlash() {
		return flash.clone();
	}

	public synchronized byte[] getEeprom() {
		return eeprom.clone();
	}

	/** Low, high and extended fuse, then the lock byte. */
	public synchronized int[] getFuses() {
		return new int[]{lowFuse, highFuse, extendedFuse, lock};
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				OutputStream out = socket.getOutputStream();
				int command;
				while ((command = in.read()) != -1) {
					out.write(answer(command, in));
					out.flush();
				}
			} catch (IOException ignored) {
				// the connection or the server was closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private synchronized byte[] answer(int command, DataInputStream in) throws IOException {
		byte[] args;
		switch (command) {
			case 0x41: args = read(in, 1); break;                   // get parameter
			case 0x40: case 0x55: args = read(in, 2); break;        // set parameter, load address
			case 0x56: args = read(in, 4); break;                   // universal
			case 0x42: args = read(in, 20); break;                  // set device
			case 0x45: args = read(in, in.readUnsignedByte() - 1); break; // set device extended
			case 0x74: args = read(in, 3); break;                   // read page
			case 0x64: {                                            // program page
				byte[] head = read(in, 3);
				args = Arrays.copyOf(head, 3 + pageLength(head));
				in.readFully(args, 3, args.length - 3);
				break;
			}
			default: args = new byte[0];
		}
		if (in.readUnsignedByte() != EOP) {
			return new byte[]{NOSYNC};
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(INSYNC);
		switch (command) {
			case 0x31: reply.writeBytes("AVR STK".getBytes()); break;
			case 0x40: parameters.put(args[0] & 0xFF, args[1] & 0xFF); break;
			case 0x41: reply.write(parameters.getOrDefault(args[0] & 0xFF, 0)); break;
			// Chip erase here clears only the flash. On an ATmega328P whose high fuse leaves
			// EESAVE unprogrammed, as 0xD9 does, chip erase also clears the EEPROM and the lock
			// bits.
			case 0x52: Arrays.fill(flash, (byte) 0xFF); break;
			case 0x55: address = (args[0] & 0xFF) | (args[1] & 0xFF) << 8; break;
			case 0x56: reply.write(universal(args[0] & 0xFF, args[1] & 0xFF, args[2] & 0xFF, args[3] & 0xFF)); break;
			case 0x64: case 0x74: {                                // program page, read page
				// avrdude sends word addresses for flash ('F') and byte addresses for EEPROM ('E')
				boolean isFlash = args[2] == 'F';
				byte[] memory = isFlash ? flash : eeprom;
				int start = isFlash ? address * 2 : address;
				for (int i = 0; i < pageLength(args); i++) {
					if (command == 0x64) {
						memory[(start + i) % memory.length] = args[3 + i];
					} else {
						reply.write(memory[(start + i) % memory.length]);
					}
				}
				break;
			}
			case 0x75: reply.writeBytes(SIGNATURE); break;
			default: break; // get sync, enter and leave programming mode, set device
		}
		reply.write(OK);
		return reply.toByteArray();
	}

	/** The byte count that a page command gives, high byte first. */
	private static int pageLength(byte[] args) {
		return (args[0] & 0xFF) << 8 | args[1] & 0xFF;
	}

	private static byte[] read(DataInputStream in, int count) throws IOException {
		byte[] bytes = new byte[count];
		in.readFully(bytes);
		return bytes;
	}

	/** The ATmega328P's serial programming instructions, as avrdude passes them through. */
	private int universal(int a, int b, int c, int d) {
		int word = (b & 0x3F) << 8 | c;
		switch (a) {
			case 0x20: return flash[word * 2 % flash.length] & 0xFF;
			case 0x28: return flash[(word * 2 + 1) % flash.length] & 0xFF;
			case 0x30: return SIGNATURE[c % 3] & 0xFF;
			case 0xA0: return eeprom[word % eeprom.length] & 0xFF;
			case 0xC0: eeprom[word % eeprom.length] = (byte) d; return d;
			case 0x50: return b == 0x08 ? extendedFuse : lowFuse;
			case 0x58: return b == 0x08 ? highFuse : lock;
			case 0xAC:
				if ((b & 0xE0) == 0x80) {
					// Here too, the EEPROM and the lock byte keep their values through the erase,
					// unlike on the chip.
					Arrays.fill(flash, (byte) 0xFF);
				} else if (b == 0xA0) {
					lowFuse = d;
				} else if (b == 0xA8) {
					highFuse = d;
				} else if (b == 0xA4) {
					extendedFuse = d | 0xF8; // bits 7..3 are unused and read as 1
				} else if ((b & 0xE0) == 0xE0) {
					lock = d;
				}
				return d;
			default: return 0;
		}
	}
}

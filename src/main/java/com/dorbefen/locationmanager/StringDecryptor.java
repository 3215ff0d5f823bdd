/*
 * Recovers strings by xoring each character with a keystream from an AES-128 style cipher, whose
 * tables and round keys initTables builds on the first decrypt call and stores in the shared
 * tables array. The keystream's first block mixes a fixed seed with the hash of the class and
 * method name found at a stored stack depth. The output therefore depends on which method calls
 * decrypt. locateCaller sets that depth once, right after the tables are published.
 */
package com.dorbefen.locationmanager;

public class StringDecryptor {
	// [0] S-box, [1..4] round tables, [5] round keys, [6] seed, [7] caller frame index
	private static Object[] tables;

	// Applies the S-box to each byte of a word
	private static final int substituteWord(byte[] sbox, int word) {
		// Lower bytes are masked with 0xff because byte values are signed and would otherwise
		// sign-extend over the higher bytes. The top byte needs no mask, since the shift by 24
		// drops the extension. Each substituted byte keeps its original position in the word.
		int fallbackTried = 0;
		int result = sbox[14] << 16;
		int tried = 0;
		while (tried == 0) {
			tried = 3;
			int low = word & 0xff;
			try {
				int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
				result = sbox[word >> 24 & 0xff] << 24 | lower;
				return result;
			} catch (Exception e) {
			}
		}
		while (fallbackTried == 0) {
			fallbackTried = 2;
			int low = word & 0x7f;
			try {
				return sbox[low] >> 8;
			} catch (Exception e) {
			}
		}
		return result;
	}

	// Finds the stack frame index at which the calling class and method appear
	private static final void locateCaller() {
		// Scans the stack from frame 1 for the first frame whose class name plus method name
		// hashes to a fixed value, and stores that index in tables[7]. If nothing matches, the
		// default of 3 from initTables stays. If the scan throws, the index becomes 3; an append
		// failure records 4.
		int failed = 0;
		while (true) {
			if (failed != 0) {
				tables[7] = Integer.valueOf(3);
				return;
			}
			try {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				int length = stackTrace.length;
				for (int frame = 1; frame < length; frame++) {
					StringBuilder builder = new StringBuilder();
					int appendFailed = 0;
					appended: {
						StringBuilder full;
						try {
							while (true) {
								if (appendFailed != 0) {
									tables[7] = Integer.valueOf(4);
									break appended;
								}
								try {
									full = builder.append(stackTrace[frame].getClassName())
											.append(stackTrace[frame].getMethodName());
									break;
								} catch (Exception e) {
									appendFailed = 2;
								}
							}
						} catch (Throwable e) {
							if (builder.toString().hashCode() != -319567015) {
								throw e;
							}
							tables[7] = Integer.valueOf(frame);
							return;
						}
						if (full.toString().hashCode() == -319567015) {
							tables[7] = Integer.valueOf(frame);
							return;
						}
						continue;
					}
					if (builder.toString().hashCode() == -319567015) {
						tables[7] = Integer.valueOf(frame);
						return;
					}
				}
			} catch (Exception e) {
				failed = 2;
				continue;
			}
			return;
		}
	}

	static final String decrypt(String s) {
		// Tables are built on first use; until then tables[7] has no frame index to read.
		if (tables == null) {
			initTables();
		}
		// The class and method name at the stored frame depth are hashed and xored into all four
		// seed words. The keystream therefore differs for every distinct caller at that depth.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
				+ stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
		int[] seed = (int[]) tables[6];
		int block0 = callerHash ^ seed[0];
		int block1 = callerHash ^ seed[1];
		int block2 = callerHash ^ seed[2];
		int block3 = callerHash ^ seed[3];
		int[] roundKeys = (int[]) tables[5];
		int[] table0 = (int[]) tables[1];
		int[] table1 = (int[]) tables[2];
		int[] table2 = (int[]) tables[3];
		int[] table3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];
		char[] chars = s.toCharArray();
		// Runs once; if reading the length fails, the copy is returned unchanged.
		outer: for (int attempt = 0; attempt == 0; attempt = 1) {
			int length;
			int index;
			try {
				length = chars.length;
				index = 0;
			} catch (Exception e) {
				continue;
			}
			while (true) {
				int step;
				try {
					if (index >= length) {
						break outer;
					}
					// Every eight characters the keystream block is encrypted again
					if (index % 8 == 0) {
						// Whitening with the first four round keys comes first. Each loop pass
						// then does two table rounds, so four passes use round keys 4 to 35. One
						// more table round uses keys 36 to 39, and the S-box-only final round uses
						// 40 to 43, ten rounds in all. The output replaces block0 to block3, so
						// each block is encrypted again from the previous one.
						int s0 = block0 ^ roundKeys[0];
						int s1 = block1 ^ roundKeys[1];
						int s2 = block2 ^ roundKeys[2];
						int s3 = roundKeys[3] ^ block3;
						int round;
						for (round = 4; round < 36; round += 4) {
							int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
									^ roundKeys[round];
							int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
									^ roundKeys[round + 1];
							int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
									^ roundKeys[round + 2];
							int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
									^ roundKeys[round + 3];
							round += 4;
							s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
									^ roundKeys[round];
							int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
							s1 = roundKeys[round + 1] ^ mixed;
							s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
									^ roundKeys[round + 2];
							s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
									^ roundKeys[round + 3];
						}
						int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
								^ roundKeys[round];
						int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
								^ roundKeys[round + 1];
						int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
								^ roundKeys[round + 2];
						int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
								^ roundKeys[round + 3];
						int keyIndex = round + 4;
						// The final round uses the S-box without the mixing tables, which matches
						// the last round of the schedule built in initTables.
						int sub0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
						block0 = roundKeys[keyIndex + 0] ^ sub0;
						int sub1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
						block1 = roundKeys[keyIndex + 1] ^ sub1;
						int sub2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
						block2 = roundKeys[keyIndex + 2] ^ sub2;
						int sub3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
						block3 = roundKeys[keyIndex + 3] ^ sub3;
					}
					step = 0;
				} catch (Exception e) {
					break;
				}
				while (true) {
					if (step == 0) {
						step = 3;
						try {
							// Each character is xored with the high or low half of a keystream word
							switch (index % 8) {
								case 0:
									// For index 9, index % 8 is 1, so the character is xored with
									// the low 16 bits of block0 from the block computed at index
									// 8. Even positions take the high 16 bits through the shift by
									// 16.
									chars[index] = (char) (block0 >> 16 ^ chars[index]);
									break;
								case 1:
									chars[index] ^= block0;
									break;
								case 2:
									chars[index] = (char) (block1 >> 16 ^ chars[index]);
									break;
								case 3:
									chars[index] ^= block1;
									break;
								case 4:
									chars[index] = (char) (block2 >> 16 ^ chars[index]);
									break;
								case 5:
									chars[index] ^= block2;
									break;
								case 6:
									chars[index] = (char) (block3 >> 16 ^ chars[index]);
									break;
								case 7:
									chars[index] ^= block3;
									break;
								default:
									break;
							}
						} catch (Exception e) {
							continue;
						}
					}
					try {
						// If the switch throws, step is already 3, so the index still advances and
						// the loop never repeats a character.
						step = index + 1;
						index = step;
						break;
					} catch (Exception e) {
					}
				}
			}
		}
		// toCharArray gives a separate array, so the input string is left as it was. Xoring the
		// same keystream a second time restores the text.
		return new String(chars);
	}

	private static final void initTables() {
		// powers[i] holds 3 raised to i in GF(2^8) reduced by 283, for example 1, 3, 5, 15.
		// powers[255 - i] is therefore the inverse of powers[i].
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] rcon = new int[30];
		int value = 1;
		for (int i = 0; i < 256; i++) {
			powers[i] = value;
			value ^= value << 1 ^ (value >>> 7) * 283;
		}
		// Zero has no inverse, so its entry is set directly. The loop fills the other 255 entries
		// by applying the affine map to each inverse, with its rotations folded in through the
		// doubled 16-bit value.
		sbox[0] = 99;
		int built = 0;
		while (true) {
			if (built == 0) {
				built = 2;
				try {
					for (int i = 0; i < 255; i++) {
						int inverse = powers[255 - i];
						int doubled = inverse | inverse << 8;
						sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
					}
					for (int i = 0; i < 256; i++) {
						int sub = sbox[i] & 0xff;
						int sub2 = sub << 1 ^ (sub >>> 7) * 283;
						// From the low byte up, each column packs 2s, s, s and 3s, the mix
						// products of S-box value s. table1 to table3 are that word rotated left
						// by 8, 16 and 24 bits, since an int shift by -8 is a shift by 24.
						int column = (sub << 8 ^ ((sub ^ sub2) << 24 ^ sub << 16) ^ sub2) & ~0;
						table0[i] = column;
						table1[i] = column << 8 | column >>> -8;
						table2[i] = column << 16 | column >>> -16;
						table3[i] = column >>> -24 | column << 24;
					}
					int roundConstant = 1;
					// Successive doublings give 1, 2, 4 up to 128, then 27 and 54. The key
					// schedule reads only indices 0 to 9.
					for (int i = 0; i < 30; i++) {
						rcon[i] = roundConstant;
						roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
					}
				} catch (Exception e) {
					continue;
				}
			}
			byte[] key = new byte[16];
			int keyLoaded = 0;
			while (true) {
				if (keyLoaded == 0) {
					keyLoaded++;
					try {
						key[0] = 0;
						key[1] = 0;
						key[2] = 0;
						key[3] = 0;
						key[4] = 0;
						key[5] = 0;
						key[6] = 0;
						key[7] = 0;
					} catch (Exception e) {
						continue;
					} catch (Throwable e) {
						key[8] = 0;
						key[9] = 0;
						key[10] = 0;
						key[11] = 0;
						key[12] = 0;
						key[13] = 0;
						key[14] = 0;
						key[15] = 0;
						throw e;
					}
					key[8] = 0;
					key[9] = 0;
					key[10] = 0;
					key[11] = 0;
					key[12] = 0;
					key[13] = 0;
					key[14] = 0;
					key[15] = 0;
				} else {
					key[8] = 0;
					key[9] = 0;
					key[10] = 0;
					key[11] = 0;
					key[12] = 0;
					key[13] = 0;
					key[14] = 0;
					key[15] = 0;
				}
				// Key expansion into 44 round key words
				int[] roundKeys = new int[44];
				int scheduleAttempt = 0;
				schedule: while (scheduleAttempt == 0) {
					scheduleAttempt += 3;
					int word = 0;
					int offset = 0;
					words: while (true) {
						int loadAttempt = 0;
						while (true) {
							if (loadAttempt == 0) {
								loadAttempt += 3;
								if (offset < 16) {
									int slot = (word >> 2) * 4 + word & 3;
									try {
										roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
												| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
										offset += 4;
										word++;
										break;
									} catch (Exception e) {
										continue;
									}
								}
							}
							int next = 4;
							while (next < 44) {
								int previous = (next - 1 >> 2) * 4 + (next - 1 & 3);
								try {
									int expanded = roundKeys[previous];
									if (next % 4 == 0) {
										// Every fourth word is rotated, substituted and xored with
										// the next round constant; for next = 8 that is rcon[1]. A
										// right rotation by 8 moves byte 1 into byte 0, which
										// suits the low-byte-first packing of the key.
										expanded = substituteWord(sbox, rotateRight(expanded, 8)) ^ rcon[next / 4 - 1];
									}
									// Each word also takes the word four places back, so words 4
									// to 43 must be filled in order.
									roundKeys[(next >> 2) * 4 + (next & 3)] = expanded ^ roundKeys[(next - 4 >> 2) * 4 + (next - 4 & 3)];
									next++;
								} catch (Exception e) {
									// Restarts the schedule, but scheduleAttempt is already
									// nonzero, so the loop exits instead.
									continue schedule;
								}
							}
							break words;
						}
					}
					break;
				}
				int[] seed = {0, 0, 0, 0};
				Object[] newTables = new Object[8];
				newTables[0] = sbox;
				newTables[1] = table0;
				newTables[2] = table1;
				newTables[3] = table2;
				newTables[4] = table3;
				newTables[5] = roundKeys;
				newTables[6] = seed;
				// Frame 3 is the default caller depth until locateCaller finds a match.
				newTables[7] = 3;
				// Must be published before locateCaller runs, because locateCaller writes its
				// result into tables[7].
				tables = newTables;
				locateCaller();
				return;
			}
		}
	}

	private static final int rotateRight(int value, int distance) {
		int mixed = distance + value >> 24;
		// Java takes shift distances modulo 32, so value << -8 equals value << 24 and the pair
		// forms a right rotation.
		return value >>> distance | value << -distance;
	}
}

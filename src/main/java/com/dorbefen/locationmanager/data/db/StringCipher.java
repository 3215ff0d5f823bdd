/*
 * Builds AES-128 lookup tables and a key schedule once, then uses them in persist as a stream
 * transform over a string's chars. initCipherTables fills the shared state with the S-box, four
 * T-tables, 44 round-key words, four nonce words and a stack depth picked by initCipherCaller.
 * persist seeds a 128-bit block from the hash of the class and method name at that depth,
 * re-encrypts it every eight chars and XORs 16-bit halves of its words into the chars.
 */
package com.dorbefen.locationmanager.data.db;

public class StringCipher {
	/**
	 * Null until the first persist call; slots are 0 S-box, 1 to 4 T-tables, 5 round keys, 6
	 * nonce, 7 boxed stack depth.
	 */
	private static Object[] cipherState;

	private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            // Multiplies by 3 in GF(2^8): when bit 7 was set, XOR with 283 (0x11B) clears bit 8 of
            // value<<1, so value stays within 0..255.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        sBox[0] = 99;
        for (int n = 0; n < 255; n++) {
            // As 3 generates all 255 non-zero bytes, powers[255 - n] is the inverse of powers[n];
            // zero has none, hence the direct sBox[0] = 99.
            int inverse = powers[255 - n];
            int spread = inverse | inverse << 8;
            // Doubling the byte into 16 bits lets shifts right by 4 to 7 act as left rotations by
            // 4 down to 1, giving the AES affine map once the cast drops the high byte.
            sBox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
        }

        for (int n = 0; n < 256; n++) {
            int x = sBox[n] & 0xff;
            int doubled = x << 1 ^ (x >>> 7) * 283;
            // Packs the column for S-box output x as bytes, low to high, 2x, x, x, 3x.
            int word = (x << 8 ^ ((x ^ doubled) << 24 ^ x << 16) ^ doubled) & ~0;
            te0[n] = word;
            // A negative shift counts mod 32, so >>> -8 is >>> 24 and te1, te2, te3 are te0
            // rotated left by 8, 16 and 24 bits.
            te1[n] = word << 8 | word >>> -8;
            te2[n] = word << 16 | word >>> -16;
            te3[n] = word >>> -24 | word << 24;
        }

        int roundConstant = 1;
        // Only rcon[0] to rcon[9] are read, as n / 4 - 1 runs from 0 to 9 for n = 4..40.
        for (int n = 0; n < 30; n++) {
            rcon[n] = roundConstant;
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }

        // Placeholder key (16 bytes).
        byte[] key = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        int[] roundKeys = new int[44];
        for (int word = 0, offset = 0; offset < 16; word++, offset += 4) {
            // Little-endian load; for words 0 to 3 the index expression reduces to word.
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        // Expands to 44 words, four for the initial key and each of ten rounds: word n is word n-4
        // XOR word n-1, which for every fourth word first goes through rotation, substitution and
        // a round constant.
        for (int n = 4; n < 44; n++) {
            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
            if (n % 4 == 0) {
                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
            }
            roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
        }

        // Placeholder nonce words.
        int[] nonce = {0, 0, 0, 0};

        cipherState = new Object[8];

        cipherState[0] = sBox;
        cipherState[1] = te0;
        cipherState[2] = te1;
        cipherState[3] = te2;
        cipherState[4] = te3;
        cipherState[5] = roundKeys;
        cipherState[6] = nonce;
        cipherState[7] = 3;

        initCipherCaller();
    }

    private static final int substituteWord(byte[] sBox, int word) {
        try {
            return (sBox[word & 0xff] & 0xff) |
                ((sBox[word >> 8 & 0xff] & 0xff) << 8)
                | ((sBox[word >> 16 & 0xff] & 0xff)<< 16) |
                ((sBox[word >> 24 & 0xff]) << 24);
        } catch (Exception e) {

        }
        try {
            return ((sBox[word & 127] >> 8));
        } catch (Exception e) {

        }

        return sBox[14] << 16;
    }

    /**
     * value << -distance is << 32 - distance, so distance 8 turns 0x11223344 into 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int highByte = distance + value >> 24;
        int result = value << -distance;
        result = value >>> distance | result;
        return result;
    }

    /**
     * Finds the stack frame whose class and method name match the expected hash
     * and stores its depth for use by {@link #persist(String)}.
     */
    private static final void initCipherCaller () {
    	// Walks the stack from index 1, hashing class name plus method name and storing the index
    	// of the first frame matching the fixed hash; with no match slot 7 keeps 3, and an
    	// Exception sets the flag so the next pass resets it to 3.
    	boolean failed = false;
    	while (true) {
    		if (failed) {
    			cipherState[7] = 3;
    			return;
    		}
    		try {
    			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    			for (int index = 1; index < trace.length; index++ ) {
    				StringBuilder builder = new StringBuilder();
    				try {
    					builder.append(trace[index].getClassName()).append(trace[index].getMethodName());
    				} catch (Exception e1) {
    					cipherState[7] = 4;
    				} catch (Throwable th) {
    					if (builder.toString().hashCode() != -769469114) {
    						throw th;
    					}
    					cipherState[7] = index;
    					return;
    				}

    				if (builder.toString().hashCode() == -769469114) {
    					cipherState[7] = index;
    					return;
    				}
    			}
    		} catch (Exception e) {
    			failed = true;
    			continue;
    		}
    		return;
    	}
    }
    
	/**
	 * Decodes a string with a keystream seeded from the calling frame's class and method name.
	 */
	static final String persist(String str) {
		if (cipherState == null) {
			initCipherTables();
		}

		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int callerIndex = (Integer) cipherState[7];
		// The keystream seed depends on the caller, so the same input gives different output from
		// different methods.
		int callerHash = (trace[callerIndex].getClassName() + trace[callerIndex].getMethodName()).hashCode();

		int[] nonce = (int[]) cipherState[6];
		int s0 = callerHash ^ nonce[0];
		int s1 = callerHash ^ nonce[1];
		int s2 = callerHash ^ nonce[2];
		int s3 = callerHash ^ nonce[3];

		int[] roundKeys = (int[]) cipherState[5];
		int[] te0 = (int[]) cipherState[1];
		int[] te1 = (int[]) cipherState[2];
		int[] te2 = (int[]) cipherState[3];
		int[] te3 = (int[]) cipherState[4];
		byte[] sBox = (byte[]) cipherState[0];

		char[] cChars = str.toCharArray();

		for (int counter = 0; counter < cChars.length; counter++) {
			try {
				// Encrypts the current state in place, so chars 0-7 use the first encryption of
				// the seed, chars 8-15 the encryption of that, and so on.
				if (counter % 8 == 0) {
					// Encrypts the running state block to produce the next 8 keystream chars
					int a0 = s0 ^ roundKeys[0];
					int a1 = s1 ^ roundKeys[1];
					int a2 = s2 ^ roundKeys[2];
					int a3 = roundKeys[3] ^ s3;
					int round;
					// Two rounds per pass: round takes 4, 12, 20, 28 and ends at 36, so with round
					// nine below (words 36-39) and the final round (words 40-43) there are ten.
					for (round = 4; round < 36; round += 4) {
						int b0 = te0[a0 & 0xff] ^ te1[a1 >> 8 & 0xff] ^ te2[a2 >> 16 & 0xff] ^ te3[a3 >>> 24]
								^ roundKeys[round];
						int b1 = te0[a1 & 0xff] ^ te1[a2 >> 8 & 0xff] ^ te2[a3 >> 16 & 0xff] ^ te3[a0 >>> 24]
								^ roundKeys[round + 1];
						int b2 = te0[a2 & 0xff] ^ te1[a3 >> 8 & 0xff] ^ te2[a0 >> 16 & 0xff] ^ te3[a1 >>> 24]
								^ roundKeys[round + 2];
						int b3 = te0[a3 & 0xff] ^ te1[a0 >> 8 & 0xff] ^ te2[a1 >> 16 & 0xff] ^ te3[a2 >>> 24]
								^ roundKeys[round + 3];
						round += 4;
						a0 = te0[b0 & 0xff] ^ te1[b1 >> 8 & 0xff] ^ te2[b2 >> 16 & 0xff] ^ te3[b3 >>> 24]
								^ roundKeys[round];
						a1 = te0[b1 & 0xff] ^ te1[b2 >> 8 & 0xff] ^ te2[b3 >> 16 & 0xff] ^ te3[b0 >>> 24]
								^ roundKeys[round + 1];
						a2 = te0[b2 & 0xff] ^ te1[b3 >> 8 & 0xff] ^ te2[b0 >> 16 & 0xff] ^ te3[b1 >>> 24]
								^ roundKeys[round + 2];
						a3 = te0[b3 & 0xff] ^ te1[b0 >> 8 & 0xff] ^ te2[b1 >> 16 & 0xff] ^ te3[b2 >>> 24]
								^ roundKeys[round + 3];
					}
					int b0 = te0[a0 & 0xff] ^ te1[a1 >> 8 & 0xff] ^ te2[a2 >> 16 & 0xff] ^ te3[a3 >>> 24]
							^ roundKeys[round];
					int b1 = te0[a1 & 0xff] ^ te1[a2 >> 8 & 0xff] ^ te2[a3 >> 16 & 0xff] ^ te3[a0 >>> 24]
							^ roundKeys[round + 1];
					int b2 = te0[a2 & 0xff] ^ te1[a3 >> 8 & 0xff] ^ te2[a0 >> 16 & 0xff] ^ te3[a1 >>> 24]
							^ roundKeys[round + 2];
					int b3 = te0[a3 & 0xff] ^ te1[a0 >> 8 & 0xff] ^ te2[a1 >> 16 & 0xff] ^ te3[a2 >>> 24]
							^ roundKeys[round + 3];
					int last = round + 4;
					s0 = roundKeys[last] ^ (sBox[b0 & 0xff] & 0xff ^ (sBox[b1 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b3 >>> 24] << 24);
					s1 = roundKeys[last + 1] ^ (sBox[b1 & 0xff] & 0xff ^ (sBox[b2 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b0 >>> 24] << 24);
					s2 = roundKeys[last + 2] ^ (sBox[b2 & 0xff] & 0xff ^ (sBox[b3 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b1 >>> 24] << 24);
					s3 = roundKeys[last + 3] ^ (sBox[b3 & 0xff] & 0xff ^ (sBox[b0 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b2 >>> 24] << 24);
				}
			} catch (Exception e) {
				// Any exception stops the loop and later chars are returned unchanged.
				break;
			}

			try {
				// Positions 2k and 2k+1 of each group of eight use state word k: even takes its
				// high 16 bits, odd its low 16 bits, as ^= on a char keeps only the low 16;
				// counter 5 uses the low half of s2.
				switch (counter % 8) {
				    case 0: cChars[counter] = (char) (s0 >> 16 ^ cChars[counter]);
				         break;
				    case 1: cChars[counter] ^= s0;
				         break;
				    case 2: cChars[counter] = (char) (s1 >> 16 ^ cChars[counter]);
				         break;
				    case 3: cChars[counter] ^= s1;
				         break;
				    case 4: cChars[counter] = (char) (s2 >> 16 ^ cChars[counter]);
				         break;
				    case 5: cChars[counter] ^= s2;
				         break;
				    case 6: cChars[counter] = (char) (s3 >> 16 ^ cChars[counter]);
				         break;
				    case 7: cChars[counter] ^= s3;
				         break;
				    default:
				         break;
				}
			} catch (Exception e) {
				// Leaves the character unchanged and moves on
			}
		}

		return new String(cChars);
	}
}

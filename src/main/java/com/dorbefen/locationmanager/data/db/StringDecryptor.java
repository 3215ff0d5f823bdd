/*
 * Turns an encoded string into text by XORing each 16-bit character with a key stream made by
 * repeatedly encrypting a 128-bit state with AES round tables. init builds those tables once into
 * the static keys array, then findCallerIndex records which stack frame's names key the stream.
 * Each decrypt call hashes that frame's class and method name into the starting state, so the
 * result depends on where decrypt is called from. subWord and rotateWord serve only the key
 * schedule in init.
 */
package com.dorbefen.locationmanager.data.db;

public class StringDecryptor {
    // Hash of the class name plus method name of the stack frame whose name seeds the key stream.
    private static final int CALLER_HASH = -1718170067;

    // [0] S-box, [1..4] round tables, [5] expanded round keys, [6] seed, [7] index of the keying stack frame
    private static Object[] keys;

    /**
     * Builds the tables on first use, then XORs the frame hash into the four seed words to form
     * the starting key state; each block of eight characters replaces that state with its own
     * encryption, so every block uses fresh key words.
     */
    static final String decrypt(String encoded) {
        if (keys == null) {
            init();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) keys[7]).intValue();
        int callerHash = (stackTrace[callerIndex].getClassName()
                + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] seed = (int[]) keys[6];
        int key0 = callerHash ^ seed[0];
        int key1 = callerHash ^ seed[1];
        int key2 = callerHash ^ seed[2];
        int key3 = callerHash ^ seed[3];
        int[] W = (int[]) keys[5];
        int[] te0 = (int[]) keys[1];
        int[] te1 = (int[]) keys[2];
        int[] te2 = (int[]) keys[3];
        int[] te3 = (int[]) keys[4];
        byte[] SBOX = (byte[]) keys[0];
        char[] chars = encoded.toCharArray();

        // An empty input skips the loop and returns an empty string.
        for (int blockIndex = 0; blockIndex < chars.length; blockIndex++) {
            // Every 8 characters, run the key state through AES-128 to get the next key stream block
            if (blockIndex % 8 == 0) {
                // Whitening with the first four schedule words comes before any round.
                int s0 = key0 ^ W[0];
                int s1 = key1 ^ W[1];
                int s2 = key2 ^ W[2];
                int s3 = W[3] ^ key3;
                int cp;
                // cp counts schedule words: the body adds 4 for its first round and the header
                // adds 4 more, so each pass does two rounds and cp takes 4, 12, 20 and 28, ending
                // at 36 after eight rounds.
                for (cp = 4; cp < 36; cp += 4) {
                    int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                            ^ W[cp];
                    int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                            ^ W[cp + 1];
                    int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                            ^ W[cp + 2];
                    int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                            ^ W[cp + 3];
                    cp += 4;
                    s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                            ^ W[cp];
                    s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                            ^ W[cp + 1];
                    s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                            ^ W[cp + 2];
                    s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                            ^ W[cp + 3];
                }
                // The ninth full round uses W[36] to W[39].
                int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                        ^ W[cp];
                int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                        ^ W[cp + 1];
                int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                        ^ W[cp + 2];
                int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                        ^ W[cp + 3];
                // last is 40, so the final round reads W[40] to W[43], the last of the 44 words,
                // and uses the S-box alone without the mixing tables.
                int last = cp + 4;
                // Each byte is masked with 0xff before shifting so its sign extension cannot spill
                // into higher bytes; the top byte needs no mask because shifting by 24 pushes the
                // extension out.
                int word0 = SBOX[t0 & 0xff] & 0xff ^ (SBOX[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBOX[t2 >> 16 & 0xff] & 0xff) << 16 ^ SBOX[t3 >>> 24] << 24;
                key0 = W[last + 0] ^ word0;
                int word1 = SBOX[t1 & 0xff] & 0xff ^ (SBOX[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBOX[t3 >> 16 & 0xff] & 0xff) << 16 ^ SBOX[t0 >>> 24] << 24;
                key1 = W[last + 1] ^ word1;
                int word2 = SBOX[t2 & 0xff] & 0xff ^ (SBOX[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBOX[t0 >> 16 & 0xff] & 0xff) << 16 ^ SBOX[t1 >>> 24] << 24;
                key2 = W[last + 2] ^ word2;
                int word3 = SBOX[t3 & 0xff] & 0xff ^ (SBOX[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBOX[t1 >> 16 & 0xff] & 0xff) << 16 ^ SBOX[t2 >>> 24] << 24;
                key3 = W[last + 3] ^ word3;
            }
            // XOR the key stream with the encoded character
            switch (blockIndex % 8) {
                // Each key word covers two characters: even positions take its upper 16 bits, odd
                // positions its lower 16 bits, since ^= narrows to char. With key0 = 0x12345678,
                // character 0 is XORed with 0x1234 and character 1 with 0x5678, so eight
                // characters use exactly 128 bits.
                case 0:
                    chars[blockIndex] = (char) (key0 >> 16 ^ chars[blockIndex]);
                    break;
                case 1:
                    chars[blockIndex] ^= key0;
                    break;
                case 2:
                    chars[blockIndex] = (char) (key1 >> 16 ^ chars[blockIndex]);
                    break;
                case 3:
                    chars[blockIndex] ^= key1;
                    break;
                case 4:
                    chars[blockIndex] = (char) (key2 >> 16 ^ chars[blockIndex]);
                    break;
                case 5:
                    chars[blockIndex] ^= key2;
                    break;
                case 6:
                    chars[blockIndex] = (char) (key3 >> 16 ^ chars[blockIndex]);
                    break;
                case 7:
                    chars[blockIndex] ^= key3;
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }

    /**
     * Computes the S-box, four round tables, round constants and the 44-word key schedule, then
     * publishes them in keys.
     */
    private static final void init() {
        int pow[] = new int[256];
        byte SBOX[] = new byte[256];
        int te0[] = new int[256];
        int te1[] = new int[256];
        int te2[] = new int[256];
        int te3[] = new int[256];
        int rcon[] = new int[30];

        int p = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = p;
            // This multiplies p by 3 in the 256-element field: p << 1 doubles, (p >>> 7) * 283
            // reduces when bit 8 appears, and the outer XOR adds p back. From 1 it gives 1, 3, 5,
            // 15, and pow[255] returns to 1.
            p ^= p << 1 ^ (p >>> 7) * 283;
        }

        // generate the sbox from the inverse table
        SBOX[0] = 99;
        for (int i = 0; i < 255; i++) {
            // pow[255 - i] is the inverse of pow[i] since their exponents sum to 255. Duplicating
            // the byte into xi makes right shifts by 4 to 7 act as left rotations by 4 to 1 of the
            // low byte; the cast keeps those 8 bits.
            int inverse = pow[255 - i];
            int xi = inverse | inverse << 8;
            SBOX[pow[i]] = (byte) (xi ^ (xi >> 4 ^ xi >> 5 ^ xi >> 6 ^ xi >> 7) ^ 0x63);
        }

        // create lookup tables
        for (int i = 0; i < 256; i++) {
            // c packs 2s, s, s and 3s from low byte to high, with x2 being s doubled in the field;
            // te1 to te3 rotate c left by 8, 16 and 24 bits, because a shift count of -8 acts as
            // 24 when only its low five bits are used.
            int s = SBOX[i] & 0xff;
            int x2 = s << 1 ^ (s >>> 7) * 283;
            int c = (s << 8 ^ ((s ^ x2) << 24 ^ s << 16) ^ x2) & ~0;
            te0[i] = c;
            te1[i] = c << 8 | c >>> -8;
            te2[i] = c << 16 | c >>> -16;
            te3[i] = c >>> -24 | c << 24;
        }

        // Generate rcon values
        int r = 1;
        // Doubling from 1 gives 1, 2, 4 up to 128, then 27 after reduction; the key schedule reads
        // only rcon[0] to rcon[9].
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = (r >>> 7) * 283 ^ r << 1;
        }

        byte k0[] = new byte[16];

        // expand the key into 44 round key words
        int W[] = new int[44];
        for (int word = 0, offset = 0; offset < 16; word++, offset += 4) {
            W[word] = k0[offset] & 0xff | (k0[offset + 1] & 0xff) << 8
                    | (k0[offset + 2] & 0xff) << 16 | k0[offset + 3] << 24;
        }
        // Every fourth word is rotated by one byte, passed through the S-box and XORed with a
        // round constant; each word then XORs the word four positions back, filling all 44.
        for (int i = 4; i < 44; i++) {
            int temp = W[i - 1];
            if (i % 4 == 0) {
                temp = subWord(SBOX, rotateWord(temp, 8)) ^ rcon[i / 4 - 1];
            }
            W[i] = temp ^ W[i - 4];
        }

        Object[] tables = new Object[8];
        tables[0] = SBOX;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = W;
        tables[6] = new int[]{0, 0, 0, 0};
        // Index 3 is the frame index kept when findCallerIndex finds no matching frame.
        tables[7] = 3;
        // keys must be set before findCallerIndex runs, because that method writes its result into
        // keys[7].
        keys = tables;
        findCallerIndex();
    }

    /**
     * Walks the stack from index 1 and stores the index of the first frame whose class name plus
     * method name hashes to CALLER_HASH. A failure reading one frame sets 4 and keeps scanning,
     * and a failure of the whole walk sets 3.
     */
    private final static void findCallerIndex() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int elementsLength = stackTraceElements.length;

            for (int n = 1; n < elementsLength; n++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder.append(stackTraceElements[n].getClassName())
                            .append(stackTraceElements[n].getMethodName());
                } catch (Exception e) {
                    keys[7] = 4;
                }
                if (stringBuilder.toString().hashCode() == CALLER_HASH) {
                    keys[7] = n;
                    return;
                }
            }
        } catch (Exception e) {
            keys[7] = 3;
        }
    }

    /**
     * Substitutes each of the four bytes through the S-box in place; the top byte stays unmasked
     * because shifting by 24 discards its sign bits.
     */
    private final static int subWord(byte sbox[], int word) {
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
    }

    /**
     * Rotates right by rbits, since a shift by -rbits acts as a shift by 32 - rbits; with rbits 8
     * the low byte moves to the top.
     */
    private final static int rotateWord(int word, int rbits) {
        return word >>> rbits | word << -rbits;
    }
}

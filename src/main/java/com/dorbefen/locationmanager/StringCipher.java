/*
 * Builds Rijndael lookup tables and a 44-word key schedule once, then uses them in apply to map a
 * string to another string of the same length by XOR with a keystream. The keystream starts from
 * the hash of a class-plus-method name read from the call stack at a depth that scanStack picks
 * during init, so different callers get different output. Each 16-byte keystream block is the
 * encryption of the previous block and covers eight chars. Only XOR touches the text, so applying
 * it twice from the same frame restores the input.
 */
package com.dorbefen.locationmanager;

public class StringCipher
{ 
/**
 * Filled by init on the first apply call. Index 0 holds the S-box, 1 to 4 the T-tables, and 5 the
 * key schedule. Index 6 holds four words mixed into the starting mask, and 7 the boxed stack depth
 * whose frame seeds the keystream.
 */
private static Object[] keys;

private static final void init() {

        // ----- rijndael sbox gen -----
        // Derive rijndael sbox using finite field generator 0x03.
        int[] _pow = new int[256];
        byte[] _sbox = new byte[256];
        int[] _t0 = new int[256];
        int[] _t1 = new int[256];
        int[] _t2 = new int[256];
        int[] _t3 = new int[256];
        int[] _rcon = new int[30];

        {
            int pow = 1;

            for (int i = 0; i < 256; i++) {

                // _pow[i] holds 3^i in GF(2^8), and each step adds pow doubled (reduced by 0x11b
                // when bit 7 is set) to pow. 3^255 wraps back to 1, so _pow[255 - i] is the
                // inverse of _pow[i].
                _pow[i] = pow;

                // multiply by 3 (generator)
                pow ^= ((pow << 1) ^ (((pow >>> 7) & 0x1) * 0x11b));
            }

            // Zero has no multiplicative inverse, so its entry is set directly to the affine
            // constant.
            _sbox[0] = 0x63;

            for (int i = 0; i < 255; i++) {
                int n = _pow[255 - i];
                n |= n << 8;
                // Doubling the inverse byte into n lets the right shifts by 4 to 7 act as left
                // rotations by 4 down to 1. Example: for _pow[0] = 1 the inverse is 1, giving
                // 1^2^4^8^16 = 0x1f, and 0x1f ^ 0x63 = 0x7c for _sbox[1].
                _sbox[_pow[i]] = (byte)((n ^ (n >> 4) ^ (n >> 5) ^ (n >> 6) ^ (n >> 7) ^ 0x63) & 0xFF);
            }

            // Derive cipher T-tables
            for (int i = 0; i < 256; ++i) {

                int ebox = _sbox[i] & 0xFF;
                // Multiplies the S-box byte by 2 in GF(2^8); eboxm2addebox is then the product by
                // 3.
                int eboxm2 = ((((ebox & 0xFF) << 1) ^ ((((ebox & 0xFF) >>> 7) & 0x1) * 0x11b)));
                int eboxm2addebox = (eboxm2 ^ ebox);

                // Packs the column 2s, s, s, 3s low byte first; for index 0, s = 0x63 gives
                // 0xa56363c6.
                _t0[i] = ((eboxm2 ^ (ebox << 8) ^ (ebox << 16) ^ (eboxm2addebox << 24))
                        & 0xFFFFFFFF);

                // _t1 to _t3 are _t0 rotated left by 8, 16 and 24 bits, so a round can take each
                // byte position from its own table without extra shifting.
                _t1[i] = (_t0[i] << 8) | (_t0[i] >>> 24);

                _t2[i] = (_t1[i] << 8) | (_t1[i] >>> 24);

                _t3[i] = (_t2[i] << 8) | (_t2[i] >>> 24);
            }

            // rcon
            int _r = 1;
            for (int i = 0; i < 30; i++) {
                // Successive doublings in GF(2^8) run 1, 2, 4 up to 0x80, then 0x80 reduces to
                // 0x1b and next 0x36. The schedule reads only the first ten, at r / 4 - 1 for r =
                // 4 to 40.
                _rcon[i] = _r;
                _r = (_r >>> 7) * 0x11b ^ (_r << 1);
            }
        }

        // 128 bit block size
        // 10 rounds
        byte[] token = new byte[]{(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};

        // 44 words give one 4-word round key for the initial XOR plus one for each of the 10
        // rounds.
        int _key_exp[] = new int[44];
            
        // expand key
        {
            // first 4 words of input key go into the key expansion
            int j = 0;
            for (int i = 0; i < token.length; i += 4) {
                // Words are assembled low byte first; the top byte needs no mask because shifting
                // by 24 discards its sign bits.
                _key_exp[j++] =
                    (((int)token[i]) & 0xFF) |
                    ((((int)token[i + 1]) & 0xFF) << 8) |
                    ((((int)token[i + 2]) & 0xFF) << 16) |
                    ((int)token[i + 3] << 24);
            }

            int r = 4;
            while (r < 44) {
                int tmp = _key_exp[r - 1];
                // With bytes stored low first, rotating right by 8 brings the second byte into the
                // lowest position before substitution.
                if (r % 4 == 0) {
                    // rot then sub word
                    tmp = subWord(_sbox, rotateRight(tmp, 8)) ^ _rcon[r / 4 - 1];
                }
                _key_exp[r] = tmp ^ _key_exp[r - 4];
                ++r;
            }
        }
        // keys[7] starts at 3, and scanStack replaces it if it finds a matching frame.
        keys = new Object[] { _sbox, _t0, _t1, _t2, _t3, _key_exp, new int[] {0, 0, 0, 0}, 3 };
        scanStack();
    }

  /**
   * Java uses only the low five bits of a shift count, so shifting left by -bits is shifting by 32
   * - bits; for bits = 8 that is 24.
   */
  private static final int rotateRight(int word8, int bits) {
    return (int)((word8 >>> bits) | (word8<<(-bits)));
  }
  // The key stream is seeded from the class and method name of the stack frame found by scanStack().
  static final String apply(String s){
if(keys == null)init();

StackTraceElement[] ste2 = Thread.currentThread().getStackTrace();
// A different frame at this depth yields a different keystream. A depth beyond the stack throws
// here, outside the try, so the call fails.
String name2 = ste2[((Integer) keys[7]).intValue()].getClassName()+ste2[((Integer) keys[7]).intValue()].getMethodName();

String s4 = name2;
int fingerPrint = s4.hashCode();

        // All four start words share the same hash, each XORed with its own word from keys[6].
        int mask0 = fingerPrint ^ ((int[])keys[6])[0];
        int mask1 = fingerPrint ^ ((int[])keys[6])[1];
        int mask2 = fingerPrint ^ ((int[])keys[6])[2];
        int mask3 = fingerPrint ^ ((int[])keys[6])[3];
        int[] _key_exp = (int[])keys[5];
        int[] _t0 = (int[])keys[1];
        int[] _t1 = (int[])keys[2];
        int[] _t2 = (int[])keys[3];
        int[] _t3 = (int[])keys[4];
        byte[] _sbox = (byte[])keys[0];

  // toCharArray returns a new array, so the input String is left as it was.
  char[] _chunk = s.toCharArray();

  blocks:
  while (true) {
    try {
    for (int i = 0; i < _chunk.length; i++) {

    // A new block is made at every eighth char, each from the previous block, so char i uses block
    // i / 8; for example char 9 uses the second block and the low half of mask0.
    if(i % 8 == 0) {

    // p indexes the next round key; the XOR of the mask with words 0 to 3 just below is round 0.
    int p = 4;

        // ----- context begin ----

        int s0 = _key_exp[0] ^ mask0;
        int s1 = _key_exp[1] ^ mask1;
        int s2 = _key_exp[2] ^ mask2;
        int s3 = _key_exp[3] ^ mask3;

            // Rounds 1 to 8, two per pass

            for (int r = 1; r < 5; ++r) {
                int n0 = ( // expand 0 - apply t's, rotate s rows, xor r key
                    _t0[s0 & 0xFF]
                    ^ _t1[(s1 >> 8) & 0xFF]
                    ^ _t2[(s2 >> 16) & 0xFF]
                    ^ _t3[s3 >>> 24]) ^ _key_exp[p];

                int n1 = ( // expand 1 - apply t's, rotate s rows, xor r key
                    _t0[s1 & 0xFF]
                    ^ _t1[(s2 >> 8) & 0xFF]
                    ^ _t2[(s3 >> 16) & 0xFF]
                    ^ _t3[s0 >>> 24]) ^ _key_exp[p + 1];

                int n2 = ( // expand 2 - apply t's, rotate s rows, xor r key
                    _t0[s2 & 0xFF]
                    ^ _t1[(s3 >> 8) & 0xFF]
                    ^ _t2[(s0 >> 16) & 0xFF]
                    ^ _t3[s1 >>> 24]) ^ _key_exp[p + 2];

                int n3 = ( // expand 3 - apply t's, rotate s rows, xor r key
                    _t0[s3 & 0xFF]
                    ^ _t1[(s0 >> 8) & 0xFF]
                    ^ _t2[(s1 >> 16) & 0xFF]
                    ^ _t3[s2 >>> 24]) ^ _key_exp[p + 3];

                // New words are kept in n0 to n3 until all four are computed, since each reads all
                // four old state words.
                s0 = n0;
                s1 = n1;
                s2 = n2;
                s3 = n3;

                // next round
                n0 = ( // expand 0 - apply t's, rotate s rows, xor r key
                    _t0[s0 & 0xFF]
                    ^ _t1[(s1 >> 8) & 0xFF]
                    ^ _t2[(s2 >> 16) & 0xFF]
                    ^ _t3[s3 >>> 24]) ^ _key_exp[p + 4];

                n1 = ( // expand 1 - apply t's, rotate s rows, xor r key
                    _t0[s1 & 0xFF]
                    ^ _t1[(s2 >> 8) & 0xFF]
                    ^ _t2[(s3 >> 16) & 0xFF]
                    ^ _t3[s0 >>> 24]) ^ _key_exp[p + 5];

                n2 = ( // expand 2 - apply t's, rotate s rows, xor r key
                    _t0[s2 & 0xFF]
                    ^ _t1[(s3 >> 8) & 0xFF]
                    ^ _t2[(s0 >> 16) & 0xFF]
                    ^ _t3[s1 >>> 24]) ^ _key_exp[p + 6];

                n3 = ( // expand 3 - apply t's, rotate s rows, xor r key
                    _t0[s3 & 0xFF]
                    ^ _t1[(s0 >> 8) & 0xFF]
                    ^ _t2[(s1 >> 16) & 0xFF]
                    ^ _t3[s2 >>> 24]) ^ _key_exp[p + 7];

                s0 = n0;
                s1 = n1;
                s2 = n2;
                s3 = n3;

                // next key schedule block
                p += 8;
            }

            // Round 9
            int n0 = (
                _t0[s0 & 0xFF]
                ^ _t1[(s1 >> 8) & 0xFF]
                ^ _t2[(s2 >> 16) & 0xFF]
                ^ _t3[s3 >>> 24]) ^ _key_exp[p];

            int n1 = (
                _t0[s1 & 0xFF]
                ^ _t1[(s2 >> 8) & 0xFF]
                ^ _t2[(s3 >> 16) & 0xFF]
                ^ _t3[s0 >>> 24]) ^ _key_exp[p + 1];

            int n2 = (
                _t0[s2 & 0xFF]
                ^ _t1[(s3 >> 8) & 0xFF]
                ^ _t2[(s0 >> 16) & 0xFF]
                ^ _t3[s1 >>> 24]) ^ _key_exp[p + 2];

            int n3 = (
                _t0[s3 & 0xFF]
                ^ _t1[(s0 >> 8) & 0xFF]
                ^ _t2[(s1 >> 16) & 0xFF]
                ^ _t3[s2 >>> 24]) ^ _key_exp[p + 3];

            s0 = n0;
            s1 = n1;
            s2 = n2;
            s3 = n3;

            // final round key starts at word 40 = 4 * (rounds)
            p += 4;

            // final round: sbox lookup, shift rows, xor round key

            // apply 0
            n0 = (((_sbox[(s0) & 0xFF] & 0xFF) ^ ((_sbox[((s1) >> 8) & 0xFF] & 0xFF) << 8) ^ ((_sbox[((s2) >> 16) & 0xFF] & 0xFF) << 16) ^ (_sbox[((s3) >>> 24)] << 24))) ^ _key_exp[p + 0];

            // apply 1
            n1 = (((_sbox[(s1) & 0xFF] & 0xFF) ^ ((_sbox[((s2) >> 8) & 0xFF] & 0xFF) << 8) ^ ((_sbox[((s3) >> 16) & 0xFF] & 0xFF) << 16) ^ (_sbox[((s0) >>> 24)] << 24))) ^ _key_exp[p + 1];

            // apply 2
            n2 = (((_sbox[(s2) & 0xFF] & 0xFF) ^ ((_sbox[((s3) >> 8) & 0xFF] & 0xFF) << 8) ^ ((_sbox[((s0) >> 16) & 0xFF] & 0xFF) << 16) ^ (_sbox[((s1) >>> 24)] << 24))) ^ _key_exp[p + 2];

            // apply 3
            n3 = (((_sbox[(s3) & 0xFF] & 0xFF) ^ ((_sbox[((s0) >> 8) & 0xFF] & 0xFF) << 8) ^ ((_sbox[((s1) >> 16) & 0xFF] & 0xFF) << 16) ^ (_sbox[((s2) >>> 24)] << 24))) ^ _key_exp[p + 3];

            // The last round uses plain S-box bytes without column mixing, and the finished block
            // becomes the mask that the next block encrypts.
            s0 = n0;
            s1 = n1;
            s2 = n2;
            s3 = n3;

            
        // ----- context end ------

        // s[0..3] contains encrypted value

        mask0 = s0;
        mask1 = s1;
        mask2 = s2;
        mask3 = s3;
      

    }

// Even positions take the high 16 bits of a mask word and odd positions the low 16; compound ^=
// narrows the int to char, so the odd cases need no cast.
switch (i % 8) {
  case 0: _chunk[i] ^= (char)(mask0>>16); break;
  case 1: _chunk[i] ^= (mask0); break;
  case 2: _chunk[i] ^= (char)(mask1>>16); break;
  case 3: _chunk[i] ^= (mask1); break;
  case 4: _chunk[i] ^= (char)(mask2>>16); break;
  case 5: _chunk[i] ^= (mask2); break;
  case 6: _chunk[i] ^= (char)(mask3>>16); break;
  case 7: _chunk[i] ^= (mask3); break;
  
}
    
    }
    // Reached once the whole array is done; the surrounding loop makes a single pass.
    break;
    } catch (Exception e) {
    // An exception ends the pass early, leaving the chars already processed XORed and the rest as
    // given.
    break blocks;
  }
  }

  // Output always has the input's length.
  return new String(_chunk);
}
  private static final int subWord(byte[] _sbox, int word) {
    int trap1 = 0;
    int ret4 = ((_sbox[14] << 16));
    int trap2 = 0;
    while(trap2 == 0) {
        trap2 = 3;
        try {
            // Substitutes each byte of word through the S-box; every index is masked into 0 to
            // 255, so this returns on the first pass.
            int n = ((((_sbox[((word)) & 0xFF] & 0xFF) ^ ((_sbox[(((word) >> 8)) & 0xFF] & 0xFF) << 8) ^ ((_sbox[(((word) >> 16)) & 0xFF] & 0xFF) << 16)) ^ (_sbox[(((word >> 24) &0xFF))] << 24)));
            return n;
        } catch(Exception e) { }
    }

    while(trap1 == 0) {
        trap1 = 2;
        try {
            return (_sbox[((word &0x7F))] >> 8);
        } catch(Exception e) {

        }
    }

    return ret4;
  }
  // Finds the stack depth whose class and method name hash to the marker value.
  private final static void scanStack() {
   int trap = 0;
   while(true) {
   if(trap != 0) {
    keys[7] = Integer.valueOf(3);
    return;
   }
   try {
   // Frame 0 is skipped, and the first frame from 1 upward whose class plus method name hashes to
   // the marker has its depth stored in keys[7]. If none matches, keys[7] keeps its earlier value.
   StackTraceElement[] ste = Thread.currentThread().getStackTrace();
   int top = ste.length;
    for (int i =  1; i < top; i++) {
      StringBuilder sbb = new StringBuilder();
  try {
   sbb.append(ste[i].getClassName()).append(ste[i].getMethodName());
    } catch (Exception e){
      keys[7] = Integer.valueOf(4);
    }
     finally {
     // Sits in finally, so it runs even when building the name failed, testing only what was
     // appended before the failure.
     if((sbb.toString().hashCode()) == -238780035) {
      keys[7] = Integer.valueOf(i);
      return;
     }
     } 
    }
   } catch(Exception e) {
    // After an exception in the scan, the next loop pass sets depth 3 and returns.
    trap = 2;
    continue;
   }
   return;
   }
  }
}

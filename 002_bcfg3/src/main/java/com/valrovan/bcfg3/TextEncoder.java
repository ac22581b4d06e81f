/*
 * Compresses strings one after another into one growing byte buffer, so later strings can
 * reference earlier bytes. encode emits literal characters or back-reference tokens (two-byte
 * PAIR, three-byte TRIPLET), found through a hash-chain dictionary keyed on three decoded
 * characters, then indexes new token starts and slides a 0x7FFF-byte window. findMatch,
 * decompressAt and step all parse this token layout and must match encode.
 */
package com.valrovan.bcfg3;

import java.util.Arrays;

class TextEncoder {
	/**
	 * Head position of the chain for each 16-bit hash, or -1 if the chain is empty.
	 */
	private int[] hashMap = new int[0x10000];
	/**
	 * Previous position in the same chain, indexed by position modulo 32768.
	 */
	private int[] hashList = new int[32768];
	private byte[] encoded = new byte[1024];
	private int size = 0;
	/**
	 * Next token start to add to the dictionary.
	 */
	private int addHashPos = 0;
	/**
	 * Oldest position a match may start at.
	 */
	private int framePos = 0;
	int lastMatchPos;
	private char[] temp = new char[3];
	
	TextEncoder() {
		Arrays.fill(hashMap, -1);
		Arrays.fill(hashList, -1);
	}

	/**
	 * Doubles capacity when full, e.g. 1024 to 2048 bytes.
	 */
	private void append(int value) {
		if (size >= encoded.length) {
			byte[] newArray = new byte[size * 2]; 
			System.arraycopy(encoded, 0, newArray, 0, encoded.length);
			encoded = newArray;
		}
		encoded[size++] = (byte)value;
	}
	
	/**
	 * get to the next position
	 */
	private final int step(int p) {
		// Token length from its first byte: printable bytes take 1, a PAIR or a plain two-byte
		// char takes 2, and a TRIPLET or a 31-prefixed char takes 3.
		int c = encoded[p] & 0xFF;
		if (c >= 32 && c <= 127)
			return 1;
		if ((c & 0xC0) != 0xC0 && c != 31)		// PAIR, or 16-bit char below 0x1F00
			return 2;
		return 3;
	}	
	
	/**
	 * Counts how many characters of value from v equal the decoded text at b, capped at 131.
	 * Back-references recurse into their source at token start minus offset minus 1, and a partial
	 * match there ends the count.
	 */
	private int findMatch(String value, int v, int b, int ml) {
		int result = 0;
		int valueLen = value.length();
		if (ml > 131) ml = 131;
		while (v < valueLen && result < ml && b < size) {
			int c = encoded[b] & 0xFF;
			if ((c & 0x80) == 0) {
				// NICE character
				if (c == 127)
					c = '\n';
				else if (c < 32) {
					if (c == 31)
						c = encoded[++b] & 0xFF;
					c = (c << 8) | (encoded[++b] & 0xFF);
				}
				if (c == value.charAt(v)) {
					// found match
					result++;
					v++;
					b++;
				} else 
					return result;
			} else if ((c & 0x40) == 0) {
				// PAIR
				int back = encoded[b + 1] & 0xFF | ((c & 3) << 8);
				int len = 3 + (c >> 2 & 0xF);
				b += 2;
				int toMatch = ml - result;
				int m = findMatch(value, v, b - back - 3, len < toMatch ? len : toMatch);
				result += m;
				v += m;
				if (m < len) 
					return result;
			} else {
				// TRIPLET
				int back = 1 + (encoded[b + 2] & 0xFF | ((encoded[b + 1] & 0x7F) << 8));
				int len = 4 + (((c & 0x3F) << 1) | ((encoded[b + 1] & 0xFF) >>> 7));
				b += 3;
				int toMatch = ml - result;
				int m = findMatch(value, v, b - back - 3, len < toMatch ? len : toMatch);
				result += m;
				v += m;
				if (m < len) 
					return result;
			}
		}
		return result;		
	}

	/**
	 * Example: "abc" hashes to (97-32)*98+99 = 6469.
	 */
	int hashFn(String value, int v) {
		return ((value.charAt(v) - 32) * value.charAt(v + 1) + value.charAt(v + 2)) & 0xFFFF;  
	}
	
	int hashFn(char[] value) {
		return ((value[0] - 32) * value[1] + value[2]) & 0xFFFF;  
	}
	
	/**
	 * Walks the chain from the newest position, stopping at -1 or once a position falls below
	 * framePos, and stops early on a match covering the rest of value.
	 */
	private int findMaxMatchFast(String value, int valuePos) {
		int maxMatch = 0;
		lastMatchPos = 0;
		int valueRemaining = value.length() - valuePos;
		for (int b = hashMap[hashFn(value, valuePos)]; b >= framePos; b = hashList[b & 0x7FFF]) {
			int m = findMatch(value, valuePos, b, Integer.MAX_VALUE);
			if (m > maxMatch) {
				maxMatch = m;
				lastMatchPos = b;
				if (maxMatch == valueRemaining)
					break;
			}
		}
		return maxMatch;
	}
	
	/**
	 * Decodes tokens from p into dest from index b until p reaches p+count or dest is full,
	 * expanding references recursively.
	 */
	void decompressAt(int p, char[] dest, int b, int count) {
		int pEnd = p + count;
		while (p < pEnd && dest.length > b) {
			int c = encoded[p] & 0xFF;
			if ((c & 0x80) == 0) {				// NICE character
				if (c >= 32) {
					if (c == 127) c = '\n';
					dest[b++] = (char)c;
					++p;
				} else {
					if (c == 31) {
						// 16-bit char from 0x1F00 takes three bytes
						++p;
						c = encoded[p] & 0xFF;
					}
					dest[b++] = (char)(c << 8 | (encoded[p + 1] & 0xFF));
					p += 2;
				}
			} else if ((c & 0x40) == 0) {						// PAIR
				int length = Math.min(dest.length - b, (c >> 2 & 0xF) + 3);
				int back = encoded[p + 1] & 0xFF | ((c & 0x3) << 8);
				decompressAt(p - back - 1, dest, b, length);
				b += length;
				p += 2;
			} else {											// TRIPLET
				int length = 4 + (((c & 0x3F) << 1) | ((encoded[p + 1] & 0xFF) >> 7));
				length = Math.min(length, dest.length - b);
				int back = encoded[p + 2] & 0xFF | ((encoded[p + 1] & 0x7F) << 8);
				decompressAt(p - back - 1, dest, b, length);
				b += length;
				p += 3;
			}
		}
	}
	
	/**
	 * Returns the number of bytes added. If fullMatch is false, only a match covering the whole
	 * value is kept, so otherwise the value is written as literals.
	 */
	int encode(String value, boolean fullMatch) {
		int initialSize = size;
		int valueLen = value.length();
		for (int valuePos = 0; valuePos < valueLen;) {
			int maxM = 0;
			if (valuePos < valueLen - 2) {
				maxM = findMaxMatchFast(value, valuePos);
			}
			if (!fullMatch && maxM != valueLen) {
				lastMatchPos = 0;
				maxM = 0;
			}
			// Turns the match position into a backward offset: a match at 10 with size 50 gives
			// 39, which the decoder resolves as 50-39-1 = 10.
			lastMatchPos = size - lastMatchPos - 1;
			

			// Example: length 5 and offset 0x123 give bytes 0x89, 0x23.
			if (maxM > 2 && maxM < 18 && lastMatchPos < 0x400) {
				// PAIR: 10lllloo-oooooooo, length - 3 in 4 bits, offset in 10 bits
				valuePos += maxM;
				maxM -= 3;  
				append(0x80 | maxM << 2 | (lastMatchPos >>> 8));
				append(lastMatchPos);
			} else if (maxM > 3) {
				// TRIPLET: 11llllll-looooooo-oooooooo, length - 4 in 7 bits, offset in 15 bits
				if (maxM > 131) maxM = 131;
				valuePos += maxM;
				maxM -= 4;
				append(0xC0 | (maxM >>> 1));
				append((lastMatchPos >>> 8 & 0x7F) | ((maxM & 0x01) << 7) );
				append(lastMatchPos);
			} else {
				char ch = value.charAt(valuePos); 
				if (ch == '\n') {
					append(127);
				} else if (ch >= 32 && ch < 127) {
					append(ch);
				} else if (ch < 31 * 256) {
					append(ch >> 8);
					append(ch & 0xFF);
				} else {
					append(31);
					append(ch >> 8);
					append(ch & 0xFF);
				}
				++valuePos;
			}				
			//update dictionary
			while (size - addHashPos > 3) {
				decompressAt(addHashPos, temp, 0, 3);
				int hash = hashFn(temp);
				hashList[addHashPos & 0x7FFF] = hashMap[hash];
				hashMap[hash] = addHashPos;
				addHashPos += step(addHashPos);
			}
			
			// Keeping size - framePos at most 0x7FFF keeps TRIPLET offsets within 15 bits.
			while (size - framePos > 0x7FFF)
				framePos += step(framePos);
		}
		return size - initialSize;
	}

	/**
	 * Only the first getEncodedSize bytes of the returned array are valid.
	 */
	byte[] getEncoded() {
		return encoded;
	}
	
	int getEncodedSize() {
		return size;
	}

}

/*
 * Unsigned 32-bit integer column stored in int bits. getWidth picks the fewest bytes: 300 takes 2,
 * and 4294967295, stored as -1, takes 4. append parses decimal text, reading null as 0.
 */
package com.valrovan.bcfg3;

class UintField extends IntField {
	UintField(FieldInfo meta) {
		super(meta);
	}

	@Override
	int getWidth(int value) {
		if ((value & 0xFFFFFF00) == 0)
			return 1;
		else if ((value & 0xFFFF0000) == 0)
			return 2;
		else if ((value & 0xFF000000) == 0)
			return 3;
		return 4;
	}
	
	@Override
	Table append(String value) {
		long intValue = (value == null ? 0 : Long.parseLong(value));
		// reject values outside the unsigned 32-bit range
		if (intValue < 0 || intValue > 0xFFFFFFFFL)
			throw new IllegalArgumentException("value " + value + " exceedes uint field size");
		appendInt((int)intValue);
		return null;
	}
}

/*
 * Schema for one table level: columns keyed by name in name order, a width-sorted copy in
 * orderedFields, and nested schemas for table columns. orderFields must run, recursively, before
 * render or any Table rendering, because both iterate orderedFields.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

class TableInfo {
	final Dataset ds;
	final Map<String, FieldInfo> fields = new TreeMap<String, FieldInfo>();
	final ArrayList<FieldInfo> orderedFields = new ArrayList<FieldInfo>();
	final boolean isCompressed;
	static final int weights[] = new int[] {0,2,3,1,4};
	
	TableInfo(Dataset ds, boolean isCompressed) {
		this.ds = ds;
		this.isCompressed = isCompressed;
	}
	
	void orderFields() {
		orderedFields.addAll(fields.values());		
		Collections.sort(orderedFields, new Comparator<FieldInfo>() {
			@Override
			public int compare(FieldInfo o1, FieldInfo o2) {
				// Higher weight sorts first, so widths come in the order 4, 2, 1, 3, 0. The sort
				// is stable, so equal widths keep name order.
				return weights[o2.width] - weights[o1.width];
			}
		});
		for (FieldInfo fi : this.fields.values())
			if (fi.innerTable != null)
				fi.innerTable.orderFields();
	}
	
	void render(CountedOutputStream os) throws IOException {
		Dataset.encode7bit(os, orderedFields.size());
		for (FieldInfo fi : orderedFields) {
			Dataset.encode7bit(os, fi.name.getBytes().length);
			os.write(fi.name.getBytes());
			// The type byte holds the output type shifted left two bits, with bit 1 set for a
			// primary column.
			os.write(fi.getOutType() << 2 | (fi.isPrimary ? 2 : 0));
			if (fi.innerTable != null) 
				fi.innerTable.render(os);
		}
	}	
}

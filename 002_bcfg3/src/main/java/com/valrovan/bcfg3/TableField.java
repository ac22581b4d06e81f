/*
 * Column holding one nested Table per parent row. append creates each child table, render writes
 * each row's offset to its child table, and renderChildTables then writes the child tables in the
 * same order. Offsets come from the parent's tableExtraData, which renderTableData resets and
 * render advances by each child's evaluateSize, so both passes must walk innerTables identically.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

class TableField extends Field {
	final ArrayList<Table> innerTables = new ArrayList<>();
	final Table table;
	
	TableField(FieldInfo meta, Table table) {
		super(meta);
		this.table = table;
		// Offset slots are 3 bytes wide for compressed inner tables and 4 bytes otherwise.
		meta.widen(meta.innerTable.isCompressed ? 3 : 4);
	}

	@Override
	Table append(String value) {
		if (value != null)
			throw new RuntimeException("Parameter 'value' should be null for fields of type T_TABLE or T_COMPRESSED_TABLE");
		Table t = new Table(meta.innerTable);
		innerTables.add(t);
		return t;
	}
	
	@Override
	void appendInt(int value) {
		throw new RuntimeException("cannot append int to fields of type T_TABLE or T_COMPRESSED_TABLE");
	}	
	
	private void write(OutputStream os, int value) throws IOException {
		// Writes the low getWidth bytes, high byte first: width 3 and 0x012345 give 01 23 45.
		for (int shift = meta.getWidth() * 8; (shift -= 8) >= 0;)
			os.write(value >> shift);		
	}
	
	@Override
	void render(OutputStream os) throws IOException {
		for (Table t : innerTables) {
			write(os, t.rowsCount == 0 ? 0 : table.tableExtraData);
			table.tableExtraData += t.evaluateSize();
		}
	}
	
	@Override
	int getChildTableSizes() {
		int result = 0;
		for (Table t : innerTables)
			result += t.evaluateSize();
		return result;
	}

	@Override
	void renderChildTables(CountedOutputStream os) throws IOException {
		for (Table t : innerTables)
			t.render(os);
	}

	@Override
	void renderString() {
		for (Table t : innerTables)
			t.renderStrings();
	}
}

package com.valrovan.bcfg3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Rows are built with beginRow, then setCellValue calls, then endRow. Every Field in a table
 * always holds rowsCount cells once a row is finished.
 */
public class Table {
	final Map<FieldInfo, Field> fields = new HashMap<>();
	final TableInfo meta;
	final Dataset ds;
	int rowsCount = 0;
	int tableExtraData = 0;			// used for rendering
	final Set<Field> incompleteFields = new HashSet<>();
	private int textSize;
	private int hasEmptySubtablesCache = 0;
	int subtreeSize = 0;

	Table(TableInfo meta) {
		this.meta = meta;
		ds = meta.ds;
	}

	/**
	 * Begins a new row at the table's end
	 */
	public void beginRow() {
		// Each setCellValue takes its field out of this set. A column found here at endRow got no
		// value in the row.
		incompleteFields.addAll(fields.values());
	}

	/**
	 * Appends a string value to the row begun with <code>beginRow</code>
	 * Column is defined by name. Field type would be determined by the 'type' parameter.
	 * NOTE 'value' must be null for table fields.
	 *  	To add data to child table, call <code>beginRow()</code> on the returned table
	 * @param name cell name
	 * @param value text value, or null for table fields
	 * @param type field type
	 * @param isPrimary use the column as a primary key (for updating)
	 * @return for table fields the nested table, to which rows may be added
	 * @throws RuntimeException if may happen the following:
	 * 	<ul><li>different field type is specified for the same column name
	 *  		<li>field with the same name is added more than once for the same row
	 *  		<li>value parameter is not null for table fields
	 *  </ul>  
	 */
	public Table setCellValue(String name, String value, int type, boolean isPrimary) {
		return getField(getFieldInfo(name, type, isPrimary)).append(value);
	}

	/**
	 * Appends an integer value to the row begun with <code>beginRow</code>
	 * Column is defined by name. 
	 * @param name cell name
	 * @param value integer value
	 * @param isPrimary use the column as a primary key (for updating)
	 */
	public void setCellValue(String name, int value, boolean isPrimary) {
		getField(getFieldInfo(name, FieldInfo.T_INT, isPrimary)).appendInt(value);
	}
	
	/**
	 * Appends an unsigned integer value to the row begun with <code>beginRow</code>
	 * Column is defined by name. 
	 * @param name cell name
	 * @param value unsigned integer value
	 * @param isPrimary use the column as a primary key (for updating)
	 * @throws IllegalArgumentException if value is negative or exceeds 0xFFFFFFFF
	 */
	public void setUintCellValue(String name, long value, boolean isPrimary) {
		// The range is checked before the cast. 0xFFFFFFFF is then stored as the int bit pattern
		// -1.
		if (value < 0 || value > 0xFFFFFFFFL)
			throw new IllegalArgumentException("value " + value + " exceedes uint field size");
		getField(getFieldInfo(name, FieldInfo.T_UINT, isPrimary)).appendInt((int)value);
	}

	/**
	 * Appends a image to the row begun with <code>beginRow</code>
	 * Column is defined by name. 
	 * @param name cell name
	 * @param stream image data input stream, from which compressed data can be readen
	 */
	public void setCellValue(String name, InputStream stream) {
		((ImageField)getField(getFieldInfo(name, FieldInfo.T_IMAGE, false))).append(stream);
	}

	/**
	 * Appends a image to the row begun with <code>beginRow</code>
	 * Column is defined by name. 
	 * @param name cell name
	 * @param bytes compressed image data
	 */
	public void setCellValue(String name, byte[] bytes) {
		setCellValue(name, bytes == null ? null : new ByteArrayInputStream(bytes));
	}

	private FieldInfo getFieldInfo(String name, int type, boolean isPrimary) {
		FieldInfo fi = meta.fields.get(name);
		if (fi == null) {
			// The first call fixes a column's type in the shared TableInfo. Every table that uses
			// the same meta must then use that type.
			meta.fields.put(name, fi = new FieldInfo(type, meta, name));
		} else {
			if (fi.type != type)
				throw new RuntimeException("incompatible types");
		}
		// The primary flag only turns on. A later call with false leaves it set.
		if (isPrimary)
			fi.isPrimary = true;
		return fi;		
	}

	private Field getField(FieldInfo fi) {
		Field f = fields.get(fi);
		if (f == null) {
			f = fi.createInstance(this);
			// A column first seen at row N gets N null cells, so it lines up with the older
			// columns.
			for (int i = 0; i < rowsCount; i++)
				f.append(null);
			fields.put(fi, f);
		} else if (!incompleteFields.contains(f)) {
			throw new RuntimeException("field duplication " + fi.name);			
		} else
			incompleteFields.remove(f);
		return f;		
	}

	/**
	 * Finishes current row. If some columns were missed, they are filled with nulls
	 */
	public void endRow() {
		for (Field f : incompleteFields)
			f.append(null);
		incompleteFields.clear();
		rowsCount++;
	}

	private void renderTableHeader(CountedOutputStream os) throws IOException {		
		// An empty table writes no header at all.
		if (rowsCount == 0) return;
		// The short form is one word: 15 bits of row count and 16 bits of text size. For 3 rows
		// and 10 bytes of text it is 0x0003000A. Bit 31 marks the two-word form, which carries the
		// high bits in the second word.
		if (rowsCount > Short.MAX_VALUE || textSize > 0xFFFF) {
			// extended header in two words
			Field.write32(os, (rowsCount & 0x7FFF | 0x8000) << 16 | (textSize & 0xFFFF));
			Field.write32(os, (rowsCount >> 15 & 0xFFFF) << 16 | (textSize >> 16 & 0xFFFF));
		} else
			Field.write32(os, (rowsCount & 0x7FFF) << 16 | textSize);
	}

	private void renderTableData(CountedOutputStream os) throws IOException {
		// This is the running offset that TableField.render writes for each child table. It starts
		// at 4 when a shared zero word comes first.
		tableExtraData = 0;
		if (hasEmptySubtables())
			tableExtraData += 4;
		for (FieldInfo fi : meta.orderedFields) {			
			Field f = fields.get(fi);
			if (f != null)
				f.render(os);
			else
				for (int emptyBytes = rowsCount * fi.width; emptyBytes > 0; emptyBytes--)
					os.write(0);
		}
		ds.align4(os);
		if (hasEmptySubtables())
			Field.write32(os, 0);
				
		for (FieldInfo fi : meta.orderedFields) {
			Field f = fields.get(fi);
			if (f != null)
				f.renderChildTables(os);
		}
	}
	
	private void renderUncompressed(CountedOutputStream os) throws IOException {
		renderTableHeader(os);
		renderTableData(os);
	}

	private void renderCompressed(CountedOutputStream os) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream defs = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
		CountedOutputStream cos = new CountedOutputStream(defs); 		
		renderTableData(cos);		
		// Closing flushes the deflater, so the byte count and the buffer are complete before they
		// are used.
		defs.close();
		int uncSize = cos.size();
		
		// The header is written after the data because textSize must already be set by
		// renderStrings.
		renderTableHeader(os);
		Dataset.encode7bit(os, uncSize);
		out.writeTo(os);
		ds.align4(os);		
	}

	void render(CountedOutputStream os) throws IOException {
		if (rowsCount == 0) return;
		if (meta.isCompressed)
			renderCompressed(os);
		else 
			renderUncompressed(os);
	}

	/**
	 * The cache is 0 when not yet computed, -1 for false and 1 for true. It is filled on the first
	 * call and then kept.
	 */
	boolean hasEmptySubtables() {
		if (hasEmptySubtablesCache == 0) {
			hasEmptySubtablesCache = -1;
			for (FieldInfo fi : meta.orderedFields) 
				if (fi.innerTable != null) {
					Field f = fields.get(fi);
					if (f == null) {
						hasEmptySubtablesCache = 1;
						return true;
					}
					for (Table subt : ((TableField)f).innerTables)
						if (subt == null || subt.rowsCount == 0) {
							hasEmptySubtablesCache = 1;
							return true;
						}
				}
		}
		return hasEmptySubtablesCache > 0;
	}
	
	/**
	 * The size is cached in subtreeSize. A compressed table is measured by rendering it into a
	 * counting stream.
	 */
	int evaluateSize() {
		if (subtreeSize > 0) return subtreeSize;
		if (rowsCount == 0) return 0;
		if (meta.isCompressed) {
			CountedOutputStream os = new CountedOutputStream();
			try {
				renderCompressed(os);
			} catch (IOException e) {
				e.printStackTrace();
			}
			subtreeSize = os.size();
		} else {
			int size = 0;	
    		for (FieldInfo fi : meta.fields.values())
				size += fi.getWidth();
			size = size * rowsCount;
			if (rowsCount > Short.MAX_VALUE || textSize > 0xFFFF)
				size += 4;
			size += 4;
			// This rounds up to a multiple of 4, because + binds tighter than &. For example,
			// widths 4+2 over 3 rows give 18, plus the 4-byte header gives 22, which rounds to 24.
			size = size + 3 & ~3;	// make it align 4			
			if (hasEmptySubtables())
				size += 4;
			for (Field f : fields.values())
				size += f.getChildTableSizes();
			subtreeSize = size;
		}		
		return subtreeSize;
	}
	
	/**
	 * Records how many string-area bytes this table and its nested tables add. It must run before
	 * render, because the header needs textSize.
	 */
	void renderStrings() {
		int strPos = ds.getStringsPos();
		for (FieldInfo fi : meta.orderedFields) {
			if (fi.type == FieldInfo.T_STR || fi.type == FieldInfo.T_PLAIN_STR) {
				Field f = fields.get(fi);
				if (f != null)
					f.renderString();
			} else if (fi.innerTable != null) {
				Field f = fields.get(fi);
				if (f != null)
					f.renderString();
			}
		}
		textSize = ds.getStringsPos() - strPos;
	}

	/**
	 * 
	 * @deprecated use setCellValue instead
	 */
	@Deprecated
	public Table setCellVaue(String name, String value, int type, boolean isPrimary) {
		return setCellValue(name, value, type, isPrimary);
	}
}

/*
 * Holds a 30-row, 10-column grid in which each row keeps a bitmask of occupied columns plus a
 * colour and a flag byte per column. Pieces write cells through getRow and Row.set, and
 * clearFullRows collapses each full row by copying the rows above it down. draw paints only rows
 * 10 to 29, so the first ten rows are never shown.
 */
import javax.microedition.lcdui.Graphics;

public final class Board {
	private static final int MAX_ROWS = 30;
	private static final int WIDTH = 10;
	private static final int FIRST_VISIBLE_ROW = 10;
	/**
	 * Ten low bits set (2^10 - 1), one per column, so a row is full exactly when every column bit
	 * in mask is set.
	 */
	private static final short ROW_FULL = 1023;

	public Row[] rows_ = new Row[MAX_ROWS];
	public boolean hidden = false;
	public int flashColor = 0;

	public Board() {
		for (int i=0; i<MAX_ROWS; i++)
			rows_[i] = new Row();
	}

	
	public static final class Row {
		public short mask;           
		public byte[] colors = new byte[WIDTH]; 
		public byte[] flags = new byte[WIDTH];  

		{
			reset();
		}

		public final boolean isFull() {
			if (mask == ROW_FULL) return true;
			return false;
		}

		public final void set(int x, byte color, byte flags) {
			this.colors[x] = color;
			this.flags[x] = flags;
			mask |= 1 << x;
		}

		public final boolean isFilled(int x) {
			if ((mask & (1 << x)) != 0) return true;
			return false;
		}
		public final boolean hasFlag(int flag) {
			if ((mask & flag) != 0) return true;
			return false;
		}

		public final byte colorAt(int x) {
			return colors[x];
		}

		public final byte flagAt(int x) {
			return flags[x];
		}

		public final void clearFlags(byte mask) {
			mask = (byte) ~mask;
			for (int x=0; x<WIDTH;x++)
				flags[x] &= mask;
		}

		public final void reset() {
			mask = 0;
			for (int x=0; x<WIDTH; x++) {
				colors[x] = 0;
				flags[x] = 0;
			}
		}

		public final void copyFrom(Row other) {
			mask = other.mask;
			for (int x=0; x<WIDTH; x++) {
				colors[x] = other.colors[x];
				flags[x] = other.flags[x];
			}
		}
	}

	
	public final void draw(Graphics g, int x, int y, int blockSize) {
		if (hidden) return;

		for (int i=FIRST_VISIBLE_ROW; i<MAX_ROWS; i++) {
			Row row = getRow(i);
			if (row.isFull() && flashColor > 0) {
				g.setColor(flashColor,flashColor,flashColor);
				g.fillRect(x,y,WIDTH*blockSize,blockSize);
			}
			else {
				int tx = x;
				for (int j=0; j<WIDTH; j++) {
					// Colour 0 marks an empty cell, and stored colours are 1-based, hence c-1 to
					// index blockImages; the flag byte picks the image variant.
					byte c = row.colorAt(j);
					if (c > 0)
						g.drawImage(GameBoardRenderer.blockImages[c-1][row.flagAt(j)],tx,y,20);
					tx += blockSize;
				}
			}
			y += blockSize;
		}
	}

	
	/**
	 * Rows are copied in place, not swapped, so each Row object stays at its index. Example:
	 * rowNum 12 copies row 11 into 12, and so on down to row 0 into 1, then blanks row 0.
	 */
	public final void collapseRow(int rowNum) {
		// starting from the cleared row, shift the rows above it down by one
		for (int i=rowNum; i>0; i--) {
			Row dest = rows_[i];
			dest.copyFrom(rows_[i-1]);
		}
		// empty the top
		rows_[0].reset();
		// Bits 2 and 8 match the below and above links that Piece.updateLayout sets for an
		// unrotated mino. They are cleared on the two rows that now border the removed row; the
		// guard skips the row beneath when rowNum is 29.
		rows_[rowNum].clearFlags((byte) 2);
		if (rowNum < MAX_ROWS-1)
			rows_[rowNum+1].clearFlags((byte) 8);
	}

	
	public final int countFullRows() {
		int rows = 0; // number of full rows
		for (int i=0; i<MAX_ROWS; i++) {
			Row row = rows_[i];
			if (row.isFull()) rows++;
		}
		return rows;
	}

	
	public final int clearFullRows() {
		int rows = 0; // number of rows cleared
		// After collapseRow(i), index i holds the old row i-1, which was already checked and found
		// not full, and the later rows are untouched, so a single downward pass finds every full
		// row.
		for (int i=0; i<MAX_ROWS; i++) {
			Row row = rows_[i];
			if (row.isFull()) {
				collapseRow(i);
				rows++;
			}
		}
		return rows;
	}

	public final boolean isFilled(int x, int y) {
		// A negative y, meaning a mino above the board, counts as empty; x is not range-checked.
		if (y < 0) return false;
		return rows_[y].isFilled(x);
	}

	public final boolean hasFlag(int flags, int y) {
		if (y < 0) return false;
		return rows_[y].hasFlag(flags);
	}

	public final Row getRow(int y) {
		return rows_[y];
	}
}

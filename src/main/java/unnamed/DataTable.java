/*
 * Loads a read-only, column-oriented table from a classpath resource and answers lookups by key.
 * load reads a fixed header, then a type and name for each field, then every record field by
 * field. Each value goes into one typed array per column, and a Hashtable maps the key column's
 * text to the record's index. getRow and lookup turn a stored record back into an array of
 * strings. release drops the data, so lookup and getRow cannot be used afterwards.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final public class DataTable {
	// --- PRIVATE BASIC DATA INTERFACE ------------------------------------------------------------
    private static int readByte(InputStream istream) throws IOException {
		int mResult;
		
		if ((mResult = istream.read()) < 0) {
			throw new EOFException();
		}
		return mResult;
    }
    /**
     * Endian 0 puts the high byte first and any other value puts the low byte first. For example,
     * bytes 0x12 0x34 give 0x1234 or 0x3412. The result is always 0..65535, with no sign
     * extension.
     */
    private static int readShort(InputStream istream, int endian) throws IOException {
		int mCh1 = istream.read();
		int mCh2 = istream.read();
		// The OR is negative only if either read returned -1, meaning end of stream.
		if ((mCh1 | mCh2) < 0) {
			throw new EOFException();
		}
		if (endian == 0) return ((mCh1 & 255) << 8) | (mCh2 & 255);
		else return (mCh1 & 255) | ((mCh2 & 255) << 8);
	}
	/**
	 * Same byte-order rule as readShort over four bytes, so the full 32-bit result can be
	 * negative.
	 */
	private static int readInt(InputStream istream, int endian) throws IOException {
		int mCh1 = istream.read();
		int mCh2 = istream.read();
		int mCh3 = istream.read();
		int mCh4 = istream.read();
		if ((mCh1 | mCh2 | mCh3 | mCh4) < 0) {
			throw new EOFException();
		}
		if (endian == 0) return ((mCh1 & 255) << 24)
			| ((mCh2 & 255) << 16)
			| ((mCh3 & 255) << 8)
			| (mCh4 & 255)
		;
		else return (mCh1 & 255)
			| ((mCh2 & 255) << 8)
			| ((mCh3 & 255) << 16)
			| ((mCh4 & 255) << 24)
		;
	}
	// only string style 1 (UTF-16 chars with a byte-length prefix) is supported
	private static String readString(InputStream istream, int endian, int charset) throws IOException {
		// The prefix counts bytes, so n bytes give n/2 chars, each read with the file's byte
		// order.
		if (charset == 1) {
			int mBytes = readShort(istream, endian);
			char[] mData = new char[mBytes / 2];
			for (int i=0; i < mData.length; i++) {
				mData[i] = (char)readShort(istream, endian);
			}
			return new String(mData);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
    private DataTable() {
    }
	
	/**
	 * Returns null when the resource is missing or when the signature, version, string style, key
	 * column or a field type is not accepted. Once the stream is open, the finally block closes it
	 * on every path.
	 */
	public static DataTable load(String path) throws IOException {
		InputStream mIStream;
		// path.getClass() is String.class, so an absolute path such as "/data.bin" resolves from
		// the classpath root.
		if ((mIStream = path.getClass().getResourceAsStream(path)) != null) {
			try {
				// The signature is always read high byte first, because the byte order is only
				// known after the flags byte.
				int mSignature		= readShort(mIStream, 0);
				int mVersion		= readByte(mIStream);
				int mFlags			= readByte(mIStream);
				// Bit 7 of the flags picks the byte order and the low nibble picks the string
				// style. For example, flags 0x81 give endian 1 (low byte first) and style 1.
				int mEndian			= (mFlags & 0x80) >> 7;
				int mStringStyle	= (mFlags & 0x0F);
				int mRecordLength	= readInt(mIStream, mEndian);
				int mKeyColumn		= readByte(mIStream);
				int mFieldCount		= readByte(mIStream);
				int mRecordCount	= readShort(mIStream, mEndian);
				
				// signature
				if (mSignature != 0x4442) {
					return null;
				}
				// stringstyle
				if (mStringStyle != 1) {
					return null;
				}
				// version
				if (mVersion != 1) {
					return null;
				}
				// keycolumn
				if (mKeyColumn < 0 || mKeyColumn >= mFieldCount) {
					return null;
				}
				
				// fields
				int[] mTypesTmp = new int[mFieldCount];
				String[] mNamesTmp = new String[mFieldCount];
				Object[] mRawColumns = new Object[mFieldCount];
				
				for (int i=0; i<mFieldCount; i++) {
					int mType = readByte(mIStream);
					mTypesTmp[i] = mType;
					String mName = readString(mIStream, mEndian, mStringStyle);
					mNamesTmp[i] = mName;
					switch(mType) {
					case 0x01:
						mRawColumns[i] = new byte[mRecordCount];
						break;
					case 0x02:
						mRawColumns[i] = new short[mRecordCount];
						break;
					case 0x03:
						mRawColumns[i] = new int[mRecordCount];
						break;
					case 0x04:
						mRawColumns[i] = new String[mRecordCount];
						break;
					// An unknown field type aborts the whole load with null.
					default:

						return null;
					}
				}
				// records
				Hashtable mIndex = new Hashtable(mRecordCount);
				{
					// Declared outside the record loop, but both values are overwritten in every
					// record because the key column always lies within the field count.
					String mKey = null;
					Integer mRecordRef = null;
					for (int i=0; i < mRecordCount; i++) {
						for (int j=0; j<mFieldCount; j++) {
							Object mRawColumn = mRawColumns[j];
							switch(mTypesTmp[j]) {
							case 0x01:		// UINT8
								byte[] mIByte = (byte[])mRawColumn;
								mIByte[i] = (byte)readByte(mIStream);
								if (j == mKeyColumn) {
									// Numeric keys are stored as unsigned decimal text, so a byte
									// 0xFF is indexed as "255".
									mKey = "" + (mIByte[i] & 255);
									mRecordRef = new Integer(i);
								}
								break;
							case 0x02:		// UINT16
								short[] mIShort = (short[])mRawColumn;
								mIShort[i] = (short)readShort(mIStream, mEndian);
								if (j == mKeyColumn) {
									mKey = "" + (mIShort[i] & 65535);
									mRecordRef = new Integer(i);
								}
								break;
							case 0x03:		// UINT32
								int[] mIInt = (int[])mRawColumn;
								mIInt[i] = readInt(mIStream, mEndian);
								if (j == mKeyColumn) {
									mKey = "" + mIInt[i];
									mRecordRef = new Integer(i);
								}
								break;
							case 0x04:		// UTF
								String[] mIString = (String[])mRawColumn;
								mIString[i] = readString(mIStream, mEndian, mStringStyle);
								if (j == mKeyColumn) {
									mKey = mIString[i];
									mRecordRef = new Integer(i);
								}
								break;
							}
						}
						// If two records share a key, the later record replaces the earlier one in
						// the index.
						mIndex.put(mKey, mRecordRef);
					}
				}

				DataTable mResult = new DataTable();
				mResult.columnCount	= mFieldCount;
				mResult.columnTypes	= mTypesTmp;
				mResult.index 		= mIndex;
				mResult.columns		= mRawColumns;
				
				return mResult;
			} finally {
				mIStream.close();
			}
		}
		return null;
	}
	
	// --- DATAFIELD ----------------------------------------------
	private int columnCount;							// column count
	private int[] columnTypes;					// 1 byte, 2 short, 3 int, 4 String
	private Hashtable index;					// String → Integer
	private Object[] columns;					// byte[] || short[] || int[] || String[]
	
	// --- RELEASE ------------------------------------------------
	public final void release() {
		columnTypes = null;
		index.clear();
		index = null;
		columns = null;
	}
	
	// --- GETTER DATAFIELD ---------------------------------------
	public final String[] getRow(int at) {
		String[] mResult = new String[columnCount];
		for (int j=0; j<columnCount; j++) {
			Object mRawColumn = columns[j];
			switch (columnTypes[j]) {
			case 0x01:		// UINT8 → UINT32
				byte[] mIByte = (byte[])mRawColumn;
				mResult[j] = "" + (mIByte[at] & 255);
				break;
			case 0x02:		// UINT16 → UINT32
				short[] mIShort = (short[])mRawColumn;
				mResult[j] = "" + (mIShort[at] & 65535);
				break;
			case 0x03:		// UINT32
				int[] mIInt = (int[])mRawColumn;
				mResult[j] = "" + mIInt[at];
				break;
			case 0x04:		// UTF
				String[] mIString = (String[])mRawColumn;
				mResult[j] = mIString[at];
				break;
			}
		}
		return mResult;
	}
	/**
	 * Returns the column's own array, whose element type follows columnTypes[at] (byte[], short[],
	 * int[] or String[]).
	 */
	public final Object getColumn(int at) {
		return columns[at];
	}

	// --- PUBLIC API ---------------------------------------------
	public final String[] lookup(String id) {
		Integer mRecordRef;
		if ((mRecordRef = (Integer)index.get(id)) != null) {
			return getRow(mRecordRef.intValue());
		}
		return null;
	}
}

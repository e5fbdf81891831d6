/*
 * Builds one shared lookup table from type keys to integer type codes. Marker instances of this
 * class stand for container and procedure types that have no Java class, while each primitive
 * class and its wrapper share one code. The table is filled once in the static initializer, when
 * the class loads.
 */
package com.melvitra.serialize;

import java.util.Hashtable;

class CurlTypes
{
	/**
	 * Markers are matched by identity, because this class does not override equals or hashCode, so
	 * each instance is a distinct key.
	 */
	static CurlTypes any = new CurlTypes();
	static CurlTypes FastArray_of = new CurlTypes();
	static CurlTypes Array_of = new CurlTypes();
	static CurlTypes HashTable_of = new CurlTypes();
	static CurlTypes key_hash_proc = new CurlTypes();
	static CurlTypes key_equality_proc = new CurlTypes();
	static CurlTypes value_hash = new CurlTypes();
	static CurlTypes equal = new CurlTypes();

	static CurlTypes Arguments = new CurlTypes();

	/**
	 * Keys are either marker instances or Class objects; Hashtable rejects null keys, so a null
	 * lookup throws.
	 */
	static Hashtable<Object, Integer> standardTable = null;

	static 
	{
		try {
			standardTable = new Hashtable<Object, Integer>();
			// The any marker and Object share code 2, so an untyped marker and a plain Object
			// resolve alike.
			standardTable.put(CurlTypes.any, new Integer(2));
			standardTable.put(Class.forName("java.lang.Object"), new Integer(2));
			standardTable.put(CurlTypes.key_hash_proc, new Integer(4));
			standardTable.put(CurlTypes.key_equality_proc, new Integer(5));
			standardTable.put(CurlTypes.value_hash, new Integer(6));
			standardTable.put(CurlTypes.equal, new Integer(7));
			standardTable.put(Class.forName("java.lang.String"), new Integer(Code.string));
			standardTable.put(CurlTypes.Arguments, new Integer(11));
			standardTable.put(CurlTypes.FastArray_of, new Integer(12));
			standardTable.put(CurlTypes.Array_of, new Integer(13));
			standardTable.put(CurlTypes.HashTable_of, new Integer(14));
			// A primitive class and its wrapper map to the same code, so looking up int.class or
			// Integer gives one result.
			standardTable.put(byte.class, new Integer(Code.int8_code));
			standardTable.put(Class.forName("java.lang.Byte"), new Integer(Code.int8_code));
			standardTable.put(short.class, new Integer(Code.int16_code));
			standardTable.put(Class.forName("java.lang.Short"), new Integer(Code.int16_code));
			standardTable.put(int.class, new Integer(Code.int_code));
			standardTable.put(Class.forName("java.lang.Integer"), new Integer(Code.int_code));
			standardTable.put(long.class, new Integer(Code.int64_code));
			standardTable.put(Class.forName("java.lang.Long"), new Integer(Code.int64_code));
			standardTable.put(char.class, new Integer(Code.char_code));
			standardTable.put(Class.forName("java.lang.Character"), new Integer(Code.char_code));
			standardTable.put(boolean.class, new Integer(Code.bool_code));
			standardTable.put(Class.forName("java.lang.Boolean"), new Integer(Code.bool_code));
			standardTable.put(float.class, new Integer(Code.float_code));
			standardTable.put(Class.forName("java.lang.Float"), new Integer(Code.float_code));
			standardTable.put(double.class, new Integer(Code.double_code));
			standardTable.put(Class.forName("java.lang.Double"), new Integer(Code.double_code));
		} catch (ClassNotFoundException e)
		{
			// Thrown inside a static initializer, this surfaces as ExceptionInInitializerError,
			// and the class cannot be used afterwards.
			throw new RuntimeException("Didn't find a standard type");
		}
	}
}

package com.melvitra.serialize;

import com.melvitra.serialize.types.datetime.DateTime;
import com.melvitra.serialize.types.datetime.DateTimeData;
import com.melvitra.serialize.types.datetime.DateTimeZone;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * CurlSerializer
 * <P>
 * This class is used to save an object to an OutputStream.
 * </P>
 * <P>
 * The image of saved object has machine-independent byte-order.
 * </P>
 */
public class CurlSerializer {
  private OutputStream rawByteStream; // stream for raw data.

  /** a table of memorized standard objects used for writing (value: Integer object) */
  private Hashtable<Object, Integer> memorizedStandard;

  /** a table of memorized permanent objects used for writing (value: Integer object , key: Class or Package object) */
  private Hashtable<Object, Integer> memorizedPermanent;

  /** a table of memorized temporary objects used for writing (value: Integer object , key: any object) */
  private Hashtable<Object, Integer> memorizedTemporary;

  /**
   * @param out
   *          the OutputStream for serialized image
   */
  public CurlSerializer(OutputStream out) throws IOException {
    // memorizedStandard refers to the shared CurlTypes table. This class only reads it and never
    // adds to it.
    rawByteStream = out;
    memorizedStandard = CurlTypes.standardTable;
    memorizedPermanent = new Hashtable<Object, Integer>();
    memorizedTemporary = new Hashtable<Object, Integer>();
    // Every stream starts with these four bytes, even if nothing else is written.
    marshal_out_int(Code.magic_number); // serialization block magic
                                        // number
  }

  private void writeCode(byte code) throws IOException {
    rawByteStream.write(code);
  }

  /**
   * Writes the end marker only. The underlying stream stays open.
   */
  public void close() throws IOException { // write (serialize) endOfStreamCode
    writeCode(Code.end_of_stream);
  }

  /**
   * The int is sign-extended, so int and long values share one encoding.
   */
  private void marshal_out_int_compressed(int i) throws IOException {
    marshal_out_int64_compressed(i);
  }

  /**
   * Callers pass ints. A negative one is sign-extended to 64 bits and takes ten bytes.
   */
  private void marshal_out_uint_compressed(long i) throws IOException {
    marshal_out_uint64_compressed(i);
  }

  /**
   * Big-endian 7-bit groups, with the high bit set on all but the last byte. The loop picks the
   * fewest groups whose sign extension restores l. For example, 63 becomes 0x3F, -1 becomes 0x7F,
   * and 64 becomes 0x80 0x40. A value needing more than 63 bits exits with s = 70 and takes ten
   * bytes.
   */
  private void marshal_out_int64_compressed(long l) throws IOException {
    byte f;
    int s = 7;

    // find the number of 7-bit groups needed to hold the signed value
    for (s = 7; s < 64; s = s + 7)
      if (l == ((l << (64 - s)) >> (64 - s)))
        break;
    while (s > 0) {
      s -= 7;
      f = (byte) ((l >> s) & 0x7f);
      if (s > 0)
        f += 0x80;
      rawByteStream.write(f);
    }

  }

  /**
   * Same grouping without sign extension. For example, 127 becomes 0x7F and 128 becomes 0x81 0x00.
   */
  private void marshal_out_uint64_compressed(long l) throws IOException {
    byte f;
    int s = 7;

    // find the number of 7-bit groups needed to hold the unsigned value
    for (s = 7; s < 64; s = s + 7)
      if (l == ((l << (64 - s)) >>> (64 - s)))
        break;
    while (s > 0) {
      s -= 7;
      f = (byte) ((l >>> s) & 0x7f);
      if (s > 0)
        f += 0x80;
      rawByteStream.write(f);
    }
  }

  private void marshal_out_int8(byte i) throws IOException {
    rawByteStream.write(i);
  }

  private void marshal_out_uint8(byte b) throws IOException {
    // decimal value (0-255)
    rawByteStream.write(b & 0xFF);
  }

  /** Macro to write a short as 2 bytes to stream.
   */
  private void marshal_out_int16(short p) throws IOException {
    // Fixed two bytes, high first. For example, 0x1234 becomes 0x12 0x34.
    byte p1, p2;
    p1 = (byte) p;
    p2 = (byte) (p >>> 8);
    rawByteStream.write(p2); // high byte first
    rawByteStream.write(p1); // low byte last
  }

  /** Macro to write a signed int as 4 bytes to stream.
   */
  private void marshal_out_int(int p) throws IOException {
    byte p1, p2, p3, p4;
    p1 = (byte) p;
    p2 = (byte) (p >>> 8);
    p3 = (byte) (p >>> 16);
    p4 = (byte) (p >>> 24);
    rawByteStream.write(p4); // high byte first
    rawByteStream.write(p3);
    rawByteStream.write(p2);
    rawByteStream.write(p1); // low byte last
  }

  /** Macro to write a signed long as 8 bytes to stream (Java has no unsigned long)
   */
  private void marshal_out_int64(long p) throws IOException {
    // Fixed eight bytes, high word first. Only doubles use it; write(long) uses the compressed
    // form.
    int p1, p2;
    p1 = (int) p;
    p2 = (int) (p >>> 32);
    marshal_out_int(p2);
    marshal_out_int(p1);
  }

  /** Macro to write a boolean as a byte value (0 or -1)
   */
  private void marshal_out_bool(boolean b) throws IOException {

    // CURL booleans are a byte representation (-1=true, 0=false)
    if (b)
      marshal_out_int8((byte) 0xFF); // CURL uses -1=TRUE
    else
      marshal_out_int8((byte) 0x00);
  }

  private void marshal_out_float(float f) throws IOException {
    // Raw bits keep NaN payloads unchanged.
    marshal_out_int(Float.floatToRawIntBits(f));
  }

  private void marshal_out_double(double d) throws IOException {
    marshal_out_int64(Double.doubleToRawLongBits(d));
  }

  // ----------------------------

  /**
   * writes a version number of a class to stream
   * 
   * @param version
   *          a version number of a class
   */
  public void writeClassVersion(int version) throws IOException {
    marshal_out_uint_compressed(version);
  }

  /**
   * check if the object can be written as a shared object (standard, permanent or temporary) then write if yes.
   */
  private boolean writeSharedIfPossibleAux(Object obj, Hashtable<Object, Integer> hashtable, byte byteCode) throws IOException {
    // Lookup uses equals and hashCode, so equal but distinct objects, such as two equal Strings,
    // share one reference.
    Integer ref_key = hashtable.get(obj);
    if (ref_key != null) {
      // write *CODE*(byte) and *refKey*(marshal_out_uint_compressed) of
      // the shared object.
      // *CODE* is one of - "memorized_standard",
      // "memorized_permanent", "memorized_temporary".
      // *refKey* is a value of Integer instance

      writeCode(byteCode);
      marshal_out_uint_compressed(ref_key.intValue());
      return true;
    } else {
      return false;
    }
  }

  /**
   * check if the object can be written as a shared object (standard, permanent or temporary) then write if yes.
   */
  private boolean writeSharedIfPossible(Object obj) throws IOException {
    // check if a standard object
    if (writeSharedIfPossibleAux(obj, memorizedStandard, Code.memorized_standard))
      return true;

    // check if a permanent object
    if (writeSharedIfPossibleAux(obj, memorizedPermanent, Code.memorized_permanent))
      return true;

    // check if a temporary object
    if (writeSharedIfPossibleAux(obj, memorizedTemporary, Code.memorized_temporary))
      return true;

    return false;
  }

  /*
   * Adds an object to the memorized temporary table.
   */
  private void addSharedObject(Object obj) {
    // Keys run 0, 1, 2 in insertion order, so the reader must register objects in the same order.
    memorizedTemporary.put(obj, new Integer(memorizedTemporary.size()));
  }

  private void writePackageLookup(Package pack, String classIdentifier) throws IOException {
    // =*CODE*(byte) a package
    // + *package*(Package = Package instance)
    // + *classKey*(String = Class identifier)

    // write *CODE*(byte = 33) immediately
    writeCode(Code.package_lookup);

    // write *package*(Package = Package instance)
    write(pack);

    // write *classKey*(String = Class identifier)
    write(classIdentifier);
  }

  // Format:
  // =*CODE*(byte = package_import) + *packageId*(String) +
  // *packageSharpType*(Type)

  private void writePackage(Package pack) throws IOException {
    writeCode(Code.package_import);
    write(getCurlPackageName(pack));
    // null is written as standard key 0.
    write(null);// write *packageSharpType*(Type) - omit
  }

  private String getCurlPackageName(Package package_) {
    String packageName = package_.getName();
    // The datetime package is written under this name. Every other package keeps its Java name.
    if (packageName.equals("com.melvitra.serialize.types.datetime")) {
      packageName = "CURL.LANGUAGE.DATE-TIME";
    }
    return packageName;
  }

  private void writeType(Class type) throws IOException {
    // if type is an array, a List, or a Map
    if (type.isArray() || isList(type) || isMap(type)) { // then write parameterizedType
      // Arrays, ArrayLists and the recognized maps are written as a parameterized type. Every
      // other class is written as a package plus a simple name.
      writeCode(Code.type_parameterized);
      if (type.isArray()) {
        write(CurlTypes.FastArray_of);
      } else if (isList(type)) {
        write(CurlTypes.Array_of);
      } else if (isMap(type)) {
        write(CurlTypes.HashTable_of);
      }
      writeArguments(type);
    } else {
      // write lookupType (class Type)
      String className = type.getName();
      int i;
      // Finds the last '.'. For example, "java.util.Date" gives "Date". With no dot, i ends at -1
      // and the whole name is kept.
      for (i = className.length() - 1; i >= 0; i--) {
        if (className.charAt(i) == '.') {
          break;
        }
      }
      writePackageLookup(type.getPackage(), className.substring(i + 1, className.length()));
    }
  }

  private void writeArguments(Class type) throws IOException {
    // Takes the next temporary key for the Arguments instance below, which bypasses write(Object)
    // and so registers nothing itself.
    addSharedObject(new CurlTypes());

    // object begin:
    writeCode(Code.instance); // obj CURL
    write(CurlTypes.Arguments); // Type = object key.

    writeClassVersion(0);

    if (type.isArray()) {
      // The leading int equals the number of value pairs that follow, each with null or a key
      // before its value.
      write(1);
      write(null);
      write(type.getComponentType());
    } else if (isList(type)) {
      write(1);
      write(null);
      write(CurlTypes.any);
    } else if (isMap(type)) {
      write(4);
      write(null);
      write(CurlTypes.any);
      write(null);
      write(CurlTypes.any);
      write(CurlTypes.key_hash_proc);
      write(CurlTypes.value_hash);
      write(CurlTypes.key_equality_proc);
      write(CurlTypes.equal);
    }
  }

  private void writeInstance(Object obj) throws IOException {

    // The first write of a class emits its definition. Later writes emit a permanent reference.
    Class curlClass = obj.getClass();
    writeCode(Code.instance);
    write(curlClass);
    // write *objectKey*(Class) - Type that object belongs to.

    writeObjectContents(curlClass, obj);
  }

  /** write a java class object
   */
  public void writeObjectContents(Class curlClass, Object obj) throws IOException {
    // Every class level starts with its own version 0.
    writeClassVersion(0);
    Class parentClass = curlClass.getSuperclass();
    boolean parentWritten = false;
    if (parentClass != null) {
      // write the superclass contents first if the superclass directly implements Serializable
      Class[] intfcs = parentClass.getInterfaces();
      // The superclass is written first only if it lists Serializable among its own interfaces. An
      // inherited Serializable does not count.
      for (int i = 0; i < intfcs.length; i++)
        if (intfcs[i].getName().equals("java.io.Serializable")) {
          writeObjectContents(parentClass, obj);
          parentWritten = true;
          break;
        }
    }

    // Only public fields are returned, in no guaranteed order. The reader depends on the order the
    // JVM returns.
    Field[] fields = curlClass.getFields();
    Field f;
    try {
      for (int i = 0; i < fields.length; i++) {
        // static fields are no instance data; those of the superclass were written with it
        if (!Modifier.isTransient(fields[i].getModifiers()) && !Modifier.isStatic(fields[i].getModifiers())
            && !(parentWritten && fields[i].getDeclaringClass().isAssignableFrom(parentClass))) {
          // Fields declared in an already-written superclass are skipped so they are not written
          // twice.
          f = fields[i];
          Class fieldClass = f.getType();
          if (fieldClass.isPrimitive()) {

            String name = fieldClass.getName();
            if (name.equals("int")) {
              write(f.getInt(obj));
            } else if (name.equals("byte")) {
              write(f.getByte(obj));
            } else if (name.equals("short")) {
              write(f.getShort(obj));
            } else if (name.equals("long")) {
              write(f.getLong(obj));
            } else if (name.equals("char")) {
              write(f.getChar(obj));
            } else if (name.equals("boolean")) {
              write(f.getBoolean(obj));
            } else if (name.equals("float")) {
              write(f.getFloat(obj));
            } else if (name.equals("double")) {
              write(f.getDouble(obj));
            }
          } else {
            // Boxed and reference fields go through write(Object), so they can become shared
            // references.
            Object subObj = f.get(obj);
            write(subObj);
          }
        }
      }
    } catch (IllegalAccessException exp) {
      // Access failures surface as IOException, the only checked exception callers handle.
      throw new IOException(exp);
    }
  }

  /** write the instance header of a class object
   */
  public void writeObjectHeader(Object obj) throws IOException {
    // The object is not registered as shared. Its contents must follow, for example via
    // writeObjectContents.
    writeCode(Code.instance);
    write(obj.getClass());
  }

  // /////////////////////////////////////////////////////////////////////////////////////

  public void write(int p) throws IOException {
    writeCode(Code.int_code);
    marshal_out_int_compressed(p);
  }

  public void write(byte p) throws IOException {
    writeCode(Code.int8_code);
    marshal_out_int8(p);
  }

  public void write(short p) throws IOException {
    writeCode(Code.int16_code);
    marshal_out_int16(p);
  }

  public void write(long p) throws IOException {
    writeCode(Code.int64_code);
    marshal_out_int64_compressed(p);
  }

  public void write(char p) throws IOException {
    writeCode(Code.char_code);
    // Example: 'A' (65) takes one byte after the tag.
    marshal_out_uint_compressed(p);
  }

  public void write(boolean p) throws IOException {
    writeCode(Code.bool_code);
    marshal_out_bool(p);
  }

  public void write(float p) throws IOException {
    writeCode(Code.float_code);
    marshal_out_float(p);
  }

  public void write(double p) throws IOException {
    writeCode(Code.double_code);
    marshal_out_double(p);
  }

  // /////////////////////////////////////////////////////////////////////////////////////

  // -----------------------------------------
  // Format:
  // = *CODE*(byte string) + *length*(uint_compressed) + *unicode*(uint_compressed)...

  private void writeString(String p) throws IOException {
    // Each UTF-16 unit is written separately, so a surrogate pair takes two values. For example,
    // "Hi" becomes 0x08, 0x02, 0x48, 0x69.
    writeCode(Code.string); // string of 16-bit char
    marshal_out_uint_compressed(p.length());
    for (int i = 0; i < p.length(); i++) {
      marshal_out_uint_compressed(p.charAt(i));
    }
  }

  // //////////////////////////////////////////////////////////////////////////////////

  private void writeArray(Object obj) throws IOException {
    Class objClass = obj.getClass();
    String className = objClass.getName();

    // No "[B" case below, because byte[] goes to writeByteArray instead.
    int length = Array.getLength(obj);

    // write *CODE*(FastArray) - fast_array code;
    writeCode(Code.fast_array);

    // write *FastArray-Type*(Type) for the object instance.
    write(objClass);

    // write the length twice
    write(length);
    // Both copies are full tagged ints, each starting with int_code.
    write(length);

    // write *elements*...
    // write the elements of the array if any
    // primitive arrays
    if (className.equals("[S")) {
      short[] a = (short[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    if (className.equals("[I")) {
      int[] a = (int[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    if (className.equals("[J")) {
      long[] a = (long[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    if (className.equals("[F")) {
      float[] a = (float[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    if (className.equals("[D")) {
      double[] a = (double[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    if (className.equals("[C")) {
      char[] a = (char[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    if (className.equals("[Z")) {
      boolean[] a = (boolean[]) obj;
      for (int i = 0; i < a.length; i++) {
        write(a[i]);
      }
      return;
    }
    // array of objects
    Object[] a = (Object[]) obj;
    // Nested arrays such as int[][] land here, and each element goes back through write(Object).
    for (int i = 0; i < a.length; i++) {
      write(a[i]);
    }
  }

  // //////////////////////////////////////////////////////////////////////////////////

  public void writeByteArray(byte[] a) throws IOException {
    writeCode(Code.byte_array);
    marshal_out_uint_compressed(a.length);
    for (int i = 0; i < a.length; i++) {
      // Elements carry no per-element tag, unlike the other arrays.
      marshal_out_uint8(a[i]);
    }
  }

  // //////////////////////////////////////////////////////////////////////////////////

  // CURL Array object:
  // {Array ^any}
  //

  private void writeList(List list) throws IOException {
    writeCode(Code.instance);
    // Only ArrayList objects reach here. Other List implementations fall through to field
    // inspection.
    write(list.getClass());

    writeClassVersion(0);
    write(list.size());
    for (Object element : list) {
      write(element);
    }
  }

  // //////////////////////////////////////////////////////////////////////////////////

  // CURL HashTable object:
  // {HashPair ^any ^any <ANY,REFERENCE,INDIRECT> <ANY,REFERENCE,INDIRECT>}

  private void writeMap(Map map) throws IOException {

    writeCode(Code.instance);
    write(map.getClass());

    writeClassVersion(0);
    // write raw HashPair entries;
    write(map.size());
    // Entries follow keySet order. Each value is fetched again with get(key).
    for (Object key : map.keySet()) {
      write(key);
      write(map.get(key));
    }
  }

  private void writeDateTime(DateTime dt) throws IOException {
    writeInstance(dt);
  }

  private void writeDateTimeZone(DateTimeZone dtz) throws IOException {
    writeCode(Code.instance);
    write(dtz.getClass());

    writeClassVersion(0);
    write(dtz.getModeIndex());
    write(dtz.getUtcOffsetMinutes());
  }

  private void writeDateTimeData(DateTimeData dtd) throws IOException {
    writeCode(Code.instance);
    write(dtd.getClass());

    writeClassVersion(0);
    write(dtd.getEpochSecond());
    write(dtd.getPartialSecond());
  }

  // //////////////////////////////////////////////////////////////////////////////////

  /**
   * Write an object, as a primitive, a shared reference or a new instance.
   */
  public void write(Object obj) throws IOException {

    // null must be handled before the table lookups below.
    if (obj == null) { // null is written as standard shared object 0
      writeCode(Code.memorized_standard);
      marshal_out_uint_compressed(0);
      return;
    }

    // write primitive object;
    if (writePrimitiveIfPossible(obj))
      return;

    Class curlClass = obj.getClass();

    // write shared object;
    if (writeSharedIfPossible(obj))
      return;

    // The key is registered before the contents are written, so a nested reference back to this
    // object writes its key instead of recursing forever.
    addSharedObject(obj);

    if (curlClass.isArray()) { // byte[], int[], Object[], String[], etc.
      if (obj instanceof byte[]) {
        writeByteArray((byte[]) obj);
      } else {
        // obj instanceof any...[]
        writeArray(obj);
      }
    } else if (isList(curlClass)) {
      writeList((List) obj);
    } else if (isMap(curlClass)) {
      writeMap((Map) obj);
    } else if (obj instanceof Date) {
      // The Date itself holds the temporary key. The DateTime wrapper is new and registered
      // nowhere.
      writeDateTime(new DateTime((Date) obj));
    } else if (obj instanceof DateTime) {
      writeDateTime((DateTime) obj);
    } else if (obj instanceof DateTimeZone) {
      writeDateTimeZone((DateTimeZone) obj);
    } else if (obj instanceof DateTimeData) {
      writeDateTimeData((DateTimeData) obj);
    } else if (obj instanceof String) {
      writeString((String) obj);
    } else if (obj instanceof Class) {
      writeCode(Code.make_permanent);
      writeType((Class) obj);
      // The class also took a temporary key above. Since permanent is checked first, later
      // references use this permanent key.
      memorizedPermanent.put(obj, new Integer(memorizedPermanent.size()));
    } else if (obj instanceof Package) {
      writeCode(Code.make_permanent);
      writePackage((Package) obj);
      memorizedPermanent.put(obj, new Integer(memorizedPermanent.size()));
    } else {
      // otherwise write by using java class field inspection.
      writeInstance(obj);
    }
  }

  /**
   * Write a primitive object
   */
  private boolean writePrimitiveIfPossible(Object obj) throws IOException {
    if (obj instanceof Integer) {
      // write int
      write(((Integer) obj).intValue());
    } else if (obj instanceof Byte) {
      // write byte
      write(((Byte) obj).byteValue());
    } else if (obj instanceof Short) {
      // write short
      write(((Short) obj).shortValue());
    } else if (obj instanceof Long) {
      // write long
      write(((Long) obj).longValue());
    } else if (obj instanceof Character) {
      // write char
      write(((Character) obj).charValue());
    } else if (obj instanceof Boolean) {
      // write boolean
      write(((Boolean) obj).booleanValue());
    } else if (obj instanceof Float) {
      // write float
      write(((Float) obj).floatValue());
    } else if (obj instanceof Double) {
      // write double
      write(((Double) obj).doubleValue());
    } else {
      return false;
    }
    return true;
  }

  private boolean isList(Class curlClass) {
    String className = curlClass.getName();
    // Exact names only, so subclasses and other implementations do not match.
    if (className.equals("java.util.List") || className.equals("java.util.ArrayList")) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isMap(Class curlClass) {
    String className = curlClass.getName();
    // Exact names only. For example, LinkedHashMap and TreeMap are written by field inspection.
    if (className.equals("java.util.Map") || className.equals("java.util.HashMap") || className.equals("java.util.Hashtable")) {
      return true;
    } else {
      return false;
    }
  }
}

package com.melvitra.serialize;

/**
 * Each element in the stream starts with one of these one-byte tags. Changing a value changes the
 * format. Codes 12 to 15 are unassigned. The stream starts with magic_number, which the
 * CurlSerializer constructor writes as four high-byte-first bytes.
 */
class Code {

  /**
   * CurlSerializer.close() writes this as the last byte of a stream.
   */
  static byte end_of_stream = 0;
  static byte read_silent = 1;
  /**
   * Precedes a Class or Package definition. That definition then gets the next permanent key.
   */
  static byte make_permanent = 2;
  static byte clear_temporary = 3;
  static byte memorized_inherent = 4;
  /**
   * Reference key 0 under this code stands for null.
   */
  static byte memorized_standard = 5;
  static byte memorized_permanent = 6;
  static byte memorized_temporary = 7;

  static byte string = 8;        // instance of String class
  static byte url = 9;            // tagged string
  /**
   * Not written by CurlSerializer. byte[] uses byte_array instead.
   */
  static byte byte_vec = 10;     // instance of VECTOR[BYTE,[Bip,0]], byte
                                  // vector
  static byte byte_array = 11;   // instance of Bip.ByteArray class
  /**
   * Written with the tag and nothing else. Integer values use int_code and int64_code, and char
   * uses char_code.
   */
  static byte uint8 = 16;         // [CURL] Uint8
  static byte int8_code = 17;    // [CURL] Int8
  static byte uint16 = 18;        // [CURL] Uint16
  static byte int16_code = 19;   // [CURL] Int16
  static byte uint = 20;          // [CURL] UInt
  static byte int_code = 21;     // [CURL] Int
  static byte uint64 = 22;        // [CURL] UInt64
  static byte int64_code = 23;   // [CURL] Int64
  static byte char8 = 24;         // [CURL] C8
  static byte char16 = 25;        // [CURL] C16
  static byte char_code = 26;    // [CURL] Char
  static byte bool_code = 27;    // [CURL] Bool

  static byte float_code = 28;   // [CURL] Float
  static byte double_code = 29;  // [CURL] Double
  static byte float_distance = 30;      // [Bip_serialize_library]
                                  // Float with floating-value
  static byte double_distance = 31;     // [Bip_serialize_library]
                                  // Double with floating-value
  static byte package_import = 32;      // import-declaration of type TYPE
  static byte package_lookup = 33;      // Simplification for specifying
                                  // type by package object

  // Obsolete type code
  static byte type_unused_34 = 34;      // this type code was never used now
                                  // it is obsolete

  static byte type_quantity = 35;       // Type representing primitive
                                  // type beginning with INT, FLOAT etc.
                                  // insteead of * (type-identifier) *
                                  // (quantity)
  static byte type_parameterized = 36;  // To say VECTOR[*,[Bip,0]]
                                  // instead of * (type-identifier) * *
                                  // (type) * (type)
  static byte type_unused_37 = 37;      // this type code was never used
                                  // now it is obsolete
  static byte type_sharp = 38;   // TYPE representing $
  static byte class_lookup = 39;        // To say instead of * (type-
                                  // identifier) * * (reference-key)
                                  // *; *(class-version)*
  static byte quantity = 40;     // instance of class QUANTITY
  static byte enum_code = 41;    // instance of enumerate object
  static byte fast_array = 42;   // instance of FAST-ARRAY class
  /**
   * Followed by the class reference, a class version and the field values.
   */
  static byte instance = 43;     // instance of non-primitive CURL
                                  // class

  static int magic_number = 0xAB987761;
}

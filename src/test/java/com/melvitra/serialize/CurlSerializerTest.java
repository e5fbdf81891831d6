/*
 * Checks byte by byte what CurlSerializer writes for integers, strings, dates and instances, and
 * that a stream failure during an instance reaches the caller as an IOException. written sends all
 * its objects through one serializer, so an object written again can come out as a reference, and
 * it drops the 4 bytes that come before the first object.
 */
package com.melvitra.serialize;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class CurlSerializerTest {

  /**
   * Base and Derived give one instance field at each level, plus a static field in the subclass,
   * for the field-order test.
   */
  static class Base implements Serializable {
    public int a = 1;
  }

  static class Derived extends Base {
    public static final int LIMIT = 9;
    public int b = 2;
  }

  /** The bytes that writing the objects gives after the magic number. */
  private static byte[] written(Object... objects) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CurlSerializer serializer = new CurlSerializer(out);
    for (Object object : objects) {
      serializer.write(object);
    }
    byte[] bytes = out.toByteArray();
    return Arrays.copyOfRange(bytes, 4, bytes.length);
  }

  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      // The cast keeps the low 8 bits, so values such as 0xff can be given as ints.
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  @Test
  public void compressedIntegersAtTheSevenBitBoundaries() throws IOException {
    // The values sit in pairs on either side of the point where one more byte is needed: 63 takes
    // one byte after tag 21 and 64 takes two.
    assertArrayEquals(bytes(21, 0x3f, 21, 0x80, 0x40, 21, 0x40, 21, 0xff, 0x3f, 21, 0xbf, 0x7f, 21, 0x80, 0xc0, 0x00),
            written(63, 64, -64, -65, 8191, 8192));
    assertArrayEquals(bytes(23, 0x7f), written(-1L));
  }

  @Test
  public void stringCodesThenAMemorizedReference() throws IOException {
    // The second write of the same string gives only the last two bytes instead of its characters
    // again.
    assertArrayEquals(bytes(8, 2, 'h', 0x81, 0x69, 7, 0), written("h\u00e9", "h\u00e9"));
  }

  @Test
  public void dateAsDateTimeInstance() throws IOException {
    byte[] bytes = written(new Date(1500));
    // an instance of the DateTime class looked up in package CURL.LANGUAGE.DATE-TIME
    assertArrayEquals(bytes(43, 2, 33, 2, 32, 8, 23, 'C'), Arrays.copyOf(bytes, 8));
    // its DateTimeData: epoch second 1 and half a second, as Int64s offset by 2^62 and scaled to 2^63
    byte[] data = bytes(23, 0x80, 0xc0, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x01,
            23, 0x80, 0xc0, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x00);
    assertArrayEquals(data, Arrays.copyOfRange(bytes, bytes.length - data.length, bytes.length));
  }

  @Test
  public void instanceWritesEachInstanceFieldOnceSuperclassFirst() throws IOException {
    byte[] bytes = written(new Derived());
    // versions of Derived and Base, then Base's a = 1, then Derived's b = 2; no static LIMIT
    assertArrayEquals(bytes(0, 0, 21, 1, 21, 2), Arrays.copyOfRange(bytes, bytes.length - 6, bytes.length));
  }

  @Test(expected = IOException.class)
  public void failingStreamWithinAnInstanceIsReported() throws IOException {
    // room is one byte short of the 4 leading bytes plus the date's bytes, so the stream fails on
    // the very last byte, inside the instance.
    final int room = 4 + written(new Date(0)).length - 1;
    OutputStream out = new OutputStream() {
      private int count;

      @Override
      public void write(int b) throws IOException {
        if (++count > room) {
          throw new IOException("stream closed");
        }
      }
    };
    // The expected IOException shows that the failure is passed on to the caller.
    new CurlSerializer(out).write(new Date(0));
  }
}

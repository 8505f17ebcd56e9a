/*
 * Converts a small set of Java values (String, Integer, Long, Boolean, Date, Vector, Hashtable) to
 * a tagged binary stream and back. encode writes the header text, a zero byte, and then one tagged
 * value. decode and readValue parse that header and pass its first line as the version string to
 * readTagged. readTagged checks the version, dispatches on a two-byte tag, and recurses for Vector
 * elements and Hashtable pairs. Strings are stored as one byte per char plus a zero terminator;
 * numbers and dates use DataOutputStream's big-endian layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads and writes values in the tagged GSE/2.0 binary format.
 */
public final class GseCodec
{

    /**
     * Any error is swallowed and gives null, including a truncated stream or one without the
     * header, so a caller cannot tell a failed decode from a stored null.
     */
    public static Object decode(byte[] bytes)
    {
        Object result = null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try { result = readValue(in); } catch (Throwable t) { }
        return result;
    }

    public static void encode(Object value, DataOutputStream dos) throws IOException
    {
        // The zero byte ends the header text, which is what stops readCString inside readHeader.
        dos.write(GSE_HEADER.getBytes());
        dos.writeByte(0);
        writeValue(value, dos, GSE_VERSION);
    }

    /**
     * A null value, or any type not listed here, is written as the String "null", so it decodes as
     * that string and not as null.
     */
    private static void writeValue(Object value, DataOutputStream dos, String version) throws IOException
    {
        if(value instanceof String)
            writeString((String) value, dos);
        else if(value instanceof Integer)
            writeInt(((Integer) value).intValue(), dos);
        else if(value instanceof Long)
            writeLong(((Long) value).longValue(), dos);
        else if(value instanceof Hashtable)
            writeHashtable((Hashtable) value, dos, version);
        else if(value instanceof Vector)
            writeVector((Vector) value, dos, version);
        else if(value instanceof Date)
            writeDate((Date) value, dos);
        else if(value instanceof Boolean)
            writeBoolean(((Boolean) value).booleanValue(), dos);
        else    // unsupported types are written as the string "null"
            writeString("null", dos);
    }

    public static Object readValue(DataInputStream in) throws IOException
    {
        // Trace: the bytes "GSE/2.0\n" and then 0 are read as "GSE" plus "/2.0\n". splitLines
        // turns that into {"GSE/2.0"}, and header[0] is the version that readTagged checks. A
        // stream that does not start with "GSE" gives a null header and this exception.
        String[] header = readHeader(in);
        if((header == null) || (header.length <= 0))
            throw new IOException("Invalid or missing header: " + header);
        return readTagged(in, header[0]);
    }

    private static Object readTagged(DataInputStream in, String version)
            throws IOException
    {
        // The version is passed into every nested read, so this check runs again for each element
        // and pair.
        if(!version.equals(GSE_VERSION))
            throw new IOException("Unsupported GSE version.");
        Object object = null;
        short tag;
        // A tag of -1 gives null without reading a payload. An unknown tag also gives null, and
        // its payload is left unread, so the next read starts inside it.
        if((tag = in.readShort()) != -1)
            try
            {
                // An IOException while reading the payload, such as end of stream, makes this
                // value null instead of reaching the caller; only the version check and the tag
                // read can throw.
                switch(tag)
                {
                    case GSE_TAG_STRING: object = readString(in); break;
                    case GSE_TAG_INT: object = readInt(in); break;
                    case GSE_TAG_LONG: object = readLong(in); break;
                    case GSE_TAG_HASHTABLE: object = readHashtable(in, version); break;
                    case GSE_TAG_VECTOR: object = readVector(in, version); break;
                    case GSE_TAG_DATE: object = readDate(in); break;
                    case GSE_TAG_BOOLEAN: object = readBoolean(in); break;
                    default: break;
                }
            }
            catch (IOException ioe) { return null; }
        return object;
    }

    private static String[] readHeader(DataInputStream in) throws IOException
    {
        String result = readFixedString(in, 3);
        if(result.equals("GSE"))
        {
            StringBuffer sb = new StringBuffer(result);
            sb.append(readCString(in));
            return splitLines(sb.toString());
        }
        return null;
    }

    private static String[] splitLines(String string)
    {
        Vector vector = new Vector();
        if((string != null) && !string.equals(""))
        {
            int pos = 0;
            int old = 0;
            // Pieces are split at '\n' without the newline. Text after the last newline is kept
            // only when it has at least two characters: for "GSE/2.0\n", old ends at 8 and nothing
            // more is added.
            while((pos = string.indexOf('\n', old)) != -1)
            {
                vector.addElement(string.substring(old, pos));
                old = pos + 1;
            }
            if(old < (string.length() - 1))
                vector.addElement(string.substring(old));
        }
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    private static void writeHashtable(Hashtable map, DataOutputStream dos, String version) throws IOException
    {
        // The layout is the tag, an int count, and then count key/value pairs, each written as a
        // full tagged value.
        writeTag(GSE_TAG_HASHTABLE, dos);
        dos.writeInt(map.size());

        Object key;
        // The loop header does the work. The body fetches the next key, and then the update clause
        // writes that key together with its value.
        for(Enumeration keys = map.keys(); keys.hasMoreElements();
        writePair(key, map.get(key), dos, version))
            key = keys.nextElement();
    }

    private static void writePair(Object key, Object value,
            DataOutputStream dos, String version)
            throws IOException
    {
        writeValue(key, dos, version);
        writeValue(value, dos, version);
    }

    private static void writeVector(Vector vector, DataOutputStream dos, String version) throws IOException
    {
        writeTag(GSE_TAG_VECTOR, dos);
        // The count comes first so readVector knows how many tagged elements follow.
        dos.writeInt(vector.size());
        for(int i = 0; i < vector.size(); ++i)
            writeValue(vector.elementAt(i), dos, version);
    }

    private static void writeDate(Date date, DataOutputStream dos)
            throws IOException
    {
        writeTag(GSE_TAG_DATE, dos);
        // A Date uses the same eight-byte payload as a Long and differs only by its tag.
        dos.writeLong(date.getTime());
    }

    private static void writeLong(long value, DataOutputStream dos)
            throws IOException
    {
        writeTag(GSE_TAG_LONG, dos);
        dos.writeLong(value);
    }

    private static void writeInt(int value, DataOutputStream dos)
            throws IOException
    {
        writeTag(GSE_TAG_INT, dos);
        dos.writeInt(value);
    }

    private static void writeBoolean(boolean value, DataOutputStream dos)
            throws IOException
    {
        writeTag(GSE_TAG_BOOLEAN, dos);
        dos.writeBoolean(value);
    }

    /**
     * The tag is a two-byte big-endian short, matching readShort in readTagged.
     */
    private static void writeTag(short tag, DataOutputStream dos) throws IOException
    { dos.writeShort(tag); }

    private static void writeString(String string, DataOutputStream dos)
            throws IOException
    {
        writeTag(GSE_TAG_STRING, dos);
        writeCString(string, dos);
    }

    // one byte per char, terminated by a zero byte
    private static void writeCString(String string, DataOutputStream dos)
            throws IOException
    {
        // A null string writes only the terminator, as "" does, and both read back as null.
        if(string != null)
        {
            int stringLen = string.length();
            // writeByte keeps the low 8 bits of each char, and readCString masks with 0xff, so
            // chars 1 to 255 round-trip. A char 0 would end the string early.
            for(int c = 0; c < stringLen; ++c)
                dos.writeByte(string.charAt(c));
        }
        dos.writeByte(0);
    }

    private static Long readLong(DataInputStream in) throws IOException
    { return new Long(in.readLong()); }

    private static Date readDate(DataInputStream in) throws IOException
    { return new Date(in.readLong()); }

    private static Integer readInt(DataInputStream in) throws IOException
    { return new Integer(in.readInt()); }

    private static String readString(DataInputStream in) throws IOException
    { return readCString(in); }

    private static Vector readVector(DataInputStream in, String version)
            throws IOException
    {
        int length;
        Vector vector;
        // A count of zero or less gives null instead of an empty Vector, so an empty Vector reads
        // back as null. Null elements from readTagged are kept.
        vector = ((length = in.readInt()) > 0) ? new Vector() : null;
        for(int i = 0; i < length; ++i)
            vector.addElement(readTagged(in, version));
        return vector;
    }

    private static Boolean readBoolean(DataInputStream in)
            throws IOException
    { return new Boolean(in.readBoolean()); }

    private static Hashtable readHashtable(DataInputStream in, String version)
            throws IOException
    {
        int length;
        Hashtable table;
        // As in readVector, an empty table reads back as null. Pairs with a null key or value are
        // skipped because Hashtable rejects nulls, so the result can hold fewer than length
        // entries.
        if((length = in.readInt()) > 0)
            table = new Hashtable();
        else
            return null;
        for(int i = 0; i < length; ++i)
        {
            Object key = readTagged(in, version);
            Object value = readTagged(in, version);
            if((key != null) && (value != null))
                table.put(key, value);
        }
        return table;
    }

    private static String readCString(DataInputStream in)
            throws IOException
    {
        String result = null;
        StringBuffer sb = new StringBuffer();
        // The loop stops at the zero byte; if the stream ends first, readByte throws.
        for(byte b = in.readByte(); b != 0; b = in.readByte())
            sb.append((char) (b & 0xff));
        if(sb.length() > 0)
            result = sb.toString();
        return result;
    }

    private static String readFixedString(DataInputStream in, int length)
            throws IOException
    {
        String result = null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < length; ++i)
            sb.append((char) in.readByte());
        if(sb.length() > 0)
            result = sb.toString();
        return result;
    }

    /**
     * The header is the version plus a newline. splitLines strips that newline, so header[0]
     * equals GSE_VERSION.
     */
    private static final String GSE_HEADER  = "GSE/2.0\n";
    private static final String GSE_VERSION = "GSE/2.0";
    /**
     * These numbers are the tags on the wire; they must match between writer and reader.
     */
    private static final short  GSE_TAG_STRING    =  2;
    private static final short  GSE_TAG_INT       =  3;
    private static final short  GSE_TAG_LONG      =  6;
    private static final short  GSE_TAG_HASHTABLE =  1;
    private static final short  GSE_TAG_VECTOR    =  4;
    private static final short  GSE_TAG_DATE      =  5;
    private static final short  GSE_TAG_BOOLEAN   =  7;

}

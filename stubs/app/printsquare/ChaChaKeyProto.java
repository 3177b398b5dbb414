// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package app.printsquare;

/** The ChaCha20Poly1305Key message: field 1 version (varint), field 3 key value (bytes). */
public class ChaChaKeyProto {
    public int version;
    public ByteSequence keyValue = new ByteSequence(new byte[0]);

    public int getVersion() {
        return version;
    }

    public ByteSequence getKeyValue() {
        return keyValue;
    }

    public static ChaChaKeyProto parseFrom(ByteSequence value, ExtensionRegistry registry) throws InvalidProtoException {
        byte[] b = value.toByteArray();
        ChaChaKeyProto proto = new ChaChaKeyProto();
        int[] pos = {0};
        while (pos[0] < b.length) {
            long tag = readVarint(b, pos);
            // A zero tag reads here as field 0; protobuf-java rejects it as an invalid tag.
            int field = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (wire == 0) {
                long v = readVarint(b, pos);
                if (field == 1) proto.version = (int) v;
            } else if (wire == 2) {
                int len = (int) readVarint(b, pos);
                if (len < 0 || pos[0] + len > b.length) throw new InvalidProtoException("Truncated field");
                byte[] data = new byte[len];
                System.arraycopy(b, pos[0], data, 0, len);
                pos[0] += len;
                if (field == 3) proto.keyValue = new ByteSequence(data);
            } else if (wire == 5) {
                pos[0] += 4;
            } else if (wire == 1) {
                pos[0] += 8;
            } else {
                // Group wire types 3 and 4 throw here; protobuf-java keeps a group as an unknown
                // field.
                throw new InvalidProtoException("Unknown wire type " + wire);
            }
        }
        if (pos[0] > b.length) throw new InvalidProtoException("Truncated message");
        return proto;
    }

    private static long readVarint(byte[] b, int[] pos) throws InvalidProtoException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= b.length) throw new InvalidProtoException("Truncated varint");
            int x = b[pos[0]++] & 0xFF;
            result |= (long) (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return result;
        }
        throw new InvalidProtoException("Malformed varint");
    }
}

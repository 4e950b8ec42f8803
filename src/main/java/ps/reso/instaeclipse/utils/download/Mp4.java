/*
 * Finds the top-level boxes by seeking through the file, reads moov and moof boxes whole into
 * arrays, and walks their children as {offset, size} pairs; every field is big-endian. inspect
 * takes size, rotation and codec from the first video track, and its duration from mvhd, mehd or
 * the summed fragment samples. mux writes ftyp, a rebuilt moov, every video fragment and then
 * every audio fragment, rewriting track ids, sequence numbers and base offsets as it goes.
 */
package ps.reso.instaeclipse.utils.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Just enough of the ISO media file format for the engine: what a clip holds (tracks, size,
 * rotation, duration, codec), and the joining of a DASH video file with its audio file. DASH files
 * are fragmented, so joining moves the audio track into the video's header and appends its
 * fragments; no sample is decoded or rewritten.
 */
final class Mp4 {

    /** The header of a clip this large is never read into memory. */
    private static final int MAX_MOOV = 32 * 1024 * 1024;

    private Mp4() {}

    static final class Info {
        long durationUs;
        int width;
        int height;
        int rotation;
        String videoCodec;
        boolean hasVideo;
        boolean hasAudio;
    }

    /** One top-level box: where it starts, its full size and its type. */
    private static final class Box {
        final long offset;
        final long size;
        final String type;

        Box(long offset, long size, String type) {
            this.offset = offset;
            this.size = size;
            this.type = type;
        }
    }

    static Info inspect(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            List<Box> top = topLevel(f);
            // The first top-level box must be ftyp; only the first moov is read.
            if (top.isEmpty() || !"ftyp".equals(top.get(0).type)) throw new IOException("Not an MP4 file");
            byte[] moov = read(f, only(top, "moov"));
            Info info = new Info();
            int[] mvhd = child(moov, 8, moov.length, "mvhd");
            long movieScale = 0, movieDuration = 0;
            if (mvhd != null) {
                // p is the version byte. Version 0 has 32-bit times, putting the timescale at p+12
                // and the duration at p+16; version 1 has 64-bit times, putting them at p+20 and
                // p+24.
                int p = mvhd[0] + 8;
                boolean v1 = moov[p] == 1;
                movieScale = u32(moov, p + (v1 ? 20 : 12));
                movieDuration = v1 ? u64(moov, p + 24) : u32(moov, p + 16);
            }
            int[] mehd = path(moov, 8, moov.length, "mvex", "mehd");
            // mehd's fragment duration is used only when mvhd gave 0.
            if (mehd != null && movieDuration == 0) {
                int p = mehd[0] + 8;
                movieDuration = moov[p] == 1 ? u64(moov, p + 4) : u32(moov, p + 4);
            }
            int videoTrack = -1;
            long videoScale = 0;
            for (int[] trak : children(moov, 8, moov.length, "trak")) {
                String handler = handler(moov, trak);
                if ("soun".equals(handler)) info.hasAudio = true;
                // Every track is checked for sound, but only the first video track sets the
                // fields.
                if (!"vide".equals(handler) || info.hasVideo) continue;
                info.hasVideo = true;
                int[] tkhd = child(moov, trak[0] + 8, trak[0] + trak[1], "tkhd");
                if (tkhd != null) {
                    int p = tkhd[0] + 8;
                    boolean v1 = moov[p] == 1;
                    // Kept to find this track's samples in the fragments when no header gives a
                    // duration.
                    videoTrack = (int) u32(moov, p + (v1 ? 20 : 12));
                    int matrix = p + (v1 ? 52 : 40);
                    int a = (int) u32(moov, matrix), b = (int) u32(moov, matrix + 4);
                    // a and b are the first two matrix entries: a 0 with b 0x00010000 gives 90°,
                    // and b 0xFFFF0000, negative as an int, gives -90°, which floorMod turns into
                    // 270.
                    info.rotation = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(b, a))), 360);
                    // The values are 16.16 fixed point, so shifting right by 16 keeps whole
                    // pixels: 0x07800000 gives 1920.
                    info.width = (int) (u32(moov, matrix + 36) >>> 16);
                    info.height = (int) (u32(moov, matrix + 40) >>> 16);
                }
                int[] mdhd = path(moov, trak[0] + 8, trak[0] + trak[1], "mdia", "mdhd");
                if (mdhd != null) {
                    int p = mdhd[0] + 8;
                    videoScale = u32(moov, p + (moov[p] == 1 ? 20 : 12));
                }
                int[] stsd = path(moov, trak[0] + 8, trak[0] + trak[1], "mdia", "minf", "stbl", "stsd");
                // The first entry's fourcc is 20 bytes into stsd; a size of at least 24 ensures
                // all four bytes lie inside.
                if (stsd != null && stsd[1] >= 24) info.videoCodec = videoMime(type(moov, stsd[0] + 20));
            }
            if (movieDuration > 0 && movieScale > 0) {
                // e.g. 900000 in timescale 90000 is 10 s, so 10000000 µs.
                info.durationUs = movieDuration * 1_000_000L / movieScale;
            } else if (videoTrack >= 0 && videoScale > 0) {
                // Fragment durations are in the track's own timescale, so videoScale is used, not
                // movieScale.
                info.durationUs = fragmentedDuration(f, top, moov, videoTrack) * 1_000_000L / videoScale;
            }
            return info;
        }
    }

    /** Writes video with audio's first sound track added; both must be fragmented (DASH) files. */
    static void mux(File video, File audio, File out) throws IOException {
        try (RandomAccessFile v = new RandomAccessFile(video, "r");
             RandomAccessFile a = new RandomAccessFile(audio, "r");
             OutputStream o = new FileOutputStream(out)) {
            List<Box> vTop = topLevel(v), aTop = topLevel(a);
            byte[] vMoov = read(v, only(vTop, "moov")), aMoov = read(a, only(aTop, "moov"));
            // Only moof and mdat boxes are copied after the header, so both inputs must be
            // fragmented.
            if (children(vMoov, 8, vMoov.length, "mvex").isEmpty()
                    || children(aMoov, 8, aMoov.length, "mvex").isEmpty()) {
                throw new IOException("DASH tracks must be fragmented MP4");
            }
            int[] aTrak = null;
            for (int[] trak : children(aMoov, 8, aMoov.length, "trak")) {
                if ("soun".equals(handler(aMoov, trak))) {
                    aTrak = trak;
                    break;
                }
            }
            if (aTrak == null) throw new IOException("The audio file has no sound track");
            // One above the highest video track id: video tracks 1 and 2 give audio id 3.
            int nextId = 1;
            for (int[] trak : children(vMoov, 8, vMoov.length, "trak")) {
                nextId = Math.max(nextId, (int) trackId(vMoov, trak) + 1);
            }
            final int audioId = nextId;
            long oldAudioId = trackId(aMoov, aTrak);

            // The new header: the video's, with the audio track and its fragment defaults added.
            ByteArrayOutputStream moovBody = new ByteArrayOutputStream();
            ByteArrayOutputStream mvexBody = new ByteArrayOutputStream();
            // The video moov children are kept in order except mvex, whose contents move into one
            // mvex that ends the new moov along with the audio trex.
            for (int[] c : children(vMoov, 8, vMoov.length, null)) {
                String t = type(vMoov, c[0] + 4);
                if ("mvex".equals(t)) {
                    mvexBody.write(vMoov, c[0] + 8, c[1] - 8);
                    continue;
                }
                byte[] box = slice(vMoov, c);
                // next_track_ID is mvhd's last field; audioId+1 keeps it above every id now in
                // use.
                if ("mvhd".equals(t)) put32(box, box.length - 4, audioId + 1);
                moovBody.write(box);
            }
            byte[] trak = slice(aMoov, aTrak);
            int[] tkhd = child(trak, 8, trak.length, "tkhd");
            put32(trak, tkhd[0] + 8 + (trak[tkhd[0] + 8] == 1 ? 20 : 12), audioId);
            moovBody.write(trak);
            // Only the audio track's trex is carried over, renumbered at its track_ID 12 bytes in.
            for (int[] trex : moovChildren(aMoov, "mvex", "trex")) {
                if (u32(aMoov, trex[0] + 12) != oldAudioId) continue;
                byte[] box = slice(aMoov, trex);
                put32(box, 12, audioId);
                mvexBody.write(box);
            }
            moovBody.write(boxBytes("mvex", mvexBody.toByteArray()));

            long written = 0;
            byte[] ftyp = read(v, vTop.get(0));
            o.write(ftyp);
            written += ftyp.length;
            byte[] moov = boxBytes("moov", moovBody.toByteArray());
            o.write(moov);
            written += moov.length;
            // A one-element array so numbering carries from the video call to the audio call: five
            // video fragments make the first audio one 6.
            int[] sequence = {0};
            written = copyFragments(v, vTop, o, written, -1, 0, sequence);
            copyFragments(a, aTop, o, written, oldAudioId, audioId, sequence);
        }
    }

    /**
     * Copies each moof with its mdat. Fragments of fromId are renumbered to toId (fromId -1 keeps
     * ids); sequence numbers continue across files, and explicit base offsets follow the move.
     */
    private static long copyFragments(RandomAccessFile f, List<Box> top, OutputStream o, long written,
                                      long fromId, int toId, int[] sequence) throws IOException {
        // Only moof and mdat boxes are written; every other top-level box is dropped.
        for (Box box : top) {
            if ("moof".equals(box.type)) {
                byte[] moof = read(f, box);
                int[] mfhd = child(moof, 8, moof.length, "mfhd");
                if (mfhd != null) put32(moof, mfhd[0] + 12, ++sequence[0]);
                for (int[] traf : children(moof, 8, moof.length, "traf")) {
                    int[] tfhd = child(moof, traf[0] + 8, traf[0] + traf[1], "tfhd");
                    if (tfhd == null) continue;
                    int p = tfhd[0] + 8;
                    if (fromId >= 0 && u32(moof, p + 4) == fromId) put32(moof, p + 4, toId);
                    // Flag 0x01 means a 64-bit base_data_offset at p+8. It moves with the moof:
                    // offset 5000 in a moof read at 4000 and written at 9000 becomes 10000.
                    if ((moof[p + 3] & 0x01) != 0) {
                        put64(moof, p + 8, u64(moof, p + 8) - box.offset + written);
                    }
                }
                o.write(moof);
                written += moof.length;
            } else if ("mdat".equals(box.type)) {
                f.seek(box.offset);
                byte[] buf = new byte[64 * 1024];
                // mdat is streamed in 64 KiB pieces rather than read whole, since it can be larger
                // than MAX_MOOV.
                for (long left = box.size; left > 0; ) {
                    int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) throw new IOException("Truncated media data");
                    o.write(buf, 0, n);
                    left -= n;
                }
                written += box.size;
            }
        }
        return written;
    }

    /** Sums the sample durations of one track over every fragment. */
    private static long fragmentedDuration(RandomAccessFile f, List<Box> top, byte[] moov, int track)
            throws IOException {
        long defaultDuration = 0;
        // trex's default_sample_duration, 20 bytes in, applies unless a fragment overrides it.
        for (int[] trex : moovChildren(moov, "mvex", "trex")) {
            if (u32(moov, trex[0] + 12) == track) defaultDuration = u32(moov, trex[0] + 20);
        }
        long total = 0;
        for (Box box : top) {
            if (!"moof".equals(box.type)) continue;
            byte[] moof = read(f, box);
            for (int[] traf : children(moof, 8, moof.length, "traf")) {
                int[] tfhd = child(moof, traf[0] + 8, traf[0] + traf[1], "tfhd");
                if (tfhd == null || u32(moof, tfhd[0] + 12) != track) continue;
                int flags = (int) u32(moof, tfhd[0] + 8) & 0xffffff;
                long sampleDuration = defaultDuration;
                if ((flags & 0x08) != 0) {
                    // The default duration follows track_ID, the optional 8-byte base_data_offset
                    // (0x01) and the optional 4-byte sample_description_index (0x02).
                    int p = tfhd[0] + 16 + ((flags & 0x01) != 0 ? 8 : 0) + ((flags & 0x02) != 0 ? 4 : 0);
                    sampleDuration = u32(moof, p);
                }
                for (int[] trun : children(moof, traf[0] + 8, traf[0] + traf[1], "trun")) {
                    int tf = (int) u32(moof, trun[0] + 8) & 0xffffff;
                    long count = u32(moof, trun[0] + 12);
                    int p = trun[0] + 16 + ((tf & 0x01) != 0 ? 4 : 0) + ((tf & 0x04) != 0 ? 4 : 0);
                    // Flags 0x100, 0x200, 0x400 and 0x800 each add 4 bytes per sample; flags 0x301
                    // give 8 bytes.
                    int per = Integer.bitCount(tf & 0xf00) * 4;
                    for (long i = 0; i < count; i++, p += per) {
                        // With 0x100 set, each sample's duration is its first field; otherwise
                        // every sample takes the default.
                        total += (tf & 0x100) != 0 ? u32(moof, p) : sampleDuration;
                    }
                }
            }
        }
        return total;
    }

    private static String videoMime(String fourcc) {
        switch (fourcc) {
            case "avc1": case "avc3": return "video/avc";
            case "hvc1": case "hev1": return "video/hevc";
            case "av01": return "video/av01";
            case "vp09": return "video/x-vnd.on2.vp9";
            default: return "video/" + fourcc.trim();
        }
    }

    private static String handler(byte[] buf, int[] trak) {
        int[] hdlr = path(buf, trak[0] + 8, trak[0] + trak[1], "mdia", "hdlr");
        // handler_type sits 16 bytes into hdlr; a track without hdlr gives "".
        return hdlr == null ? "" : type(buf, hdlr[0] + 16);
    }

    private static long trackId(byte[] buf, int[] trak) {
        int[] tkhd = child(buf, trak[0] + 8, trak[0] + trak[1], "tkhd");
        if (tkhd == null) return 0;
        int p = tkhd[0] + 8;
        return u32(buf, p + (buf[p] == 1 ? 20 : 12));
    }

    private static List<Box> topLevel(RandomAccessFile f) throws IOException {
        List<Box> out = new ArrayList<>();
        long length = f.length();
        byte[] header = new byte[16];
        for (long pos = 0; pos + 8 <= length; ) {
            f.seek(pos);
            f.readFully(header, 0, 8);
            long size = u32(header, 0);
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the end of
            // the file.
            if (size == 1) {
                f.readFully(header, 8, 8);
                size = u64(header, 8);
            } else if (size == 0) {
                size = length - pos;
            }
            if (size < 8 || pos + size > length) throw new IOException("Damaged MP4 box");
            out.add(new Box(pos, size, type(header, 4)));
            pos += size;
        }
        return out;
    }

    private static Box only(List<Box> top, String type) throws IOException {
        for (Box b : top) if (b.type.equals(type)) return b;
        throw new IOException("No " + type + " box");
    }

    private static byte[] read(RandomAccessFile f, Box box) throws IOException {
        // This cap also applies to ftyp and moof reads.
        if (box.size > MAX_MOOV) throw new IOException("MP4 header too large");
        byte[] out = new byte[(int) box.size];
        f.seek(box.offset);
        f.readFully(out);
        return out;
    }

    /** Boxes directly inside [start, end), as {offset, size}; type null lists them all. */
    private static List<int[]> children(byte[] buf, int start, int end, String type) {
        List<int[]> out = new ArrayList<>();
        for (int p = start; p + 8 <= end; ) {
            int size = (int) u32(buf, p);
            // A bad child ends the listing without an error; sizes of 2^31 or more turn negative
            // as an int and end it as well.
            if (size < 8 || p + size > end) break;
            if (type == null || type.equals(type(buf, p + 4))) out.add(new int[]{p, size});
            p += size;
        }
        return out;
    }

    private static int[] child(byte[] buf, int start, int end, String type) {
        List<int[]> found = children(buf, start, end, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static int[] path(byte[] buf, int start, int end, String... types) {
        int[] box = null;
        for (String t : types) {
            box = child(buf, start, end, t);
            if (box == null) return null;
            start = box[0] + 8;
            end = box[0] + box[1];
        }
        return box;
    }

    /** Every box named inner inside the moov child named outer. */
    private static List<int[]> moovChildren(byte[] moov, String outer, String inner) {
        int[] box = child(moov, 8, moov.length, outer);
        return box == null ? new ArrayList<>() : children(moov, box[0] + 8, box[0] + box[1], inner);
    }

    private static byte[] slice(byte[] buf, int[] box) {
        byte[] out = new byte[box[1]];
        System.arraycopy(buf, box[0], out, 0, box[1]);
        return out;
    }

    private static byte[] boxBytes(String type, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(8 + body.length);
        b.putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body);
        return b.array();
    }

    private static String type(byte[] buf, int p) {
        return new String(buf, p, 4, StandardCharsets.US_ASCII);
    }

    private static long u32(byte[] b, int p) {
        // Assembled in a long, so values of 2^31 or more stay positive.
        return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
    }

    private static long u64(byte[] b, int p) {
        return (u32(b, p) << 32) | u32(b, p + 4);
    }

    private static void put32(byte[] b, int p, long v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }

    private static void put64(byte[] b, int p, long v) {
        put32(b, p, v >>> 32);
        put32(b, p + 4, v);
    }
}

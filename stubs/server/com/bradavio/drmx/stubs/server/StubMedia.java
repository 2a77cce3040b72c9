// Stand-in for the media CDN: a static VOD DASH manifest with Widevine protection data, a clear
// fragmented MP4 stream (H.264 at three heights, AAC in English and French), English WebVTT
// subtitles, and PNG artwork, all made in code from the request.
package com.bradavio.drmx.stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class StubMedia {
    static final int SEGMENTS = 3, SEGMENT_SECONDS = 2;

    /** A representation: video when height > 0, otherwise audio in language lang. */
    record Track(String id, int width, int height, int level, String lang, int timescale, int sampleDuration) {
        boolean video() { return height > 0; }
    }

    static final Track[] TRACKS = {
        new Track("v240", 432, 240, 30, null, 90_000, 9_000),
        new Track("v360", 640, 360, 30, null, 90_000, 9_000),
        new Track("v720", 1280, 720, 31, null, 90_000, 9_000),
        new Track("a-en", 0, 0, 0, "en", 48_000, 1_024),
        new Track("a-fr", 0, 0, 0, "fr", 48_000, 1_024),
    };

    static Track track(String id) {
        for (Track track : TRACKS) if (track.id.equals(id)) return track;
        return null;
    }

    static String caption(int index) { return "Caption " + (index + 1); }

    // ---------------------------------------------------------------- manifest and subtitles

    static String manifest(String contentId, int segments) {
        byte[] kid = kid(contentId);
        String hex = hex(kid);
        String protection = "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\""
            + " cenc:default_KID=\"" + hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
            + "-" + hex.substring(16, 20) + "-" + hex.substring(20) + "\"/>"
            + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
            + Base64.getEncoder().encodeToString(pssh(kid, contentId)) + "</cenc:pssh></ContentProtection>";
        String template = "<SegmentTemplate timescale=\"1\" duration=\"" + SEGMENT_SECONDS + "\" startNumber=\"1\""
            + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
            + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" minBufferTime=\"PT2S\""
            + " mediaPresentationDuration=\"PT" + segments * SEGMENT_SECONDS + "S\"><Period id=\"0\" start=\"PT0S\">"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">" + protection + template);
        for (Track t : TRACKS) {
            if (t.video()) xml.append("<Representation id=\"").append(t.id).append("\" bandwidth=\"").append(t.height * 1_000)
                .append("\" width=\"").append(t.width).append("\" height=\"").append(t.height)
                .append("\" frameRate=\"").append(t.timescale / t.sampleDuration)
                .append("\" codecs=\"avc1.6400").append(String.format("%02X", t.level)).append("\"/>");
        }
        xml.append("</AdaptationSet>");
        for (Track t : TRACKS) {
            if (!t.video()) xml.append("<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"").append(t.lang)
                .append("\">").append(protection).append(template)
                .append("<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>")
                .append("<Representation id=\"").append(t.id).append("\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"")
                .append(t.timescale).append("\"/></AdaptationSet>");
        }
        return xml.append("<AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\">")
            .append("<Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"subtitle\"/>")
            .append("<Representation id=\"t-en\" bandwidth=\"256\"><BaseURL>t-en.vtt</BaseURL></Representation>")
            .append("</AdaptationSet></Period></MPD>\n").toString();
    }

    static String subtitles() {
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        for (int i = 0; i < SEGMENTS; i++) {
            vtt.append(String.format("\n00:%02d.000 --> 00:%02d.000\n%s\n", i * SEGMENT_SECONDS, (i + 1) * SEGMENT_SECONDS, caption(i)));
        }
        return vtt.toString();
    }

    /** The key id of a content item: the first 16 bytes of SHA-256 over its id. */
    static byte[] kid(String contentId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("kid:" + contentId).getBytes(StandardCharsets.UTF_8));
            byte[] kid = new byte[16];
            System.arraycopy(digest, 0, kid, 0, 16);
            return kid;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A version 0 Widevine pssh box whose data holds key_ids (field 2) and content_id (field 4). */
    static byte[] pssh(byte[] kid, String contentId) {
        byte[] id = contentId.getBytes(StandardCharsets.UTF_8);
        byte[] data = new W().u8(0x12).u8(kid.length).b(kid).u8(0x22).u8(id.length).b(id).done();
        return full("pssh", 0, 0, new W().u64(0xedef8ba979d64aceL).u64(0xa3c827dcd51d21edL).u32(data.length).b(data).done());
    }

    // ---------------------------------------------------------------- fragmented MP4

    private static final byte[] MATRIX = new W().u32(0x10000).u32(0).u32(0).u32(0).u32(0x10000).u32(0).u32(0).u32(0).u32(0x40000000).done();

    static byte[] init(Track t) {
        // The sample entries are plain avc1 and mp4a, with no sinf or senc, so the samples are
        // clear even though the manifest declares cenc protection; real CENC content carries encv
        // or enca entries.
        byte[] entry = t.video()
            ? box("avc1", new W().z(6).u16(1).z(16).u16(t.width).u16(t.height).u32(0x480000).u32(0x480000).u32(0).u16(1)
                .z(32).u16(0x18).u16(0xffff).done(), box("avcC", avcC(t)))
            : box("mp4a", new W().z(6).u16(1).z(8).u16(2).u16(16).u32(0).u32((long) t.timescale << 16).done(), full("esds", 0, 0, esds()));
        byte[] stbl = box("stbl", full("stsd", 0, 0, new W().u32(1).done(), entry), full("stts", 0, 0, new W().u32(0).done()),
            full("stsc", 0, 0, new W().u32(0).done()), full("stsz", 0, 0, new W().u32(0).u32(0).done()),
            full("stco", 0, 0, new W().u32(0).done()));
        byte[] minf = box("minf", t.video() ? full("vmhd", 0, 1, new byte[8]) : full("smhd", 0, 0, new byte[4]),
            box("dinf", full("dref", 0, 0, new W().u32(1).done(), full("url ", 0, 1))), stbl);
        byte[] mdia = box("mdia", full("mdhd", 0, 0, new W().u32(0).u32(0).u32(t.timescale).u32(0).u16(0x55c4).u16(0).done()),
            full("hdlr", 0, 0, new W().u32(0).s(t.video() ? "vide" : "soun").z(12).s("stub").u8(0).done()), minf);
        byte[] tkhd = full("tkhd", 0, 3, new W().u32(0).u32(0).u32(1).u32(0).u32(0).z(8).u16(0).u16(0).u16(t.video() ? 0 : 0x100)
            .u16(0).b(MATRIX).u32((long) t.width << 16).u32((long) t.height << 16).done());
        byte[] mvhd = full("mvhd", 0, 0, new W().u32(0).u32(0).u32(1000).u32(0).u32(0x10000).u16(0x100).z(10).b(MATRIX).z(24).u32(2).done());
        byte[] mvex = box("mvex", full("trex", 0, 0, new W().u32(1).u32(1).u32(0).u32(0).u32(0).done()));
        return new W().b(box("ftyp", new W().s("iso6").u32(0).s("iso6").s("dash").done()), box("moov", mvhd, mvex, box("trak", tkhd, mdia))).done();
    }

    /** Segment index (from 0) of track t: every sample whose start falls in the segment, all sync samples. */
    static byte[] segment(Track t, int index) {
        long ticks = (long) SEGMENT_SECONDS * t.timescale;
        int first = (int) Math.ceil(index * ticks / (double) t.sampleDuration);
        int end = (int) Math.ceil((index + 1) * ticks / (double) t.sampleDuration);
        W payload = new W(), sizes = new W();
        for (int i = first; i < end; i++) {
            // Samples are filler bytes rather than coded pictures or AAC frames. Video gets one
            // IDR slice NAL header ahead of 0x88 bytes, with a size that grows with the height,
            // and audio gets a fixed 24 bytes.
            byte[] sample = new byte[t.video() ? 4 + 1 + t.height / 4 : 24];
            java.util.Arrays.fill(sample, (byte) 0x88);
            if (t.video()) { // one length-prefixed IDR slice NAL unit
                System.arraycopy(new W().u32(sample.length - 4).u8(0x65).done(), 0, sample, 0, 5);
            }
            payload.b(sample);
            sizes.u32(t.sampleDuration).u32(sample.length);
        }
        byte[] moof = new byte[0];
        for (int pass = 0; pass < 2; pass++) { // the second pass knows the data offset: moof size + mdat header
            moof = box("moof", full("mfhd", 0, 0, new W().u32(index + 1).done()), box("traf",
                full("tfhd", 0, 0x020000, new W().u32(1).done()),
                full("tfdt", 1, 0, new W().u64((long) first * t.sampleDuration).done()),
                full("trun", 0, 0x301, new W().u32(end - first).u32(moof.length + 8).b(sizes.done()).done())));
        }
        return new W().b(moof, box("mdat", payload.done())).done();
    }

    private static byte[] avcC(Track t) {
        // High profile, 4:2:0 8-bit, frame_num 4 bits, picture order type 2, one reference frame, no VUI.
        byte[] sps = nal(new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, t.level).ue(0).ue(1).ue(0).ue(0).u(2, 0).ue(0).ue(2).ue(1).u(1, 0)
            .ue((t.width + 15) / 16 - 1).ue((t.height + 15) / 16 - 1).u(1, 1).u(1, 1)
            .crop(((t.width + 15) / 16 * 16 - t.width) / 2, ((t.height + 15) / 16 * 16 - t.height) / 2).u(1, 0).rbsp());
        byte[] pps = nal(new Bits().u(8, 0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0)
            .u(1, 1).u(1, 0).u(1, 0).rbsp());
        return new W().u8(1).u8(100).u8(0).u8(t.level).u8(0xFF).u8(0xE1).u16(sps.length).b(sps).u8(1).u16(pps.length).b(pps)
            .u8(0xFD).u8(0xF8).u8(0xF8).u8(0).done(); // chroma format 1, 8-bit luma and chroma, no SPS extensions
    }

    /** ES_Descriptor with an AAC-LC 48 kHz stereo AudioSpecificConfig. */
    private static byte[] esds() {
        byte[] config = new W().u8(0x40).u8(0x15).z(3).u32(64_000).u32(64_000).u8(0x05).u8(2).u8(0x11).u8(0x90).done();
        byte[] body = new W().u16(1).u8(0).u8(0x04).u8(config.length).b(config).u8(0x06).u8(1).u8(0x02).done();
        return new W().u8(0x03).u8(body.length).b(body).done();
    }

    /** Inserts emulation prevention bytes. */
    private static byte[] nal(byte[] rbsp) {
        W out = new W();
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xff) <= 3) { out.u8(3); zeros = 0; }
            out.u8(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.done();
    }

    // ---------------------------------------------------------------- PNG

    static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) deflate.write(row);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new W().u32(0x89504e47L).u32(0x0d0a1a0a).b(chunk("IHDR", new W().u32(width).u32(height).u8(8).u8(2).z(3).done()),
            chunk("IDAT", raw.toByteArray()), chunk("IEND", new byte[0])).done();
    }

    private static byte[] chunk(String type, byte[] data) {
        byte[] typed = new W().s(type).b(data).done();
        CRC32 crc = new CRC32();
        crc.update(typed);
        return new W().u32(data.length).b(typed).u32(crc.getValue()).done();
    }

    // ---------------------------------------------------------------- writers

    static byte[] box(String type, byte[]... parts) {
        W body = new W().b(parts);
        return new W().u32(8 + body.o.size()).s(type).b(body.done()).done();
    }

    static byte[] full(String type, int version, int flags, byte[]... parts) {
        return box(type, new W().u32((long) version << 24 | flags).b(parts).done());
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    /** Big-endian byte writer. */
    private static final class W {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        W u8(int v) { o.write(v); return this; }
        W u16(int v) { return u8(v >> 8).u8(v); }
        W u32(long v) { return u16((int) (v >> 16)).u16((int) v); }
        W u64(long v) { return u32(v >>> 32).u32(v); }
        W z(int count) { return b(new byte[count]); }
        W s(String text) { return b(text.getBytes(StandardCharsets.US_ASCII)); }
        W b(byte[]... parts) { for (byte[] part : parts) o.writeBytes(part); return this; }
        byte[] done() { return o.toByteArray(); }
    }

    /** Bit writer for the H.264 parameter sets. */
    private static final class Bits {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        int current, count;
        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (v >> i & 1);
                if (++count == 8) { o.write(current); current = 0; count = 0; }
            }
            return this;
        }
        Bits ue(int v) {
            int length = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(length - 1, 0).u(length, v + 1);
        }
        /** frame_cropping_flag and, when cropping, its right and bottom offsets in 2-pixel units. */
        Bits crop(int right, int bottom) {
            return right + bottom == 0 ? u(1, 0) : u(1, 1).ue(0).ue(right).ue(0).ue(bottom);
        }
        byte[] rbsp() {
            u(1, 1);
            while (count != 0) u(1, 0);
            return o.toByteArray();
        }
    }
}

/*
 * decode() reads the stream one byte at a time, cuts it into NAL units at each start code, and
 * hands every unit to onNal. onNal reads the frame size from sequence parameter sets and rebuilds
 * the codec through configure() when that size changes. It then queues the unit with its start
 * code put back and drains the decoded output to the surface. The codec is shared between the
 * decoding thread and callers of setSurface, so it is only used under this object's lock. stop()
 * and setSurface() write volatile fields, so the decoding loop sees them.
 */
package video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes the device's screen stream, raw H.264 in Annex B form as `screenrecord
 * --output-format=h264` writes it, onto a Surface with MediaCodec. The frame size is read from
 * each sequence parameter set; when it changes the codec is set up again and the listener told.
 */
public class VideoDecoder {

    public interface Listener {
        void onFrameSizeChanged(int width, int height);
    }

    private static final String MIME = "video/avc";
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;
    /**
     * The splitter drops start codes, so this prefix is written back before every unit that goes
     * to the codec.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final Listener listener;
    private volatile Surface surface;
    private volatile boolean stopped;
    private MediaCodec codec;
    /**
     * Width and height start at 0, so the first parameter set with a real size always configures
     * the codec.
     */
    private int width;
    private int height;
    /**
     * Advanced once per queued unit, parameter sets included, so presentation times step by 1000
     * µs per unit, not per frame.
     */
    private long frames;

    public VideoDecoder(Listener listener) {
        this.listener = listener;
    }

    public void setSurface(Surface surface) {
        // The field is set before taking the lock, so a codec that configure() builds later starts
        // with this surface. A null surface is only stored, and output is then released without
        // being rendered.
        this.surface = surface;
        synchronized (this) {
            if (codec != null && surface != null) {
                codec.setOutputSurface(surface);
            }
        }
    }

    public void stop() {
        stopped = true;
    }

    /** Decodes until the stream ends or stop() is called. */
    public void decode(InputStream in) throws IOException {
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        // Zero bytes are held back in this count, because they may belong to the next start code
        // and not to the current unit.
        int zeros = 0;
        boolean started = false;
        int b;
        try {
            while (!stopped && (b = in.read()) != -1) {
                if (b == 0) {
                    zeros++;
                    continue;
                }
                // A 1 after two or more zeros begins a new unit, which covers both 3-byte and
                // 4-byte start codes. For example, 00 00 00 01 65 closes the current unit and
                // begins the next one with 0x65.
                if (b == 1 && zeros >= 2) {
                    if (started) {
                        onNal(nal.toByteArray());
                    }
                    // Bytes read before the first start code are thrown away here, because started
                    // was still false.
                    nal.reset();
                    started = true;
                } else {
                    // Any other byte shows that the held-back zeros were data, so 00 00 02 is
                    // written out unchanged.
                    for (; zeros > 0; zeros--) {
                        nal.write(0);
                    }
                    nal.write(b);
                }
                zeros = 0;
            }
            // The last unit has no start code after it, so it is passed on here, both when the
            // stream ends and after stop().
            if (started && nal.size() > 0) {
                onNal(nal.toByteArray());
            }
        } finally {
            // The codec is released however decoding ends, including on an exception.
            release();
        }
    }

    private synchronized void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    private void onNal(byte[] nal) throws IOException {
        if (nal.length == 0) {
            return;
        }
        // The low five bits of the first header byte are the nal_unit_type.
        int type = nal[0] & 0x1f;
        if (type == NAL_SPS) {
            int[] size = parseSpsSize(nal);
            // A repeated parameter set with the same size keeps the running codec.
            if (size[0] != width || size[1] != height) {
                width = size[0];
                height = size[1];
                configure();
                // The listener runs on the decoding thread, after the new codec exists.
                listener.onFrameSizeChanged(width, height);
            }
        }
        synchronized (this) {
            if (codec == null) {
                return; // nothing can be decoded before the first sequence parameter set
            }
            // Waits at most 100 ms (the timeout is in microseconds) for an input buffer, and drops
            // the unit if none frees up.
            int index = codec.dequeueInputBuffer(100000);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                buffer.clear();
                buffer.put(START_CODE).put(nal);
                // Sequence and picture parameter sets are marked as codec configuration, not as
                // frame data.
                int flags = (type == NAL_SPS || type == NAL_PPS) ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
                codec.queueInputBuffer(index, 0, nal.length + START_CODE.length, frames++ * 1000, flags);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // A timeout of 0 drains only the output that is already ready; any negative status,
            // such as try-again or format-changed, ends the loop.
            while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                codec.releaseOutputBuffer(out, surface != null);
            }
        }
    }

    private synchronized void configure() throws IOException {
        // Any earlier codec is freed before a new one is built for the new size and the current
        // surface.
        release();
        codec = MediaCodec.createDecoderByType(MIME);
        codec.configure(MediaFormat.createVideoFormat(MIME, width, height), surface, null, 0);
        codec.start();
    }

    /** Width and height from a sequence parameter set (ITU-T H.264, 7.3.2.1.1). */
    static int[] parseSpsSize(byte[] nal) {
        Bits bits = new Bits(nal);
        bits.skip(8); // NAL header
        int profile = bits.read(8);
        bits.skip(16); // constraint flags, level
        bits.ue(); // seq_parameter_set_id
        int chromaFormat = 1;
        // Only these profiles carry chroma_format_idc and the fields that follow it; every other
        // profile keeps the 4:2:0 default.
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128
                || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
            // Reads chroma_format_idc, the separate_colour_plane_flag for 4:4:4, the two bit-depth
            // values and the transform-bypass flag.
            chromaFormat = bits.ue();
            if (chromaFormat == 3) {
                bits.skip(1);
            }
            bits.ue();
            bits.ue();
            bits.skip(1);
            // When scaling matrices are present, each list that is flagged is skipped by reading
            // its delta_scale values until next becomes 0. The first six lists have 16 entries and
            // the rest have 64.
            if (bits.read(1) == 1) {
                for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++) {
                    if (bits.read(1) == 1) {
                        int last = 8;
                        int next = 8;
                        for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                            // Adding 256 keeps the modulo from going negative, because se() can
                            // return a negative delta.
                            next = (last + bits.se() + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
        }
        bits.ue(); // log2_max_frame_num_minus4
        int pocType = bits.ue();
        // pic_order_cnt_type 0 has one more field, type 1 has a flag, two offsets and a cycle of
        // offsets, and type 2 has none.
        if (pocType == 0) {
            bits.ue();
        } else if (pocType == 1) {
            bits.skip(1);
            bits.se();
            bits.se();
            int cycle = bits.ue();
            for (int i = 0; i < cycle; i++) {
                bits.se();
            }
        }
        bits.ue(); // max_num_ref_frames
        // gaps_in_frame_num_value_allowed_flag.
        bits.skip(1);
        int widthMbs = bits.ue() + 1;
        int heightUnits = bits.ue() + 1;
        int frameMbsOnly = bits.read(1);
        // mb_adaptive_frame_field_flag is present only when the stream is not frame-only.
        if (frameMbsOnly == 0) {
            bits.skip(1);
        }
        bits.skip(1); // direct_8x8_inference_flag
        int width = widthMbs * 16;
        // Field-coded streams count map units of two macroblock rows. For 1080p, widthMbs 120
        // gives 1920, and heightUnits 68 gives 1088 before cropping.
        int height = (2 - frameMbsOnly) * heightUnits * 16;
        // The crop offsets are counted in units: left plus right for width, top plus bottom for
        // height. For example, a bottom crop of 4 in 4:2:0 frame-only video takes 4 × 2 off 1088,
        // which gives 1080.
        if (bits.read(1) == 1) {
            int cropX = chromaFormat == 0 ? 1 : 2;
            int cropY = (chromaFormat == 0 ? 1 : 2) * (2 - frameMbsOnly);
            width -= (bits.ue() + bits.ue()) * cropX;
            height -= (bits.ue() + bits.ue()) * cropY;
        }
        return new int[]{width, height};
    }

    /** Reads bits of an RBSP, skipping emulation prevention bytes. */
    private static class Bits {
        private final byte[] data;
        private int bytePos;
        private int bitPos;
        /**
         * Counts the zero bytes just consumed, so that a 03 after two of them can be recognised as
         * an emulation prevention byte.
         */
        private int zeros;

        Bits(byte[] data) {
            this.data = data;
        }

        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                // At a byte boundary after 00 00, a 03 is skipped and is not read as data.
                if (bitPos == 0 && zeros >= 2 && bytePos < data.length && data[bytePos] == 3) {
                    bytePos++;
                    zeros = 0;
                }
                if (bytePos >= data.length) {
                    // Runs out of data as an IllegalArgumentException, which is not caught in
                    // decode() and so passes out of it.
                    throw new IllegalArgumentException("truncated parameter set");
                }
                // Bits are read most significant first.
                int bit = (data[bytePos] >> (7 - bitPos)) & 1;
                value = (value << 1) | bit;
                if (++bitPos == 8) {
                    zeros = data[bytePos] == 0 ? zeros + 1 : 0;
                    bitPos = 0;
                    bytePos++;
                }
            }
            return value;
        }

        void skip(int count) {
            read(count);
        }

        int ue() {
            int leadingZeros = 0;
            while (read(1) == 0) {
                leadingZeros++;
            }
            // Exp-Golomb: n leading zeros, then n more bits, give 2^n − 1 + those bits, so 00101
            // reads as 3 + 1 = 4.
            return (1 << leadingZeros) - 1 + read(leadingZeros);
        }

        int se() {
            int value = ue();
            // Maps odd codes to positive values and even codes to negative ones: 1→1, 2→−1, 3→2,
            // 4→−2.
            return (value & 1) == 1 ? (value + 1) / 2 : -(value / 2);
        }
    }
}

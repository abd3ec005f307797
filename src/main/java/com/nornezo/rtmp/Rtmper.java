/*
 * Publishes encoded AAC and H.264 from MediaCodec over RTMP. setAudioFormat, setVideoFormat and
 * sendSample turn each buffer into an FLV tag body and put it in a bounded queue. The send thread
 * started by the constructor runs send(), which handshakes and publishes, then turns queued
 * packets into messages and reads server messages in between. Socket I/O, incoming chunk state and
 * the Amf0 codec are used only on that thread. Callers share just the queue, the volatile closed
 * flag and bytesSent.
 */
package com.nornezo.rtmp;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RTMP publisher for a stream URL rtmp://host[:port]/app/streamName. Its send thread connects
 * (handshake, connect, createStream, publish) and then drains the queue of FLV audio and video
 * tags to the socket until close().
 */
public final class Rtmper {
    /**
     * Outgoing chunk size: the first message in connect() announces it to the server, and
     * writeMessage splits payloads by it.
     */
    private static final int CHUNK_SIZE = 4096;

    private final RtmpListener listener;
    /**
     * The constructor parses these from the URL. When parsing fails host stays null, so connecting
     * fails and the listener hears onStop.
     */
    private String host, app, streamName, tcUrl;
    private int port = 1935;

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    /**
     * RTMP's default incoming chunk size, kept until the server sends a set-chunk-size message.
     */
    private int inChunkSize = 128;
    /**
     * Message stream id returned by createStream. It is 0 until setup gets that far, and close()
     * uses that to decide whether to close the socket at once.
     */
    private int streamId;
    /**
     * Last header per incoming chunk stream id, as {timestamp, length, type, stream id}. Later
     * chunk formats omit fields and reuse these values.
     */
    private final Map<Integer, int[]> inHeaders = new HashMap<>();
    /**
     * Payload collected per chunk stream until it reaches the header's length.
     */
    private final Map<Integer, ByteArrayOutputStream> inParts = new HashMap<>();

    /**
     * Holds at most 512 packets; enqueue decides whether a full queue makes the caller wait or
     * drops the packet.
     */
    private final ArrayBlockingQueue<RtmpPacket> queue = new ArrayBlockingQueue<>(512);
    private volatile boolean closed;
    private volatile long bytesSent;
    /**
     * Presentation time of the first sample, audio or video; all timestamps are measured from it.
     */
    private long firstTimeUs = -1;

    public Rtmper(String url, RtmpListener listener) {
        this.listener = listener;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
            if (uri.getPort() > 0) port = uri.getPort();
            String path = uri.getPath();
            int slash = path.lastIndexOf('/');
            app = path.substring(1, Math.max(slash, 1));
            streamName = path.substring(slash + 1);
            tcUrl = url.substring(0, url.lastIndexOf('/'));
        } catch (Exception ex) {
            host = null;
        }
        // Connecting starts right away, so formats and samples given before publishing begins wait
        // in the queue.
        new RtmpSendThread(this).start();
    }

    public final long getBytesSent() { return bytesSent; }

    public final int getQueueSize() { return queue.size(); }

    // Ends the publish: the send thread sends deleteStream and closes the socket
    public final void close() {
        closed = true;
        // Before createStream answers there is no stream to delete, so closing the socket here
        // breaks a blocked setup read. After that, the send loop sees closed and ends the publish
        // itself.
        if (streamId == 0) closeSocket();
    }

    // AAC sequence header from csd-0, or built from the sample rate and channel count
    public final void setAudioFormat(MediaFormat format) {
        byte[] config;
        ByteBuffer csd = format.getByteBuffer("csd-0");
        if (csd != null) {
            config = new byte[csd.remaining()];
            // duplicate() leaves the format's buffer position untouched.
            csd.duplicate().get(config);
        } else {
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
            // A sample rate missing from the table keeps index 4 (44100).
            int index = 4;
            for (int i = 0; i < rates.length; i++) if (rates[i] == format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) index = i;
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Packs an AudioSpecificConfig: 5 bits for object type 2 (AAC LC), 4 bits for the rate
            // index, 4 bits for the channel count. For 44100 Hz stereo, 2<<3|4>>1 = 0x12 and
            // (4&1)<<7|2<<3 = 0x10.
            config = new byte[] {(byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)};
        }
        // 0xAF marks AAC in an FLV audio tag, and the second byte 0 makes this the sequence
        // header.
        enqueue(tag(new byte[] {(byte) 0xAF, 0}, config), 0, true);
    }

    // AVC sequence header from csd-0 (SPS) and csd-1 (PPS)
    public final void setVideoFormat(MediaFormat format) {
        ByteBuffer sps = format.getByteBuffer("csd-0"), pps = format.getByteBuffer("csd-1");
        // Nothing is sent unless both are present; a later codec-config sample can still supply
        // them.
        if (sps != null && pps != null) sendAvcConfig(nalUnits(sps), nalUnits(pps));
    }

    /**
     * Copies an encoded sample into the queue: AAC frames as audio tags, H.264 access units as
     * video tags with length-prefixed NAL units. A codec-config buffer gives the AVC header.
     */
    public final void sendSample(ByteBuffer data, MediaCodec.BufferInfo info, boolean audio) {
        ByteBuffer sample = data.duplicate();
        sample.position(info.offset);
        sample.limit(info.offset + info.size);
        // Both tracks share this value, so whichever sample arrives first defines time zero.
        if (firstTimeUs < 0) firstTimeUs = info.presentationTimeUs;
        // Converts to milliseconds since the first sample: a first sample at 5,000,000 µs and a
        // later one at 5,040,000 µs gives 40. Earlier samples clamp to 0.
        long timestamp = Math.max(0, (info.presentationTimeUs - firstTimeUs) / 1000);
        if (audio) {
            byte[] frame = new byte[sample.remaining()];
            sample.get(frame);
            enqueue(tag(new byte[] {(byte) 0xAF, 1}, frame), timestamp, false);
            return;
        }
        List<byte[]> nals = nalUnits(sample);
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            List<byte[]> sps = new ArrayList<>(), pps = new ArrayList<>();
            // NAL type 7 is an SPS; every other unit in a config buffer is treated as a PPS.
            for (byte[] nal : nals) ((nal[0] & 0x1F) == 7 ? sps : pps).add(nal);
            sendAvcConfig(sps, pps);
            return;
        }
        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // FLV video tag header: 0x17 for a key frame or 0x27 for an inter frame, both with codec 7
        // (AVC), then packet type 1 (NAL units) and a zero composition time.
        body.write(key ? 0x17 : 0x27);
        body.write(1);
        body.write(0); body.write(0); body.write(0);
        for (byte[] nal : nals) {
            // Each unit gets a four-byte big-endian length, the size the sequence header declares;
            // write(int) keeps only the low byte of each shift.
            body.write(nal.length >>> 24); body.write(nal.length >>> 16); body.write(nal.length >>> 8); body.write(nal.length);
            body.write(nal, 0, nal.length);
        }
        RtmpPacket packet = enqueue(body.toByteArray(), timestamp, false);
        // A dropped packet comes back null, so only queued packets are marked.
        if (packet != null) packet.keyFrame = key;
    }

    private void sendAvcConfig(List<byte[]> sps, List<byte[]> pps) {
        // Only the first SPS and the first PPS are used.
        if (sps.isEmpty() || pps.isEmpty()) return;
        byte[] s = sps.get(0), p = pps.get(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x17); body.write(0); body.write(0); body.write(0); body.write(0);
        // AVCDecoderConfigurationRecord: version 1, then profile, compatibility and level copied
        // from the SPS bytes after its NAL header.
        body.write(1); body.write(s[1]); body.write(s[2]); body.write(s[3]);
        // 0xFF declares four-byte NAL lengths, and 0xE1 says one SPS follows.
        body.write(0xFF); body.write(0xE1);
        body.write(s.length >> 8); body.write(s.length); body.write(s, 0, s.length);
        // One PPS follows.
        body.write(1);
        body.write(p.length >> 8); body.write(p.length); body.write(p, 0, p.length);
        enqueue(body.toByteArray(), 0, true);
    }

    // Splits Annex-B data at its start codes; data without start codes is one NAL unit
    private static List<byte[]> nalUnits(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.duplicate().get(b);
        List<byte[]> result = new ArrayList<>();
        int start = -1;
        // Example: 00 00 00 01 67 … 00 00 01 68 … matches at index 1, so the first unit starts at
        // 4 and ends where the next code begins. After a match, i skips past the code.
        for (int i = 0; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0) result.add(trimmed(b, start, i));
                start = i + 3;
                i += 2;
            }
        }
        if (start < 0) start = 0;
        // The bytes after the last start code form the final unit; nothing is added when the data
        // ends with a start code.
        if (start < b.length) result.add(trimmed(b, start, b.length));
        return result;
    }

    // Drops the zero that a four-byte start code leaves at the end of the previous unit
    private static byte[] trimmed(byte[] b, int from, int to) {
        while (to > from && b[to - 1] == 0) to--;
        byte[] nal = new byte[to - from];
        System.arraycopy(b, from, nal, 0, nal.length);
        return nal;
    }

    private static byte[] tag(byte[] head, byte[] data) {
        byte[] body = new byte[head.length + data.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(data, 0, body, head.length, data.length);
        return body;
    }

    // Sequence headers must not be lost: they wait for room, samples are dropped when it is full
    private RtmpPacket enqueue(byte[] body, long timestamp, boolean config) {
        RtmpPacket packet = new RtmpPacket(this);
        packet.buffer = ByteBuffer.wrap(body);
        packet.size = body.length;
        packet.timestamp = timestamp;
        try {
            // Returns null whenever the packet was not queued: a full queue, a timeout or an
            // interrupt.
            if (config ? queue.offer(packet, 1, TimeUnit.SECONDS) : queue.offer(packet)) return packet;
        } catch (InterruptedException ex) { }
        return null;
    }

    /**
     * Run by RtmpSendThread: connects and publishes, then sends queued packets until closed.
     */
    final void send() {
        try {
            connect();
        } catch (Exception ex) {
            closeSocket();
            // A failed connection reports onStop, unless the failure was caused by close().
            if (!closed) listener.onStop();
            return;
        }
        listener.onStart();
        try {
            while (!closed) {
                // The 10 ms poll bounds how long server messages such as pings wait between
                // packets, and how soon closed is noticed.
                RtmpPacket packet = queue.poll(10, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    // FLV video tags start with frame type and codec id 7, audio tags with 0xAF
                    int type = (packet.buffer.get(0) & 0x0F) == 7 ? 9 : 8;
                    // Video goes as message type 9 on chunk stream 6, audio as type 8 on chunk
                    // stream 4.
                    writeMessage(type == 9 ? 6 : 4, type, streamId, packet.timestamp, packet.buffer.array(), packet.size);
                }
                while (in.available() > 0) readMessage();
            }
            // Once closed, the publish ends with FCUnpublish and deleteStream before the socket
            // closes.
            writeCommand(streamId, "FCUnpublish", 0, null, streamName);
            writeCommand(0, "deleteStream", 0, null, (double) streamId);
        } catch (IOException ex) {
            // A broken connection reports onRetry and any other failure reports onError; neither
            // is reported after close().
            if (!closed) listener.onRetry();
        } catch (Exception ex) {
            if (!closed) listener.onError();
        }
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ex) { }
    }

    private void connect() throws IOException {
        socket = new Socket();
        // The connect attempt may take at most 5 s and each setup read at most 10 s; publishing
        // lifts the read timeout.
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setSoTimeout(10000);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();

        // Handshake: C0 and C1, the server's S0 and S1, C2 echoes S1, then S2
        byte[] c1 = new byte[1536];
        // Version byte 3 (C0) followed by a 1536-byte C1 of zeros.
        out.write(3);
        out.write(c1);
        out.flush();
        byte[] s1 = new byte[1536];
        // S0 is read and ignored, S1 is echoed back as C2, and S2 is read and ignored.
        in.readFully(new byte[1]);
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[1536]);

        // Set Chunk Size (type 1) on chunk stream 2: 4096 as a big-endian int gives the bytes 0,
        // 0, 0x10, 0.
        writeMessage(2, 1, 0, 0, new byte[] {0, 0, CHUNK_SIZE >> 8 & 0xFF, 0}, 4);
        Map<String, Object> params = new HashMap<>();
        params.put("app", app);
        params.put("type", "nonprivate");
        params.put("flashVer", "FMLE/3.0");
        params.put("tcUrl", tcUrl);
        writeCommand(0, "connect", 1, params);
        // Only connect (transaction 1) and createStream (4) are awaited. Replies to releaseStream
        // and FCPublish are skipped while awaitResult waits for 4.
        awaitResult(1);
        writeCommand(0, "releaseStream", 2, null, streamName);
        writeCommand(0, "FCPublish", 3, null, streamName);
        writeCommand(0, "createStream", 4, (Object) null);
        // The createStream result is [name, transaction, command object, stream id], with the id
        // as an AMF0 number.
        streamId = (int) (double) (Double) awaitResult(4).get(3);
        writeCommand(streamId, "publish", 5, null, streamName, "live");
        while (true) {
            List<Object> command = readCommand();
            // The first onStatus that carries an info object decides: NetStream.Publish.Start ends
            // setup, and any other code throws.
            if ("onStatus".equals(command.get(0)) && command.size() > 3 && command.get(3) instanceof Map) {
                Object code = ((Map) command.get(3)).get("code");
                if ("NetStream.Publish.Start".equals(code)) break;
                throw new IOException("publish refused: " + code);
            }
        }
        socket.setSoTimeout(0);
    }

    private List<Object> awaitResult(double transaction) throws IOException {
        while (true) {
            List<Object> command = readCommand();
            // Only a reply with this transaction number counts. If its name is anything other than
            // _result, it throws.
            if (command.size() > 1 && Double.valueOf(transaction).equals(command.get(1))) {
                if ("_result".equals(command.get(0))) return command;
                throw new IOException("refused: " + command);
            }
        }
    }

    private List<Object> readCommand() throws IOException {
        while (true) {
            byte[][] message = readMessage();
            // Only AMF0 command messages (type 20) are decoded; other completed messages are
            // dropped.
            if (message != null && message[0][0] == 20) return Amf0.decode(message[1]);
        }
    }

    /**
     * Reads one chunk; returns {type}, payload when it completes a message. Set chunk size and
     * pings are handled here.
     */
    private byte[][] readMessage() throws IOException {
        int first = in.readUnsignedByte();
        // The top two bits give the header format and the rest give the chunk stream id. Ids 0 and
        // 1 mean one or two more bytes are added to 64, low byte first: 1 followed by 0x10, 0x01
        // gives 64 + 16 + 256 = 336.
        int fmt = first >> 6, csid = first & 0x3F;
        if (csid == 0) csid = 64 + in.readUnsignedByte();
        else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
        int[] h = inHeaders.get(csid);
        if (h == null) inHeaders.put(csid, h = new int[4]);
        // Format 0 carries timestamp, length, type and a little-endian stream id; format 1 omits
        // the stream id; format 2 has only the timestamp; format 3 reuses the stored values.
        if (fmt < 3) {
            h[0] = readInt(3);
            if (fmt < 2) {
                h[1] = readInt(3);
                h[2] = in.readUnsignedByte();
                if (fmt == 0) h[3] = Integer.reverseBytes(in.readInt());
            }
            // The extended timestamp is read only to stay aligned with the stream; it is not used.
            if (h[0] == 0xFFFFFF) in.readInt();
        }
        ByteArrayOutputStream part = inParts.get(csid);
        if (part == null) inParts.put(csid, part = new ByteArrayOutputStream());
        // Reads at most one chunk of what the message still lacks: a 300-byte message at the
        // default 128 arrives as 128, 128 and 44.
        byte[] chunk = new byte[Math.min(inChunkSize, h[1] - part.size())];
        in.readFully(chunk);
        part.write(chunk);
        if (part.size() < h[1]) return null;
        byte[] payload = part.toByteArray();
        part.reset();
        // Message type 1 sets the incoming chunk size, with the top bit masked off.
        if (h[2] == 1) inChunkSize = ByteBuffer.wrap(payload).getInt() & 0x7FFFFFFF;
        // User control message (type 4) event 6 is a ping request; it is answered with the same
        // payload as event 7.
        if (h[2] == 4 && payload.length >= 6 && payload[1] == 6) {
            byte[] pong = payload.clone();
            pong[1] = 7;
            writeMessage(2, 4, 0, 0, pong, pong.length);
        }
        return new byte[][] {{(byte) h[2]}, payload};
    }

    private int readInt(int bytes) throws IOException {
        int value = 0;
        // Big-endian unsigned value: the bytes 0x00 0x01 0x2C give 300.
        for (int i = 0; i < bytes; i++) value = value << 8 | in.readUnsignedByte();
        return value;
    }

    private void writeCommand(int stream, String name, double transaction, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf0.write(body, name);
        Amf0.write(body, transaction);
        for (Object arg : args) Amf0.write(body, arg);
        // Commands on stream 0 use chunk stream 3; commands on the published stream use chunk
        // stream 8.
        writeMessage(stream == 0 ? 3 : 8, 20, stream, 0, body.toByteArray(), body.size());
    }

    // One message as a type 0 chunk followed by type 3 chunks of CHUNK_SIZE bytes
    private synchronized void writeMessage(int csid, int type, int stream, long timestamp, byte[] payload, int length) throws IOException {
        // Timestamps of 0xFFFFFF or more put 0xFFFFFF in the header and the full value as four
        // bytes at the start of every chunk.
        boolean extended = timestamp >= 0xFFFFFF;
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(length + 64);
        int ts = extended ? 0xFFFFFF : (int) timestamp;
        chunks.write(csid);
        chunks.write(ts >> 16); chunks.write(ts >> 8); chunks.write(ts);
        chunks.write(length >> 16); chunks.write(length >> 8); chunks.write(length);
        chunks.write(type);
        chunks.write(stream); chunks.write(stream >> 8); chunks.write(stream >> 16); chunks.write(stream >> 24);
        // Example: a 10,000-byte payload becomes the 12-byte header with 4096 bytes, then two
        // chunks of 4096 and 1808, each led by one byte 0xC0|csid. That byte works because every
        // csid used is below 64.
        for (int pos = 0; pos < length; pos += CHUNK_SIZE) {
            if (pos > 0) chunks.write(0xC0 | csid);
            if (extended) {
                chunks.write((int) (timestamp >> 24)); chunks.write((int) (timestamp >> 16)); chunks.write((int) (timestamp >> 8)); chunks.write((int) timestamp);
            }
            chunks.write(payload, pos, Math.min(CHUNK_SIZE, length - pos));
        }
        chunks.writeTo(out);
        out.flush();
        // Counts header bytes as well as payload, for getBytesSent.
        bytesSent += chunks.size();
    }

    /**
     * The AMF0 values that the commands use: number, boolean, string, object, null.
     */
    static final class Amf0 {
        /**
         * Type markers used: 5 null, 0 number as a big-endian double, 1 boolean, 3 object of
         * name/value pairs ending 00 00 09, and 2 string for anything else via toString().
         */
        static void write(ByteArrayOutputStream out, Object value) {
            if (value == null) {
                out.write(5);
            } else if (value instanceof Number) {
                out.write(0);
                out.write(ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array(), 0, 8);
            } else if (value instanceof Boolean) {
                out.write(1);
                out.write((Boolean) value ? 1 : 0);
            } else if (value instanceof Map) {
                out.write(3);
                // Keys must be Strings, and a HashMap gives no fixed property order.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    writeName(out, (String) e.getKey());
                    write(out, e.getValue());
                }
                out.write(0); out.write(0); out.write(9);
            } else {
                out.write(2);
                writeName(out, value.toString());
            }
        }

        private static void writeName(ByteArrayOutputStream out, String name) {
            byte[] b = name.getBytes(StandardCharsets.UTF_8);
            out.write(b.length >> 8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }

        static List<Object> decode(byte[] payload) {
            ByteBuffer b = ByteBuffer.wrap(payload);
            List<Object> values = new ArrayList<>();
            while (b.hasRemaining()) values.add(read(b));
            return values;
        }

        private static Object read(ByteBuffer b) {
            int type = b.get();
            switch (type) {
                case 0: return b.getDouble();
                case 1: return b.get() != 0;
                case 2: return readName(b);
                case 3:
                // Type 8 (ECMA array) differs from an object only by a four-byte count, which is
                // skipped here.
                case 8:
                    if (type == 8) b.getInt();
                    Map<String, Object> map = new HashMap<>();
                    while (true) {
                        String key = readName(b);
                        // An object ends at an empty name followed by marker 9; the marker is
                        // consumed.
                        if (key.isEmpty() && b.get(b.position()) == 9) {
                            b.get();
                            return map;
                        }
                        map.put(key, read(b));
                    }
                // Null (5) and every other marker return null without reading further bytes.
                default: return null;
            }
        }

        private static String readName(ByteBuffer b) {
            // A two-byte unsigned length, then that many UTF-8 bytes.
            byte[] s = new byte[b.getShort() & 0xFFFF];
            b.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }
    }
}

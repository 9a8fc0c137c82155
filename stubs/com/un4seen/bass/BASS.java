/*
 * Stand-in for the BASS audio library (com.un4seen.bass.BASS), which no registry serves.
 * Written from its callers in this project (PlayFragment, MainActivity) only: just the members they
 * call. No sound leaves the machine. A stream is opened over HTTP (lines after "\r\n" in the URL are
 * request headers; "Icy-MetaData: 1" is always sent), ICY metadata ("StreamTitle='...';") is cut out
 * of the body into BASS_TAG_META and fires META syncs, the WAV header gives rate, channels and bits,
 * and a daemon thread per stream consumes the PCM bytes at the byte rate while the channel plays.
 * END fires at the end of the data, STALL (data 0 stalled, 1 resumed) when data stops and comes back,
 * DOWNLOAD (data 0) when the server side ends the download. Levels come from the PCM samples last
 * consumed. Constant values are this stand-in's own, except those the callers compare as literals
 * (states 0 and 3, BASS_ERROR_ALREADY 14); the literal sync type 66304, tag 81920 and the config
 * options the callers pass are accepted and do nothing.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_SYNC_END = 1;
    public static final int BASS_SYNC_META = 2;
    public static final int BASS_SYNC_STALL = 3;
    public static final int BASS_SYNC_DOWNLOAD = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 5;

    public static final int BASS_TAG_META = 1;
    public static final int BASS_TAG_OGG = 2;

    public static final int BASS_FILEPOS_BUFFERING = 1;

    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_ALREADY = 14;
    private static final int ERROR_FILEOPEN = 2;
    private static final int ERROR_HANDLE = 5;
    private static final int ERROR_INIT = 8;
    private static final int ERROR_NOTAVAIL = 9;
    private static final int ERROR_FILEFORM = 10;
    private static final int ERROR_NOTPLAYING = 11;

    private static final int TIMEOUT_MS = 10000;
    /** Seconds of audio buffered before play starts or resumes after a stall. */
    private static final double PREBUFFER_SECONDS = 0.5;
    /** An endless stream's download waits while this much is buffered ahead of the position. */
    private static final double MAX_AHEAD_SECONDS = 5;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
    }

    private static final ThreadLocal<Integer> lastError = new ThreadLocal<>();
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<Integer, Object> config = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(0x10000);
    private static boolean initialized;

    private static boolean ok() {
        lastError.set(0);
        return true;
    }

    private static boolean fail(int code) {
        lastError.set(code);
        return false;
    }

    private static Stream stream(int handle) {
        Stream s = streams.get(handle);
        if (s == null)
            fail(ERROR_HANDLE);
        return s;
    }

    public static int BASS_ErrorGetCode() {
        Integer code = lastError.get();
        return code == null ? 0 : code;
    }

    /**
     * The device, rate and flags are ignored and no output device is opened, unlike BASS.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialized)
            return fail(BASS_ERROR_ALREADY);
        initialized = true;
        return ok();
    }

    public static boolean BASS_Free() {
        synchronized (BASS.class) {
            if (!initialized)
                return fail(ERROR_INIT);
            initialized = false;
        }
        for (Integer handle : new ArrayList<>(streams.keySet()))
            BASS_StreamFree(handle);
        return ok();
    }

    public static boolean BASS_SetConfig(int option, int value) {
        // Stores any option without checking it, and nothing here reads it back; BASS rejects
        // options it does not know.
        config.put(option, value);
        return ok();
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (value != null)
            config.put(option, value);
        return ok();
    }

    /** There are no plugins in the stand-in: nothing is loaded. */
    public static int BASS_PluginLoad(String file, int flags) {
        // Always fails here, unlike BASS, which loads the plugin file and returns its handle.
        fail(ERROR_FILEOPEN);
        return 0;
    }

    /**
     * Connects, reads the WAV header and buffers a little before it returns, as a blocking open
     * does; 0 (with an error code) when the server cannot be reached, answers other than 200 or
     * sends something other than WAV PCM.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        String[] lines = url.split("\r\n");
        HttpURLConnection conn;
        InputStream in;
        int metaint = 0;
        try {
            // The offset and flags are ignored in this stub; BASS starts the download at the
            // offset and honours the flags.
            conn = (HttpURLConnection) new URL(lines[0]).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Icy-MetaData", "1");
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0)
                    conn.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                fail(ERROR_FILEOPEN);
                return 0;
            }
            String mi = conn.getHeaderField("icy-metaint");
            if (mi != null)
                metaint = Integer.parseInt(mi.trim());
            in = conn.getInputStream();
        } catch (IOException | IllegalArgumentException e) {
            fail(ERROR_FILEOPEN);
            return 0;
        }
        Stream s = new Stream(nextHandle.getAndIncrement(), proc, user, conn);
        s.in = new IcyInputStream(in, metaint, s);
        try {
            // Only 8- or 16-bit WAV PCM opens here; BASS also decodes formats such as MP3 and OGG.
            if (!s.readHeader()) {
                conn.disconnect();
                fail(ERROR_FILEFORM);
                return 0;
            }
        } catch (IOException e) {
            conn.disconnect();
            fail(ERROR_FILEOPEN);
            return 0;
        }
        streams.put(s.handle, s);
        // The threads only advance the position, so no audio reaches a device, unlike BASS.
        s.start();
        s.awaitBuffer();
        ok();
        return s.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream s = streams.remove(handle);
        if (s == null)
            return fail(ERROR_HANDLE);
        s.close(true);
        return ok();
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null)
            return -1;
        if (mode != BASS_FILEPOS_BUFFERING) {
            fail(ERROR_NOTAVAIL);
            return -1;
        }
        synchronized (s) {
            ok();
            if (s.downloadDone)
                return 100;
            return Math.min(100, s.ahead() * 100 / Math.max(1, s.prebuffer()));
        }
    }

    public static int BASS_ChannelIsActive(int handle) {
        Stream s = stream(handle);
        if (s == null)
            return BASS_ACTIVE_STOPPED;
        synchronized (s) {
            ok();
            return s.state;
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        synchronized (s) {
            if (restart && s.length >= 0)
                s.pos = 0;
            s.setState(BASS_ACTIVE_PLAYING);
            return ok();
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        synchronized (s) {
            if (s.state != BASS_ACTIVE_PLAYING && s.state != BASS_ACTIVE_STALLED)
                return fail(ERROR_NOTPLAYING);
            s.setState(BASS_ACTIVE_PAUSED);
            return ok();
        }
    }

    /** Stops playing and downloading; the handle stays valid until BASS_StreamFree. */
    public static boolean BASS_ChannelStop(int handle) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        s.close(false);
        return ok();
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        // Leaves info untouched, unlike BASS, which fills it with the channel's format.
        return stream(handle) != null && ok();
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null)
            return -1;
        if (mode != BASS_POS_BYTE || s.length < 0) {
            fail(ERROR_NOTAVAIL);
            return -1;
        }
        ok();
        return s.length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null)
            return -1;
        if (mode != BASS_POS_BYTE) {
            fail(ERROR_NOTAVAIL);
            return -1;
        }
        synchronized (s) {
            ok();
            return s.pos;
        }
    }

    /** Only within the bytes already downloaded of a stream with a known length. */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        if (mode != BASS_POS_BYTE || s.length < 0)
            return fail(ERROR_NOTAVAIL);
        synchronized (s) {
            pos -= pos % s.blockAlign;
            if (pos < s.dataStart || pos > s.length || pos > s.dataStart + s.dataLen)
                return fail(BASS_ERROR_POSITION);
            s.pos = pos;
            s.setState(s.state);
            return ok();
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Stream s = stream(handle);
        if (s == null)
            return -1;
        ok();
        return pos < 0 ? -1 : (double) pos / s.byteRate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Stream s = stream(handle);
        if (s == null)
            return -1;
        ok();
        long bytes = (long) (pos * s.byteRate);
        return bytes - bytes % s.blockAlign;
    }

    /**
     * Peak level of each channel (0..1) over the last {@code length} seconds consumed; a mono
     * stream gives the same level in every slot of {@code levels}. All 0 unless playing.
     */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        synchronized (s) {
            for (int i = 0; i < levels.length; i++)
                levels[i] = 0;
            if (s.state != BASS_ACTIVE_PLAYING)
                return fail(ERROR_NOTPLAYING);
            long from = Math.max(s.dataStart, s.pos - (long) (length * s.byteRate));
            from -= from % s.blockAlign;
            int bytesPerSample = s.bits / 8;
            float[] peak = new float[s.chans];
            for (long p = from; p + s.blockAlign <= s.pos; p += s.blockAlign) {
                for (int c = 0; c < s.chans; c++) {
                    int at = (int) (p - s.dataStart) + c * bytesPerSample;
                    float v;
                    if (s.bits == 8)
                        v = Math.abs((s.data[at] & 0xff) - 128) / 128f;
                    else if (s.bits == 16)
                        v = Math.abs((short) ((s.data[at] & 0xff) | (s.data[at + 1] << 8))) / 32768f;
                    else
                        v = 0;
                    peak[c] = Math.max(peak[c], v);
                }
            }
            for (int i = 0; i < levels.length; i++)
                levels[i] = peak[Math.min(i, s.chans - 1)];
            return ok();
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = stream(handle);
        if (s == null)
            return 0;
        Sync sync = new Sync(nextHandle.getAndIncrement(), type, proc, user);
        synchronized (s) {
            s.syncs.add(sync);
        }
        ok();
        return sync.handle;
    }

    /** BASS_TAG_META: the last ICY metadata text; every other tag type: null. */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = stream(handle);
        if (s == null)
            return null;
        synchronized (s) {
            // Any other tag type, BASS_TAG_OGG included, gives null here; BASS returns that type's
            // tags when the stream has them.
            if (tags == BASS_TAG_META && s.meta != null) {
                ok();
                return s.meta;
            }
        }
        fail(ERROR_NOTAVAIL);
        return null;
    }

    private static final class Sync {
        final int handle;
        final int type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    /** One URL stream: its connection, downloaded PCM, playback position and state. */
    private static final class Stream {
        final int handle;
        final DOWNLOADPROC proc;
        final Object user;
        final HttpURLConnection conn;
        final List<Sync> syncs = new ArrayList<>();
        InputStream in;
        int rate, chans, bits, blockAlign, byteRate;
        /** Data bytes the header announces, -1 for an endless stream. */
        long length = -1;
        /** Downloaded PCM: stream bytes [dataStart, dataStart + dataLen) are data[0..dataLen). */
        byte[] data = new byte[0x10000];
        long dataStart;
        int dataLen;
        long pos;
        /** Bytes due but not yet consumed, and the time they were counted up to. */
        double carry;
        long clock;
        int state = BASS_ACTIVE_STOPPED;
        boolean downloadDone, closed, freed;
        String meta;

        Stream(int handle, DOWNLOADPROC proc, Object user, HttpURLConnection conn) {
            this.handle = handle;
            this.proc = proc;
            this.user = user;
            this.conn = conn;
        }

        /** RIFF/WAVE with a PCM "fmt " chunk, up to the start of the "data" chunk. */
        boolean readHeader() throws IOException {
            byte[] b = new byte[12];
            if (!readFully(b, 12) || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
                return false;
            while (true) {
                byte[] head = new byte[8];
                if (!readFully(head, 8))
                    return false;
                String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
                long size = le(head, 4, 4);
                if (id.equals("data")) {
                    length = (size == 0 || size == 0xFFFFFFFFL) ? -1 : size;
                    return byteRate > 0;
                }
                byte[] body = new byte[(int) size + (int) (size & 1)];
                if (!readFully(body, body.length))
                    return false;
                if (id.equals("fmt ")) {
                    if (le(body, 0, 2) != 1)
                        return false;
                    chans = (int) le(body, 2, 2);
                    rate = (int) le(body, 4, 4);
                    byteRate = (int) le(body, 8, 4);
                    blockAlign = (int) le(body, 12, 2);
                    bits = (int) le(body, 14, 2);
                    if (chans < 1 || blockAlign < 1 || (bits != 8 && bits != 16))
                        return false;
                }
            }
        }

        private boolean readFully(byte[] b, int n) throws IOException {
            for (int got = 0; got < n; ) {
                int r = in.read(b, got, n - got);
                if (r < 0)
                    return false;
                got += r;
            }
            return true;
        }

        private static long le(byte[] b, int off, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--)
                v = (v << 8) | (b[off + i] & 0xff);
            return v;
        }

        int prebuffer() {
            return Math.max(blockAlign, (int) (PREBUFFER_SECONDS * byteRate));
        }

        long ahead() {
            return dataStart + dataLen - pos;
        }

        void start() {
            Thread download = new Thread(this::download, "BASS download " + handle);
            download.setDaemon(true);
            download.start();
            Thread player = new Thread(this::play, "BASS play " + handle);
            player.setDaemon(true);
            player.start();
        }

        synchronized void awaitBuffer() {
            long until = System.currentTimeMillis() + TIMEOUT_MS;
            while (!downloadDone && !closed && ahead() < prebuffer() && System.currentTimeMillis() < until) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        synchronized void setState(int newState) {
            state = newState;
            carry = 0;
            clock = System.nanoTime();
            notifyAll();
        }

        /** Stops playback and the download; with free, no sync fires from now on. */
        void close(boolean free) {
            synchronized (this) {
                closed = true;
                freed |= free;
                state = BASS_ACTIVE_STOPPED;
                notifyAll();
            }
            conn.disconnect();
        }

        synchronized void append(byte[] b, int n) {
            if (dataLen + n > data.length) {
                if (length < 0) {
                    // An endless stream keeps only a second before the position, for the levels.
                    int drop = (int) Math.max(0, Math.min(dataLen, pos - byteRate - dataStart));
                    drop -= drop % blockAlign;
                    System.arraycopy(data, drop, data, 0, dataLen - drop);
                    dataLen -= drop;
                    dataStart += drop;
                }
                if (dataLen + n > data.length) {
                    byte[] bigger = new byte[Math.max(data.length * 2, dataLen + n)];
                    System.arraycopy(data, 0, bigger, 0, dataLen);
                    data = bigger;
                }
            }
            System.arraycopy(b, 0, data, dataLen, n);
            dataLen += n;
            notifyAll();
        }

        void download() {
            byte[] chunk = new byte[4096];
            try {
                while (true) {
                    synchronized (this) {
                        while (!closed && length < 0 && ahead() > MAX_AHEAD_SECONDS * byteRate)
                            wait(100);
                        if (closed)
                            break;
                    }
                    int want = chunk.length;
                    if (length >= 0) {
                        long left = length - dataStart - dataLen;
                        if (left <= 0)
                            break;
                        want = (int) Math.min(want, left);
                    }
                    int n = in.read(chunk, 0, want);
                    if (n < 0)
                        break;
                    if (proc != null)
                        proc.DOWNLOADPROC(ByteBuffer.wrap(chunk, 0, n), n, user);
                    append(chunk, n);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // the connection ended or broke: the download is over either way
            }
            conn.disconnect();
            boolean report;
            synchronized (this) {
                downloadDone = true;
                report = !closed;
                notifyAll();
            }
            if (report)
                fire(BASS_SYNC_DOWNLOAD, 0);
        }

        /** Consumes the buffered bytes at the byte rate while playing; reports stall, resume and end. */
        void play() {
            while (true) {
                int event = -1, data = 0;
                synchronized (this) {
                    if (freed)
                        return;
                    long now = System.nanoTime();
                    if (state == BASS_ACTIVE_PLAYING) {
                        carry += (now - clock) / 1e9 * byteRate;
                        clock = now;
                        long take = Math.min((long) carry, ahead());
                        take -= take % blockAlign;
                        pos += take;
                        carry -= take;
                        if (ahead() < blockAlign) {
                            if (downloadDone) {
                                state = BASS_ACTIVE_STOPPED;
                                event = BASS_SYNC_END;
                            } else {
                                state = BASS_ACTIVE_STALLED;
                                event = BASS_SYNC_STALL;
                            }
                        }
                    } else if (state == BASS_ACTIVE_STALLED && (downloadDone || ahead() >= prebuffer())) {
                        setState(BASS_ACTIVE_PLAYING);
                        event = BASS_SYNC_STALL;
                        data = 1;
                    }
                    if (event < 0) {
                        try {
                            wait(state == BASS_ACTIVE_PLAYING || state == BASS_ACTIVE_STALLED ? 20 : 0);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                }
                fire(event, data);
            }
        }

        void metadata(String text) {
            synchronized (this) {
                if (text.isEmpty() || text.equals(meta))
                    return;
                meta = text;
            }
            fire(BASS_SYNC_META, 0);
        }

        void fire(int type, int data) {
            List<Sync> matching = new ArrayList<>();
            synchronized (this) {
                if (freed)
                    return;
                for (Sync sync : syncs)
                    if (sync.type == type)
                        matching.add(sync);
            }
            for (Sync sync : matching) {
                try {
                    sync.proc.SYNCPROC(sync.handle, handle, data, sync.user);
                } catch (RuntimeException e) {
                    // a caller's callback failing must not end the stream's thread
                }
            }
        }
    }

    /** Removes the ICY metadata blocks (a length byte times 16, every metaint bytes) from a body. */
    private static final class IcyInputStream extends InputStream {
        private final InputStream in;
        private final int metaint;
        private final Stream stream;
        private int untilMeta;

        IcyInputStream(InputStream in, int metaint, Stream stream) {
            this.in = in;
            this.metaint = metaint;
            this.stream = stream;
            this.untilMeta = metaint;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (metaint > 0 && untilMeta == 0) {
                int blocks = in.read();
                if (blocks < 0)
                    return -1;
                byte[] text = new byte[blocks * 16];
                for (int got = 0; got < text.length; ) {
                    int r = in.read(text, got, text.length - got);
                    if (r < 0)
                        return -1;
                    got += r;
                }
                int end = text.length;
                while (end > 0 && text[end - 1] == 0)
                    end--;
                if (end > 0)
                    stream.metadata(new String(text, 0, end, StandardCharsets.UTF_8));
                untilMeta = metaint;
            }
            int r = in.read(b, off, metaint > 0 ? Math.min(len, untilMeta) : len);
            if (r > 0 && metaint > 0)
                untilMeta -= r;
            return r;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}

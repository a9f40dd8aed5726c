package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the recitation CDN (cdn.islamic.network), which can't be reached here. It answers
 * GET /quran/audio/<kbps>/<edition>/<global ayah>.mp3 and
 * GET /quran/audio-surah/128/<edition>/<surah>.mp3 on 127.0.0.1 with audio computed from the
 * request: a WAV tone whose length and pitch follow the number. An edition it does not serve, a
 * number out of range (ayah 1-6236, surah 1-114) or any other path gets 404.
 *
 * Start: java stubs/cdn/CdnStub.java [port]   (default 8089), then run the app with
 * -Dvelvotra.cdn=http://127.0.0.1:<port>
 */
public class CdnStub {
    /** The editions this CDN serves: those of the app's reciter list. */
    static final List<String> EDITIONS = Arrays.asList("ar.alafasy", "ar.husary", "ar.minshawi",
            "ar.abdulbasitmurattal", "ar.abdurrahmaansudais", "ar.saoodshuraym", "ar.mahermuaiqly", "ar.shaatree");
    static final Pattern AYAH = Pattern.compile("/quran/audio/\\d+/([^/]+)/(\\d+)\\.mp3");
    static final Pattern SURAH = Pattern.compile("/quran/audio-surah/128/([^/]+)/(\\d+)\\.mp3");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CdnStub::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Matcher a = AYAH.matcher(path), s = SURAH.matcher(path);
        byte[] body = null;
        if (a.matches() && served(a, 6236)) body = tone(Integer.parseInt(a.group(2)), 300);
        else if (s.matches() && served(s, 114)) body = tone(Integer.parseInt(s.group(2)), 2000);
        if (!"GET".equals(x.getRequestMethod()) || body == null) {
            x.sendResponseHeaders(404, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        }
        x.close();
    }

    static boolean served(Matcher m, int last) {
        int n = Integer.parseInt(m.group(2));
        return EDITIONS.contains(m.group(1)) && n >= 1 && n <= last;
    }

    /** 8 kHz 8-bit mono PCM in a WAV file: base ms plus 10 ms a number, pitch from the number. */
    static byte[] tone(int n, int baseMs) {
        int samples = 8 * (baseMs + 10 * (n % 100));
        double hz = 220 + n % 440;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes());
        le(b, 36 + samples, 4);
        b.writeBytes("WAVEfmt ".getBytes());
        le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2);
        b.writeBytes("data".getBytes());
        le(b, samples, 4);
        for (int i = 0; i < samples; i++) b.write(128 + (int) (100 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) b.write(v >> (8 * i));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("recitation CDN stand-in on http://127.0.0.1:" + port);
    }
}

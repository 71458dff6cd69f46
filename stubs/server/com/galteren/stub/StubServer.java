/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * StubServer: an HTTPS server (a small HTTP/1.1 transport of its own on an SSLServerSocket, key from
 * the stub.keystore setting) on stub.port that serves every request through a small router, checking
 * OAuth 1.0a signatures under /api and /report. It reads request bodies by Content-Length (answering
 * Expect: 100-continue, which Apache's client sends). Response header names go out exactly as the
 * handlers give them (the app's Scribe client looks them up case-sensitively); one request per
 * connection.
 */
package com.galteren.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer
{
    /** A route's handler. */
    public interface Handler
    {
        Reply handle(Call call) throws Exception;
    }

    /** JVM-wide marker (system properties are shared by every class loader) of the started server. */
    private static final String MARK = "stub.server.started";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Path prefixes whose requests must carry a valid OAuth signature. */
    private static final String[] SIGNED = { "/api", "/report" };
    /** Transport limits: worker threads, idle read timeout. */
    private static final int THREADS = 16;
    private static final int READ_TIMEOUT_MS = 30_000;
    /** HTTP's date format (IMF-fixdate, RFC 1123 with a two-digit day). */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private static StubServer instance;

    private final int port;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Set<String> consumerOnly = ConcurrentHashMap.newKeySet();

    private static final class Route
    {
        final String method;
        final String prefix;
        final Handler handler;

        Route(String method, String prefix, Handler handler)
        {
            this.method = method;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private StubServer(int port)
    {
        this.port = port;
    }

    /**
     * Starts the server once per JVM and returns it. Robolectric loads this class again in each
     * sandbox class loader; a later call from another class loader finds the JVM-wide marker and
     * returns an instance for the same port that does not listen: the server of the first start
     * answers, with that class loader's StubState.
     */
    public static synchronized StubServer start()
    {
        if (instance != null)
        {
            return instance;
        }
        int port = Integer.getInteger("stub.port", 18443);
        String owner = "port " + port + ", class loader " + StubServer.class.getClassLoader();
        if (System.getProperties().putIfAbsent(MARK, owner) != null)
        {
            instance = new StubServer(port);
            return instance;
        }
        try
        {
            StubServer s = new StubServer(port);
            StubState.load();
            AuthApi.register(s);
            CourseApi.register(s);
            WordApi.register(s);
            DialogApi.register(s);
            RecognizerApi.register(s);
            VptApi.register(s);
            s.listen();
            instance = s;
            System.err.println("stub server: https://localhost:" + port + " (data " + StubState.dataDir() + ")");
            return s;
        }
        catch (Exception e)
        {
            System.getProperties().remove(MARK);
            throw new IllegalStateException("stand-in server could not start on port " + port + ": " + e, e);
        }
    }

    /** Runs the server alone: starts it and blocks. */
    public static void main(String[] args) throws InterruptedException
    {
        start();
        new CountDownLatch(1).await();
    }

    /** Registers a handler for method ("GET", "POST", ..., or null for any) and a path prefix. */
    public void route(String method, String pathPrefix, Handler h)
    {
        routes.add(new Route(method, pathPrefix, h));
    }

    /** Lets consumer-signed requests without an access token reach this exact path (under /api, /report). */
    public void allowConsumerOnly(String path)
    {
        consumerOnly.add(path);
    }

    public int port()
    {
        return port;
    }

    /** "https://localhost:PORT". */
    public String baseUrl()
    {
        return "https://localhost:" + port;
    }

    private void listen() throws Exception
    {
        String keystore = System.getProperty("stub.keystore", "target/stub-tls/server.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = tls.getServerSocketFactory().createServerSocket();
        try
        {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        }
        catch (IOException e)
        {
            server.close();
            throw e;
        }
        ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> daemon(r, "stub-server"));
        daemon(() -> accept(server, pool), "stub-server-accept").start();
    }

    private static Thread daemon(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void accept(ServerSocket server, ExecutorService pool)
    {
        while (!server.isClosed())
        {
            try
            {
                Socket socket = server.accept();
                pool.execute(() -> connection(socket));
            }
            catch (IOException e)
            {
                System.err.println("stub server: accept failed: " + e);
            }
        }
    }

    /** Serves the one request of a connection (TLS handshake on first read), then closes it. */
    private void connection(Socket socket)
    {
        try (socket)
        {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            Call call;
            try
            {
                call = readCall(in, out);
            }
            catch (ProtocolException | IllegalArgumentException e)
            {
                System.err.println("stub bad request: " + e.getMessage());
                respond(out, Reply.status(400, e.getMessage()));
                return;
            }
            if (call != null)
            {
                Reply reply = serve(call);
                System.err.println("stub " + call.method() + " " + call.path() + " " + reply.code());
                respond(out, reply);
            }
        }
        catch (IOException e)
        {
            System.err.println("stub server: connection failed: " + e);
        }
    }

    /** Reads a request; null if the client closed the connection before sending one. */
    private static Call readCall(InputStream in, OutputStream out) throws IOException
    {
        String line = readLine(in);
        while (line != null && line.isEmpty())
        {
            line = readLine(in);
        }
        if (line == null)
        {
            return null;
        }
        String[] request = line.split(" ", -1);
        if (request.length != 3)
        {
            throw new ProtocolException("bad request line: " + line);
        }
        URI uri = URI.create(request[1]);
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        while (!(line = requireLine(in)).isEmpty())
        {
            int colon = line.indexOf(':');
            if (colon < 0)
            {
                throw new ProtocolException("bad header line: " + line);
            }
            headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                    .add(line.substring(colon + 1).trim());
        }
        String length = first(headers, "Content-Length");
        int size = length == null ? 0 : Integer.parseInt(length.trim());
        if (size > 0 && request[2].equals("HTTP/1.1") && "100-continue".equalsIgnoreCase(first(headers, "Expect")))
        {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        return new Call(request[0], uri.getPath(), uri.getRawPath(), uri.getRawQuery(), headers, readFully(in, size));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException
    {
        byte[] b = in.readNBytes(n);
        if (b.length < n)
        {
            throw new EOFException("request body ended early");
        }
        return b;
    }

    private static String requireLine(InputStream in) throws IOException
    {
        String line = readLine(in);
        if (line == null)
        {
            throw new EOFException("request ended early");
        }
        return line;
    }

    /** A line (ISO-8859-1, without CRLF or LF), or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; sb.append((char) b))
        {
            if (b < 0)
            {
                if (sb.length() == 0)
                {
                    return null;
                }
                throw new EOFException("request ended in a line");
            }
        }
        int n = sb.length();
        return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
    }

    /** A header's first value (the map's name lookup is case-insensitive), or null. */
    static String first(Map<String, List<String>> headers, String name)
    {
        List<String> v = headers.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /**
     * Writes the reply: status line, the handler's headers with their names as given, Date,
     * Content-Type, Content-Length and Connection: close.
     */
    private static void respond(OutputStream out, Reply reply) throws IOException
    {
        int code = reply.code();
        byte[] body = reply.bytes();
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
        for (Map.Entry<String, String> e : reply.headers().entrySet())
        {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        h.append("Date: ").append(HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        if (reply.contentType() != null)
        {
            h.append("Content-Type: ").append(reply.contentType()).append("\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int code)
    {
        return switch (code)
        {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 409 -> "Conflict";
            case 500 -> "Internal Server Error";
            default -> "";
        };
    }

    /** Routes the call; a handler's exception or missing reply becomes a 500. */
    private Reply serve(Call call)
    {
        try
        {
            Reply reply = dispatch(call);
            return reply != null ? reply : Reply.status(500, "handler gave no reply");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Reply.status(500, String.valueOf(e.getMessage() != null ? e.getMessage() : e));
        }
    }

    private Reply dispatch(Call call) throws Exception
    {
        String path = call.path();
        for (String p : SIGNED)
        {
            if (under(path, p))
            {
                String error = OAuthCheck.verify(call, consumerOnly.contains(path));
                if (error != null)
                {
                    return Reply.status(401, error);
                }
            }
        }
        Route best = null;
        for (Route r : routes)
        {
            if ((r.method == null || r.method.equalsIgnoreCase(call.method())) && under(path, r.prefix)
                    && (best == null || r.prefix.length() > best.prefix.length()))
            {
                best = r;
            }
        }
        if (best == null)
        {
            return Reply.status(404, "no route for " + call.method() + " " + path);
        }
        call.prefix = best.prefix;
        return best.handler.handle(call);
    }

    /** Whether path is prefix itself or lies below it ("/api/units" is under "/api", "/apix" is not). */
    private static boolean under(String path, String prefix)
    {
        return path.equals(prefix) || path.startsWith(prefix) && path.charAt(prefix.length()) == '/';
    }
}

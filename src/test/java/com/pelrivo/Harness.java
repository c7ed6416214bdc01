package com.pelrivo;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ThrowableString;
import com.pelrivo.stubs.Engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the programs' own main in this JVM against the engine stand-in on loopback, and sends
 * them requests as the engine's admin would.
 */
public final class Harness {

    public static final String MODEL = "CreditCheck";
    public static Engine engine;

    private Harness() {
    }

    /** The one engine of this JVM; the M_WARE_* properties point the servlets at it. */
    public static synchronized Engine engine() throws IOException {
        if (engine == null) {
            // the engines of the tests give out ports below the ephemeral range, each its own span
            engine = new Engine(0, 20000 + (int) (Math.random() * 6000), MODEL);
            engine.start();
            Path varDir = Files.createTempDirectory("m_ware");
            for (String dir : new String[] {"M_WARE_TID", "M_WARE_LOGS", "M_WARE_CONFIGDIR"}) {
                System.setProperty(dir, Files.createDirectories(varDir.resolve(dir)).toString());
            }
            System.setProperty("M_WARE_ENGINEHOSTNAME", "localhost");
            System.setProperty("M_WARE_ENGINESOCKET", Integer.toString(engine.getPort()));
        }
        return engine;
    }

    /** Starts a program's main as its launcher would and returns the port the engine gave it. */
    public static int start(String mainClass, String name) throws Exception {
        return start(engine(), mainClass, name);
    }

    /** Starts a program registered with the given engine. */
    public static int start(Engine with, String mainClass, String name) throws Exception {
        engine();
        System.setProperty("M_WARE_ENGINESOCKET", Integer.toString(with.getPort()));
        String procName = mainClass.substring(mainClass.lastIndexOf('.') + 1);
        String[] args = {procName, name, "-noredirect"};
        long registered = registrations(with, name);
        Thread main = new Thread(() -> {
            try {
                Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }, name);
        main.setDaemon(true);
        main.start();
        for (int tries = 0; registrations(with, name) == registered; tries++) {
            if (tries == 200) {
                throw new AssertionError(name + " did not register");
            }
            Thread.sleep(100);
        }
        System.setProperty("M_WARE_ENGINESOCKET", Integer.toString(engine.getPort()));
        return portOf(with, name);
    }

    static long registrations(Engine with, String name) {
        return with.received.stream().filter(r -> "Register Servlet".equals(r.get("sysRequest"))
                && name.equals(r.get("sysRequestedName"))).count();
    }

    /** Waits until the engine lists the servlet and returns its port. */
    public static int portOf(String name) throws Exception {
        return portOf(engine, name);
    }

    public static int portOf(Engine with, String name) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            NameValueTyp list = sendTo(with.getPort(), "sysClientId", "test", "sysRequest", "List Ping Servlets");
            for (int i = 0; list.containsKey("sysServletInstanceName" + i); i++) {
                if (list.get("sysServletInstanceName" + i).equals(name)) {
                    return Integer.parseInt(list.get("sysServletPort" + i));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " did not register");
    }

    /** Sends name, value, ... to a port on this host, waiting for the listener to come up. */
    public static NameValueTyp sendTo(int port, String... pairs) throws Exception {
        NameValueTyp request = new NameValueTyp();
        for (int i = 0; i < pairs.length; i += 2) {
            request.put(pairs[i], pairs[i + 1]);
        }
        for (int tries = 0; ; tries++) {
            try {
                return Engine.send("localhost", port, request);
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            } catch (ThrowableString e) {
                throw new AssertionError(e.getMessage());
            }
        }
    }

    /** Configures a web connector's model and port and sets it running. */
    public static void startWeb(int servletPort, int httpPort) throws Exception {
        ok(sendTo(servletPort, "sysClientId", "admin", "sysRequest", "Set Param",
                "sysParamName", "Model (triggered if not blank)", "sysParamValue", MODEL));
        ok(sendTo(servletPort, "sysClientId", "admin", "sysRequest", "Set Param",
                "sysParamName", "Http Port", "sysParamValue", Integer.toString(httpPort)));
        ok(sendTo(servletPort, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run"));
    }

    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The whole answer of a web server to GET path. */
    public static byte[] httpGet(int port, String path) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return s.getInputStream().readAllBytes();
        }
    }

    /** The bytes of files under html/, one after another, with CR LF after a header file. */
    public static byte[] htmlFiles(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : names) {
            out.write(Files.readAllBytes(Path.of("html", name)));
            if (name.endsWith("header")) {
                out.write(new byte[] {13, 10});
            }
        }
        return out.toByteArray();
    }

    public static NameValueTyp ok(NameValueTyp reply) {
        if ("-1".equals(reply.get("sysResultStatus"))) {
            fail(reply.get("sysResultString"));
        }
        return reply;
    }

    public static void failed(NameValueTyp reply, String message) {
        assertNotEquals(-1, reply.get("sysResultString").indexOf(message), reply.get("sysResultString"));
        if (!"-1".equals(reply.get("sysResultStatus"))) {
            fail("status " + reply.get("sysResultStatus"));
        }
    }
}

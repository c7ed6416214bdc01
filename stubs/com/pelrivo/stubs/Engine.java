/*
 * STAND-IN for the engine, the product's central server, which is not part of this code. It does
 * only what the servlets ask of it: it registers them, lists its models and the servlets to ping,
 * forgets a servlet marked unavailable and takes model runs, printing every request it gets. With
 * "send" it sends one request to a servlet and prints the reply, as the engine's admin would.
 *
 *   serve PORT FIRST_SERVLET_PORT [MODEL ...]
 *   send HOST PORT NAME=VALUE ...
 */
package com.pelrivo.stubs;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.ThrowableString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine extends Thread {

    private final ServerSocket listener;
    private final List<String> models = new ArrayList<>();
    private final Map<String, String[]> servlets = new LinkedHashMap<>();   // name -> host, port
    private int nextPort;
    private int counter = 0;

    /** Every request received, in arrival order. */
    public final List<NameValueTyp> received = new CopyOnWriteArrayList<>();

    public Engine(int port, int firstServletPort, String... models) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        nextPort = firstServletPort;
        Collections.addAll(this.models, models);
        setDaemon(true);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening; returns once no accept can take a connection any more. */
    public void close() throws IOException, InterruptedException {
        listener.close();
        join();
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                new Thread(() -> handle(s)).start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.err.println("Engine: " + e.getMessage());
                }
            }
        }
    }

    private void handle(Socket s) {
        try {
            SocketObj sok = new SocketObj(s);
            NameValueTyp request = new NameValueTyp();
            sok.read(request);
            NameValueTyp copy = (NameValueTyp) request.clone();
            print("Engine received a request, answered with its pairs:", answer(request));
            sok.write(request);
            received.add(copy);
            sok.close();
        } catch (ThrowableString e) {
            System.err.println("Engine: " + e.getMessage());
        }
    }

    /** Fills the reply into the request, as the servlets expect. */
    protected synchronized NameValueTyp answer(NameValueTyp r) {
        String request = r.containsKey("sysRequest") ? r.get("sysRequest") : "";
        r.put("sysResultStatus", "0");
        if (request.equals("Register Servlet")) {
            String name = r.containsKey("sysRequestedName") ? r.get("sysRequestedName")
                    : r.get("sysServletTypeName") + "_" + (++counter);
            String port = r.containsKey("sysAssignedPort") ? r.get("sysAssignedPort")
                    : Integer.toString(nextPort++);
            servlets.put(name, new String[] {r.get("sysServletHostName"), port});
            r.put("sysResultString", "OK");
            r.put("sysAssignedName", name);
            r.put("sysAssignedPort", port);
        } else if (request.equals("List Models")) {
            for (int i = 0; i < models.size(); i++) {
                r.put("sysModelName" + i, models.get(i));
            }
        } else if (request.equals("List Ping Servlets")) {
            int i = 0;
            for (Map.Entry<String, String[]> e : servlets.entrySet()) {
                r.put("sysServletInstanceName" + i, e.getKey());
                r.put("sysServletHost" + i, e.getValue()[0]);
                r.put("sysServletPort" + i++, e.getValue()[1]);
            }
        } else if (request.equals("Mark Servlet Unavailable")) {
            servlets.remove(r.get("sysInstanceName"));
        } else if (r.containsKey("sysTransName")) {
            if (!models.contains(r.get("sysTransName"))) {
                r.put("sysResultStatus", "-1");
                r.put("sysResultString", "unknown model: " + r.get("sysTransName"));
            }
        } else {
            r.put("sysResultStatus", "-1");
            r.put("sysResultString", "unknown request: " + request);
        }
        return r;
    }

    /** Sends one request and returns the reply. */
    public static NameValueTyp send(String host, int port, NameValueTyp request) throws ThrowableString, IOException {
        SocketObj sok = new SocketObj(port, host);
        sok.write(request);
        NameValueTyp reply = new NameValueTyp();
        sok.read(reply);
        sok.close();
        return reply;
    }

    private static void print(String title, NameValueTyp map) {
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder(title).append('\n');
        for (String key : keys) {
            text.append(key).append('=').append(map.get(key)).append('\n');
        }
        System.out.print(text);
    }

    public static void main(String[] args) throws Exception, ThrowableString {
        if (args.length >= 3 && args[0].equals("serve")) {
            String[] models = java.util.Arrays.copyOfRange(args, 3, args.length);
            Engine engine = new Engine(Integer.parseInt(args[1]), Integer.parseInt(args[2]), models);
            System.out.println("Engine stand-in listening on port " + engine.getPort());
            engine.run();
        } else if (args.length >= 3 && args[0].equals("send")) {
            NameValueTyp request = new NameValueTyp();
            for (int i = 3; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                request.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
            print("", send(args[1], Integer.parseInt(args[2]), request));
        } else {
            System.err.println("usage: serve PORT FIRST_SERVLET_PORT [MODEL ...] | send HOST PORT NAME=VALUE ...");
            System.exit(2);
        }
    }
}

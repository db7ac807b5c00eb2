/*
 * Stand-in for the booths' cameras (http://api-dev.catcher.example:8080/camera/<booth>/<audience|playing>/<front|side|down>,
 * the URLs the crane stand-in hands the app). The real cameras can't be had. Each camera URL answers a
 * multipart/x-mixed-replace stream of JPEG frames drawn here (the camera's name and the frame number), a few
 * frames per second, until the client disconnects.
 */
package stubs;

import javax.imageio.ImageIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraServer {

    private static final Pattern CAMERA = Pattern.compile("/camera/(\\d+)/(audience|playing)/(front|side|down)");
    private static final String BOUNDARY = "frame";
    private static final long FRAME_MILLIS = 200;

    private ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /* the camera paths asked for, in order, for tests */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    public void start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    Thread t = new Thread(() -> serve(s), "camera-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers: not needed
            }
            OutputStream out = socket.getOutputStream();
            String path = requestLine[1];
            Matcher m = CAMERA.matcher(path);
            if (!requestLine[0].equals("GET") || !m.matches()) {
                out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            requested.add(path);
            String name = "BOOTH " + m.group(1) + " " + m.group(2).toUpperCase() + " " + m.group(3).toUpperCase();
            out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nCache-Control: no-cache\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int n = 1; ; n++) {
                // Each frame is a drawn image of the camera's name and the frame count, not a
                // picture from a real camera. With the 200 ms sleep, a client gets at most about
                // five frames a second.
                byte[] jpeg = draw(name, "FRAME " + n);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (or the server stopped)
        } finally {
            clients.remove(s);
        }
    }

    /** A 320x240 JPEG showing the lines (also the prize captures of ApiServer). */
    static byte[] draw(String... lines) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20, 0x30, 0x40));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 16, 110 + 30 * i);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}

/*
 * Runs UpdateChecker against a local HttpServer whose reply body and status the test changes
 * between checks, and captures the logger's lines from System.out. Because check returns at once,
 * the test polls the output, or the served count, before each assertion.
 */
package hu.galvolor.banDialog.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class UpdateCheckerTest {

    @Test
    void aNewerReleaseIsReportedTheSameIsNotAndAFailingServerWarns() throws Exception {
        // An array lets the handler lambda see values set after it was created.
        String[] answer = {"1.0.10"};
        AtomicInteger status = new AtomicInteger(200);
        AtomicInteger served = new AtomicInteger();
        // Port 0 asks for any free port, and the chosen port is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The counter rises only after the reply has been written and closed.
            served.incrementAndGet();
        });
        server.start();
        // The previous value is restored in the finally block.
        String url = System.getProperty("bandialog.update-url");
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        System.setProperty("bandialog.update-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/latest");
        UpdateChecker checker = new UpdateChecker(LoggerFactory.getLogger("bandialog"), "1.0.2");
        try {
            checker.check();
            await(output, "A newer BanDialog version is available: 1.0.10 (running 1.0.2).");
            status.set(500);
            checker.check();
            await(output, "WARN bandialog - The update check failed: status 500");
            status.set(200);
            // The same version as the running one must log nothing. With no line to wait for, the
            // test waits for the third request, then gives report 300 ms to run.
            answer[0] = "1.0.2";
            checker.check();
            while (served.get() < 3) {
                Thread.sleep(10);
            }
            Thread.sleep(300);
            // Only the first check may have logged at INFO.
            assertEquals(1, output.toString(StandardCharsets.UTF_8).split("INFO", -1).length - 1);
        } finally {
            server.stop(0);
            System.setOut(console);
            System.setProperty("bandialog.update-url", url);
        }
    }

    private static void await(ByteArrayOutputStream output, String text) throws InterruptedException {
        // Polls every 10 ms, up to 500 times, which is about five seconds.
        for (int i = 0; i < 500 && !output.toString(StandardCharsets.UTF_8).contains(text); i++) {
            Thread.sleep(10);
        }
        assertTrue(output.toString(StandardCharsets.UTF_8).contains(text), text);
    }
}

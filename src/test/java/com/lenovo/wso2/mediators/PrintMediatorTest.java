/*
 * Tests the print mediator against a local server socket that stands in for the printer. Each test
 * builds the mediator from a Synapse class element, gives it a message carrying IP, port and data
 * properties, and then reads what arrived on the socket. startPrinter opens a fresh listener
 * before each test and stopPrinter closes it, so printed() reads only from the current test's
 * port. Rejections are checked through the cause message of the SynapseException that mediate
 * throws.
 */
package com.lenovo.wso2.mediators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrintMediatorTest {
    private ServerSocket printer;
    private String port;

    @Before
    public void startPrinter() throws Exception {
        // Port 0 lets the system pick a free loopback port. The chosen number is read back on the
        // next line as the string the mediator is given.
        printer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = String.valueOf(printer.getLocalPort());
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /** Builds the mediator from a class element as Synapse does. */
    private static Mediator mediator(String timeout, String encoding) throws Exception {
        // Timeout and encoding are passed as property elements, so they reach the mediator the
        // same way they would from a deployed configuration.
        return MediatorFactoryFinder.getInstance().getMediator(AXIOMUtil.stringToOM(
                "<class xmlns='http://ws.apache.org/ns/synapse' name='com.lenovo.wso2.mediators.PrintMediator'>"
                + "<property name='timeout' value='" + timeout + "'/>"
                + "<property name='encoding' value='" + encoding + "'/></class>"), new Properties());
    }

    /** A message that waits twice at the barrier when printData is read. */
    private static MessageContext job(String ip, String port, String data, CyclicBarrier pause) throws Exception {
        SynapseConfiguration config = new SynapseConfiguration();
        MessageContext synCtx = new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), config,
                new Axis2SynapseEnvironment(config)) {
            @Override
            public Object getProperty(String key) {
                try {
                    // Only the printData read blocks, and it meets the test thread twice. The
                    // first await shows this job is inside mediate, and the second holds it there
                    // until the test has run another job through the same mediator.
                    if (pause != null && key.endsWith("printData")) {
                        pause.await();
                        pause.await();
                    }
                } catch (Exception e) {
                    // getProperty cannot throw checked exceptions, so a broken or interrupted
                    // barrier is wrapped.
                    throw new IllegalStateException(e);
                }
                return super.getProperty(key);
            }
        };
        // The mediator is given its inputs under these three keys.
        synCtx.setProperty("mediator.prop.printerIP", ip);
        synCtx.setProperty("mediator.prop.printerPort", port);
        synCtx.setProperty("mediator.prop.printData", data);
        return synCtx;
    }

    private static boolean mediate(String ip, String port, String data, String timeout, String encoding)
            throws Exception {
        return mediator(timeout, encoding).mediate(job(ip, port, data, null));
    }

    /** The bytes of the next job the printer takes. */
    private byte[] printed() throws Exception {
        // The two-second accept timeout turns a job that never connected into a
        // SocketTimeoutException, which rejectsBadJobs relies on.
        printer.setSoTimeout(2000);
        try (Socket job = printer.accept(); InputStream in = job.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reading to end of stream means the result is complete only after the mediator closes
            // its side of the connection.
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    private static void assertRejected(String message, String ip, String port, String data, String timeout)
            throws Exception {
        try {
            mediate(ip, port, data, timeout, "UTF-8");
            fail("accepted: " + message);
        } catch (SynapseException e) {
            // The reason is carried on the cause, not on the SynapseException itself. Only its
            // prefix is compared, so any trailing detail may vary.
            String reason = e.getCause().getMessage();
            assertTrue(reason, reason.startsWith(message));
        }
    }

    @Test
    public void printsLongJobWholeAndGoesOn() throws Exception {
        // A 2500-character label checks that a long job arrives whole, followed by exactly one
        // newline.
        char[] label = new char[2500];
        Arrays.fill(label, 'x');
        String data = new String(label);
        assertTrue(mediate("127.0.0.1", port, data, "5", "UTF-8"));
        assertArrayEquals((data + "\n").getBytes("UTF-8"), printed());
    }

    @Test
    public void printsInConfiguredEncoding() throws Exception {
        // These Chinese characters encode differently in GBK and UTF-8, so matching the GBK bytes
        // shows the configured encoding was used.
        String data = "\u4e2d\u6587 label \u6807\u7b7e";
        assertTrue(mediate("127.0.0.1", port, data, "5", "GBK"));
        assertArrayEquals((data + "\n").getBytes("GBK"), printed());
    }

    @Test(timeout = 30000)
    public void keepsConcurrentJobsApart() throws Exception {
        Mediator shared = mediator("5", "UTF-8");
        CyclicBarrier pause = new CyclicBarrier(2);
        // The first job parks inside mediate at the barrier while the main thread runs a second
        // job to a different listener.
        FutureTask<Boolean> first = new FutureTask<>(
                () -> shared.mediate(job("127.0.0.1", port, "first label", pause)));
        new Thread(first).start();
        try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Meets the first await, so the first job is now paused mid-mediation.
            pause.await();
            assertTrue(shared.mediate(job("127.0.0.1", String.valueOf(other.getLocalPort()), "second label", null)));
            // Releases the first job, which must still send its own data to its own port, not the
            // second job's.
            pause.await();
            assertTrue(first.get());
        }
        // Only the first label may reach printer, since the second job went to the other listener.
        assertArrayEquals("first label\n".getBytes("UTF-8"), printed());
    }

    @Test(timeout = 30000)
    public void timesOutConnectingToBusyPrinter() throws Exception {
        // The listener has a backlog of 1 and never accepts, so queued connections fill its
        // pending queue. Attempts that time out here are ignored.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Socket[] queued = new Socket[3];
            for (int i = 0; i < queued.length; i++) {
                queued[i] = new Socket();
                try {
                    queued[i].connect(busy.getLocalSocketAddress(), 500);
                } catch (SocketTimeoutException full) {
                }
            }
            // With a timeout of 1, the mediator's connection to the full listener is expected to
            // fail with the write error.
            assertRejected("Exception occurred when writing data to remote printer", "127.0.0.1",
                    String.valueOf(busy.getLocalPort()), "a label to print", "1");
        }
    }

    @Test
    public void rejectsBadJobs() throws Exception {
        String data = "a label to print";
        // A hostname is refused here, and the printed() call that follows confirms nothing
        // connected.
        assertRejected("PrintMediator: Invalid Printer IP Address - localhost", "localhost", port, data, "5");
        try {
            printed();
            fail("a rejected job reached the printer");
        } catch (SocketTimeoutException expected) {
        }
        // A port string with a leading zero is refused.
        assertRejected("PrintMediator: Invalid Printer Port - 09100", "127.0.0.1", "09100", data, "5");
        // A timeout of 121 is refused, while 5 and 1 are accepted in other tests.
        assertRejected("PrintMediator: Timeout must be set", "127.0.0.1", port, data, "121");
        // Nine characters of data are rejected on length.
        assertRejected("PrintMediator: The length of Print Data", "127.0.0.1", port, "123456789", "5");
        // Closing the listener makes the connection fail, and that failure is reported as the same
        // write error as in the busy case.
        printer.close();
        assertRejected("Exception occurred when writing data to remote printer", "127.0.0.1", port, data, "5");
    }
}

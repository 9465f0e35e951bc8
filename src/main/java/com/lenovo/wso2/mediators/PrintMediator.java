/*
 * Sends text taken from message context properties to a network printer over a plain TCP socket.
 * mediate reads the printer address, port and data, checks them against the two patterns and the
 * size limits, and then connects with the configured timeout. It writes the data, plus a trailing
 * newline, in chunks, and closes the stream and socket at the end. The encoding and timeout are
 * instance settings that every call shares. Each call opens and closes its own socket.
 */
package com.lenovo.wso2.mediators;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseLog;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

public class PrintMediator extends AbstractMediator implements ManagedLifecycle {
    private static Pattern IP_Pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Accepts a positive decimal with no leading zero, so "9100" matches but "0" and "08" do not.
     * There is no upper bound here, so a value such as "70000" passes and then fails when the
     * socket address is built, which lands in the catch block.
     */
    private static Pattern PORT_Pattern = Pattern.compile("^[1-9]\\d*$");
    private String encoding = "UTF-8";
    /**
     * Timeout in seconds, used both for connecting and for socket reads. The check in mediate
     * accepts values from 1 to 120.
     */
    private int timeout = 5;

    @Override
    public boolean mediate(MessageContext synCtx) {
        SynapseLog synLog = getLog(synCtx);
        if (synLog.isTraceOrDebugEnabled()) {
            synLog.traceOrDebug("Start : Print mediator");
        }
        // String.valueOf turns a missing property into the text "null", which then fails the IP
        // and port patterns.
        String printerIP = String.valueOf(synCtx.getProperty("mediator.prop.printerIP"));
        String printerPort = String.valueOf(synCtx.getProperty("mediator.prop.printerPort"));
        String printData = "";
        try {
            // Round-trips the data through the configured charset. A missing property yields
            // "null", which is only four characters and so trips the length check below.
            printData = new String(String.valueOf(synCtx.getProperty("mediator.prop.printData")).getBytes(encoding), encoding);
        } catch (UnsupportedEncodingException e) {
            handleException(
                    "Exception occurred when parsing printData with " + encoding + "\uff1a " + e.getMessage(),
                    synCtx);
        }
        if (printerIP == null || !validateIPAddress(printerIP)) {
            handleException("PrintMediator: Invalid Printer IP Address - " + printerIP, synCtx);
        }
        if (!validatePort(printerPort)) {
            handleException("PrintMediator: Invalid Printer Port - " + printerPort, synCtx);
        }
        if (this.timeout < 1 || this.timeout > 120) {
            handleException("PrintMediator: Timeout must be set during 3 - 120 seconds", synCtx);
        }

        if (printData == null || printData.length() < 10) {
            handleException("PrintMediator: The length of Print Data is less than 10 bytes", synCtx);
        }

        if (synLog.isTraceOrDebugEnabled()) {
            synLog.traceOrDebug("PrintMediator encoding : " + this.encoding + ", timeout : " + this.timeout + ", printerIP: "
                    + printerIP + ", printerPort: " + printerPort);
        }

        int length = 0;
        double sumL = 0;
        Socket socket = null;
        DataOutputStream dos = null;
        ByteArrayInputStream bais = null;
        try {
            // The appended newline is part of the payload and is counted in the expected byte
            // total.
            printData += "\n";
            // number of encoded bytes expected to be sent
            long len = printData.getBytes(encoding).length;
            socket = new Socket();
            // Converts seconds to milliseconds, for example 5 becomes 5000. This limits the connect
            // call and reads on the socket.
            socket.setSoTimeout(this.timeout * 1000);
            socket.connect(new InetSocketAddress(printerIP, Integer.parseInt(printerPort)), this.timeout * 1000);
            dos = new DataOutputStream(socket.getOutputStream());
            bais = new ByteArrayInputStream(printData.getBytes(encoding));
            byte[] sendBytes = new byte[1024];
            // Sends in 1024-byte chunks and flushes after each one. For example, 2500 bytes go out
            // as 1024, 1024 and 452, giving sumL = 2500.
            while ((length = bais.read(sendBytes, 0, sendBytes.length)) > 0) {
                sumL += length;
                dos.write(sendBytes, 0, length);
                dos.flush();
            }
            // Compares the bytes read from the buffer with the encoded length computed before
            // connecting.
            if (sumL != len) {
                handleException("Exception occurred when writing data to remote printer", synCtx);
            }
        } catch (Exception e) {
            handleException("Exception occurred when writing data to remote printer\uff1a " + e.getMessage(), synCtx);
        } finally {

            // Closes the data stream, then the byte buffer, then the socket. A failure at any step
            // is reported on its own, and the later closes still run.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    handleException(
                            "Exception occurred when writing data to remote printer\uff1a " + e.getMessage(),
                            synCtx);
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    handleException(
                            "Exception occurred when writing data to remote printer\uff1a " + e.getMessage(),
                            synCtx);
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    handleException(
                            "Exception occurred when writing data to remote printer\uff1a " + e.getMessage(),
                            synCtx);
                }
            }

            if (synLog.isTraceOrDebugEnabled()) {
                synLog.traceOrDebug("End : Print mediator");
            }
        }
        // Returns true so that the mediation sequence continues after printing.
        return true;
    }

    @Override
    public String getType() {
        return null;
    }

    /**
     * Exposes the traceState field inherited from AbstractMediator.
     */
    public int getTraceState() {
        return traceState;
    }

    public void setTraceState(int traceState) {
        this.traceState = traceState;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * The charset name set here is used both for the round-trip at the start and for the bytes
     * actually sent.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Holds no resources between calls, so there is nothing to release.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void init(SynapseEnvironment env) {
    }


    public boolean validateIPAddress(final String ip) {
        Matcher matcher = IP_Pattern.matcher(ip);
        return matcher.matches();
    }


    public boolean validatePort(final String port) {
        Matcher matcher = PORT_Pattern.matcher(port);
        return matcher.matches();
    }

}

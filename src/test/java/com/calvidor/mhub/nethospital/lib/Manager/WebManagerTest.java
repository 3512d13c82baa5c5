/*
 * Drives WebManager against a local PlatformWebService. The service's handler for function code
 * 20001 stores each decoded WebPacket and answers with a fixed JSON reply. Recorder turns the
 * IPlatFormCallBack calls into text and releases latches on the first OnSend and the first
 * OnReceive, so tests wait on the latches instead of sleeping. NethospitalConsts.WEB_ADDRESS is a
 * static field that tests overwrite, so setUp saves it and tearDown puts it back.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.web.PlatformWebService;

@RunWith(RobolectricTestRunner.class)
public class WebManagerTest {

    /**
     * The handler's fixed reply; assertAnswered checks that the callback receives these exact
     * bytes.
     */
    private static final byte[] REPLY = "{\"Code\":0,\"Msg\":\"成功\"}".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String savedWebAddress;
    private PlatformWebService service;
    private WebManager manager;
    /**
     * Written from the service's threads and read on the test thread, hence a copy-on-write list.
     */
    private final List<WebPacket> received = new CopyOnWriteArrayList<WebPacket>();
    private final Recorder recorder = new Recorder();

    /** Records the callbacks in order as text. */
    private static class Recorder implements IPlatFormCallBack {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        /**
         * Each latch starts at one, so only the first OnSend and the first OnReceive release them.
         */
        final CountDownLatch sent = new CountDownLatch(1);
        final CountDownLatch receivedReply = new CountDownLatch(1);
        /**
         * volatile because OnReceive sets it on a thread other than the one that reads it in
         * assertAnswered.
         */
        volatile byte[] data;

        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            calls.add("OnSend " + bizCode + " " + sendIndex + " " + funcCode + " " + lErrorCode);
            sent.countDown();
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
            calls.add("OnReceive " + bizCode + " " + sendIndex + " " + funcCode + " " + subCmd);
            data = recvData;
            receivedReply.countDown();
        }

        @Override
        public void OnMessage() {
        }
    }

    @Before
    public void setUp() throws Exception {
        savedWebAddress = NethospitalConsts.WEB_ADDRESS;
        service = new PlatformWebService(tmp.newFolder("files"));
        service.start(0);
        service.handle(20001, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) {
                received.add(request);
                return REPLY;
            }
        });
    }

    @After
    public void tearDown() {
        // A test that fails before creating its manager leaves this field null.
        if (manager != null) {
            manager.stop();
        }
        service.stop();
        NethospitalConsts.WEB_ADDRESS = savedWebAddress;
    }

    /**
     * Waits up to ten seconds for a reply. It then checks that exactly one request arrived with
     * the given codes, sendIndex -1, the token and the body. It also checks that OnSend reported
     * 11111 before OnReceive and that the reply bytes reached the callback.
     */
    private void assertAnswered(int bizCode, int funcCode, int subCmd, long token, byte[] data) throws Exception {
        assertTrue(recorder.receivedReply.await(10, TimeUnit.SECONDS));
        assertEquals(1, received.size());
        WebPacket request = received.get(0);
        assertEquals(funcCode, request.funcCode);
        assertEquals(bizCode, request.bizCode);
        assertEquals(subCmd, request.subCmd);
        assertEquals(-1, request.sendIndex);
        assertEquals(token, request.token);
        assertArrayEquals(data, request.data);
        // The calls are compared as the text Recorder built, so the order OnSend then OnReceive is
        // part of the check.
        assertEquals("OnSend " + bizCode + " -1 " + funcCode + " 11111", recorder.calls.get(0));
        assertEquals("OnReceive " + bizCode + " -1 " + funcCode + " " + subCmd, recorder.calls.get(1));
        assertArrayEquals(REPLY, recorder.data);
    }

    @Test
    public void sendToWebAddressReachesHandlerAndCallsBack() throws Exception {
        NethospitalConsts.WEB_ADDRESS = service.getAddress();
        byte[] data = "{\"Phone\":\"13800000000\"}".getBytes(StandardCharsets.UTF_8);
        manager = new WebManager(false, recorder);
        manager.start();
        // The overload without an address targets WEB_ADDRESS, and the request must carry token 0.
        manager.send(-1, 7, 20001, 3, data);
        assertAnswered(7, 20001, 3, 0L, data);
    }

    @Test
    public void sendToHospitalAddressCarriesToken() throws Exception {
        byte[] data = "{\"UserID\":5}".getBytes(StandardCharsets.UTF_8);
        manager = new WebManager(false, recorder);
        manager.start();
        // The hospital address is passed directly here, and its token must arrive in the packet.
        manager.send(service.getAddress(), 123456789012L, -1, 9, 20001, 0, data);
        assertAnswered(9, 20001, 0, 123456789012L, data);
    }

    @Test
    public void hospitalAddressWithAPathGetsTheServicePathAfterASlash() throws Exception {
        CountDownLatch reached = new CountDownLatch(1);
        // This page is reached only if the service path is added after the address's own /site
        // path with a slash between them.
        service.page("/site/Services/rpcservice.ashx", query -> {
            reached.countDown();
            return "";
        });
        manager = new WebManager(false, recorder);
        manager.start();
        manager.send(service.getAddress() + "/site", 1L, -1, 9, 20001, 0, null);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void encryptedSendIsDecryptedByServiceAndReply() throws Exception {
        NethospitalConsts.WEB_ADDRESS = service.getAddress();
        byte[] data = "{\"PassWord\":\"秘密\"}".getBytes(StandardCharsets.UTF_8);
        // With encryption on, the handler must still receive the original bytes, because
        // assertAnswered compares them with data.
        manager = new WebManager(true, recorder);
        manager.start();
        manager.send(-1, 7, 20001, 1, data);
        assertAnswered(7, 20001, 1, 0L, data);
    }

    @Test
    public void sendToClosedPortReportsFailureWithoutReceive() throws Exception {
        // Binding port 0 and then closing the socket leaves a port number that most likely has no
        // listener.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        NethospitalConsts.WEB_ADDRESS = "http://127.0.0.1:" + port;
        manager = new WebManager(false, recorder);
        manager.start();
        manager.send(-1, 7, 20001, 3, null);
        assertTrue(recorder.sent.await(10, TimeUnit.SECONDS));
        // This short wait must time out, because a failed send must not be followed by OnReceive.
        assertFalse(recorder.receivedReply.await(300, TimeUnit.MILLISECONDS));
        assertEquals(1, recorder.calls.size());
        assertTrue(recorder.calls.get(0).startsWith("OnSend 7 -1 20001 "));
        // The failure must report an error code other than the 11111 that a successful send
        // reports.
        assertNotEquals("OnSend 7 -1 20001 11111", recorder.calls.get(0));
    }
}

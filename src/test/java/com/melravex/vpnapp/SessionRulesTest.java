/*
 * Plain JUnit checks of the session rules, with no Android runtime. They cover how a start context
 * is validated against a config, what a filter update may change, the close request body and both
 * forms of close ack, how close replies are framed, and how operations are queued. Configs are
 * built from small JSON helpers, so each case changes one field against a known-good baseline.
 */
package com.melravex.vpnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the connect and close jobs rest on: start context, close framing, close ack, operation order. */
public class SessionRulesTest {
    private static final String CONTEXT = "{\"host\":\"127.0.0.1\",\"uuid\":\"u1\",\"publicKey\":\"pk\",\"protocol\":0}";

    /**
     * Builds a vless outbound with reality security, the public key "pk" and one vnext address.
     * With a dialer, its sockopt names another outbound's tag to dial through.
     */
    private static String vless(String tag, String address, String dialer) throws Exception {
        JSONObject stream = new JSONObject().put("security", "reality").put("realitySettings", new JSONObject().put("publicKey", "pk"));
        if (dialer != null) stream.put("sockopt", new JSONObject().put("dialerProxy", dialer));
        return new JSONObject().put("tag", tag).put("protocol", "vless").put("streamSettings", stream)
                .put("settings", new JSONObject().put("vnext", new org.json.JSONArray().put(new JSONObject().put("address", address)))).toString();
    }

    /**
     * Joins raw JSON strings without escaping, so each argument must already be valid JSON.
     */
    private static String config(String... outbounds) {
        return "{\"outbounds\":[" + String.join(",", outbounds) + "]}";
    }

    @Test
    public void startContextMustMatchTheVisibleVlessOutbound() throws Exception {
        String direct = "{\"protocol\":\"freedom\"}";
        // With only a freedom outbound, an empty context is valid and yields null, since there is
        // no uuid. Passing a context with no vless outbound is refused. A socks outbound is
        // refused even without a context.
        assertNull(VpnStartContext.INSTANCE.validate(config(direct), ""));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config(direct), CONTEXT));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config("{\"protocol\":\"socks\"}"), ""));
        assertEquals("u1", VpnStartContext.INSTANCE.validate(config(vless("a", "127.0.0.1", null), direct), CONTEXT));
        // A second vless with another address is accepted only when it dials through the checked
        // outbound "a". Naming an unknown tag, or a second unchained vless, is refused.
        assertEquals("u1", VpnStartContext.INSTANCE.validate(config(vless("a", "127.0.0.1", null), vless("b", "10.9.9.9", "a")), CONTEXT));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config(vless("a", "127.0.0.1", null), vless("b", "10.9.9.9", "x")), CONTEXT));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config(vless("a", "127.0.0.1", null), vless("b", "127.0.0.1", null)), CONTEXT));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config(vless("a", "::1", null)), CONTEXT));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config(vless("a", "127.0.0.1", null)),
                CONTEXT.replace("\"pk\"", "\"other\"")));
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validate(config(vless("a", "127.0.0.1", null)),
                CONTEXT.replace("\"protocol\":0", "\"protocol\":1,\"requestBody\":\"x\"")));
    }

    @Test
    public void filterUpdateMayChangeOnlyRoutingAndEnv() throws Exception {
        String base = config(vless("a", "127.0.0.1", null));
        String routed = new JSONObject(base).put("routing", new JSONObject().put("rules", 1)).put("env", new JSONObject()).toString();
        VpnStartContext.INSTANCE.validateFilterUpdate(base, routed);
        assertThrows(IllegalArgumentException.class, () -> VpnStartContext.INSTANCE.validateFilterUpdate(base, config(vless("a", "127.0.0.2", null))));
    }

    private static String b64(byte[] bytes) {
        // URL-safe Base64 with no padding, the form the close code takes for bodies and keys.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Test
    public void protocolTwoSendsTheEnvelopeAndNeedsASignedAck() throws Exception {
        // The request body is the base64 of an envelope with controlVersion 1 and a 64-byte box. A
        // valid ack key decodes to 32 bytes. A 31-byte key fails, and so does protocol 1 with this
        // body.
        String requestBody = b64(new JSONObject().put("controlVersion", 1).put("box", b64(new byte[64])).toString().getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[32];
        key[0] = 7;
        String ackKey = b64(key);
        assertTrue(VpnCloseHttp.INSTANCE.validControl(2, requestBody, ackKey));
        assertFalse(VpnCloseHttp.INSTANCE.validControl(2, requestBody, b64(new byte[31])));
        assertFalse(VpnCloseHttp.INSTANCE.validControl(1, requestBody, ackKey));
        byte[] body = VpnCloseHttp.INSTANCE.closeBody("u1", "pk", 2, requestBody, ackKey);
        // For protocol 2 the sent body is the decoded envelope byte for byte.
        assertEquals(new String(Base64.getUrlDecoder().decode(requestBody), StandardCharsets.UTF_8), new String(body, StandardCharsets.UTF_8));

        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hash.append(String.format("%02x", b));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The expected MAC is HMAC-SHA256 over three lines: a fixed label, the lowercase hex
        // SHA-256 of the body, and the status "closed".
        String signature = b64(mac.doFinal(("MelraVex VPN close ack v1\n" + hash + "\nclosed").getBytes(StandardCharsets.UTF_8)));
        JSONObject ack = new JSONObject().put("closeVersion", 2).put("closeStatus", "closed").put("request", hash.toString()).put("mac", signature);
        assertTrue(VpnCloseAck.INSTANCE.accepted(false, ack.toString(), "u1", 2, requestBody, ackKey));
        // With the first flag true, even this correctly signed ack is refused. put() changes ack
        // in place, so the last check sends status "accepted", which is also refused.
        assertFalse(VpnCloseAck.INSTANCE.accepted(true, ack.toString(), "u1", 2, requestBody, ackKey));
        assertFalse(VpnCloseAck.INSTANCE.accepted(false, ack.put("closeStatus", "accepted").toString(), "u1", 2, requestBody, ackKey));
    }

    @Test
    public void plainAckEchoesTheUuidWithAFinalStatus() {
        // A protocol 0 ack must echo the uuid with a final status. "absent" passes and "pending"
        // does not. Text that is not JSON fails, but passes when the first flag is true.
        assertTrue(VpnCloseAck.INSTANCE.accepted(false, "{\"closeVersion\":1,\"uuid\":\"u1\",\"closeStatus\":\"absent\"}", "u1", 0, "", ""));
        assertFalse(VpnCloseAck.INSTANCE.accepted(false, "{\"closeVersion\":1,\"uuid\":\"u1\",\"closeStatus\":\"pending\"}", "u1", 0, "", ""));
        assertFalse(VpnCloseAck.INSTANCE.accepted(false, "not json", "u1", 0, "", ""));
        assertTrue(VpnCloseAck.INSTANCE.accepted(true, "not json", "u1", 0, "", ""));
    }

    private static VpnCloseHttp.Reply reply(String raw) throws Exception {
        // ISO-8859-1 maps each char to one byte, so the strings act as raw bytes. The body limit
        // is 16.
        return VpnCloseHttp.INSTANCE.readReply(new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)), 16);
    }

    @Test
    public void replyFramingReadsOnlyWhatContentLengthAllows() throws Exception {
        // An IPv6 host is bracketed in the Host header, followed by port 12345.
        assertTrue(new String(VpnCloseHttp.INSTANCE.request("fe80::1", new byte[0]), StandardCharsets.US_ASCII).contains("Host: [fe80::1]:12345\r\n"));
        // Content-Length 2 reads "ok" and leaves "EXTRA" unread. With no length on HTTP/1.0, the
        // body runs to end of stream.
        VpnCloseHttp.Reply r = reply("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nokEXTRA");
        assertEquals(200, r.getStatus());
        assertEquals("ok", r.getBody());
        assertEquals("to end", reply("HTTP/1.0 202\r\n\r\nto end").getBody());
        // A ProtocolException is thrown for duplicate lengths, chunked encoding, a declared or
        // unframed body past 16 bytes, and an HTTP/2 status line. A body shorter than its declared
        // length ends in EOFException.
        assertThrows(ProtocolException.class, () -> reply("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nContent-Length: 3\r\n\r\nok"));
        assertThrows(ProtocolException.class, () -> reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"));
        assertThrows(ProtocolException.class, () -> reply("HTTP/1.1 200 OK\r\nContent-Length: 17\r\n\r\n"));
        assertThrows(ProtocolException.class, () -> reply("HTTP/1.1 200 OK\r\n\r\n0123456789abcdefg"));
        assertThrows(ProtocolException.class, () -> reply("HTTP/2 200\r\n\r\n"));
        assertThrows(EOFException.class, () -> reply("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nok"));
    }

    @Test
    public void operationsRunInOrderPastAFailureAndTheFinalizerRunsLast() throws Exception {
        VpnOperationQueue queue = new VpnOperationQueue();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            String name = "op" + i;
            // The lambdas are suspend blocks seen from Java: they take the continuation and return
            // Unit. op1 throws, yet op2 to op4 still run in order.
            queue.submit((continuation) -> {
                ran.add(name);
                if (name.equals("op1")) throw new IllegalStateException("fails");
                return kotlin.Unit.INSTANCE;
            });
        }
        queue.close((continuation) -> {
            ran.add("final");
            done.countDown();
            return kotlin.Unit.INSTANCE;
        });
        // Once the queue is closed, submit returns false. The finalizer runs after all five
        // operations.
        assertFalse(queue.submit((continuation) -> kotlin.Unit.INSTANCE));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("op0", "op1", "op2", "op3", "op4", "final"), ran);
    }
}

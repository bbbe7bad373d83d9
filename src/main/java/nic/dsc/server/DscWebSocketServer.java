package nic.dsc.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nic.dsc.engine.DscEngine;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class DscWebSocketServer extends WebSocketServer {

    public static final String DAEMON_VERSION = "1.2.0";
    private final DscEngine engine;
    private final Gson gson = new Gson();
    private final ConcurrentHashMap<String, ChunkDiskHolder> transferMap = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> clientOrigins = new ConcurrentHashMap<>();
    private final ExecutorService workerPool = Executors.newFixedThreadPool(
            Math.max(4, Runtime.getRuntime().availableProcessors())
    );

    public static class ChunkDiskHolder {
        final File dir;
        final int totalChunks;
        final boolean[] received;

        public ChunkDiskHolder(int totalChunks) throws IOException {
            this.totalChunks = totalChunks;
            this.received = new boolean[totalChunks];
            this.dir = Files.createTempDirectory("dsc_chunks_").toFile();
            this.dir.deleteOnExit();
        }

        public synchronized void add(int index, String base64Data) throws IOException {
            if (index < 0 || index >= totalChunks) return;
            File part = new File(dir, String.format("chunk_%06d.part", index));
            Files.writeString(part.toPath(), base64Data, StandardCharsets.UTF_8);
            received[index] = true;
        }

        public synchronized boolean isComplete() {
            for (boolean r : received) {
                if (!r) return false;
            }
            return true;
        }

        public void writeDecodedPdf(File targetPdfFile) throws IOException {
            try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(targetPdfFile))) {
                for (int i = 0; i < totalChunks; i++) {
                    File part = new File(dir, String.format("chunk_%06d.part", i));
                    if (!part.exists()) throw new IOException("Missing chunk index: " + i);
                    String b64 = Files.readString(part.toPath(), StandardCharsets.UTF_8).trim();
                    byte[] decoded = Base64.getDecoder().decode(b64);
                    fos.write(decoded);
                }
                fos.flush();
            }
        }

        public void cleanup() {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

    private static final Set<String> ALLOWED_ORIGINS = new HashSet<>(Arrays.asList(
        "https://portal-one.example",
        "https://portal-two.example",
        "https://portal-three.example",
        "https://portal-four.example",
        "https://portal-five.example",
        "https://www.portal-six.example",
        "https://portal-seven.example",
        "https://portal-eight.example",
        "https://localhost:8080",
        "https://127.0.0.1:8080",
        "http://localhost:8080",
        "http://127.0.0.1:8080",
        "https://127.0.0.1",
        "https://10.178.2.30",
        "https://localhost"
    ));

    public DscWebSocketServer(int port, DscEngine engine) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.engine = engine;
        setMaxPendingConnections(100);
        setConnectionLostTimeout(300);
    }

    private boolean isOriginAllowed(String origin) {
        if (ALLOWED_ORIGINS.contains(origin.toLowerCase())) {
            return true;
        }
        for (String allowed : ALLOWED_ORIGINS) {
            if (allowed.startsWith("*.") && origin.toLowerCase().endsWith(allowed.substring(1).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private String resolveVisualStyle(WebSocket conn, JsonObject payload) {
        if (payload != null && payload.has("visualSignature") && payload.get("visualSignature").isJsonObject()) {
            JsonObject vs = payload.getAsJsonObject("visualSignature");
            if (vs.has("style") && !vs.get("style").isJsonNull()) {
                String requestedStyle = vs.get("style").getAsString().trim().toUpperCase();
                if ("SINGLE_LINE".equals(requestedStyle) || "ONELINE".equals(requestedStyle)) {
                    return "SINGLE_LINE";
                }
                if ("BOX".equals(requestedStyle) || "STANDARD".equals(requestedStyle)) {
                    return "STANDARD";
                }
            }
        }
        return "STANDARD";
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String origin = request.getFieldValue("Origin");
        if (origin == null || origin.trim().isEmpty()) {
            builder.put("Access-Control-Allow-Origin", "*");
            return builder;
        }
        origin = origin.trim();
        if (isOriginAllowed(origin)) {
            builder.put("Access-Control-Allow-Origin", origin);
            builder.put("Access-Control-Allow-Credentials", "true");
            builder.put("Access-Control-Allow-Headers", "Content-Type, Authorization");
        } else {
            System.err.println("[SECURITY] Terminated connection from unauthorized origin: " + origin);
            throw new InvalidDataException(1003, "Unauthorized Origin: Access Denied");
        }
        return builder;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[WSS] Client connected from: " + handshake.getFieldValue("Origin"));
        String origin = handshake.getFieldValue("Origin");
        clientOrigins.put(conn, origin != null ? origin.trim() : "");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("[WSS] Client disconnected: " + conn.getRemoteSocketAddress());
        clientOrigins.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[WSS Error] " + ex.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("Secure WSS Server actively listening on " + getAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (message.contains("\"PING\"")) {
            String correlationId = null;
            try {
                JsonObject quick = JsonParser.parseString(message).getAsJsonObject();
                correlationId = quick.has("correlationId") ? quick.get("correlationId").getAsString() : null;
                if (quick.has("action") && "PING".equalsIgnoreCase(quick.get("action").getAsString())) {
                    JsonObject pong = new JsonObject();
                    pong.addProperty("action", "PONG");
                    pong.addProperty("status", "SUCCESS");
                    pong.addProperty("timestamp", System.currentTimeMillis());
                    if (quick.has("correlationId")) {
                        pong.addProperty("correlationId", quick.get("correlationId").getAsString());
                    }
                    sendSafe(conn, pong.toString());
                    return;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                sendError(conn, "INTERNAL_ERROR", ex.getClass().getSimpleName() + ": " + (ex.getMessage() != null ? ex.getMessage() : "Unknown error"), correlationId);
                // Answered here, so handleMessage does not answer the same request again.
                return;
            }
        }
        workerPool.submit(() -> handleMessage(conn, message));
    }

    private void handleMessage(WebSocket conn, String message) {
        String correlationId = null;
        try {
            JsonObject req = JsonParser.parseString(message).getAsJsonObject();
            correlationId = req.has("correlationId") ? req.get("correlationId").getAsString() : null;
            String action = req.get("action").getAsString();

            switch (action) {
                case "GET_VERSION": {
                    JsonObject res = new JsonObject();
                    res.addProperty("status", "SUCCESS");
                    res.addProperty("correlationId", correlationId);
                    res.addProperty("version", DAEMON_VERSION);
                    res.addProperty("features", "SINGLE_LINE_VISUAL,BULK_SIGN,CHUNKED_TRANSFER");
                    sendSafe(conn, res.toString());
                    break;
                }

                case "PING":
                    JsonObject pong = new JsonObject();
                    pong.addProperty("action", "PONG");
                    pong.addProperty("status", "SUCCESS");
                    pong.addProperty("timestamp", System.currentTimeMillis());
                    if (correlationId != null) {
                        pong.addProperty("correlationId", correlationId);
                    }
                    sendSafe(conn, pong.toString());
                    break;

                case "LIST_CERTIFICATES":
                    List<Map<String, String>> certs = engine.listAvailableCertificates();
                    JsonObject listRes = new JsonObject();
                    listRes.addProperty("status", "SUCCESS");
                    listRes.addProperty("correlationId", correlationId);
                    listRes.add("certificates", gson.toJsonTree(certs));
                    sendSafe(conn, listRes.toString());
                    break;

                case "REGISTER_DSC": {
                    if (!engine.isTokenPresent()) {
                        JsonObject err = new JsonObject();
                        err.addProperty("status", "ERROR");
                        err.addProperty("errorCode", "DSC_UNPLUGGED");
                        err.addProperty("correlationId", correlationId);
                        err.addProperty("message", "USB DSC Token is not plugged into this machine.");
                        conn.send(err.toString());
                        break;
                    }
                    String certAlias = req.has("certAlias") && !req.get("certAlias").isJsonNull() ? req.get("certAlias").getAsString().trim() : "";
                    if (certAlias.isEmpty() && req.has("thumbprint") && !req.get("thumbprint").isJsonNull()) {
                        certAlias = engine.findAliasByThumbprint(req.get("thumbprint").getAsString());
                    }
                    if (certAlias == null || certAlias.isEmpty()) {
                        JsonObject err = new JsonObject();
                        err.addProperty("status", "ERROR");
                        err.addProperty("errorCode", "MISSING_ALIAS");
                        err.addProperty("correlationId", correlationId);
                        err.addProperty("message", "Please select a certificate before registering.");
                        conn.send(err.toString());
                        break;
                    }
                    if (!req.has("challenge") || req.get("challenge").isJsonNull() || req.get("challenge").getAsString().trim().isEmpty()) {
                        sendError(conn, "MISSING_CHALLENGE", "Registration challenge nonce is missing.", correlationId);
                        break;
                    }
                    String challenge = req.get("challenge").getAsString();
                    Map<String, String> signedProof = engine.signChallengeNonce(certAlias, challenge);
                    JsonObject res = new JsonObject();
                    res.addProperty("status", "SUCCESS");
                    res.addProperty("correlationId", correlationId);
                    res.addProperty("certAlias", signedProof.get("certAlias"));
                    res.addProperty("certBase64", signedProof.get("certBase64"));
                    res.addProperty("signature", signedProof.get("signature"));
                    res.addProperty("thumbprint", signedProof.get("thumbprint"));
                    conn.send(res.toString());
                    break;
                }

                case "UPLOAD_CHUNK": {
                    String transferId = req.get("transferId").getAsString();
                    int chunkIndex = req.get("chunkIndex").getAsInt();
                    int totalChunks = req.get("totalChunks").getAsInt();
                    String chunkData = req.get("data").getAsString();
                    ChunkDiskHolder holder = transferMap.computeIfAbsent(transferId, k -> {
                        try {
                            return new ChunkDiskHolder(totalChunks);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                    holder.add(chunkIndex, chunkData);
                    JsonObject ack = new JsonObject();
                    ack.addProperty("action", "UPLOAD_CHUNK_ACK");
                    ack.addProperty("transferId", transferId);
                    ack.addProperty("chunkIndex", chunkIndex);
                    ack.addProperty("isComplete", holder.isComplete());
                    sendSafe(conn, ack.toString());
                    break;
                }

                case "START_CONTINUOUS_SESSION": {
                    String expectedThumbprint = req.get("expectedThumbprint").getAsString();
                    int durationMinutes = req.has("durationMinutes") ? req.get("durationMinutes").getAsInt() : 15;
                    String alias = req.has("certAlias") ? req.get("certAlias").getAsString() : engine.findAliasByThumbprint(expectedThumbprint);
                    if (alias == null) {
                        sendError(conn, "DSC_MISMATCH", "Connected DSC does not match expected thumbprint.", correlationId);
                        break;
                    }
                    String visualStyle = "STANDARD";
                    if (req.has("visualSignature") && req.get("visualSignature").isJsonObject()) {
                        JsonObject visual = req.getAsJsonObject("visualSignature");
                        if (visual.has("style") && !visual.get("style").isJsonNull()) {
                            visualStyle = visual.get("style").getAsString().trim();
                        }
                    } else if (req.has("visualStyle") && !req.get("visualStyle").isJsonNull()) {
                        visualStyle = req.get("visualStyle").getAsString().trim();
                    }
                    engine.initContinuousSession(alias, expectedThumbprint, durationMinutes, visualStyle);
                    JsonObject res = new JsonObject();
                    res.addProperty("status", "SUCCESS");
                    res.addProperty("correlationId", correlationId);
                    res.addProperty("message", "Continuous session active for " + durationMinutes + " minutes");
                    sendSafe(conn, res.toString());
                    break;
                }

                case "STOP_CONTINUOUS_SESSION":
                case "END_CONTINUOUS_SESSION":
                    engine.endContinuousSession();
                    JsonObject endRes = new JsonObject();
                    endRes.addProperty("status", "SUCCESS");
                    endRes.addProperty("correlationId", correlationId);
                    endRes.addProperty("message", "Continuous session terminated.");
                    sendSafe(conn, endRes.toString());
                    break;

                case "SIGN_SINGLE": {
                    String expectedThumbprint = req.get("expectedThumbprint").getAsString();
                    if (!engine.isTokenPresent()) {
                        sendError(conn, "DSC_UNPLUGGED", "USB DSC Token is unplugged.", correlationId);
                        break;
                    }
                    String alias = req.has("certAlias") ? req.get("certAlias").getAsString() : engine.findAliasByThumbprint(expectedThumbprint);
                    if (alias == null) {
                        sendError(conn, "DSC_MISMATCH", "Connected DSC token does not match registered thumbprint.", correlationId);
                        break;
                    }
                    File tempIn = File.createTempFile("dsc_in_", ".pdf");
                    File tempOut = File.createTempFile("dsc_out_", ".pdf");
                    try {
                        if (req.has("transferId")) {
                            ChunkDiskHolder holder = transferMap.remove(req.get("transferId").getAsString());
                            if (holder == null || !holder.isComplete()) {
                                // The holder is out of the map, so its chunk files go with it.
                                if (holder != null) holder.cleanup();
                                throw new IllegalStateException("Uploaded chunks missing or incomplete.");
                            }
                            try {
                                holder.writeDecodedPdf(tempIn);
                            } finally {
                                holder.cleanup();
                            }
                        } else {
                            byte[] rawBytes = Base64.getDecoder().decode(req.get("pdfBase64").getAsString());
                            Files.write(tempIn.toPath(), rawBytes);
                        }
                        JsonObject visual = req.has("visualSignature") ? req.getAsJsonObject("visualSignature") : null;
                        boolean visualEnabled = visual == null || !visual.has("enabled") || visual.get("enabled").getAsBoolean();
                        String visualStyle = resolveVisualStyle(conn, req);
                        Integer page = (visual != null && visual.has("pageNumber")) ? visual.get("pageNumber").getAsInt() : null;
                        Float x = (visual != null && visual.has("x") && !visual.get("x").isJsonNull()) ? visual.get("x").getAsFloat() : null;
                        Float y = (visual != null && visual.has("y") && !visual.get("y").isJsonNull()) ? visual.get("y").getAsFloat() : null;
                        Float w = (visual != null && visual.has("width") && !visual.get("width").isJsonNull()) ? visual.get("width").getAsFloat() : null;
                        Float h = (visual != null && visual.has("height") && !visual.get("height").isJsonNull()) ? visual.get("height").getAsFloat() : null;
                        String reason = visual != null && visual.has("reason") ? visual.get("reason").getAsString() : "Approved";
                        String location = visual != null && visual.has("location") ? visual.get("location").getAsString() : "";
                        int safePage = page != null ? page : 0;

                        boolean isUnderActiveSession = engine.isSessionValid() && engine.matchesActiveSession(expectedThumbprint);
                        if (isUnderActiveSession) {
                            System.out.println("[WSS] Delegating to active SessionAuthWorker (ZERO PIN).");
                            engine.signPdfFileInProcess(tempIn, tempOut, reason, location, visualEnabled, safePage, x, y, w, h, visualStyle);
                        } else {
                            System.out.println("[WSS] Inactive session. Spawning SingleSignWorker (PIN PROMPT).");
                            engine.signPdfFileInIsolatedProcess(tempIn, tempOut, alias, expectedThumbprint, reason, location, visualEnabled, safePage, x, y, w, h, visualStyle);
                        }
                        
                        long fileLength = tempOut.length();
                        long fiveMegabytes = 5L * 1024 * 1024;
                        if (fileLength > fiveMegabytes) {
                            sendChunkedDownload(conn, tempOut, correlationId, null);
                        } else {
                            byte[] signedBytes = Files.readAllBytes(tempOut.toPath());
                            JsonObject res = new JsonObject();
                            res.addProperty("status", "SUCCESS");
                            res.addProperty("correlationId", correlationId);
                            res.addProperty("signedPdfBase64", Base64.getEncoder().encodeToString(signedBytes));
                            sendSafe(conn, res.toString());
                        }
                    } finally {
                        tempIn.delete();
                        tempOut.delete();
                    }
                    break;
                }

                case "SIGN_BULK": {
                    String expectedThumbprint = req.get("expectedThumbprint").getAsString();
                    if (!engine.isTokenPresent()) {
                        sendError(conn, "DSC_UNPLUGGED", "USB DSC Token is unplugged.", correlationId);
                        break;
                    }
                    
                    boolean isUnderActiveSession = engine.isSessionValid() && engine.matchesActiveSession(expectedThumbprint);
                    String alias = null;
                    if (!isUnderActiveSession) {
                        alias = req.has("certAlias") ? req.get("certAlias").getAsString() : engine.findAliasByThumbprint(expectedThumbprint);
                        if (alias == null) {
                            sendError(conn, "DSC_MISMATCH", "Connected DSC token does not match registered thumbprint.", correlationId);
                            break;
                        }
                    }
                    
                    JsonObject batchVisual = req.has("visualSignature") && req.get("visualSignature").isJsonObject() ? req.getAsJsonObject("visualSignature") : null;
                    String batchVisualStyle = "STANDARD";
                    if (batchVisual != null && batchVisual.has("style") && !batchVisual.get("style").isJsonNull()) {
                        batchVisualStyle = batchVisual.get("style").getAsString().trim();
                    } else if (req.has("visualStyle") && !req.get("visualStyle").isJsonNull()) {
                        batchVisualStyle = req.get("visualStyle").getAsString().trim();
                    }

                    JsonArray files = req.getAsJsonArray("files");
                    List<File> srcFiles = new ArrayList<>();
                    List<File> destFiles = new ArrayList<>();
                    List<Map<String, Object>> optionsList = new ArrayList<>();
                    List<String> docIds = new ArrayList<>();
                    try {
                        for (JsonElement el : files) {
                            JsonObject fileObj = el.getAsJsonObject();
                            String docId = fileObj.get("docId").getAsString();
                            docIds.add(docId);
                            File in = File.createTempFile("bulk_in_" + docId + "_", ".pdf");
                            File out = File.createTempFile("bulk_out_" + docId + "_", ".pdf");
                            srcFiles.add(in);
                            destFiles.add(out);
                            if (fileObj.has("transferId")) {
                                ChunkDiskHolder holder = transferMap.remove(fileObj.get("transferId").getAsString());
                                if (holder == null || !holder.isComplete()) {
                                    // The holder is out of the map, so its chunk files go with it.
                                    if (holder != null) holder.cleanup();
                                    throw new IllegalStateException("Uploaded chunks missing or incomplete for docId: " + docId);
                                }
                                try {
                                    holder.writeDecodedPdf(in);
                                } finally {
                                    holder.cleanup();
                                }
                            } else {
                                byte[] raw = Base64.getDecoder().decode(fileObj.get("pdfBase64").getAsString());
                                Files.write(in.toPath(), raw);
                            }
                            Map<String, Object> opts = new HashMap<>();
                            JsonObject visual = fileObj.has("visualSignature") && fileObj.get("visualSignature").isJsonObject()
                                    ? fileObj.getAsJsonObject("visualSignature") : batchVisual;
                            
                            String itemVisualStyle = (visual != null && visual.has("style") && !visual.get("style").isJsonNull())
                                    ? visual.get("style").getAsString().trim() : batchVisualStyle;
                            
                            opts.put("docId", docId);
                            opts.put("visualEnabled", visual == null || !visual.has("enabled") || visual.get("enabled").getAsBoolean());
                            opts.put("visualStyle", itemVisualStyle);
                            opts.put("reason", visual != null && visual.has("reason") && !visual.get("reason").isJsonNull() ? visual.get("reason").getAsString() : "Bulk Approved");
                            opts.put("location", visual != null && visual.has("location") && !visual.get("location").isJsonNull() ? visual.get("location").getAsString() : "");
                            if (visual != null && visual.has("pageNumber") && !visual.get("pageNumber").isJsonNull()) opts.put("pageNumber", visual.get("pageNumber").getAsInt());
                            else if (batchVisual != null && batchVisual.has("pageNumber") && !batchVisual.get("pageNumber").isJsonNull()) opts.put("pageNumber", batchVisual.get("pageNumber").getAsInt());
                            
                            if (visual != null && visual.has("x") && !visual.get("x").isJsonNull()) opts.put("x", visual.get("x").getAsFloat());
                            else if (batchVisual != null && batchVisual.has("x") && !batchVisual.get("x").isJsonNull()) opts.put("x", batchVisual.get("x").getAsFloat());
                            
                            if (visual != null && visual.has("y") && !visual.get("y").isJsonNull()) opts.put("y", visual.get("y").getAsFloat());
                            else if (batchVisual != null && batchVisual.has("y") && !batchVisual.get("y").isJsonNull()) opts.put("y", batchVisual.get("y").getAsFloat());
                            
                            if (visual != null && visual.has("width") && !visual.get("width").isJsonNull()) opts.put("width", visual.get("width").getAsFloat());
                            else if (batchVisual != null && batchVisual.has("width") && !batchVisual.get("width").isJsonNull()) opts.put("width", batchVisual.get("width").getAsFloat());
                            
                            if (visual != null && visual.has("height") && !visual.get("height").isJsonNull()) opts.put("height", visual.get("height").getAsFloat());
                            else if (batchVisual != null && batchVisual.has("height") && !batchVisual.get("height").isJsonNull()) opts.put("height", batchVisual.get("height").getAsFloat());
                            
                            optionsList.add(opts);
                        }
                        // If the first document asks for SINGLE_LINE, apply it to the whole batch instead of STANDARD
                        if (!optionsList.isEmpty() && "STANDARD".equalsIgnoreCase(batchVisualStyle)) {
                            Object firstStyle = optionsList.get(0).get("visualStyle");
                            if (firstStyle != null && "SINGLE_LINE".equalsIgnoreCase(firstStyle.toString())) {
                                batchVisualStyle = "SINGLE_LINE";
                            }
                        }
                        
                        if (isUnderActiveSession) {
                            System.out.println("[WSS] Delegating bulk batch to active SessionAuthWorker (ZERO PIN).");
                            engine.signBulkBatchInProcessFiles(srcFiles, destFiles, optionsList, batchVisualStyle);
                        } else {
                            System.out.println("[WSS] Inactive session. Spawning BulkSignWorker (ONE PIN FOR BATCH).");
                            engine.signBulkBatchInIsolatedProcessFiles(srcFiles, destFiles, optionsList, alias, expectedThumbprint, batchVisualStyle);
                        }
                        
                        JsonArray signedResults = new JsonArray();
                        long fiveMegabytes = 5L * 1024 * 1024;
                        for (int i = 0; i < docIds.size(); i++) {
                            String currentDocId = docIds.get(i);
                            File signedFile = destFiles.get(i);
                            JsonObject item = new JsonObject();
                            item.addProperty("docId", currentDocId);
                            if (signedFile.length() > fiveMegabytes) {
                                sendChunkedDownload(conn, signedFile, correlationId, currentDocId);
                                item.addProperty("isChunked", true);
                            } else {
                                byte[] outBytes = Files.readAllBytes(signedFile.toPath());
                                item.addProperty("isChunked", false);
                                item.addProperty("signedPdfBase64", Base64.getEncoder().encodeToString(outBytes));
                            }
                            signedResults.add(item);
                        }
                        JsonObject res = new JsonObject();
                        res.addProperty("status", "SUCCESS");
                        res.addProperty("correlationId", correlationId);
                        res.add("signedDocuments", signedResults);
                        sendSafe(conn, res.toString());
                    } finally {
                        for (File f : srcFiles) f.delete();
                        for (File f : destFiles) f.delete();
                    }
                    break;
                }

                default:
                    throw new UnsupportedOperationException("Unknown action: " + action);
            }
        } catch (Exception ex) {
            sendError(conn, "EXECUTION_ERROR", ex.getMessage() != null ? ex.getMessage() : "Unknown error", correlationId);
        }
    }

    private void sendChunkedDownload(WebSocket conn, File file, String correlationId, String docId) throws IOException {
        int bufferSize = 1024 * 1024;
        long totalBytes = file.length();
        int totalChunks = (int) Math.ceil((double) totalBytes / bufferSize);
        String downloadId = UUID.randomUUID().toString();
        byte[] buf = new byte[bufferSize];
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            int chunkIndex = 0;
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                // Guard: stop sending if client disconnected
                if (conn == null || !conn.isOpen()) {
                    System.err.println("[WSS] Client disconnected during chunked download at chunk " + chunkIndex);
                    return;
                }
                int waitCycles = 0;
                while (conn.hasBufferedData() && conn.isOpen() && waitCycles < 200) {
                    try {
                        Thread.sleep(25);
                        waitCycles++;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                byte[] chunkSlice = (bytesRead == bufferSize) ? buf : Arrays.copyOf(buf, bytesRead);
                JsonObject chunkMsg = new JsonObject();
                chunkMsg.addProperty("action", "DOWNLOAD_CHUNK");
                chunkMsg.addProperty("downloadId", downloadId);
                chunkMsg.addProperty("correlationId", correlationId);
                if (docId != null) {
                    chunkMsg.addProperty("docId", docId);
                }
                chunkMsg.addProperty("chunkIndex", chunkIndex);
                chunkMsg.addProperty("totalChunks", totalChunks);
                chunkMsg.addProperty("data", Base64.getEncoder().encodeToString(chunkSlice));
                sendSafe(conn, chunkMsg.toString());
                chunkIndex++;
            }
        }
    }

    private synchronized void sendSafe(WebSocket conn, String text) {
        if (conn != null && conn.isOpen()) {
            conn.send(text);
        }
    }

    private void sendError(WebSocket conn, String code, String message, String correlationId) {
        JsonObject err = new JsonObject();
        err.addProperty("status", "ERROR");
        err.addProperty("errorCode", code);
        err.addProperty("message", message);
        if (correlationId != null) {
            err.addProperty("correlationId", correlationId);
        }
        sendSafe(conn, err.toString());
    }
}

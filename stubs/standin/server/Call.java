/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.util.Base64;

/** One hub invocation: the connection it came on, its arguments as the client's Gson wrote them, and the way back. */
final class Call {
    /** Bytes per OnReciveChunk piece. */
    static final int CHUNK_SIZE = 4096;

    final State state;
    final Connection connection;
    final String hub;
    final String method;
    final JsonArray args;

    Call(State state, Connection connection, String hub, String method, JsonArray args) {
        this.state = state;
        this.connection = connection;
        this.hub = hub;
        this.method = method;
        this.args = args;
    }

    String str(int i) {
        return args.get(i).isJsonNull() ? null : args.get(i).getAsString();
    }

    int integer(int i) {
        return args.get(i).getAsInt();
    }

    double dbl(int i) {
        return args.get(i).getAsDouble();
    }

    boolean bool(int i) {
        return args.get(i).getAsBoolean();
    }

    /** A protobuf argument: Base64 text with line breaks (Android's Base64.DEFAULT); "" is an empty message. */
    byte[] bytes(int i) {
        return Base64.getMimeDecoder().decode(str(i));
    }

    /** A protobuf argument parsed, e.g. call.proto(0, UserRegisterDto.parser()); bad bytes are a hub error. */
    <T> T proto(int i, Parser<T> parser) throws Hub.HubError {
        try {
            return parser.parseFrom(bytes(i));
        } catch (InvalidProtocolBufferException e) {
            throw new Hub.HubError("Bad argument " + i + " of " + method + ": " + e.getMessage());
        }
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The user whose token the connection carries, or null. */
    UserRecord user() {
        return state.userByToken(connection.token);
    }

    UserRecord requireUser() throws Hub.HubError {
        UserRecord user = user();
        if (user == null) {
            throw new Hub.HubError("Unauthorized: the connection carries no valid token");
        }
        return user;
    }

    /**
     * Sends the payload to the caller as OnReciveChunk pushes on the called hub and returns the
     * operation id to answer with: the serialized bytes cut into pieces, each Base64 on its own,
     * numbered from 0, each carrying the piece count; an empty payload is one push with count 0.
     */
    String chunked(byte[] payload) {
        String operationId = state.newId("op");
        pushChunks(connection, hub, operationId, payload);
        return operationId;
    }

    /** The OnReciveChunk pushes of a payload to one connection's proxy of the hub (see chunked). */
    static void pushChunks(Connection connection, String hub, String operationId, byte[] payload) {
        int count = (payload.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        if (count == 0) {
            connection.push(hub, "OnReciveChunk", "", 0, 0, operationId);
        }
        for (int number = 0; number < count; number++) {
            int from = number * CHUNK_SIZE;
            byte[] piece = java.util.Arrays.copyOfRange(payload, from, Math.min(payload.length, from + CHUNK_SIZE));
            connection.push(hub, "OnReciveChunk", base64(piece), number, count, operationId);
        }
    }
}

/*
 * Reassembles data that arrives in numbered chunks, grouped by an operation id, and hands the
 * joined bytes to a listener registered under the same id. setChunk stores pieces in a per-id
 * ChunkContainer, and addListener may come before or after them; whichever call completes the pair
 * runs chunkReady. chunkReady joins the chunks in index order, drops both map entries and posts
 * the result to the handler set by init. Both public methods synchronize on the single instance,
 * so the two maps are only touched under that lock.
 */
package social.game.socialnetwork.App.helpers;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.App;

public class ChunksHelper {
    private static final String TAG = ChunksHelper.class.getSimpleName();
    private static ChunksHelper instance;
    private Map<String, OnFullChunkReceived> listeners = new HashMap<>();
    /**
     * An entry stays here until a listener for its id exists, so data that completes with no
     * listener waits for addListener.
     */
    private Map<String, ChunkContainer> chunks = new HashMap<>();

    private static Handler uiLoopHandler;

    private ChunksHelper() {
    }

    /**
     * Must run before any delivery, since chunkReady posts every result through this handler.
     */
    public static void init(Handler uiLoopHandler) {
        ChunksHelper.uiLoopHandler = uiLoopHandler;
    }

    synchronized public static ChunksHelper getInstance() {
        if (instance == null) {
            instance = new ChunksHelper();
        }
        return instance;
    }

    public synchronized void addListener(String operationId, OnFullChunkReceived listener) {
        listeners.put(operationId, listener);
        ChunkContainer chunkContainer = chunks.get(operationId);
        if (chunkContainer != null) {
            // An expected count of zero means an empty payload, delivered as a zero-length array.
            if (chunkContainer.amount == 0) {
                chunkReady(null, 0, operationId);
            } else if (chunkContainer.amount == chunkContainer.chunkBytes.size()) {
                chunkReady(chunkContainer.chunkBytes, chunkContainer.amount, operationId);
            }
        }
    }

    public synchronized void setChunk(byte[] chunkBytes, int chunkNum, int chunkCount, String operationId) {
        if (!chunks.containsKey(operationId)) {
            // The first chunk seen for an id fixes the stored expected count; later calls compare
            // the size against their own chunkCount argument.
            chunks.put(operationId, new ChunkContainer(chunkCount));
        }
        ChunkContainer operChanks = chunks.get(operationId);
        // A repeated chunkNum replaces the earlier bytes without growing the size, so duplicates
        // never complete an operation early. Example: with count 3 and chunks 0, 2, 2, 1 arriving,
        // the size reaches 3 only when chunk 1 arrives.
        operChanks.chunkBytes.put(chunkNum, chunkBytes);

        if (chunkCount == 0) {
            chunkReady(null, 0, operationId);
        } else {
            Log.i(TAG, "chunkNum: " + chunkNum + "/" + chunkCount + "   operChanks.size():" + operChanks.chunkBytes.size() +
                    "  ID:" + operationId);
            if (chunkCount == operChanks.chunkBytes.size()) {
                chunkReady(operChanks.chunkBytes, chunkCount, operationId);
            }
        }
    }

    private void chunkReady(SparseArray<byte[]> operChanks, int chunkCount, final String operationId) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Indices 0 to chunkCount-1 are read in order, whatever order they arrived in; with a
            // null array and a count of 0 the loop is skipped.
            for (int i = 0; i < chunkCount; i++) {
                byte[] b = operChanks.get(i);
                outputStream.write(b);
            }
            final byte[] resultByteArray = outputStream.toByteArray();

            final OnFullChunkReceived listener = listeners.get(operationId);
            // Without a listener nothing is removed, so addListener can deliver the same data
            // later.
            if (listener != null) {
                listeners.remove(operationId);
                chunks.remove(operationId);
                // The listener runs on the handler's thread after the lock has been released.
                uiLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(resultByteArray);
                    }
                });
            }
        } catch (IOException e) {
            App.printException(e);
        }
    }

    public interface OnFullChunkReceived {
        void onReceived(byte[] data);
    }

    private static class ChunkContainer {
        public int amount;
        public SparseArray<byte[]> chunkBytes;

        public ChunkContainer(int amount) {
            this.amount = amount;
            this.chunkBytes = new SparseArray<>();
        }
    }
}

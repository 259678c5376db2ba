/*
 * Gives its controllers one way to call SignalR hub methods asynchronously and receive string
 * results. invokeMethod and invokeAuthConnMethod pick the main or auth connection from
 * ConnectionController. invoke then gives the call a global id, records a SignalRTask in a static
 * map and posts the task's start to App's connection Handler. The task checks the connection, arms
 * a 7-second timeout on that handler and blocks on the hub call. It reports through onFinished, or
 * through onExceptionRasied after cancelling itself. Subclasses build hubs in
 * createHubAndSubscribe, can route chunked payloads to ChunksHelper, and also get a blocking call
 * variant and Base64 helpers.
 */
package social.game.socialnetwork.App.conrollers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.Subscription;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.helpers.ChunksHelper;

public abstract class BaseController {


    public static final String TAG = "SignalRTak";

    protected static final String OK = "I.OK";
    protected static final String NULL_STR = "0";

    private static final String ON_RECEIVE_CHUNK = "OnReciveChunk";

    private static volatile Map<AsyncTask, String> asyncInRunMap = new HashMap<>();
    /**
     * Maps each task id to its task for the cancel methods; the entry stays until the task reaches
     * onCancelled or onPostExecute, so the id of a finished task finds nothing.
     */
    private static volatile Map<Integer, SignalRTask> asyncsInRun = new HashMap<>();

    protected Context appContext;


    /**
     * Shared by every controller instance and never reset; the first id handed out is 1.
     */
    private static int idCounter = 0;

    public static interface OnFinishedListener {
        public void onFinished(String result);

        public void onExceptionRasied(ExecutionException e);
    }

    /**
     * onBackOperation runs on the task's background thread with the raw hub result, before
     * onFinished. Returning false raises BackgroundException and cancels the task, so onFinished
     * is then skipped.
     */
    public static interface OnBackFinishedListener extends OnFinishedListener{
            public boolean onBackOperation(String res);
    }

    public static interface OnCompletionListener{
        public void onComplete(String success);
        public void onError(String error);
    }

    /**
     * createHubAndSubscribe runs inside this constructor, before the subclass's own field
     * initializers and constructor body, so an override can rely only on appContext and static
     * state.
     */
    public BaseController(Context c){
        appContext = c;
        createHubAndSubscribe();
    }

    public void subscribeOnReceiveChunks(HubProxy proxy) {

      Log.d(TAG, "SignalRTak :: gatherChunks subcription");
        // Dropping any earlier subscription first keeps a repeat call from registering a second
        // handler for the same event.
        proxy.removeSubscription(ON_RECEIVE_CHUNK);
        Subscription s = proxy.subscribe(ON_RECEIVE_CHUNK);
        s.addReceivedHandler(new Action<JsonElement[]>() {
                @Override
                public void run(JsonElement[] json) throws Exception {
                    // Each message is read by position: data at 0, then chunk number, last chunk
                    // value and operation code at 1 to 3.
                    int chunkNumber = json[1].getAsInt();
                    int lastChunk = json[2].getAsInt();
                    String operationCode = json[3].getAsString();

                    // a chunk count of 0 carries no data
                    if(lastChunk==0){
                        ChunksHelper.getInstance().setChunk(null, chunkNumber, lastChunk, operationCode);
                    }
                    else{
                        String dataChunkStr = json[0].getAsString();
                        byte[] dataChunk = getByteFromString(dataChunkStr);

                        ChunksHelper.getInstance().setChunk(dataChunk, chunkNumber, lastChunk, operationCode);
                    }
                }
            }

        );
    }

    protected  abstract void createHubAndSubscribe();

    public int invokeMethod(HubProxy proxy, String methodName, OnFinishedListener listener, Object... args){
        return invoke(ConnectionController.get().getConnection(), proxy, methodName, listener, args);
    }

    public int invokeAuthConnMethod(HubProxy proxy, String methodName, OnFinishedListener listener, Object... args){
        return invoke(ConnectionController.get().getAuthConnection(), proxy, methodName, listener, args);
    }

    /**
     * The task goes into asyncsInRun before execute is posted, so a cancel issued right after this
     * call can already find it. Ids are shared by all controller instances.
     */
    private int invoke(final HubConnection con, final HubProxy proxy, final String methodName, final OnFinishedListener listener, final Object... args){
        final int taskId;
        // Locking on the class gives distinct ids across all controller instances and threads;
        // after Integer.MAX_VALUE calls the increment wraps to negative ids.
        synchronized (BaseController.class) {
            taskId = ++idCounter;
        }
        final SignalRTask task = new SignalRTask(proxy, con, methodName, taskId, listener);

        asyncsInRun.put(taskId, task);

        // execute is deferred to the connection handler's thread, so the id is returned before the
        // task has started.
        App.getConnHandler().post(new Runnable() {
            @Override
            public void run() {
                task.execute(args);
            }
        });

        return taskId;
    }

    private static void printAsyncTasks(String curMethod){
    }



    /**
     * Cancels only while status is still PENDING, that is before doInBackground has begun, and
     * then returns true; an unknown id or a running task returns false and is left alone.
     */
    public boolean cancelTaskIfPending(int taskId){
        boolean res = false;
        SignalRTask task = asyncsInRun.get(taskId);
        if (task != null){
            if(task.status == SignalRTask.STATUS_PENDING) {
                task.cancel(true);
                Log.e(TAG, "task cancelTaskIfPending");

                res = true;
            }

        }
        return res;

    }
    /**
     * Cancels whatever the status. The interrupt ends a blocking hub call through the
     * InterruptedException branch, which only logs, so the listener hears nothing.
     */
    public void cancelTask(int taskId){
        AsyncTask task = asyncsInRun.get(taskId);
        if (task != null){
                task.cancel(true);
        }
    }

    private static class SignalRTask extends AsyncTask<Object,Void,String>{
        public static final int STATUS_PENDING = 0;
        public static final int STATUS_RUN = 1;

        private static final int TIMEOUT = 7000;

        private HubProxy hubProxy;
        private String methodName;
        private OnFinishedListener onFinishedListener;
        private HubConnection curConnection;
        public volatile int status = STATUS_PENDING;
        private int idCounter;
        private Handler handler;
        /**
         * Timeout path: cancel(true) interrupts the blocked hub call, whose InterruptedException
         * branch only logs, so the listener learns of the timeout only from the
         * TimeoutExecutionException passed here.
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "SignalRTask is canceled because timeout expired. Method :: " + methodName);

                cancel(true);
                onException (new TimeoutExecutionException("SignalRTask is canceled because timeout expired"));
            }
        };


        public SignalRTask(HubProxy proxy, HubConnection con, String method, int idCounter, OnFinishedListener onFinishedListener){
            this.idCounter = idCounter;
            this.hubProxy = proxy;
            this.methodName = method;
            this.onFinishedListener = onFinishedListener;
            this.curConnection = con;
            status = STATUS_PENDING;
            handler = App.getConnHandler();

            asyncInRunMap.put(this, method);

            printAsyncTasks(methodName);

        }

        @Override
        protected String doInBackground(Object... params) {
            String res = null;
            status = STATUS_RUN;

            Log.d(TAG, "SignalRTak :: doInBackground");

            // When not connected, no timeout is armed and the hub is never called; the task
            // cancels itself, so onCancelled runs instead of onPostExecute.
            if (curConnection.getState() == ConnectionState.Connected) {
                handler.postDelayed(runnable, TIMEOUT);
                try {
                    Log.d(TAG, "SignalRTak :: ConnectionState.Connected" );

                    Log.d(TAG, "SignalRTak :: methodName == " + methodName);

                    // Blocks the background thread until the hub replies, fails or the thread is
                    // interrupted.
                    res = hubProxy.invoke(String.class, methodName, params).get();
                    Log.d(TAG, "end doInBackground invoke");


                    if(onFinishedListener != null && onFinishedListener instanceof  OnBackFinishedListener){
                        boolean res2 = ((OnBackFinishedListener) onFinishedListener).onBackOperation(res);
                        if(!res2) {
                            onException(new BackgroundException());
                        }
                    }
                    Log.d(TAG, "end doInBackground onBackOperation");

                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException - hubProxy.invoke.get() is not executed [is hanging for >= "+TIMEOUT +" ms]");
                } catch (WebsocketNotConnectedException e) {
                    onException(new ConnectionExecutionException("SignalRTask is canceled because of WebsocketNotConnectedException"));
                } catch (ExecutionException e) {
                    Log.e(TAG, "!!!!!! ExecutionException (probably from server) : " + e.getMessage());
                    onException(new ServerExecutionException(e));
                }
            } else {
                onException(new ConnectionExecutionException("SignalRTask is canceled because connection state is not Connected"));
            }
            return res;
        }

        /**
         * Removing the timeout here keeps a task cancelled by any path from firing a late
         * TimeoutExecutionException.
         */
        @Override
        protected void onCancelled(String s) {

            Log.e(TAG, "task " + methodName + " onCancelled");

            asyncInRunMap.remove(this);

            asyncsInRun.remove(idCounter);
            handler.removeCallbacks(runnable);
        }

        @Override
        protected void onPostExecute(String s) {

                Log.d(TAG, "SignalRTak :: onPostExecute start " + methodName + " res str|" + s + "|");
                // Cleared before the listener runs so the timeout cannot fire after a result was
                // delivered; the result may be null.
                handler.removeCallbacks(runnable);

                if (onFinishedListener != null) {
                    onFinishedListener.onFinished(s);

                }

                asyncInRunMap.remove(this);
                asyncsInRun.remove(idCounter);

                Log.d(TAG, "SignalRTak :: onPostExecute END");


        }

        private void onException(final ExecutionException e){
            // Cancelling first makes the framework call onCancelled instead of onPostExecute, so a
            // failed call never reaches onFinished. The error callback is posted to the connection
            // handler rather than run on the current thread.
            cancel(true);

            App.getConnHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, " === === === SignalRTask onException :: " + methodName + e.getMessage());

                    if (onFinishedListener != null) {
                        onFinishedListener.onExceptionRasied(e);
                    }
                }
            });


        }
    }
    /**
     * A single-count latch that also carries a boolean set by whoever counts it down; the
     * no-argument countDown records true.
     */
    public static class ResultLatch extends CountDownLatch {
        private static final int COUNT = 1;

        private boolean res = true;

        public ResultLatch(){
            super(COUNT);
        }

        public void countDown(boolean emptyRes){
            // Written before the count drops, so a thread returning from await sees this value
            // through get.
            res = emptyRes;
            super.countDown();
        }

        @Override
        public void countDown() {
            countDown(true);
        }

        /**
         * An interrupt ends the wait early, leaving res at its prior value (true if never set),
         * with the thread's interrupt status cleared.
         */
        public void await(){
            try {
                super.await();
            }
            catch (InterruptedException e){

            }
        }

        public boolean get(){
            return res;
        }

    }

    public static class ServerExecutionException extends ExecutionException {
        public ServerExecutionException(ExecutionException ex){
            super(ex);
        }
    }
    public static class BackgroundException extends ExecutionException{}
    public static class ConnectionExecutionException extends ExecutionException{
        public ConnectionExecutionException(String clause){
            super(clause);
        }
    }
    public static class TimeoutExecutionException extends ExecutionException{
        public TimeoutExecutionException(String clause){
            super(clause);
        }
    }


    /**
     * Blocking variant run on the caller's thread. It always uses the main connection and has no
     * id, timeout or listener. It returns null when not connected, or when the call fails or is
     * interrupted.
     */
    public String invokeMethodInBackground(HubProxy proxy, String methodName, Object... objects){
        String res = null;

        HubConnection con =  ConnectionController.get().getConnection();

        if (con.getState() == ConnectionState.Connected) {
            try {
                Log.d(TAG, "SignalRTak :: ConnectionState.Connected");

                Log.d(TAG, "SignalRTak :: methodName == " + methodName);

                res = proxy.invoke(String.class, methodName, objects).get();
                Log.d(TAG, "end doInBackground");

            } catch (InterruptedException e) {
                Log.e(TAG, "!!!!!! InterruptedException");
                App.printException(e);
            } catch (java.util.concurrent.ExecutionException e) {
                Log.e(TAG, "!!!!!! ExecutionException " + e.getMessage());
                App.printException(e);
            }
        }
        return res;
    }


    protected static byte[] getByteFromString(String str){
        // Text is turned into bytes with the platform default charset before decoding;
        // Base64.DEFAULT accepts the line breaks that the encoder below inserts.
        return Base64.decode(str.getBytes() , Base64.DEFAULT);
    }

    protected static String getStringFromByte(byte[] arr){
        return Base64.encodeToString(arr, Base64.DEFAULT);
    }
}

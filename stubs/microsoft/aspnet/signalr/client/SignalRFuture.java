/*
 * Stand-in for the SignalR Java client, written for this project (the real client is not served).
 * It carries hub invocations and server pushes over plain HTTPS requests with a long poll to the
 * stand-in server in stubs/standin/server.
 */
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completed once by the transport thread, with a result or an error. get() blocks the caller and
 * ends at once with InterruptedException when the caller is interrupted.
 */
public class SignalRFuture<V> implements Future<V> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile V result;
    private volatile Throwable error;
    private volatile boolean cancelled;

    public void setResult(V value) {
        if (done.getCount() > 0) {
            result = value;
            done.countDown();
        }
    }

    public void triggerError(Throwable e) {
        if (done.getCount() > 0) {
            error = e;
            done.countDown();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (done.getCount() == 0) {
            return false;
        }
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return report();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return report();
    }

    private V report() throws ExecutionException {
        if (cancelled) {
            throw new java.util.concurrent.CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error.getMessage(), error);
        }
        return result;
    }
}

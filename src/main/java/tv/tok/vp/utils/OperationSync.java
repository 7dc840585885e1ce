/*
 * Hands an operation's outcome from one thread to another that blocks in join until notifySuccess
 * or notifyFailure marks it completed; succeeded() then tells whether result() or error() holds
 * the outcome.
 */
package tv.tok.vp.utils;

public class OperationSync<R, E> {

    private boolean completed;
    private boolean succeeded;

    private R result;
    private E error;

    public synchronized void join() throws InterruptedException {
        // Looping rechecks completed after each wakeup, and returns at once if already done.
        while (!completed)
            wait();
    }

    public synchronized void joinUninterruptibly() {
        while (true) {
            try {
                join();
            } catch (InterruptedException e) {
                // An interrupt after completion ends waiting; otherwise it is swallowed and
                // waiting resumes.
                if (completed)
                    break;
                else
                    continue;
            }
            break;
        }
    }

    public synchronized void notifySuccess(R result) {
        completed = true;
        succeeded = true;
        this.result = result;
        notify();
    }

    public synchronized void notifyFailure(E error) {
        completed = true;
        succeeded = false;
        this.error = error;
        notify();
    }

    public synchronized boolean completed() {
        return completed;
    }

    public synchronized boolean succeeded() {
        return succeeded;
    }

    public synchronized R result() {
        return result;
    }

    public synchronized E error() {
        return error;
    }

}

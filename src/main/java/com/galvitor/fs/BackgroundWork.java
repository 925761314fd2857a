package com.galvitor.fs;

import java.util.ArrayList;

/**
 * Queue of background work items, run as Runnable's.
 */
class BackgroundWork {
    static WorkQueue queue = new WorkQueue();

    static class WorkQueue {
        static final int QSIZE = 1000;
        Runnable[] runq;
        int head = 0, tail = 0;

        WorkQueue () {
            runq = new Runnable[QSIZE];
        }

        boolean empty() {
            return head == tail;
        }

        /**
         * One slot always stays empty so a full queue (head+1 == tail) differs from an empty one
         * (head == tail); at most QSIZE-1, i.e. 999, items are held.
         */
        boolean full () {
            return ((head+1) % runq.length) == tail;
        }

        /**
         * Never returns null: a timed-out wait only rechecks the loop. Producers and consumers
         * share this monitor, and notify wakes one of them.
         */
        public synchronized Runnable poll(long millis) throws InterruptedException {
            while (empty()) {
                wait(millis);
            }
            notify();
            Runnable r = runq[tail++];
            if (tail >= runq.length) tail = 0;
            return r;
        }

        public synchronized void put(Runnable r) throws InterruptedException {
            while (full()) {
                wait();
            }
            notify();
            runq[head++] = r;
            if (head >= runq.length) head = 0;
        }
    }

    /**
     * Thread that runs the queued background work.
     */
    static class BGThread extends Thread {
        public BGThread(String s) {
            super(s);
        }

        public void run() {
            /*
             * Items in 'bgRun' are run first, then the next item taken from 'queue'.
             */
            ArrayList<Runnable> bgRun = null;

            do {
                // Any exception from a work item is logged, so this thread keeps running forever.
                try {

                    if (bgRun != null) {
                        for (int i = 0; i < bgRun.size(); i++) {
                            Runnable r = bgRun.get(i);
                            r.run();
                        }
                        bgRun = null;
                    }

                    Runnable r = queue.poll(3000);
                    r.run();
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    MapRFileSystem.LOG.error("Background work failed", e);
                }
            } while (true);
        }
    }

    /**
     * Blocks until the item is queued, retrying after every interrupt; the interrupt is dropped.
     */
    public static void put (Runnable r) {
        boolean retry = true;
        while (retry) {
            try {
                queue.put(r);
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    private static BGThread bgThread;

    /**
     * Starts the thread that runs the queued work, once; it never holds the JVM open.
     */
    public static synchronized void init() {
        if (bgThread == null) {
            bgThread = new BGThread("BackgroundWork");
            bgThread.setDaemon(true);
            bgThread.start();
        }
    }

    /**
     * Closes all inodes.
     */
    public static void close() {
        Inode.closeAll();
    }

}

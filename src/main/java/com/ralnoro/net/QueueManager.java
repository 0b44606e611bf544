/*
 * Holds pending requests in a priority queue ordered by BaseRequest's natural ordering, tracks the
 * request currently being worked on, and maps ad ids to the threads handling them. addToQueue
 * rejects a request that equals the active one or one already queued, and an AdRequest whose ad id
 * has a live thread. A consumer calls take to block for the next request and clearActiveRequest
 * when it is done; until then, requests equal to the active one keep being rejected.
 */
package com.ralnoro.net;

import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.BaseRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class QueueManager {

    private final AtomicReference<BaseRequest> activeRequest = new AtomicReference<>();
    private final AtomicInteger serialNumber = new AtomicInteger(0);
    private final PriorityBlockingQueue<BaseRequest> queue = new PriorityBlockingQueue<>();
    private final ConcurrentHashMap<Integer, Thread> threads  = new ConcurrentHashMap<>();

    public QueueManager() {
    }
    
    public synchronized boolean addToQueue(BaseRequest b) {
        // The serial number is assigned before the duplicate check, so the counter also advances
        // for rejected requests.
        b.setSerialNumber(serialNumber.getAndIncrement());

        BaseRequest req = activeRequest.get();
        if ((req != null && req.equals(b)) || queue.contains(b) || 
              (b instanceof AdRequest && hasThread(((AdRequest)b).getAdId()))) {
            return false;
        }
        
        queue.put(b);

        
        return true;
    } 
    
    /**
     * The check and the put run under one lock, so only one caller can claim a given ad id.
     */
    public boolean addThread(int adId, Thread t) {
        synchronized(threads) {
            if (!threads.containsKey(adId)) {
                threads.put(adId, t);
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Also removes an entry whose thread has ended, which frees the ad id for addThread.
     */
    public boolean hasThread(int adId) {
        Thread t = threads.get(adId);
        if (t != null) {
            if (t.isAlive()) {               
                return true;
            }
            
            // thread must be dead but not pruned yet
            // clear this out so someone else can use the adId
            threads.remove(adId);
        }
        
        return false;
    }
    
    public Thread removeThread(int adId) {
        return threads.remove(adId);
    }
    
    public BaseRequest take() throws InterruptedException {
        activeRequest.set(queue.take());
        return activeRequest.get();
    }
    
    public void clearActiveRequest() {
        activeRequest.set(null);
    }
    
    public boolean contains(BaseRequest b) {
        return queue.contains(b);
    }
    
    public boolean remove(BaseRequest b) {
        return queue.remove(b);
    }            
}

/*
 * Shows one ad's transfer status in a Swing panel titled with the order id. The panel is also a
 * JGit ProgressMonitor whose callbacks drive its progress bar and status label. Monitor callbacks
 * update the task fields on the calling thread and post every widget change to the event dispatch
 * thread through invokeLater. The Cancel button sets a volatile flag that isCancelled reports and
 * interrupts the thread given at construction.
 */
package com.ralnoro.ui;

import java.awt.EventQueue;

import javax.swing.border.TitledBorder;

import org.eclipse.jgit.lib.ProgressMonitor;

/***
* Displays the status of an ad in transit.
*/
public class AdInTransitPanel extends javax.swing.JPanel implements ProgressMonitor {
    private final int adId;
    
    private final String orderId;
    
    private final Thread thread;
    
    private String taskName;
    
    private int totalWork;
    
    private int completedWork;
    
    /**
     * Volatile because the Cancel handler writes it on the event dispatch thread while isCancelled
     * may be polled from another thread.
     */
    private volatile boolean cancelled;
   
    /** Creates new form AdInTransitPanel */
    public AdInTransitPanel(int adId, String orderId, Thread thread) {
        initComponents();
        this.adId = adId;
        this.orderId = orderId;
        this.thread = thread;
        cancelled = false;
        completedWork = 0;
        totalWork = 0;
        // initComponents must run first, because it installs the titled border this cast relies
        // on; its initial title is replaced here by the order id.
        TitledBorder border = (TitledBorder)getBorder();
        border.setTitle(orderId);
    }

    private void initComponents() {

        pnlProgress = new javax.swing.JPanel();
        pbAdStatus = new javax.swing.JProgressBar();
        btnCancel = new javax.swing.JButton();
        pnlStatus = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();

        setBorder(javax.swing.BorderFactory.createTitledBorder("12345"));
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.PAGE_AXIS));

        pnlProgress.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));

        pbAdStatus.setIndeterminate(true);
        pbAdStatus.setString("");
        pbAdStatus.setStringPainted(true);
        pnlProgress.add(pbAdStatus);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        pnlProgress.add(btnCancel);

        add(pnlProgress);

        pnlStatus.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
        pnlStatus.add(lblStatus);

        add(pnlStatus);

    }

    /**
     * Cancellation has two parts: the flag answers later isCancelled polls, and the interrupt
     * signals the constructor's thread, which matters when that thread is waiting rather than
     * polling.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        cancelled = true;
        thread.interrupt();
    }

    public int getAdId() {
        return adId;
    }
    
    public String getOrderId() {
        return orderId;
    }
    
    /**
     * Can be called from any thread; the label itself is changed only on the event dispatch
     * thread.
     */
    public void setText(final String s) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                lblStatus.setText(s);
            }
            
        });
    }
    
    private void setIndeterminate() {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                pbAdStatus.setIndeterminate(true);
            }
        });
    }
    
    /**
     * Switches the bar to determinate mode and sets the maximum before the value, so a value of 50
     * with a maximum of 200 draws a quarter-full bar.
     */
    private void setProgress(final int val, final int max) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                pbAdStatus.setIndeterminate(false);
                pbAdStatus.setMaximum(max);
                pbAdStatus.setValue(val);
            }
        });
    }
    
    
    // ProgressMonitor interface methods
    @Override
    public void start(int totalTasks) {
        setIndeterminate();
    }

    @Override
    public void beginTask(String title, int work) {
        // A work count of zero means the size is unknown, so the bar keeps its current mode and
        // progress is not shown for this task.
        setText(title);
        taskName = title;
        totalWork = work;
        completedWork = 0;
        if (totalWork != 0) setProgress(completedWork, totalWork);
    }

    @Override
    public void update(int completed) {
        // Receives increments, not totals: after beginTask with 200 work, two calls of update(50)
        // show 100 of 200. Calls are ignored for tasks of unknown size.
        if (totalWork != 0) {
            completedWork += completed;
            setProgress(completedWork, totalWork);
        }
    }

    @Override
    public void endTask() {
        // Uses the title from the last beginTask; if no task was begun, the label reads "Finished
        // null".
        setText("Finished " + taskName);
        setIndeterminate();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    private javax.swing.JButton btnCancel;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JProgressBar pbAdStatus;
    private javax.swing.JPanel pnlProgress;
    private javax.swing.JPanel pnlStatus;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdInTransitPanel)) return false;
        
        final AdInTransitPanel other = (AdInTransitPanel)o;

        // Identity is the ad id alone, so two panels for the same ad are equal whatever their
        // order id or thread; hashCode matches this by hashing only adId.
        return this.adId == other.adId;
    }

    @Override
    public int hashCode() {
        // Example: adId 10 gives 83 * 7 + 10 = 591.
        int hash = 7;
        hash = 83 * hash + this.adId;
        return hash;
    }
}

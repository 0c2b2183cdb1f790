/*
 * Runs a background loop that, every thirty seconds, hands the list of executed plant processes
 * for the current application server to LoadBalancerMgr for a failover update, and removes that
 * server's failover processes when the loop ends. addService and removeService change the list and
 * the matching failover records from other threads under the write side of executedProcessesLock,
 * while the loop reads the list under the read side. stopUpdate sets shouldStop while holding
 * monitor and notifies it, which wakes the loop from its wait so it ends without sitting out the
 * rest of the interval.
 */
package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean its own instance, with its own process list, lock
 * and stop flag.
 */
@Service
@Scope("prototype")
public class UpdateFailoverProcesses implements IUpdateFailoverProcess, IStoppableThread, Runnable {
    /**
     * Pause between update passes, in milliseconds: 30000 ms is thirty seconds.
     */
    public static final int WAIT_MILLI_SECONDS = 30000;
    /**
     * The update loop is the only reader and addService and removeService are the writers, so the
     * list cannot change while LoadBalancerMgr is working on it.
     */
    protected final ReentrantReadWriteLock executedProcessesLock = new ReentrantReadWriteLock();
    private ArrayList<IPlantProcess> executedProcesses = new ArrayList<>();
    /**
     * run holds this monitor for its whole life except inside wait, which releases it; stopUpdate
     * must acquire it to set shouldStop and notify.
     */
    private final Object monitor = new Object();
    private boolean shouldStop = false;
    private ILoadBalancerAppServer loadBalancer;
    private AppServerConfig appServerConfig;

    @Override
    public void run() {
        // shouldStop is set and checked only while holding monitor, so a stop request cannot slip
        // in between the check and the wait: stopUpdate blocks until run reaches wait, and its
        // notify then wakes the loop.
        synchronized (monitor) {

            if (loadBalancer != null) {
                loadBalancer.debug("UpdateFailoverProcesses-START");
            }
            // Requires appServerConfig to be set before run starts; the server ID read here is
            // used for every pass and for the final cleanup.
            ApplicationServer currentApplicationServer = new ApplicationServer(appServerConfig.getApplicationServer().getID());
            boolean interrupted = false;
            try {
                while (!shouldStop) {
                    try {

                        // lockInterruptibly lets an interrupt skip one update pass instead of
                        // leaving the thread blocked behind a held write lock.
                        executedProcessesLock.readLock().lockInterruptibly();
                        Main.getBean(LoadBalancerMgr.class).updateExecutedFailOverProcesses(currentApplicationServer, this, loadBalancer, executedProcesses);

                    } catch (InterruptedException e1) {
                        // The interrupt is restored only when the loop ends, so the waits keep
                        // their interval; an interrupt does not stop the loop by itself; only
                        // shouldStop ends it.
                        interrupted = true;
                    } finally {
                        // The hold-count check covers the case where lockInterruptibly threw
                        // before acquiring the lock, when unlocking would throw
                        // IllegalMonitorStateException.
                        if (executedProcessesLock.getReadHoldCount() > 0) {
                            executedProcessesLock.readLock().unlock();
                        }
                    }
                    try {
                        if (!shouldStop) {
                            // wait returns after thirty seconds, on a notify from stopUpdate, or
                            // spuriously; in each case the loop checks shouldStop again.
                            monitor.wait(WAIT_MILLI_SECONDS);
                        }
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            } finally {
                try {
                    // This cleanup runs however the loop ends, including on a runtime exception
                    // from the update call, so this server's failover processes are removed before
                    // the thread returns.
                    Main.getBean(LoadBalancerMgr.class).removeAllFailOverProcesses(currentApplicationServer.getID(), loadBalancer);
                } catch (ServerArchipelException e) {
                    if (loadBalancer != null) {
                        loadBalancer.log(e);
                    } else {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                }
                // The interrupt status is set again only after cleanup, so whoever runs this
                // thread still sees the interrupt.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            if (loadBalancer != null) {
                loadBalancer.debug("UpdateFailoverProcesses-END");
            }
        }
    }

    /**
     * Creates the failover record first and then puts pp in the list; if creating the record
     * fails, the failure is logged and pp is still added.
     */
    @Override
    public void addService(IPlantProcess pp) {
        if (loadBalancer != null) {
            loadBalancer.debug("Add process " + pp.getID());
        }
        try {
            Main.getBean(LoadBalancerMgr.class).createFailOverProcess(pp.getID(), loadBalancer);
        } catch (ServerArchipelException e) {
            if (loadBalancer != null) {
                loadBalancer.log(e);
            } else {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        try {
            executedProcessesLock.writeLock().lock();
            // Removing and then adding moves an already present process, matched by equals, to the
            // end of the list, so the list never holds it twice.
            if (executedProcesses.contains(pp)) {
                executedProcesses.remove(pp);
            }
            executedProcesses.add(pp);
        } finally {
            executedProcessesLock.writeLock().unlock();
        }
    }

    @Override
    public void stopUpdate() {
        if (loadBalancer != null) {
            loadBalancer.debug("UpdateFailoverProcesses - STOP");
        }
        synchronized (monitor) {
            shouldStop = true;
            monitor.notify();
        }
    }

    @Override
    public void removeService(IPlantProcess pp) {
        if (loadBalancer != null) {
            loadBalancer.debug("Remove process " + pp.getID());
        }
        // Removes pp from the list under the write lock, then removes its failover record after
        // unlocking; without a load balancer a failure there is not logged.
        try {
            executedProcessesLock.writeLock().lock();
            executedProcesses.remove(pp);
        } finally {
            executedProcessesLock.writeLock().unlock();
            try {
                Main.getBean(LoadBalancerMgr.class).removeFailOverProcess(pp.getID());
            } catch (ServerArchipelException e) {
                if (loadBalancer != null) {
                    loadBalancer.log(e);
                }
            }
        }
    }

    public void setLoadBalancer(ILoadBalancerAppServer loadBalancerSlave) {
        loadBalancer = loadBalancerSlave;
    }

    @Override
    public boolean isShouldStop() {
        return shouldStop;
    }

    /**
     * Setting shouldStop here does not notify monitor, so a waiting loop sees the change only at
     * its next wake-up, at most thirty seconds later.
     */
    @Override
    public void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }
}

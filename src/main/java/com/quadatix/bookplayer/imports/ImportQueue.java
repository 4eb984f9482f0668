package com.quadatix.bookplayer.imports;

import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Imports run in the background, one at a time, each with its progress and a way to cancel it.
 * Every finished job stays in the list until forgotten.
 */
public class ImportQueue
{
    public enum State { WAITING, RUNNING, DONE, ALREADY_THERE, FAILED, CANCELLED }

    /** One import, as shown to the UI. */
    public static final class Job
    {
        /** Given by the queue, increasing with each added job. */
        public final long id;
        public final BookImporter.Candidate candidate;
        public final String name;
        public final BookImporter.Options options;
        public State state = State.WAITING;
        public String text = "Waiting…";
        /** How far along it is inside the current step, for a progress bar (-1 if a step can't be
         *  measured). */
        public long done = -1;
        public long total = -1;
        public Folder folder;
        public String error;

        /** Set when the job is cancelled; checked by the worker. */
        private final AtomicBoolean cancel = new AtomicBoolean();

        Job(final long pId, final BookImporter.Candidate pCandidate, final String pName,
            final BookImporter.Options pOptions)
        {
            this.id = pId;
            this.candidate = pCandidate;
            this.name = pName;
            this.options = pOptions;
        }

        public boolean finished()
        {
            return (this.state != State.WAITING) && (this.state != State.RUNNING);
        }
    }

    /** Called when a job changes. */
    public interface Listener
    {
        void onChanged(Job pJob);
    }

    private final BookImporter importer;
    private final Consumer<Runnable> ui;
    /**
     * One thread runs jobs in the order they were added; as a daemon it does not keep the JVM
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(pRunnable -> {
        final Thread lThread = new Thread(pRunnable, "import");
        lThread.setDaemon(true);
        return lThread;
    });
    /**
     * The worker never writes Job fields itself; it posts every change through ui.
     */
    private final List<Job> jobs = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private long nextId = 1;

    /**
     * @param pImporter The importer used by the queue.
     * @param pUi       Runs a task on the UI thread.
     */
    public ImportQueue(final BookImporter pImporter, final Consumer<Runnable> pUi)
    {
        this.importer = pImporter;
        this.ui = pUi;
    }

    public void addListener(final Listener pListener)
    {
        this.listeners.add(pListener);
    }

    public Job add(final BookImporter.Candidate pCandidate, final String pName, final BookImporter.Options pOptions)
    {
        final Job lJob = new Job(this.nextId++, pCandidate, pName, pOptions);
        this.jobs.add(lJob);
        // Listeners see the job as WAITING before it is submitted.
        fire(lJob);
        this.worker.submit(() -> run(lJob));
        return lJob;
    }

    public void cancel(final Job pJob)
    {
        // The flag is set first so a RUNNING job stops at its next checkCancelled; a WAITING one
        // is marked at once and later skipped by run.
        pJob.cancel.set(true);
        if (pJob.state == State.WAITING) {
            pJob.state = State.CANCELLED;
            pJob.text = "Cancelled";
            fire(pJob);
        }
    }

    public int pending()
    {
        int lPending = 0;
        for (final Job lJob : this.jobs)
            if (!lJob.finished())
                lPending++;
        return lPending;
    }

    public List<Job> jobs()
    {
        // A copy, so callers can iterate while jobs are added or forgotten.
        return List.copyOf(this.jobs);
    }

    public void forget(final Job pJob)
    {
        // Forgetting does not cancel: an unfinished job still runs, though no longer listed.
        this.jobs.remove(pJob);
    }

    /** Cancels every unfinished job. */
    public void cancelAll()
    {
        // Iterates over a copy because listeners fired by cancel may forget jobs.
        for (final Job lJob : List.copyOf(this.jobs))
            if (!lJob.finished())
                cancel(lJob);
    }

    private void run(final Job pJob)
    {
        // Cancelled while waiting: its CANCELLED state is already set, so nothing more is posted.
        if (pJob.cancel.get())
            return;
        // A cancel that lands before this post runs has already shown CANCELLED, which stays.
        this.ui.accept(() -> { if (pJob.finished()) return; pJob.state = State.RUNNING; pJob.text = "Starting…"; fire(pJob); });
        final long lStarted = System.currentTimeMillis();
        // An array so the anonymous class can update it.
        final long[] lLastReport = {0};
        final BookImporter.Progress lProgress = new BookImporter.Progress() {
            @Override
            public void step(final String pText, final long pDone, final long pTotal)
            {
                // Intermediate reports are throttled to one per 80 ms; unmeasured and final steps
                // always go through.
                final long lNow = System.currentTimeMillis();
                // With done 50 of 100 reported within 80 ms of the last one, the step is dropped;
                // done equal to total or done -1 always goes through.
                if ((pDone >= 0) && (pDone < pTotal) && (lNow - lLastReport[0] < 80))
                    return;
                lLastReport[0] = lNow;
                ImportQueue.this.ui.accept(() -> {
                    // A progress post running after the final state was set would otherwise
                    // overwrite the final text.
                    if (pJob.finished())
                        return;
                    pJob.text = pText;
                    pJob.done = pDone;
                    pJob.total = pTotal;
                    fire(pJob);
                });
            }

            @Override
            public void checkCancelled()
            {
                if (pJob.cancel.get())
                    throw new ImportCancelledException();
            }
        };
        Folder lFolder = null;
        String lError = null;
        State lState;
        try {
            final BookImporter.Result lResult = this.importer.importBook(pJob.candidate, pJob.name, pJob.options, lProgress);
            lFolder = lResult.folder();
            // A result not created means the book was already in the library.
            lState = lResult.created() ? State.DONE : State.ALREADY_THERE;
            LoggerStaticHelper.myLogI("Import of " + pJob.name + ": " + lState + " in "
                    + (System.currentTimeMillis() - lStarted) + " ms");
        } catch (final ImportCancelledException lEx) {
            lState = State.CANCELLED;
            LoggerStaticHelper.myLogI("Import cancelled: " + pJob.name);
        } catch (final BookImporter.ImportException lEx) {
            lState = State.FAILED;
            lError = lEx.getMessage();
            LoggerStaticHelper.myLogW("Import failed: " + pJob.name + ": " + lError);
        } catch (final Exception | OutOfMemoryError lEx) {
            // An OutOfMemoryError fails only this job: the queue keeps running for the others.
            lState = State.FAILED;
            lError = "Could not add " + pJob.name + ": " + lEx.getMessage();
            LoggerStaticHelper.myLogEE(lEx, "Import failed for " + pJob.candidate.paths());
        }
        // Effectively final copies for the lambda posted to the UI thread.
        final State lFinalState = lState;
        final Folder lFinalFolder = lFolder;
        final String lFinalError = lError;
        this.ui.accept(() -> {
            pJob.state = lFinalState;
            pJob.folder = lFinalFolder;
            pJob.error = lFinalError;
            pJob.text = switch (lFinalState)
            {
                case DONE -> "Added";
                case ALREADY_THERE -> "Already in the library";
                case FAILED -> lFinalError;
                case CANCELLED -> "Cancelled";
                // Never reached from run, which only sets finished states.
                default -> pJob.text;
            };
            fire(pJob);
        });
    }

    private void fire(final Job pJob)
    {
        for (final Listener lListener : this.listeners)
            lListener.onChanged(pJob);
    }
}

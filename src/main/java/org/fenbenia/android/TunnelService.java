/*
 * Runs the device VPN interface and serializes every start, stop, reconfigure and recovery request
 * against it through static state guarded by the requests monitor. Each operation mints a request
 * token and stores it in the vpn preferences. Only the token that equals the stored value is
 * current, so a newer request invalidates older work at that work's next check. Starts travel from
 * start through startForegroundService to onStartCommand, which queues connect on the
 * single-threaded serial executor; stop, recovery restore, idle stops and destroy cleanup share
 * that executor, so interface changes never overlap. A recovery flow (restoreNetwork,
 * takeRecoveryConsent, start, finishRecovery) rebuilds the planned state while forwarding stays
 * held, then commits by atomically moving the recovery journal aside.
 */
package org.fenbenia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.fenbenia.nativecore.mobile.Mobile;
import org.json.JSONObject;

/**
 * Static fields describe the one service object Android has created and the request and rollback
 * bookkeeping that outlives it. Instance fields belong to that object, which instance points to
 * between onCreate and onDestroy.
 */
public final class TunnelService extends VpnService {
    /**
     * connect replaces an existing descriptor only when the start intent carries this action;
     * without it, a start that finds an interface already established just finishes its request.
     */
    static final String RECONFIGURE = "org.fenbenia.android.RECONFIGURE";
    /**
     * Serves both as the intent extra that carries a token and as the preferences key that holds
     * the current token.
     */
    static final String REQUEST = "vpn_request";

    private static final String NOTIFICATION_CHANNEL = "vpn";
    /**
     * Written only under requests in onCreate and onDestroy; volatile so lock-free readers such as
     * forwardingHeld() and updateStatus see the latest service.
     */
    private static volatile TunnelService instance;
    /**
     * Monitor for all request, rollback and counter fields below. Java monitors are reentrant, so
     * helpers such as finishRequest can lock it again while a caller already holds it.
     */
    private static final Object requests = new Object();
    /**
     * High-water mark of the native application_missing_rejected counter; an incident is published
     * only when the counter rises above it.
     */
    private static long lastApplicationMissingRejected;
    /**
     * Start intents sent by start but not yet received by onStartCommand, counted per token. While
     * any entry remains, serviceWorkPending keeps the service alive.
     */
    private static final Map<String, Integer> pendingStarts = new HashMap<>();
    private static volatile boolean connected;
    /**
     * Raised by one on each successful connect. Recovery callers compare it with the value they
     * saw earlier to detect an intervening connect.
     */
    private static volatile long generation;
    private static volatile String lastError = "";
    private static String notificationChannelName;
    /**
     * One thread runs connect, stop, restore work, idle-stop checks and the one-second status
     * updates in submission order, so none of them ever runs concurrently with another.
     */
    private static final ScheduledExecutorService serial = Executors.newSingleThreadScheduledExecutor();
    /**
     * Token of the operation now in flight. It is cleared only by finishRequest with the same
     * token, and while set it counts as a pending transition.
     */
    private static String queuedRequest;
    private static String rollbackRequest;
    /**
     * Moves from "pending" to either "complete" or "failed" exactly once per rollback, because
     * reportRollback ignores every report after the first.
     */
    private static String rollbackStatus;
    private static String rollbackError;
    /**
     * Set once a live restore has saved its plan and is waiting for user consent;
     * takeRecoveryConsent hands the token out once and clears it.
     */
    private static boolean rollbackConsentReady;
    /**
     * Ensures a live recovery sends only one start intent, however many times start is called with
     * its token.
     */
    private static boolean rollbackStartSent;
    /**
     * Once set, the recovery deadline can no longer cancel the rollback; work that has claimed it
     * runs to its own outcome.
     */
    private static boolean rollbackWorkClaimed;
    /**
     * Deadline on the elapsedRealtime clock, in milliseconds since boot.
     */
    private static long rollbackDeadline;
    /**
     * null restores the plan only, TRUE re-establishes a forwarding VPN, FALSE leaves the
     * interface held or torn down; applyRestoreNetwork and finishRecovery both branch on it.
     */
    private static Boolean rollbackLive;
    /**
     * Generation current when the rollback began, echoed back to restoreNetwork callers.
     */
    private static long rollbackPreviousGeneration;
    /**
     * Generation recorded when the rollback reported success; finishRecovery requires the live
     * generation to still equal it.
     */
    private static long rollbackGeneration;
    /**
     * Token of the last recovery whose journal was moved aside; recoveryCommitted and the
     * record_cleared flag read it.
     */
    private static String completedRecovery;
    /**
     * Tasks queued by enqueueVpnWork that have not finished yet.
     */
    private static int pendingVpnWork;
    /**
     * Destroy cleanups queued by onDestroy that have not finished yet.
     */
    private static int pendingCleanup;
    /**
     * While set, prepareStart, restoreNetwork and user stops are refused, so the state a recovery
     * caller checked cannot change beneath it.
     */
    private static String recoveryReservation;
    /**
     * Token accepted by the last onStartCommand that queued a connect; pending() and the onDestroy
     * cleanup use it.
     */
    private volatile String acceptedRequest;
    /**
     * Zero until the first onStartCommand. serviceWorkPending treats zero as pending, and
     * stopSelfResult uses the latest id so that a newer start delivery prevents the stop.
     */
    private volatile int latestStartId;
    /**
     * Ensures at most one idle-stop check is queued at a time.
     */
    private boolean idleStopQueued;
    /**
     * The established interface; non-null means an interface exists, whether or not forwarding
     * runs on it.
     */
    private ParcelFileDescriptor descriptor;
    /**
     * True while an interface exists but native forwarding has been stopped on it, so no traffic
     * passes until protection is confirmed.
     */
    private volatile boolean forwardingHeld;
    /**
     * Filled once routing.await returns; passed to VpnRouting when a reconfigure replaces this
     * interface.
     */
    private String interfaceName;
    private boolean interfaceIpv6;
    /**
     * Set while the service is tearing down; every step of connect rechecks it and abandons the
     * work when it is set.
     */
    private volatile boolean stopping;
    /**
     * Text of the last built notification; updateStatus skips notify when the new text is equal.
     */
    private volatile String lastStatus = "";
    /**
     * Last parsed native status; cleanup resets it, and a failed parse leaves the previous value
     * in place.
     */
    private JSONObject networkStatus = new JSONObject();
    private java.util.concurrent.ScheduledFuture<?> notificationTask;

    /**
     * Returns null while a recovery is reserved or the journal exists. start then rejects the null
     * token, because current never matches null.
     */
    static String prepareStart(Context context) {
        synchronized (requests) {
            if (recoveryBlocked(context)) {
                return null;
            }
            return newRequest(context);
        }
    }

    /**
     * Path of the recovery journal; its presence alone blocks ordinary starts and stops.
     */
    private static java.io.File recoveryRecord(Context context) {
        return new java.io.File(context.getFilesDir(), "client/protection-recovery.json");
    }

    /**
     * Uses negated notExists rather than exists, so a path whose existence cannot be determined
     * still counts as requiring recovery. NOFOLLOW_LINKS makes a symbolic link itself count as
     * present.
     */
    static boolean recoveryRequired(Context context) {
        return !java.nio.file.Files.notExists(
            recoveryRecord(context).toPath(),
            java.nio.file.LinkOption.NOFOLLOW_LINKS
        );
    }

    private static boolean recoveryBlocked(Context context) {
        return recoveryReservation != null || recoveryRequired(context);
    }

    /**
     * True only while this token is the rollback, is still the queued operation, and has not
     * settled; once reportRollback or finishRequest runs, it turns false for good.
     */
    private static boolean recoveryStart(String request) {
        return request != null
            && request.equals(rollbackRequest)
            && request.equals(queuedRequest)
            && "pending".equals(rollbackStatus);
    }

    /**
     * Unlike recoveryStart, this stays true after the rollback settles, because it checks only the
     * token and the live flag.
     */
    private static boolean liveRecovery(String request) {
        return request != null
            && request.equals(rollbackRequest)
            && Boolean.TRUE.equals(rollbackLive);
    }

    /**
     * Besides the counters, a created service blocks idling until its first start arrives
     * (latestStartId 0), while an idle stop is queued, and while it is stopping.
     */
    private static boolean serviceWorkPending() {
        var service = instance;
        return !pendingStarts.isEmpty()
            || pendingVpnWork != 0
            || pendingCleanup != 0
            || (service != null
                && (service.latestStartId == 0
                    || service.idleStopQueued
                    || service.stopping));
    }

    private static boolean transitionPending() {
        return queuedRequest != null || rollbackConsentReady || serviceWorkPending();
    }

    /**
     * Cancels only a recovery that has not been claimed. Once claimed, the start runs to its own
     * result even after the deadline.
     */
    private static void expireRecoveryStart(Context context, String request) {
        if (recoveryStart(request)
                && !rollbackWorkClaimed
                && SystemClock.elapsedRealtime() >= rollbackDeadline) {
            cancelRecoveryForTimeout(context, request);
        }
    }

    /**
     * Delegates with the real monotonic clock, which keeps running while the device sleeps.
     */
    private static void requireRecoveryBeforeDeadline(
        Context context,
        long deadline
    ) throws java.io.IOException {
        requireRecoveryBeforeDeadline(context, deadline, SystemClock.elapsedRealtime());
    }

    /**
     * Fails when the deadline has been reached, not only passed: with deadline 10000 and now
     * 10000, the IOException is thrown.
     */
    private static void requireRecoveryBeforeDeadline(
        Context context,
        long deadline,
        long now
    ) throws java.io.IOException {
        if (now >= deadline) {
            throw new java.io.IOException(
                AppLanguage.current(context).getString(R.string.vpn_recovery_timeout)
            );
        }
    }

    /**
     * The rollback is marked failed before finishRequest clears the queue, so recoveryStart is
     * already false when scheduleIdleStop evaluates whether the service can stop.
     */
    private static void cancelRecoveryForTimeout(Context context, String request) {
        reportRollback(
            request,
            false,
            AppLanguage.current(context).getString(R.string.vpn_recovery_timeout)
        );
        finishRequest(request);
    }

    /**
     * For the rollback token, reports "claimed" while service work remains or the token is still
     * queued (pending work wins even if this call has just cancelled it), "cancelled" when this
     * call cancelled it, and "settled" otherwise. For any other token, reports "stale" while
     * something is in flight and "idle" otherwise.
     */
    static JSONObject expireVpnStart(Context context, String request)
        throws org.json.JSONException {
        synchronized (requests) {
            String state;
            if (request.equals(rollbackRequest)) {
                var expired = recoveryStart(request)
                    && !rollbackWorkClaimed;
                if (expired) {
                    cancelRecoveryForTimeout(context, request);
                }
                state = serviceWorkPending() || request.equals(queuedRequest)
                    ? "claimed"
                    : expired ? "cancelled" : "settled";
            } else {
                state = recoveryReservation != null || transitionPending()
                    ? "stale" : "idle";
            }
            return new JSONObject().put("request", request).put("status", state);
        }
    }

    /**
     * The token must be current first. The rollback token is then allowed only while unsettled and
     * queued, after the deadline check has had its chance to cancel it. Other tokens are allowed
     * only while no recovery blocks.
     */
    static boolean startAllowed(Context context, String request) {
        synchronized (requests) {
            if (!current(context, request)) {
                return false;
            }
            expireRecoveryStart(context, request);
            return request.equals(rollbackRequest)
                ? recoveryStart(request)
                : !recoveryBlocked(context);
        }
    }

    private static String newRequest(Context context) {
        return newRequest(context, java.util.UUID.randomUUID().toString());
    }

    /**
     * A new token supersedes any unsettled rollback, so that rollback is marked failed with the
     * cancelled text. apply() updates the in-memory preferences at once, so current sees the new
     * token immediately even though the disk write is asynchronous.
     */
    private static String newRequest(Context context, String request) {
        if (rollbackRequest != null && "pending".equals(rollbackStatus)) {
            rollbackStatus = "failed";
            rollbackError = AppLanguage.current(context).getString(R.string.vpn_cancelled);
        }
        rollbackConsentReady = false;
        context.getSharedPreferences("vpn", MODE_PRIVATE)
            .edit()
            .putString(REQUEST, request)
            .apply();
        queuedRequest = request;
        return request;
    }

    /**
     * The caller passes the connected flag, plan and generation it observed. The reservation is
     * taken only if all still hold and nothing is in flight; for example, if a connect has raised
     * generation from 4 to 5 since the caller read 4, this throws instead.
     */
    static void reserveRecovery(Context context, String request,
                                boolean connectedState, Boolean desired, long recoveryGeneration)
        throws Exception {
        synchronized (requests) {
            if (recoveryBlocked(context)
                || transitionPending()
                || connected != connectedState
                || generation != recoveryGeneration
                || !java.util.Objects.equals(desiredPlan(context), desired)) {
                throw new java.io.IOException(
                    AppLanguage.current(context).getString(R.string.vpn_connecting)
                );
            }
            recoveryReservation = request;
        }
    }

    /**
     * Only the holder's token releases the reservation; a release with an older token is ignored.
     */
    static void releaseRecovery(String request) {
        synchronized (requests) {
            if (request.equals(recoveryReservation)) {
                recoveryReservation = null;
            }
        }
    }

    /**
     * Requires the journal and an idle service. When the service reports connected, a live,
     * non-stopping interface must exist. Forwarding on that interface is then stopped and marked
     * held; a second call on an already held interface changes nothing.
     */
    static void holdRecovery(Context context) throws Exception {
        synchronized (requests) {
            if (!recoveryRequired(context) || transitionPending()) {
                throw new java.io.IOException(
                    AppLanguage.current(context).getString(R.string.protection_unconfirmed)
                );
            }
            var service = instance;
            if (connected
                && (service == null || service.descriptor == null || service.stopping)) {
                throw new java.io.IOException(
                    AppLanguage.current(context).getString(R.string.protection_unconfirmed)
                );
            }
            if (service != null && service.descriptor != null && !service.forwardingHeld) {
                Mobile.stopTun();
                service.forwardingHeld = true;
            }
        }
    }

    /**
     * Three states: true, false, or null when the key was never written or was removed by
     * editPlan.
     */
    private static Boolean desiredPlan(Context context) {
        var preferences = context.getSharedPreferences("vpn", MODE_PRIVATE);
        return preferences.contains("desired")
            ? preferences.getBoolean("desired", false)
            : null;
    }

    /**
     * Compares the token with the one last stored by newRequest; a null token never matches.
     */
    static boolean current(Context context, String request) {
        return request != null
            && request.equals(context.getSharedPreferences("vpn", MODE_PRIVATE)
                    .getString(REQUEST, ""));
    }

    /**
     * The previous value is read before the synchronous commit. If the commit fails, an
     * asynchronous apply puts that value back and false is returned, which callers turn into an
     * error.
     */
    private static boolean savePlan(Context context, Boolean desired) {
        var preferences = context.getSharedPreferences("vpn", MODE_PRIVATE);
        var rollback = desiredPlan(context);
        if (editPlan(preferences, desired).commit()) {
            return true;
        }
        editPlan(preferences, rollback).apply();
        return false;
    }

    /**
     * A null plan removes the key, so desiredPlan reads null again afterwards.
     */
    private static SharedPreferences.Editor editPlan(
        SharedPreferences preferences,
        Boolean desired
    ) {
        var editor = preferences.edit();
        return desired == null
            ? editor.remove("desired")
            : editor.putBoolean("desired", desired);
    }

    /**
     * Mints a fresh token and returns whether the start was sent. When recovery blocks, the token
     * is null and the three-argument start rejects it.
     */
    static boolean start(Context context, boolean reconfigure) {
        return start(context, reconfigure, prepareStart(context));
    }

    /**
     * pendingStarts is counted before the intent is sent, so the service cannot be judged idle
     * between sending and onStartCommand. If sending throws, the count is undone, the rollback
     * fails, the request finishes, and the exception propagates.
     */
    static boolean start(Context context, boolean reconfigure, String request) {
        synchronized (requests) {
            var recovery = liveRecovery(request);
            // A repeated start for the same live recovery returns false without finishing the
            // request that the first start already carries.
            if (recovery && rollbackStartSent) {
                return false;
            }
            if (!startAllowed(context, request)) {
                finishRequest(request);
                return false;
            }
            var intent = new Intent(context, TunnelService.class)
                .putExtra(REQUEST, request);
            if (reconfigure) {
                intent.setAction(RECONFIGURE);
            }
            if (recovery) {
                rollbackStartSent = true;
            }
            pendingStarts.merge(request, 1, Integer::sum);
            try {
                context.startForegroundService(intent);
                clearError();
                return true;
            } catch (RuntimeException exception) {
                finishStartDelivery(request);
                reportRollback(request, false, exception.toString());
                finishRequest(request);
                throw exception;
            }
        }
    }

    /**
     * An entry is removed when its count reaches one, so isEmpty reflects only deliveries still
     * outstanding. No entry is ever created for null, so a delivery without a token changes
     * nothing here.
     */
    private static void finishStartDelivery(String request) {
        pendingStarts.computeIfPresent(
            request,
            (ignored, count) -> count == 1 ? null : count - 1
        );
    }

    /**
     * Queues a token again without minting a new one, provided it is still current and no recovery
     * blocks.
     */
    static void resumeRequest(Context context, String request) {
        synchronized (requests) {
            if (!recoveryBlocked(context) && current(context, request)) {
                queuedRequest = request;
            }
        }
    }

    /**
     * Refuses once recovery work has claimed the rollback, and refuses tokens that are no longer
     * allowed. Otherwise fails the rollback with the cancelled text and clears the queue.
     */
    static boolean cancelStart(Context context, String request) {
        synchronized (requests) {
            if (recoveryStart(request) && rollbackWorkClaimed) {
                return false;
            }
            if (!startAllowed(context, request)) {
                return false;
            }
            reportRollback(
                request,
                false,
                AppLanguage.current(context).getString(R.string.vpn_cancelled)
            );
            finishRequest(request);
            return true;
        }
    }

    /**
     * Only the queued token clears the queue, so an older operation finishing late never erases a
     * newer one.
     */
    private static void finishRequest(String request) {
        synchronized (requests) {
            if (request != null && request.equals(queuedRequest)) {
                queuedRequest = null;
                if (request.equals(rollbackRequest)) {
                    rollbackConsentReady = false;
                }
                scheduleIdleStop();
            }
        }
    }

    /**
     * Callers hold requests. The service is asked to stop only when no transition at all remains.
     */
    private static void scheduleIdleStop() {
        var service = instance;
        if (!transitionPending() && service != null) {
            service.stopWhenIdle();
        }
    }

    /**
     * The counter is raised before the task is queued and lowered in finally even when the work
     * throws, so transitionPending stays true for the whole span of the work.
     */
    private static void enqueueVpnWork(Runnable work) {
        pendingVpnWork += 1;
        serial.execute(() -> {
            try {
                work.run();
            } finally {
                synchronized (requests) {
                    pendingVpnWork -= 1;
                    scheduleIdleStop();
                }
            }
        });
    }

    /**
     * Ignored unless this is the rollback token and its status is still "pending". On success the
     * current generation is recorded for finishRecovery to compare.
     */
    private static void reportRollback(String request, boolean active, String error) {
        synchronized (requests) {
            if (request == null
                    || !request.equals(rollbackRequest)
                    || !"pending".equals(rollbackStatus)) {
                return;
            }
            rollbackStatus = active ? "complete" : "failed";
            rollbackError = error;
            if (active) {
                rollbackGeneration = generation;
            }
        }
    }

    /**
     * Repeating the call with the current rollback token returns the same answer without queuing a
     * second restore. A new rollback needs no reservation or transition in progress, an existing
     * journal, and an unexpired deadline.
     */
    static JSONObject restoreNetwork(Context context, String request, Boolean live,
                                     Boolean desired, long deadline)
        throws Exception {
        synchronized (requests) {
            // rollbackRequest may be null here; recoveryStart rejects null, so nothing expires.
            expireRecoveryStart(context, rollbackRequest);
            if (request.equals(rollbackRequest)) {
                return new JSONObject()
                    .put("request", request)
                    .put("generation", rollbackPreviousGeneration);
            }
            if (recoveryReservation != null || transitionPending()) {
                throw new java.io.IOException(
                    AppLanguage.current(context).getString(R.string.vpn_connecting)
                );
            }
            if (!recoveryRequired(context)) {
                throw new java.io.IOException(
                    AppLanguage.current(context).getString(R.string.protection_unconfirmed)
                );
            }
            requireRecoveryBeforeDeadline(context, deadline);
            // newRequest runs before rollbackRequest is reassigned because it fails the previous
            // rollback, which it finds through the old value.
            newRequest(context, request);
            rollbackRequest = request;
            rollbackStatus = "pending";
            rollbackError = "";
            rollbackLive = live;
            rollbackDeadline = deadline;
            rollbackStartSent = false;
            rollbackWorkClaimed = false;
            rollbackPreviousGeneration = generation;
            // The queued task keeps the application context rather than the caller's context.
            var applicationContext = context.getApplicationContext();
            enqueueVpnWork(() -> applyRestoreNetwork(
                applicationContext,
                request,
                live,
                desired
            ));
            return new JSONObject()
                .put("request", request)
                .put("generation", rollbackPreviousGeneration);
        }
    }

    /**
     * One-shot: returns the rollback token once, after a live restore has saved its plan, and only
     * while that rollback may still start.
     */
    static String takeRecoveryConsent(Context context) {
        synchronized (requests) {
            if (!rollbackConsentReady
                || !startAllowed(context, rollbackRequest)) {
                return null;
            }
            rollbackConsentReady = false;
            return rollbackRequest;
        }
    }

    /**
     * All three paths first restore the saved plan. A null live value then succeeds at once; true
     * asks for consent, and the VPN is rebuilt later through start and connect; false needs
     * forwarding to be held if the VPN is connected, pauses protection, and succeeds. Any
     * exception fails the rollback.
     */
    private static void applyRestoreNetwork(
        Context context,
        String request,
        Boolean live,
        Boolean desired
    ) {
        try {
            synchronized (requests) {
                if (!startAllowed(context, request)) {
                    return;
                }
                // A live recovery is claimed later, by connect in claimRecoveryEstablish, so until
                // then its deadline can still cancel it.
                if (!Boolean.TRUE.equals(live)) {
                    rollbackWorkClaimed = true;
                }
                if (!savePlan(context, desired)) {
                    throw new IllegalStateException(
                        AppLanguage.current(context).getString(R.string.vpn_plan_save_failed)
                    );
                }
                if (Boolean.TRUE.equals(live)) {
                    rollbackConsentReady = true;
                }
            }
            if (live == null) {
                reportRollback(request, true, "");
                finishRequest(request);
            } else if (live) {
                // The consent answer returns through takeRecoveryConsent and start with the
                // rollback token.
                MainActivity.dispatchRecoveryConsent();
            } else {
                var service = instance;
                // Pausing protection while forwarding is live would leave traffic flowing
                // unprotected, so this path refuses instead.
                if (connected && (service == null || !service.forwardingHeld)) {
                    throw new IllegalStateException(
                        AppLanguage.current(context).getString(R.string.vpn_cancelled)
                    );
                }
                ProtectionRuntime.pause(context);
                reportRollback(request, true, "");
                finishRequest(request);
            }
        } catch (Exception exception) {
            reportRollback(request, false, exception.toString());
            finishRequest(request);
        }
    }

    /**
     * Expires a timed-out recovery first, so the reported rollback status already reflects the
     * timeout.
     */
    static void writeState(Context context, JSONObject state) throws org.json.JSONException {
        synchronized (requests) {
            expireRecoveryStart(context, rollbackRequest);
            var desired = desiredPlan(context);
            state.put("vpn", connected)
                .put("vpn_pending", pending())
                .put("vpn_held", forwardingHeld())
                .put("vpn_transition_pending", transitionPending())
                .put("vpn_generation", generation)
                .put("vpn_error", lastError)
                .put("vpn_desired", desired == null ? JSONObject.NULL : desired)
                .put("vpn_rollback", rollbackRequest == null
                    ? JSONObject.NULL
                    : new JSONObject()
                        .put("request", rollbackRequest)
                        .put("status", rollbackStatus)
                        .put("error", rollbackError)
                        .put("generation", rollbackGeneration));
        }
    }

    /**
     * True only when this token committed its recovery and the journal path no longer exists.
     */
    static boolean recoveryCommitted(Context context, String request) {
        synchronized (requests) {
            return request.equals(completedRecovery)
                && !recoveryRequired(context);
        }
    }

    /**
     * Binds the real monotonic clock and Mobile.startTun as the forwarding starter.
     */
    static JSONObject finishRecovery(
        Context context,
        String request,
        boolean live,
        Boolean desired,
        long recoveryGeneration,
        String runningConfiguration,
        boolean rule,
        boolean protectionState,
        long deadline
    ) throws Exception {
        return finishRecovery(
            context,
            request,
            live,
            desired,
            recoveryGeneration,
            runningConfiguration,
            rule,
            protectionState,
            deadline,
            SystemClock::elapsedRealtime,
            Mobile::startTun
        );
    }

    /**
     * Lets finishRecovery receive the call that starts forwarding on a descriptor as a parameter.
     */
    @FunctionalInterface
    interface RecoveryTunStarter {
        void start(int descriptor, boolean ipv6) throws Exception;
    }

    /**
     * Commits a recovery only when the rollback completed with the same deadline and live flag,
     * nothing else is in flight, the generation and plan are unchanged, and the runtime and
     * protection guard match. A live recovery then starts forwarding on the held interface; a
     * non-live one tears the interface down. Finally the journal is moved atomically. Every call
     * reports the three match flags and whether this token's record was cleared.
     */
    static JSONObject finishRecovery(
        Context context,
        String request,
        boolean live,
        Boolean desired,
        long recoveryGeneration,
        String runningConfiguration,
        boolean rule,
        boolean protectionState,
        long deadline,
        java.util.function.LongSupplier monotonicTime,
        RecoveryTunStarter tunStarter
    ) throws Exception {
        synchronized (requests) {
            var service = instance;
            var hasTun = service != null && service.descriptor != null;
            // Held means an interface exists, forwarding is stopped on it, and the service is not
            // tearing down.
            var heldTun = hasTun && service.forwardingHeld && !service.stopping;
            // A live recovery needs a connected, held interface and a VPN permission that is still
            // granted. A non-live one accepts a held interface, or no interface while not
            // connected.
            var vpnMatches = request.equals(rollbackRequest)
                && "complete".equals(rollbackStatus)
                && current(context, request)
                && deadline == rollbackDeadline
                && java.util.Objects.equals(rollbackLive, live)
                && recoveryReservation == null
                && !transitionPending()
                && (live
                    ? connected && heldTun && VpnService.prepare(context) == null
                    : hasTun ? heldTun : !connected)
                && generation == recoveryGeneration
                && generation == rollbackGeneration
                && java.util.Objects.equals(desiredPlan(context), desired);
            // Both checks run even when vpnMatches is false, so the caller always receives all
            // three flags.
            var runtimeMatches = CoreBridge.matchesRuntime(runningConfiguration, rule);
            var protectionMatches = ProtectionRuntime.guardMatches(protectionState);
            if (vpnMatches && runtimeMatches && protectionMatches) {
                var journal = recoveryRecord(context).toPath();
                // NOFOLLOW_LINKS makes a symbolic link at the journal path fail this check.
                if (!java.nio.file.Files.isRegularFile(
                    journal,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS
                )) {
                    throw new java.io.IOException(
                        AppLanguage.current(context)
                            .getString(R.string.protection_recovery_record_invalid)
                    );
                }
                var committed = journal.resolveSibling("protection-recovery-committed.json");
                // The deadline is checked after validation and immediately before the first step
                // that cannot be undone.
                requireRecoveryBeforeDeadline(context, deadline, monotonicTime.getAsLong());
                if (live) {
                    // service is non-null here, because a live match required heldTun.
                    tunStarter.start(service.descriptor.getFd(), service.interfaceIpv6);
                } else if (service != null && !service.stopping) {
                    try {
                        // required=true makes disconnect return false instead of partly resetting
                        // state when stopping forwarding or closing the descriptor fails.
                        if (!service.disconnect(request, false, true)) {
                            throw new java.io.IOException(
                                AppLanguage.current(context)
                                    .getString(R.string.protection_recovery_cleanup_incomplete)
                            );
                        }
                    } catch (Exception exception) {
                        // The status is set directly because it is already "complete", and
                        // reportRollback acts only on "pending".
                        lastError = exception.toString();
                        rollbackError = exception.toString();
                        rollbackStatus = "failed";
                        android.util.Log.e("FenbeNia", "Disconnect VPN during protection recovery", exception);
                        throw exception;
                    }
                }
                try {
                    // REPLACE_EXISTING overwrites a committed file left by an earlier commit whose
                    // delete failed.
                    java.nio.file.Files.move(
                        journal,
                        committed,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING
                    );
                } catch (java.io.IOException exception) {
                    if (live) {
                        // Cleared before stopTun, so if stopTun throws, the flag still reflects
                        // that forwarding is running.
                        service.forwardingHeld = false;
                        try {
                            Mobile.stopTun();
                            service.forwardingHeld = true;
                        } catch (Exception rollbackException) {
                            exception.addSuppressed(rollbackException);
                        }
                    }
                    throw new java.io.IOException(
                        AppLanguage.current(context)
                            .getString(R.string.protection_recovery_commit_failed),
                        exception
                    );
                }
                // Recorded once the journal has moved, so record_cleared and recoveryCommitted are
                // true from here on, even on later calls.
                completedRecovery = request;
                if (live) {
                    service.forwardingHeld = false;
                }
                try {
                    // A committed file that cannot be deleted is only logged, because the journal
                    // path is already gone and recovery no longer blocks.
                    java.nio.file.Files.deleteIfExists(committed);
                } catch (java.io.IOException exception) {
                    android.util.Log.w("FenbeNia", "Keep committed VPN recovery record", exception);
                }
            }
            return new JSONObject()
                .put("matches", runtimeMatches)
                .put("vpn_matches", vpnMatches)
                .put("guard_matches", protectionMatches)
                .put("record_cleared", request.equals(completedRecovery));
        }
    }

    static boolean connected() {
        return connected;
    }

    static boolean forwardingHeld() {
        var service = instance;
        return service != null && service.forwardingHeld;
    }

    /**
     * True while the service has accepted the queued token but has not connected yet.
     */
    static boolean pending() {
        synchronized (requests) {
            var service = instance;
            return service != null
                && !connected
                && !service.stopping
                && queuedRequest != null
                && queuedRequest.equals(service.acceptedRequest);
        }
    }

    static String error() {
        return lastError;
    }

    static void clearError() {
        lastError = "";
    }

    static long generation() {
        return generation;
    }

    /**
     * A user stop does nothing while a recovery is reserved or the journal exists, and then
     * returns false.
     */
    static boolean stop(Context context) {
        return stop(context, false);
    }

    /**
     * A new token supersedes any connect in flight. The service is captured when the task is
     * queued. With no service, only the plan is updated, and only if the token is still current
     * and no recovery blocks; the recovery form leaves the plan alone.
     */
    private static boolean stop(Context context, boolean allowRecovery) {
        synchronized (requests) {
            if (!allowRecovery && recoveryBlocked(context)) {
                return false;
            }
            var request = newRequest(context);
            final var target = instance;
            enqueueVpnWork(() -> {
                if (target != null) {
                    // markManual is the inverse of allowRecovery, so only a user stop writes
                    // desired=false.
                    target.disconnect(request, !allowRecovery, false);
                    return;
                }
                synchronized (requests) {
                    if (current(context, request)) {
                        if (!allowRecovery && !recoveryBlocked(context)) {
                            context.getSharedPreferences("vpn", MODE_PRIVATE)
                                .edit()
                                .putBoolean("desired", false)
                                .apply();
                        }
                        finishRequest(request);
                    }
                }
            });
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (requests) {
            // Set under requests so that static checks see the service together with the
            // bookkeeping it guards.
            instance = this;
        }
        updateNotificationChannel(AppLanguage.current(this), true);
        // Status refreshes every second after a one-second delay on the serial executor, so they
        // wait behind connect and stop work.
        notificationTask = serial.scheduleWithFixedDelay(
            this::updateStatus, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * A failure to rename is logged and otherwise ignored.
     */
    static void refreshNotificationChannel(Context context) {
        try {
            updateNotificationChannel(context, false);
        } catch (RuntimeException exception) {
            android.util.Log.w("FenbeNia", "Update VPN notification channel name", exception);
        }
    }

    /**
     * Synchronized on the class monitor, separate from requests. Unless creating, an unchanged
     * name returns early; a language change produces a new name and triggers a rename.
     */
    private static synchronized void updateNotificationChannel(
        Context context,
        boolean create
    ) {
        var name = context.getString(R.string.vpn_channel);
        if (!create && name.equals(notificationChannelName)) {
            return;
        }
        var manager = context.getSystemService(NotificationManager.class);
        var channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL);
        // When creating and the channel already exists, the rename branch runs, so the channel
        // takes the current language's name.
        if (channel == null && create) {
            channel = new NotificationChannel(
                NOTIFICATION_CHANNEL,
                name,
                NotificationManager.IMPORTANCE_LOW
            );
            manager.createNotificationChannel(channel);
        } else {
            SystemNotifications.renameChannel(manager, channel, name);
        }
        notificationChannelName = name;
    }

    /**
     * The first branch handles a superseded token, the next a token or restart that is not
     * allowed, then a restart without an active plan; otherwise the connect is queued. Each branch
     * that stops the service posts a foreground notification first, because a service started
     * through startForegroundService must call startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (requests) {
            latestStartId = startId;
            var delivery = intent == null ? null : intent.getStringExtra(REQUEST);
            // The delivery is counted off even when it is then rejected, so pendingStarts cannot
            // stay non-empty forever.
            finishStartDelivery(delivery);
            // A superseded token shows the current state and keeps the service sticky only while
            // an interface is connected or held.
            if (delivery != null && !current(this, delivery)) {
                startForeground(1, notification(AppLanguage.current(this).getString(
                    forwardingHeld()
                        ? R.string.protection_unconfirmed
                        : connected ? R.string.vpn_connected : R.string.vpn_cancelled)));
                if (connected || forwardingHeld) {
                    return START_STICKY;
                }
                stopWhenIdle();
                return START_NOT_STICKY;
            }
            // A null intent is a restart by the system, and on Android Q and later it can also
            // come from always-on VPN.
            var implicit = intent == null;
            var alwaysOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAlwaysOn();
            var allowed = delivery == null
                ? !recoveryBlocked(this)
                : startAllowed(this, delivery);
            if (!allowed) {
                finishRequest(delivery);
                if (!connected && !forwardingHeld) {
                    startForeground(1, notification(AppLanguage.current(this)
                        .getString(R.string.protection_unconfirmed)));
                    stopWhenIdle();
                    return START_NOT_STICKY;
                }
                return START_STICKY;
            }
            // A restart without always-on proceeds only when the saved plan asks for the VPN; an
            // unset plan counts as false.
            if (implicit && !alwaysOn && !getSharedPreferences("vpn", MODE_PRIVATE)
                    .getBoolean("desired", false)) {
                startForeground(1, notification(AppLanguage.current(this)
                    .getString(R.string.vpn_cancelled)));
                stopWhenIdle();
                return START_NOT_STICKY;
            }
            // Restarts mint their own token; recoveryBlocked was just false, so prepareStart
            // returns a token here.
            var request = delivery == null ? prepareStart(this) : delivery;
            acceptedRequest = request;
            stopping = false;
            clearError();
            // If the service cannot enter the foreground, the request fails before any interface
            // work is queued.
            try {
                startForeground(1, notification(AppLanguage.current(this)
                    .getString(R.string.vpn_connecting)));
            } catch (RuntimeException exception) {
                reportRollback(request, false, exception.toString());
                finishRequest(request);
                stopWhenIdle();
                return START_NOT_STICKY;
            }
            var reconfigure = intent != null && RECONFIGURE.equals(intent.getAction());
            enqueueVpnWork(() -> connect(reconfigure, request));
            VpnTileService.refresh(this);
            return START_STICKY;
        }
    }

    /**
     * A one-time claim. After it, the recovery deadline can no longer cancel the rollback, so
     * establishing the interface proceeds.
     */
    private boolean claimRecoveryEstablish(String request) {
        synchronized (requests) {
            if (stopping
                || !startAllowed(this, request)
                || !liveRecovery(request)
                || rollbackWorkClaimed) {
                return false;
            }
            rollbackWorkClaimed = true;
            return true;
        }
    }

    /**
     * The queued check takes the lock and tests everything again, since state may change before it
     * runs. stopSelfResult with the latest start id fails if a newer start has arrived, and only
     * then are stopping and notification removal skipped.
     */
    private void stopWhenIdle() {
        if (idleStopQueued || stopping || connected || forwardingHeld) {
            return;
        }
        idleStopQueued = true;
        serial.execute(() -> {
            synchronized (requests) {
                idleStopQueued = false;
                if (instance == this
                    && latestStartId != 0
                    && !stopping
                    && !transitionPending()
                    && descriptor == null
                    && !connected
                    && !forwardingHeld
                    && stopSelfResult(latestStartId)) {
                    stopping = true;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }
        });
    }

    /**
     * Runs on the serial thread. Nearly every step rechecks stopping and the token, because stop
     * or a newer start can supersede this request at any time; the finally block always finishes
     * the request.
     */
    private void connect(boolean reconfigure, String request) {
        boolean recovery;
        boolean liveRecovery;
        ParcelFileDescriptor previous;
        // Snapshot taken under the lock. Without the reconfigure action, an existing interface is
        // kept and the request ends here.
        synchronized (requests) {
            if (stopping || !startAllowed(this, request)) {
                finishRequest(request);
                return;
            }
            recovery = recoveryStart(request);
            liveRecovery = liveRecovery(request);
            previous = descriptor;
            if (previous != null && !reconfigure) {
                finishRequest(request);
                return;
            }
        }
        // These flags record how far setup got, so the catch block can undo exactly those steps.
        var conservative = false;
        var cleanupTun = false;
        var recoveryProtector = false;
        var claimed = false;
        var installed = false;
        ParcelFileDescriptor temporaryDescriptor = null;
        try {
            // Restoring the core can take time, so the token is checked again right afterwards.
            CoreBridge.restore(this);
            if (stopping || !startAllowed(this, request)) {
                return;
            }
            if (VpnService.prepare(this) != null) {
                throw new IllegalStateException(
                    AppLanguage.current(this).getString(R.string.vpn_permission_expired)
                );
            }
            var ipv6 = CoreBridge.ipv6();
            conservative = CoreBridge.vpnProtectedMode(this);
            var builder = new Builder()
                .setSession("Clash of Rust")
                .setMtu(1500)
                .addAddress("198.18.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("198.18.0.2");
            if (ipv6) {
                builder.addAddress("fdfe:dcba:9876::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer("fdfe:dcba:9876::2");
            }
            ApplicationRouting.apply(this, builder, conservative);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
            builder.setConfigureIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // The previous interface name is passed only when an interface is being replaced.
            try (VpnRouting routing = new VpnRouting(
                this,
                previous == null ? null : interfaceName,
                ipv6
            )) {
                if (liveRecovery) {
                    // Replacing an interface during live recovery needs forwarding already held; a
                    // fresh install sets the protector and remembers to drop it if the claim never
                    // succeeds.
                    if (previous != null) {
                        if (!forwardingHeld) {
                            throw new java.io.IOException(AppLanguage.current(this)
                                .getString(R.string.protection_unconfirmed));
                        }
                    } else {
                        if (stopping || !startAllowed(this, request)) {
                            return;
                        }
                        Mobile.setProtector(this::protect);
                        recoveryProtector = true;
                    }
                    // The claim comes before establish, so an unclaimed failure never leaves a new
                    // interface behind.
                    if (!claimRecoveryEstablish(request)) {
                        return;
                    }
                    claimed = true;
                } else {
                    if (stopping || !current(this, request)) {
                        return;
                    }
                    // A fresh interface needs the protector. A replacement with forwarding still
                    // running stops it first and sets cleanupTun, so the failure path knows it may
                    // restart forwarding on the previous descriptor.
                    if (previous == null) {
                        Mobile.setProtector(this::protect);
                    } else if (!forwardingHeld) {
                        Mobile.stopTun();
                        cleanupTun = true;
                    }
                    ProtectionRuntime.pause(this);
                }
                // establish returns null when the app is no longer prepared as the VPN.
                temporaryDescriptor = builder.establish();
                if (temporaryDescriptor == null) {
                    throw new IllegalStateException(AppLanguage.current(this)
                        .getString(R.string.vpn_establish_denied));
                }
                // The new interface starts with forwarding held until protection is confirmed.
                connected = false;
                forwardingHeld = true;
                // The descriptor now belongs to the service, and nulling temporaryDescriptor keeps
                // the catch block from closing it. The previous interface is closed only after its
                // replacement is installed.
                descriptor = temporaryDescriptor;
                temporaryDescriptor = null;
                installed = true;
                interfaceName = null;
                interfaceIpv6 = ipv6;
                closeDescriptor(previous);
                previous = null;
                if (liveRecovery) {
                    ProtectionRuntime.pause(this);
                }
                // The predicate lets the wait stop early when the service stops or the token is
                // superseded.
                interfaceName = routing.await(() -> stopping || !current(this, request));
                android.util.Log.i("FenbeNia", "VPN routing ready on " + interfaceName);
            }
            if (stopping || !current(this, request)) {
                cleanup();
                return;
            }
            // In conservative mode an ordinary start waits up to five seconds for the guard before
            // any forwarding starts.
            ProtectionRuntime.sync(this, true);
            if (!recovery && conservative) {
                awaitGuard(request);
            }
            // Final check under the lock. An ordinary start begins forwarding, releases the hold
            // and saves desired=true; if the save fails, forwarding is stopped and held again. A
            // recovery keeps forwarding held, because finishRecovery releases it.
            synchronized (requests) {
                if (stopping || !current(this, request)) {
                    cleanup();
                    return;
                }
                if (!recovery) {
                    if (VpnService.prepare(this) != null) {
                        throw new java.io.IOException(AppLanguage.current(this)
                            .getString(R.string.vpn_permission_expired));
                    }
                    Mobile.startTun(descriptor.getFd(), ipv6);
                    forwardingHeld = false;
                    if (!savePlan(this, true)) {
                        Mobile.stopTun();
                        forwardingHeld = true;
                        throw new java.io.IOException(AppLanguage.current(this)
                            .getString(R.string.vpn_plan_save_failed));
                    }
                }
                connected = true;
                lastError = "";
                // The new generation is recorded as the rollback's generation by the
                // reportRollback call on the next line.
                generation += 1;
                reportRollback(request, true, "");
            }
            VpnTileService.refresh(this);
            updateStatus();
            MainActivity.emit("vpn", true);
        } catch (Exception exception) {
            // An unclaimed live recovery never reached establish, so only the rollback outcome is
            // reported, and only if the token may still start; the finally block still runs.
            if (liveRecovery && !claimed) {
                if (startAllowed(this, request)) {
                    reportRollback(request, false, exception.toString());
                }
                return;
            }
            reportRollback(request, false, exception.toString());
            closeDescriptor(temporaryDescriptor);
            // For a superseded request, cleanup closes the current descriptor, so the previous one
            // is closed separately only when it differs, avoiding a double close.
            if (stopping || !current(this, request)) {
                if (previous != descriptor) {
                    closeDescriptor(previous);
                }
                cleanup();
                return;
            }
            lastError = exception.toString();
            android.util.Log.e("FenbeNia", "VPN startup failed", exception);
            // && binds before ||. This branch runs when no interface was installed, when
            // forwarding is not held, or for an ordinary non-conservative start. Otherwise a held
            // interface from a recovery or conservative start stays up, still held, and protection
            // is reported unconfirmed.
            if (!installed || !forwardingHeld || !recovery && !conservative) {
                // Keep the previous reader when the replacement never got installed.
                if (previous != null && !installed) {
                    // The previous interface is kept only if VPN permission is still granted.
                    boolean restorable;
                    try {
                        restorable = VpnService.prepare(this) == null;
                    } catch (Exception restoreException) {
                        restorable = false;
                        lastError += "; "
                            + AppLanguage.current(this)
                                .getString(R.string.vpn_restore_failed,
                                    restoreException);
                        android.util.Log.e("FenbeNia", "Restore previous VPN reader",
                            restoreException);
                    }
                    if (restorable) {
                        connected = true;
                        var guardRunning = false;
                        try {
                            ProtectionRuntime.sync(this);
                            // Forwarding is restarted only if this attempt stopped it; in
                            // conservative mode the guard must be confirmed first.
                            if (cleanupTun && !forwardingHeld) {
                                if (conservative) awaitGuard(request);
                                Mobile.startTun(previous.getFd(), interfaceIpv6);
                            }
                            guardRunning = true;
                        } catch (Exception guardException) {
                            // Forwarding was stopped by this attempt and could not be restarted,
                            // so the interface is marked held.
                            if (cleanupTun) {
                                forwardingHeld = true;
                            }
                            lastError += "; "
                                + AppLanguage.current(this)
                                    .getString(R.string.vpn_guard_restore_failed,
                                        guardException);
                            android.util.Log.e(
                                "FenbeNia",
                                "Restore protection after rejected VPN replacement",
                                guardException
                            );
                        }
                        try {
                            VpnTileService.refresh(this);
                            getSystemService(NotificationManager.class).notify(1,
                                notification(AppLanguage.current(this)
                                    .getString(R.string.vpn_rebuild_preserved)));
                        } catch (RuntimeException statusException) {
                            android.util.Log.w("FenbeNia", "Update preserved VPN status", statusException);
                        }
                        // A preserved interface with working protection is reported as an error;
                        // without it, as critical.
                        MainActivity.emit(guardRunning ? "error" : "critical",
                            AppLanguage.current(this).getString(R.string.vpn_rebuild_preserved_detail,
                                lastError));
                        IncidentNotifications.publish(this, guardRunning ? "recovery" : "critical", true);
                        return;
                    }
                }
                // The previous descriptor is closed, and cleared only if it is still the installed
                // one, before disconnect removes the rest.
                if (previous != null) {
                    closeDescriptor(previous);
                    if (descriptor == previous) descriptor = null;
                }
                MainActivity.emit("critical",
                    AppLanguage.current(this).getString(R.string.vpn_start_failed, lastError));
                IncidentNotifications.publish(this, "critical", true);
                disconnect(request, false, false);
                return;
            }
            // The held interface stays in place and the notification switches to unconfirmed
            // protection.
            try {
                getSystemService(NotificationManager.class).notify(1,
                    notification(AppLanguage.current(this)
                        .getString(R.string.protection_unconfirmed)));
            } catch (RuntimeException statusException) {
                android.util.Log.w("FenbeNia", "Update VPN recovery status", statusException);
            }
            VpnTileService.refresh(this);
            MainActivity.emit("critical",
                AppLanguage.current(this).getString(R.string.vpn_start_failed, lastError));
            IncidentNotifications.publish(this, "critical", true);
        } finally {
            try {
                // A recovery protector is dropped unless the recovery claimed the establish step.
                if (recoveryProtector && !claimed) {
                    Mobile.setProtector(null);
                }
            } finally {
                // Runs even if dropping the protector throws, so the queued token is always
                // released.
                finishRequest(request);
            }
        }
    }

    /**
     * Polls every 100 ms for up to 5000 ms, about fifty checks. It gives up early when the service
     * stops or the token is superseded, and in every failing case throws the
     * unconfirmed-protection error; an interrupt during sleep propagates.
     */
    private void awaitGuard(String request) throws Exception {
        var deadline = SystemClock.elapsedRealtime() + 5_000L;
        while (!stopping && current(this, request)) {
            if (ProtectionRuntime.guardMatches(true)) {
                return;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                break;
            }
            Thread.sleep(100L);
        }
        throw new java.io.IOException(
            AppLanguage.current(this).getString(R.string.protection_unconfirmed)
        );
    }

    /**
     * A null descriptor counts as closed; a close failure is logged and reported as false.
     */
    private static boolean closeDescriptor(ParcelFileDescriptor descriptor) {
        if (descriptor == null) {
            return true;
        }
        try {
            descriptor.close();
            return true;
        } catch (Exception exception) {
            android.util.Log.e("FenbeNia", "Close TUN descriptor", exception);
            return false;
        }
    }

    private boolean cleanup() {
        return cleanup(false);
    }

    /**
     * With required set, the first failure returns false before any state is touched, so the
     * interface stays recorded for another attempt. Otherwise every step runs, the state is reset
     * even after failures, and false reports that something was not clean.
     */
    private boolean cleanup(boolean required) {
        var clean = true;
        try {
            Mobile.stopTun();
        } catch (Exception exception) {
            android.util.Log.e("FenbeNia", "Stop TUN", exception);
            if (required) return false;
            clean = false;
        }
        var closed = closeDescriptor(descriptor);
        if (required && !closed) return false;
        clean &= closed;
        descriptor = null;
        forwardingHeld = false;
        interfaceName = null;
        connected = false;
        networkStatus = new JSONObject();
        VpnTileService.refresh(this);
        // The protector is dropped only after the interface is gone.
        Mobile.setProtector(null);
        try {
            ProtectionRuntime.sync(this);
        } catch (Exception exception) {
            android.util.Log.e("FenbeNia", "Stop protection", exception);
            clean = false;
        }
        MainActivity.emit("vpn", false);
        return clean;
    }

    /**
     * Returns false at once for a superseded token. stopping is set under the lock, while cleanup
     * runs outside it. The result is whether cleanup was complete, and it also becomes the
     * rollback's outcome.
     */
    private boolean disconnect(String request, boolean markManual, boolean required) {
        synchronized (requests) {
            if (!current(this, request)) {
                return false;
            }
            stopping = true;
            // desired=false is written only for a user stop and never while a recovery blocks.
            if (markManual && !recoveryBlocked(this)) {
                getSharedPreferences("vpn", MODE_PRIVATE)
                    .edit()
                    .putBoolean("desired", false)
                    .apply();
            }
        }
        var cleanupResult = false;
        var stopped = false;
        try {
            cleanupResult = cleanup(required);
            if (required && !cleanupResult) {
                return false;
            }
            synchronized (requests) {
                if (!current(this, request)) {
                    return false;
                }
                stopForeground(STOP_FOREGROUND_REMOVE);
                // Stops only if no newer start arrived; otherwise the finally block clears
                // stopping so the service can take that start.
                stopped = stopSelfResult(latestStartId);
                reportRollback(
                    request,
                    cleanupResult,
                    cleanupResult
                        ? ""
                        : AppLanguage.current(this).getString(R.string.vpn_cancelled)
                );
            }
            return cleanupResult;
        } catch (RuntimeException exception) {
            reportRollback(request, false, exception.toString());
            throw exception;
        } finally {
            synchronized (requests) {
                if (!stopped && instance == this) {
                    stopping = false;
                }
                // Runs on every path, including the early returns, so the token is always
                // released.
                finishRequest(request);
            }
        }
    }

    @Override
    public void onRevoke() {
        // The recovery form runs even during recovery and leaves the saved plan untouched.
        stop(this, true);
        lastError = AppLanguage.current(this).getString(R.string.vpn_permission_revoked);
        MainActivity.emit("error", lastError);
        IncidentNotifications.publish(this, "recovery", true);
    }

    @Override
    public void onDestroy() {
        if (notificationTask != null) notificationTask.cancel(false);
        synchronized (requests) {
            // stopping is set at once so that queued connect work abandons itself. pendingCleanup
            // keeps transitions pending until the cleanup below has run on the serial thread.
            stopping = true;
            if (instance == this) {
                instance = null;
            }
            pendingCleanup += 1;
        }
        serial.execute(() -> {
            try {
                cleanup();
            } finally {
                synchronized (requests) {
                    pendingCleanup -= 1;
                    // A rollback still waiting on this service's accepted token fails as
                    // cancelled; a rollback already settled is unaffected.
                    reportRollback(
                        acceptedRequest,
                        false,
                        AppLanguage.current(this).getString(R.string.vpn_cancelled)
                    );
                    finishRequest(acceptedRequest);
                    scheduleIdleStop();
                }
            }
        });
        // Called without waiting for the queued cleanup, which keeps its own reference to this
        // object.
        super.onDestroy();
    }

    /**
     * Text containing a newline is split at the first one only: "A\nB\nC" gives title "A" and body
     * "B\nC". Single-line text gets the app name as title. The text is also stored as lastStatus.
     */
    private Notification notification(String text) {
        lastStatus = text;
        var lines = text.split("\n", 2);
        var title = lines.length > 1 ? lines[0] : "Clash of Rust";
        var body = lines.length > 1 ? lines[1] : text;

        var intent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSmallIcon(R.drawable.ic_app)
            .setOngoing(true)
            .setContentIntent(intent)
            .build();
    }

    /**
     * For mode "rule" and an empty node, the first line reads the rule-mode name, then " · ", then
     * the unknown-node text. Speeds add a second line. A non-empty protection line goes first, so
     * it becomes the notification title.
     */
    static String statusText(Context context, String download, String upload, String node,
        String mode, boolean showSpeeds, String protection) {
        var modeName = switch (mode) {
            case "rule" -> context.getString(R.string.mode_rule);
            case "global" -> context.getString(R.string.mode_global);
            case "direct" -> context.getString(R.string.mode_direct);
            default -> context.getString(R.string.mode_unknown);
        };
        var current = modeName + " · " + (node == null || node.isEmpty() ? context.getString(R.string.node_unknown) : node);
        if (showSpeeds) current += "\n↓ " + download + "  ↑ " + upload;
        return protection.isEmpty() ? current : protection + "\n" + current;
    }

    /**
     * Divides by 1024 per step and stops at TiB: 512 gives "512 B/s", 1536 gives "1.5 KiB/s", and
     * 1048576 gives "1.0 MiB/s". The root locale keeps the decimal point regardless of language.
     */
    private static String speed(long value) {
        if (value < 1024) return value + " B/s";
        var units = new String[] { "KiB/s", "MiB/s", "GiB/s", "TiB/s" };
        var number = value / 1024.0;
        var unit = 0;
        while (number >= 1024 && unit < units.length - 1) {
            number /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.ROOT, "%.1f %s", number, units[unit]);
    }

    /**
     * Runs each second on the serial thread while connected. An empty native status keeps the
     * previous counters, and any parse failure is only logged.
     */
    private void updateStatus() {
        if (instance != this || !connected || stopping) return;
        try {
            var nativeStatus = Mobile.notificationStatus();
            if (!nativeStatus.isEmpty()) networkStatus = new JSONObject(nativeStatus);
            var rejected = networkStatus.optLong("application_missing_rejected");
            if (rejected > lastApplicationMissingRejected) {
                lastApplicationMissingRejected = rejected;
                IncidentNotifications.publish(this, "application-target-missing", true);
            }
        } catch (Exception exception) {
            android.util.Log.w(
                "FenbeNia",
                "VPN notification counters unavailable",
                exception
            );
        }
        try {
            var context = AppLanguage.current(this);
            refreshNotificationChannel(context);
            // Without notification permission the counters are still read, but nothing is posted.
            if (!SystemNotifications.permitted(this)) return;
            var status = statusText(
                context,
                speed(networkStatus.optLong("down")),
                speed(networkStatus.optLong("up")),
                networkStatus.optString("node"),
                networkStatus.optString("mode"),
                getSharedPreferences("appearance", MODE_PRIVATE)
                    .getBoolean("notification-speeds", true),
                ProtectionRuntime.notificationStatus(context)
            );
            synchronized (requests) {
                // Checked again under the lock because the service may have stopped while the text
                // was built; identical text is not posted again.
                if (instance == this && connected && !stopping && !status.equals(lastStatus)) {
                    getSystemService(NotificationManager.class).notify(1, notification(status));
                }
            }
        } catch (Exception exception) {
            android.util.Log.w("FenbeNia", "VPN notification status unavailable", exception);
        }
    }
}

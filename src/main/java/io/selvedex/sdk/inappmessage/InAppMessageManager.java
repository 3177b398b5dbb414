/*
 * Coordinates showing and closing one in-app message at a time through a single process-wide
 * instance. show2 runs a chain of guard checks on the caller's thread and marks the manager in
 * progress. A single-thread executor then picks the message, preferring one remembered from an
 * earlier close, updates its frequency counters in the message store and hands it to a view
 * provider chosen by message type. onClose2 asks that provider to close and, for certain view
 * states, remembers its message so the next show2 reuses it. The activity, remembered message and
 * provider are held through soft references, and the shown, inProgress and paused flags gate show2
 * and canShow.
 */
package io.selvedex.sdk.inappmessage;

import static io.selvedex.sdk.utils.CommonUtils.isNull;
import static io.selvedex.sdk.utils.CommonUtils.notNull;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigKey;
import io.selvedex.sdk.database.DbUtils;
import io.selvedex.sdk.dispatcher.MessageDispatcher;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.inappview.InAppMessageViewFactory;
import io.selvedex.sdk.state.ViewState;
import io.selvedex.sdk.tracking.SelvedexComponents;
import io.selvedex.sdk.tracking.ComponentFactory;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * InAppMessageManager
 */
public final class InAppMessageManager {
    /**
     * Soft reference, so the activity can be reclaimed; getActivity then yields null, and show2,
     * canShow and onClose2 take their activity-null paths.
     */
    public SoftReference<Activity> activity;
    /**
     * Message remembered by rememberMessageForState; the next show2 worker started with
     * fromNotStickyX2 false takes it in place of its argument and clears this reference.
     */
    public SoftReference<DfnInAppMessage> inAppMessage;
    /**
     * When true, show2 rejects new messages and canShow returns false; onClose2 only logs a
     * warning when it is false.
     */
    public final AtomicBoolean shown = new AtomicBoolean(false);
    /**
     * Set by show2 before its task is queued, so a later call arriving before the worker finishes
     * is rejected; cleared when the worker finds no provider, or when onClose2 runs without an
     * activity.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * Blocks show2 and canShow while true; the rejection message points callers to the resume
     * call.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Created lazily by show2 or canShow and recreated if found shut down; being single-threaded,
     * it runs queued show tasks one after another.
     */
    public ExecutorService inAppMessageExecutorService;
    public ComponentFactory factory;
    /**
     * Provider for the message most recently handed off; while it still resolves to an object,
     * show2 and canShow refuse a new message.
     */
    public SoftReference<InAppMessageProvider> inAppMessageViewFactory;

    /**
     * Holder class idiom: the JVM creates instance when getInstance first touches this class, and
     * class initialization makes that creation happen once across threads.
     */
    public static final class InstanceHolder {
        public static final InAppMessageManager instance = new InAppMessageManager();
    }

    public static InAppMessageManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * get In App Message By Event Name
     *
     * @param eventName String
     * @return DfnInAppMessage : In App Message
     */
    public final DfnInAppMessage getInAppMessageByEventName(String eventName) {
        // Returns null when the configuration is inactive, the activity has been reclaimed, the
        // factory is unset or the store lookup throws; the exception is logged rather than
        // propagated.
        if (!this.isActive()) return null;
        final Activity validActivity = this.getActivity();
        {
            if (CommonUtils.isNull(validActivity)) {
                AbxLog.d("getInAppMessageByEventName activity is null", true);
                return null;
            }

            if (CommonUtils.isNull(this.factory)) {
                AbxLog.d("factory is null", true);
                return null;
            }

            checkOrientation(validActivity);

            // A new store is built for each lookup and receives the application context rather
            // than the activity.
            final InAppMessageStore store = new InAppMessageStore(validActivity.getApplicationContext(), ((SelvedexComponents) this.factory).configCollection);

            DfnInAppMessage inAppMessage = null;
            try {
                inAppMessage = store.getByEventName(eventName);
            } catch (Exception e) {
                AbxLog.w(e, true);
            }

            return inAppMessage;
        }
    }

    /**
     * setFactory
     *
     * @param factory SelvedexComponents
     */
    @SuppressWarnings("javadoc")
    public final void setFactory(SelvedexComponents factory) {
        this.factory = factory;
    }

    //========================================================================================================================================================================
    // PRIVATE METHOD
    //========================================================================================================================================================================

    /**
     * show
     *
     * @param inAppMessage    DfnInAppMessage
     * @param completion      Completion
     * @param fromNotStickyX2 fromNotStickyX2
     */
    public final void show2(final DfnInAppMessage inAppMessage, final Completion<Result<Empty>> completion, final boolean fromNotStickyX2) {
        {
            final ExecutorService inAppMessageExecutorService;
            // Reuses the executor unless it is missing or shut down, in which case a fresh
            // single-thread executor replaces it; canShow does the same.
            if (this.inAppMessageExecutorService == null || this.inAppMessageExecutorService.isShutdown()) {
                inAppMessageExecutorService = Executors.newSingleThreadExecutor();
                this.inAppMessageExecutorService = inAppMessageExecutorService;
            } else {
                inAppMessageExecutorService = this.inAppMessageExecutorService;
            }

            // Each guard below reports its own Error to completion, or skips the report when
            // completion is null, and returns before inProgress is set, so a rejected call changes
            // no state apart from a possibly new executor.
            if (inAppMessageExecutorService == null) {
                AbxLog.w("show() inAppMessageExecutorService is null", true);
                if (notNull(completion)) completion.handle(Error.of("inAppMessageExecutorService is null"));
                return;
            }

            if (inAppMessageExecutorService.isShutdown()) {
                AbxLog.w("show() inAppMessageExecutorService is shutdown", true);
                if (notNull(completion)) completion.handle(Error.of("inAppMessageExecutorService is shutdown"));
                return;
            }

            if (inAppMessage == null) {
                AbxLog.w("show() No Valid InAppMessage", true);
                if (notNull(completion)) completion.handle(Error.of("No Valid InAppMessage"));
                return;
            }

            final Activity activity = this.getActivity();
            if (isNull(activity)) {
                AbxLog.w("show() activity is null", true);
                if (notNull(completion)) completion.handle(Error.of("activity is null"));
                return;
            }

            if (isNull(this.factory)) {
                AbxLog.w("show() factory is null", true);
                if (notNull(completion)) completion.handle(Error.of("factory is null"));
                return;
            }

            // The master switch counts as active only when the stored value is exactly 1; a
            // missing key reads as -1 and is treated as inactive.
            if (((SelvedexComponents) this.factory).configCollection.getLong(ConfigKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
                AbxLog.w("show() InAppMessage is not active", true);
                if (notNull(completion)) completion.handle(Error.of("InAppMessage is not active"));
                return;
            }

            if (this.shown.get()) {
                AbxLog.w("show() InAppMessage is already shown", true);
                if (notNull(completion)) completion.handle(Error.of("InAppMessage is already shown"));
                return;
            }

            if (notNull(this.inAppMessageViewFactory) && notNull(this.inAppMessageViewFactory.get())) {
                AbxLog.w("show() inAppMessageViewFactory is not null", true);
                if (notNull(completion)) completion.handle(Error.of("inAppMessageViewFactory is not null"));
                return;
            }

            if (this.inProgress.get()) {
                AbxLog.w("show() InAppMessage is in progress", true);
                if (notNull(completion)) completion.handle(Error.of("InAppMessage is in progress"));
                return;
            }

            if (this.paused.get()) {
                AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
                if (notNull(completion)) completion.handle(Error.of("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage()."));
                return;
            }

            // Set on the caller's thread before submission, so a later show2 hits the inProgress
            // guard even while this task is still queued.
            this.inProgress.set(true);

            inAppMessageExecutorService.submit(new Runnable() {
                @Override
                public final void run() {
                    // For Frequency
                    final DfnInAppMessage validMessage;
                    final boolean notStickyX2;
                    // With fromNotStickyX2 true, the argument is used as is. Otherwise a message
                    // remembered by rememberMessageForState, if still reachable, replaces the
                    // argument, is consumed by clearing the reference, and forces notStickyX2 to
                    // true. Example: after a close that remembered message M, show2(N, c, false)
                    // displays M, not N.
                    if (fromNotStickyX2) {
                        validMessage = inAppMessage;
                        notStickyX2 = fromNotStickyX2;
                    } else {
                        final DfnInAppMessage cachedInAppMessage = isNull(InAppMessageManager.this.inAppMessage) ? null : InAppMessageManager.this.inAppMessage.get();

                        if (notNull(cachedInAppMessage)) {
                            if (notNull(InAppMessageManager.this.inAppMessage)) {
                                InAppMessageManager.this.inAppMessage.clear();
                                InAppMessageManager.this.inAppMessage = null;
                            }

                            validMessage = cachedInAppMessage;
                            notStickyX2 = true;
                        } else {
                            validMessage = inAppMessage;
                            notStickyX2 = fromNotStickyX2;
                        }
                    }

                    // Frequency counters are updated before the type is checked, so a message with
                    // an empty or unknown type is still counted.
                    final InAppMessageStore store = InAppMessageManager.this.getNewInAppMessageStore(activity);
                    InAppMessageManager.this.increaseFrequencyByCampaignId(store, validMessage);

                    // For Factory
                    final MessageDispatcher messageDispatcher = ((SelvedexComponents) InAppMessageManager.this.factory).messageDispatcher;
                    final InAppMessageProvider provider;

                    final String type = validMessage.getType();

                    // Only the three listed types get a view provider; anything else leaves
                    // provider null and clears inProgress on the singleton so later shows are not
                    // blocked.
                    if (CommonUtils.isNullOrEmpty(type)) {
                        AbxLog.w("inAppMessage Type is null or empty", true);
                        provider = null;
                        InstanceHolder.instance.inProgress.set(false);
                    } else {
                        switch (type) {
                            case "sticky_banner":
                            case "full_screen":
                            case "modal":
                                provider = new InAppMessageViewFactory(store, messageDispatcher);
                                break;
                            default:
                                provider = null;
                                AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                                InstanceHolder.instance.inProgress.set(false);
                                break;
                        }
                    }

                    // When the type is empty or unknown, provider is null and completion receives
                    // an error instead of success.
                    if (isNull(provider)) {
                        if (notNull(completion)) completion.handle(Error.of("Invalid in app message type"));
                        return;
                    }

                    // Once stored, the provider makes show2 and canShow refuse new messages until
                    // this reference is cleared or its provider is reclaimed.
                    InAppMessageManager.this.inAppMessageViewFactory = new SoftReference<>(provider);
                    InAppMessageManager.this.inAppMessageViewFactory.get().show(activity, validMessage, notStickyX2);

                    // Success is reported on the executor thread after show returns, not on the
                    // thread that called show2.
                    if (CommonUtils.notNull(completion)) completion.handle(Success.empty());
                }
            });
        }
    }

    /**
     * rememberMessageForState
     *
     * @param state ViewState
     */
    public final void rememberMessageForState(final ViewState state) {
        // Returns early unless a provider exists and holds a message, so calling this after the
        // provider reference is cleared has no effect.
        if (CommonUtils.isNull(this.inAppMessageViewFactory)) return;
        if (CommonUtils.isNull(this.inAppMessageViewFactory.get())) return;
        if (CommonUtils.isNull(this.inAppMessageViewFactory.get().getInAppMessage())) return;

        // for these two states the message is kept so that the next show reuses it
        final int ordinal = state.ordinal();
        // Only states with ordinal 7 or 9 keep the message; any other state leaves a previously
        // remembered message in place rather than clearing it.
        if (ordinal == 7 || ordinal == 9) {
            this.inAppMessage = new SoftReference<>(this.inAppMessageViewFactory.get().getInAppMessage());
        }
    }

    /**
     * canShow
     *
     * @return true if an in-app message can be shown now
     */
    public final boolean canShow() {
        // Runs the same guards as show2, in the same order but without the message check, and
        // returns false at the first failing one after logging it; it also creates or replaces the
        // executor as a side effect. Example: with a live activity and active config but paused
        // set, it logs the pause message and returns false.
        boolean exceptionCanShow = false;
        {
            final ExecutorService executorService;
            if (this.inAppMessageExecutorService == null || this.inAppMessageExecutorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
                this.inAppMessageExecutorService = executorService;

            } else {
                executorService = this.inAppMessageExecutorService;
            }

            if (executorService == null) {
                exceptionCanShow = true;
                AbxLog.w("show() inAppMessageExecutorService is null", true);
            } else if (executorService.isShutdown()) {
                exceptionCanShow = true;
                AbxLog.w("show() inAppMessageExecutorService is shutdown", true);
            } else if (isNull(this.getActivity())) {
                exceptionCanShow = true;
                AbxLog.w("show() activity is null", true);
            } else if (isNull(this.factory)) {
                exceptionCanShow = true;
                AbxLog.w("show() factory is null", true);
            } else if (((SelvedexComponents) this.factory).configCollection.getLong(ConfigKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
                exceptionCanShow = true;
                AbxLog.w("show() InAppMessage is not active", true);
            } else if (this.shown.get()) {
                exceptionCanShow = true;
                AbxLog.w("show() InAppMessage is already shown", true);
            } else if (notNull(this.inAppMessageViewFactory) && notNull(this.inAppMessageViewFactory.get())) {
                exceptionCanShow = true;
                AbxLog.w("show() inAppMessageViewFactory is not null", true);
            } else if (this.inProgress.get()) {
                exceptionCanShow = true;
                AbxLog.w("show() InAppMessage is in progress", true);
            } else if (this.paused.get()) {
                exceptionCanShow = true;
                AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
            }
        }

        return !exceptionCanShow;
    }

    /**
     * getActivity
     *
     * @return Activity
     */
    public final Activity getActivity() {
        // Null when no activity was ever stored or the referent has been reclaimed.
        return this.activity == null ? null : this.activity.get();
    }

    /**
     * increaseFrequencyByCampaignId
     *
     * @param store        InAppMessageStore
     * @param inAppMessage DfnInAppMessage
     */
    private void increaseFrequencyByCampaignId(final InAppMessageStore store, final DfnInAppMessage inAppMessage) {
        final String campaignId = inAppMessage.getCampaignId();
        final SQLiteDatabase readableDatabase = store.dbHelper.getReadableDatabase();
        final String userId = AdBrixRm.getUserId();
        // Joins the counters with the campaign definition and returns rows only while the
        // per-session count is under the session cap, or when that cap is 0 and so imposes no
        // limit here; once the session cap is reached, no counters change.
        final String query = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyUserId, FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, EndDateTime, InAppIdentifierType FROM CurrentFrequency JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId WHERE CurrentFrequency.CampaignId = ?"
                + "  AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession = 0 )";
        AbxLog.d("increaseFrequencyByCampaignId: " + query, true);
        // campaignId goes through String.valueOf, so a null id is bound as the text "null" rather
        // than as SQL NULL.
        final Cursor cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(campaignId)});
        while (cursor.moveToNext()) {
            final long lastGroupStartTime = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
            final int lastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
            final int currentCapPerSession = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
            final int currentCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
            final int capPeriodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
            final int capPerPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
            final String identifierType = cursor.getString(cursor.getColumnIndex("InAppIdentifierType"));
            final long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
            final long currentTimeMillis = System.currentTimeMillis();
            final String frequencyUserId = cursor.getString(cursor.getColumnIndex("FrequencyUserId"));

            if (identifierType != null && identifierType.equals("user_id")) {
                // user based frequency only counts for the same user
                if (userId == null || !userId.equals(frequencyUserId)) {
                    continue;
                }
                // A capPerPeriod of 0 means no period limit: the session, user and group counts
                // all rise by one and the group start time is reset to now.
                if (capPerPeriod == 0) {
                    store.updateCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, currentTimeMillis, lastGroupCount + 1, identifierType, userId, endDateTime);
                } else if (capPeriodInMinutes * 60L * 1000L + lastGroupStartTime < currentTimeMillis) {
                    // period expired: start a new group
                    store.updateCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, currentTimeMillis, 1, identifierType, userId, endDateTime);
                } else if (lastGroupCount < capPerPeriod) {
                    // Within the period the group start time is kept and the count rises; once
                    // lastGroupCount reaches capPerPeriod no branch matches and nothing is
                    // written. Example: a 5-minute period started at T, now T+120000 ms, count 2
                    // and cap 3 give count 3 with start T; a further show at T+200000 ms writes
                    // nothing.
                    store.updateCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, lastGroupStartTime, lastGroupCount + 1, identifierType, userId, endDateTime);
                }
            } else {
                // Same rules as the user branch but with no user match, and the stored user id is
                // written as null. The 60L and 1000L literals keep the period arithmetic in long,
                // so large minute values do not overflow int. Example: 5 minutes, group start T
                // and now T+400000 ms give T+300000 < now, so the expired branch starts a new
                // group with count 1 at now.
                if (capPerPeriod == 0) {
                    store.updateCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, currentTimeMillis, lastGroupCount + 1, identifierType, null, endDateTime);
                } else if (capPeriodInMinutes * 60L * 1000L + lastGroupStartTime >= currentTimeMillis) {
                    if (lastGroupCount < capPerPeriod) {
                        store.updateCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, lastGroupStartTime, lastGroupCount + 1, identifierType, null, endDateTime);
                    }
                } else {
                    // period expired: start a new group
                    store.updateCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, currentTimeMillis, 1, identifierType, null, endDateTime);
                }
            }
        }
        DbUtils.closeCursor(cursor);
    }

    /**
     * getNewInAppMessageStore
     *
     * @param activity Activity
     * @return InAppMessageStore
     */
    private InAppMessageStore getNewInAppMessageStore(final Activity activity) {
        // Relies on factory being set; show2 queues the task that calls this only after its
        // factory guard passes.
        return new InAppMessageStore(activity.getApplicationContext(), ((SelvedexComponents) this.factory).configCollection);
    }

    /**
     * InAppMessage onClose.
     *
     * @param expectedNextState ViewState
     */
    public final void onClose2(ViewState expectedNextState) {
        // Without a live activity nothing can be closed on screen. The message is therefore
        // remembered first, while the provider reference still holds it; then the provider is
        // dropped and inProgress cleared so a later show2 is not blocked.
        final Activity activity = this.getActivity();
        if (isNull(activity)) {
            AbxLog.w("onClose() activity is null", true);
            rememberMessageForState(expectedNextState);

            if (notNull(this.inAppMessageViewFactory)) {
                this.inAppMessageViewFactory.clear();
                this.inAppMessageViewFactory = null;
            }

            this.inProgress.set(false);
            return;
        }

        // A close that arrives while shown is false is only logged, and the method continues.
        if (!this.shown.get()) {
            AbxLog.w("onClose() inAppMessage is not shown", true);
        }

        if (isNull(this.inAppMessageViewFactory)) {
            AbxLog.w("onClose() inAppMessageViewFactory Reference is null", true);
            return;
        }

        if (isNull(this.inAppMessageViewFactory.get())) {
            AbxLog.w("onClose() inAppMessageViewFactory is null", true);
            return;
        }

        // inProgress is set before closing, so show2 and canShow reject new messages from here on;
        // the message is remembered before close is called on the provider.
        this.inProgress.set(true);

        rememberMessageForState(expectedNextState);

        this.inAppMessageViewFactory.get().close(activity);
    }

    /**
     * is In App Message master configuration active
     *
     * @return true if the configuration value is 1
     */
    public final boolean isActive() {
        // Short-circuits, so a missing factory or config collection yields false rather than an
        // exception; otherwise it is active only when the stored value is exactly 1.
        return !isNull(this.factory) &&
                !isNull(((SelvedexComponents) this.factory).configCollection) &&
                ((SelvedexComponents) this.factory).configCollection.getLong(ConfigKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) == 1L;
    }

    /**
     * checkOrientation
     *
     * @param activity Activity
     */
    public static void checkOrientation(final Activity activity) {
        // Any exception from reading the configuration is logged and swallowed, so
        // getInAppMessageByEventName continues with the lookup.
        try {
            final int orientation = activity.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
    }
}

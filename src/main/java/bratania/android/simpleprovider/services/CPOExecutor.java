package bratania.android.simpleprovider.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Applies a batch of ContentProviderOperations to a provider authority on a worker thread, then
 * sends the command's post pending intents.
 */
public final class CPOExecutor extends WakeLockService {

    private static final String CLASSNAME = CPOExecutor.class.getName();
    private static final String ACTION_BATCH_OPERATIONS = CLASSNAME + ".BATCH_OPERATIONS";
    private static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";
    private static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ACTION_BATCH_OPERATIONS.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);
        executeCommand(new BatchOperations(intent, flags, startId));
        return START_NOT_STICKY;
    }

    private final class BatchOperations extends CommandHandler {

        BatchOperations(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                final ArrayList<ContentProviderOperation> operations =
                        getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
                // One batch at a time, so batches apply in the order they were started.
                synchronized (CPOExecutor.class) {
                    getContentResolver().applyBatch(getIntent().getStringExtra(EXTRA_AUTHORITY), operations);
                }
            } catch (Throwable t) {
                Log.e(CLASSNAME, "batch failed", t);
            } finally {
                // Sent after a failed batch too; only interruption or cancel suppresses them.
                if (!isInterrupted() && !isCancelled()) sendPostPendingIntents();
            }
        }
    }

    /**
     * Builds a batch command.
     */
    public static final class IntentBuilder extends WakeLockService.IntentBuilder {

        private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        /**
         * @param data      optional data URI of the command intent.
         * @param authority the provider that applies the operations.
         */
        @NonNull
        public static IntentBuilder newBatchOperations(@NonNull Context context, @Nullable Uri data,
                                                       @NonNull String authority) {
            final IntentBuilder result = new IntentBuilder(context, data);
            result.getIntent().putExtra(EXTRA_AUTHORITY, authority);
            return result;
        }

        private IntentBuilder(@NonNull Context context, @Nullable Uri data) {
            super(context, CPOExecutor.class, ACTION_BATCH_OPERATIONS, data);
        }

        @NonNull
        public IntentBuilder addOperations(@NonNull ContentProviderOperation... operations) {
            Collections.addAll(this.operations, operations);
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, this.operations);
            return this;
        }
    }
}

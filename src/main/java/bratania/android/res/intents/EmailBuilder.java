package bratania.android.res.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and starts an e-mail intent ({@code mailto:}).
 */
public class EmailBuilder {

    private final Context context;
    private final List<String> recipients = new ArrayList<>();
    private CharSequence subject;

    public EmailBuilder(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public EmailBuilder addRecipients(@NonNull String... recipients) {
        for (String recipient : recipients)
            this.recipients.add(recipient);
        return this;
    }

    @NonNull
    public EmailBuilder setSubject(@Nullable CharSequence subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Starts the mail app. Without one, the system chooser is started instead, which tells the user
     * that no app can do this; nothing is thrown.
     */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]))
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent = Intent.createChooser(intent, null);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
